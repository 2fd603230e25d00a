package com.PelriRen.berkah;

/**
 * Only error codes -3 and -1 store the message in lastBadHtml; every other error is ignored.
 */
final class Audio547710$16 implements AudioResolver.AudioListener
{

  Audio547710$16(Audio547710 audio547710, AudioItem audioitem)
  {
    audio = audio547710;
    item = audioitem;
  }

  @Override
  public final void onResult(AudioResult audioresult)
  {
    Audio547710.showTrackInfo(audio, item, audioresult);
  }

  @Override
  public final void onError(String s, int i)
  {
    if (i == -3 || i == -1)
    {
      audio.lastBadHtml = s;
    }
  }

  final Audio547710 audio;
  final AudioItem item;
}
