package com.PelriRen.berkah;

/**
 * Opens dialog 2 with only the item's title and description. Artist, album, year and shoutcast are
 * blanked, so no earlier values remain.
 */
final class Audio547710$18 implements Runnable
{

  Audio547710$18(Audio547710 audio547710, AudioItem audioitem)
  {
    audio = audio547710;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Audio547710.cancelTrackInfoLookup(audio);
    Audio547710.refreshViews(audio);
    audio.trackInfoTitle = item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio547710.formatTrackInfo(audio);
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }

  final Audio547710 audio;
  final AudioItem item;
}
