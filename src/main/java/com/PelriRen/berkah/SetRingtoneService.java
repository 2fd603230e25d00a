/*
 * Runs on the IntentService worker thread, one intent at a time, so the file copy and any network
 * read stay off the main thread. The outcome goes out only as a local broadcast, so receivers must
 * register through LocalBroadcastManager.
 */
package com.PelriRen.berkah;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies AUDIO_ITEM (an asset under AUDIO_FOLDER, or a remote file) to where the system keeps
 * sounds of RINGTONE_TYPE, makes it the default sound of that type, and broadcasts RINGTONE_SET,
 * or ERROR when the track can't be read.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.PelriRen.berkah.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// A missing extra means TYPE_RINGTONE. Any type other than alarm or notification also goes
		// to the ringtones folder.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "ERROR";
		try
		{
			String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
							: Environment.DIRECTORY_RINGTONES;
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			// The file takes the last segment of the track's uri as its name, so a second track
			// with the same name overwrites the first.
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			// Assets are opened under the folder when one is given: folder "music" and uri "a.mp3"
			// open "music/a.mp3".
			try(InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
							: new URL(item.uri).openStream();
				OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				for(int count; (count = in.read(buffer)) >= 0; )
					out.write(buffer, 0, count);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
			result = "RINGTONE_SET";
		}
		catch(IOException | RuntimeException e)
		{
			// A missing AUDIO_ITEM, a storage or network error, or a refused ringtone change all
			// leave result at ERROR.
			e.printStackTrace();
		}
		Intent broadcast = new Intent(PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
