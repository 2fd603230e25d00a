package com.PelriRen.berkah;

final class Audio547710$17 implements TrackInfoListener
{

  Audio547710$17(Audio547710 audio547710, AudioItem audioitem)
  {
    audio = audio547710;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    // Dismisses dialog 3 and stops the lookup before filling fields, then formats them before
    // dialog 2 opens.
    audio.removeDialog(3);
    Audio547710.cancelTrackInfoLookup(audio);
    audio.trackInfoTitle = item.title;
    // A null result still opens the dialog, with artist, album and year blanked so values from an
    // earlier track never remain.
    if (trackinfo != null)
    {
      audio.trackInfoArtist = trackinfo.artist;
      audio.trackInfoAlbum = trackinfo.album;
      audio.trackInfoYear = trackinfo.year;
    } else
    {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    Audio547710.formatTrackInfo(audio);
    audio.showingTrackInfo = true;
    Audio547710.refreshViews(audio);
    audio.showDialog(2);
  }

  final Audio547710 audio;
  final AudioItem item;
}
