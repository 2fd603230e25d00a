package com.PelriRen.berkah;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast; dialog 2 is never opened.
 */
final class Audio547710$19 implements Runnable
{

  Audio547710$19(Audio547710 audio547710)
  {
    audio = audio547710;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
  }

  final Audio547710 audio;
}
