/*
 * Holds one MediaPlayer at a time. play releases the old player, opens the track from the assets
 * or from its uri and prepares it asynchronously; onPrepared starts it unless a PAUSE came in
 * meanwhile, and onCompletion asks the playlist for the next track. Every state change goes
 * through setState, which also copies the state into the playlist. A PLAY for a playlist the
 * service does not hold sends the caller's load intent and waits; onPlaylistLoaded finishes it
 * later.
 */
package com.PelriRen.berkah;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;

/**
 * Plays the tracks of the playlist it was handed with a MediaPlayer, and tells the screens of its
 * state, track, title and position through local broadcasts. Bound with the START action, it
 * hands out an AudioCacheBinder; the other actions come through startService.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
				MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String ACTION = "com.PelriRen.berkah.audio.action.";
	private static final String EXTRA = "com.PelriRen.berkah.extra.";

	// The running service, for the playlist managers' static calls.
	private static WeakReference<AudioService> running = new WeakReference<>(null);

	/** Where the next track starts, in milliseconds. */
	public int startPosition;
	// A PLAY that waits for its playlist to be loaded.
	private boolean autoPlay;
	/**
	 * pendingPlaylistId and pendingIndex are read only while autoPlay is true. A newer PLAY for
	 * another playlist overwrites them, so only the latest waiting request is played.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	// The player has prepared the current track.
	private boolean prepared;
	/**
	 * Starts as Stopped, so calling stop() on an idle service broadcasts nothing.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		running = new WeakReference<>(this);
	}

	@Override
	public void onDestroy()
	{
		stop();
		running.clear();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new AudioCacheBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action matches no branch and only returns.
		String action = intent != null ? intent.getAction() : null;
		if(actionPlay().equals(action))
		{
			// Without TRACK_INDEX the current track plays again, or the first one when there is no
			// playlist.
			int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
			String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
			// A PLAY with no PLAYLIST_ID uses the playlist already held. For example, a service
			// holding "a" that is asked for "b" at index 3 stores "b" and 3 and sends the load
			// intent. With no load intent, the request waits until some caller passes playlist "b"
			// to onPlaylistLoaded.
			if(playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId)))
			{
				// played once onPlaylistLoaded hands that playlist over
				autoPlay = true;
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
				try
				{
					if(load != null)
						load.send();
				}
				catch(PendingIntent.CanceledException ignored)
				{
				}
			}
			else if(state == PlaybackState.Paused && playlist != null && playlist.isCurrentIndex(index)
							&& AudioItem.sameTrack(currentItem, playlist.currentItem()))
			{
				// a track paused while it was preparing plays once it is prepared
				if(prepared)
					player.start();
				// Resuming keeps the prepared player instead of opening the track again. A track
				// that is not yet prepared goes back to Preparing, and onPrepared starts it.
				setState(prepared ? PlaybackState.Playing : PlaybackState.Preparing);
			}
			else
			{
				play(index);
			}
		}
		else if(actionPause().equals(action))
		{
			// PAUSE is ignored when stopped or already paused. A preparing track is marked Paused,
			// so onPrepared will not start it.
			if(state == PlaybackState.Playing)
				player.pause();
			if(state == PlaybackState.Playing || state == PlaybackState.Preparing)
				setState(PlaybackState.Paused);
		}
		else if(actionStop().equals(action))
		{
			stop();
		}
		else if(actionNext().equals(action))
		{
			// When advance returns false nothing changes, and the current track keeps its state.
			if(playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
				play(playlist.currentIndex());
		}
		else if(actionPrevious().equals(action))
		{
			if(playlist != null)
			{
				// play runs whatever previous changed, so the track at the resulting index always
				// starts from the beginning.
				playlist.previous();
				play(playlist.currentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	public String actionPlay()
	{
		return ACTION + "PLAY";
	}

	public String actionPause()
	{
		return ACTION + "PAUSE";
	}

	public String actionStop()
	{
		return ACTION + "STOP";
	}

	public String actionPrevious()
	{
		return ACTION + "PREVIOUS";
	}

	public String actionNext()
	{
		return ACTION + "NEXT";
	}

	/** Hands a playlist loaded by a playlist manager to a PLAY that waits for it. */
	public static void onPlaylistLoaded(final Playlist loaded)
	{
		// Posted to the main looper, so it may be called from any thread while the fields are
		// still only touched on the main thread. The list plays only if a PLAY is still waiting
		// for this very id; otherwise the loaded list is dropped.
		new Handler(Looper.getMainLooper()).post(() -> {
			AudioService service = running.get();
			if(service != null && loaded != null && service.autoPlay && loaded.playlistId.equals(service.pendingPlaylistId))
			{
				service.autoPlay = false;
				service.setPlaylist(loaded);
				service.play(service.pendingIndex);
			}
		});
	}

	/** A stopped service takes the expanded list in place of the one it was expanded from. */
	public static void onPlaylistExpanded(final Playlist expanded)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			AudioService service = running.get();
			// Only while stopped and only for the same id, so the list is never swapped under a
			// track that is preparing, playing or paused.
			if(service != null && expanded != null && service.playlist != null && service.isStopped()
							&& expanded.playlistId.equals(service.playlist.playlistId))
				service.playlist = expanded;
		});
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** False drops a PLAY that waits for its playlist. */
	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	/** A track is prepared, so its position and duration are known. */
	public boolean hasTrack()
	{
		return prepared;
	}

	/** The track comes over the network. */
	public boolean isStreaming()
	{
		// FILE, STREAM and FEED tracks all count; an asset does not, and neither does a stopped
		// service.
		return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getTrackTitle()
	{
		if(currentItem == null)
			return "";
		// Falls back to the uri, so a track without a title is still named.
		return currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	/** @return the position in milliseconds, or -1 without a track */
	public int getPosition()
	{
		return hasTrack() ? player.getCurrentPosition() : -1;
	}

	/** @return the length of the track in milliseconds, or -1 without a track */
	public int getDuration()
	{
		return hasTrack() ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		// Does nothing until the track is prepared; set startPosition before play to start
		// part-way.
		if(hasTrack())
			player.seekTo(position);
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if(playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private void play(int index)
	{
		// Releases first, so an invalid index or a missing playlist also leaves no player behind
		// before stopping.
		release();
		if(playlist == null || !playlist.isValidIndex(index))
		{
			stop();
			return;
		}
		playlist.setCurrentIndex(index);
		currentItem = playlist.currentItem();
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try
		{
			if(currentItem.isAsset())
			{
				// Assets sit under the playlist's folder when it names one: folder "music" and uri
				// "a.mp3" open "music/a.mp3".
				String path = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
				// MediaPlayer lets the caller close the descriptor as soon as setDataSource
				// returns, so the try block may close it.
				try(AssetFileDescriptor afd = getAssets().openFd(path))
				{
					player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				}
			}
			else
			{
				player.setDataSource(currentItem.uri);
			}
			// Listeners hear Preparing and the new title before prepareAsync, which reports back
			// through onPrepared or onError.
			setState(PlaybackState.Preparing);
			broadcast(new Intent("com.PelriRen.berkah.broadcast.TRACK_CHANGED"));
			broadcast(new Intent("com.PelriRen.berkah.broadcast.NOW_PLAYING_TEXT_CHANGED")
							.putExtra(EXTRA + "NOW_PLAYING_TEXT", getTrackTitle()));
			player.prepareAsync();
		}
		catch(Exception e)
		{
			// Failing to open or set the source stops playback and broadcasts ERROR; the playlist
			// keeps the new index.
			fail(getTrackTitle() + ": " + e.getMessage());
		}
	}

	private void stop()
	{
		release();
		// No broadcast when already stopped, so stopping again stays quiet.
		if(state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
	}

	private void release()
	{
		if(player != null)
		{
			player.release();
			player = null;
			prepared = false;
		}
	}

	private void fail(String message)
	{
		stop();
		broadcast(new Intent("com.PelriRen.berkah.broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void setState(PlaybackState state)
	{
		this.state = state;
		// The playlist is given the state too, so anyone holding it sees what the service sees.
		if(playlist != null)
			playlist.playerState = state;
		broadcast(new Intent("com.PelriRen.berkah.broadcast.STATE_CHANGED")
						.putExtra(EXTRA + "STATE", state.name())
						.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	private void broadcast(Intent broadcast)
	{
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// startPosition applies to one track only and is cleared whether it was used or not.
		if(startPosition > 0)
			mp.seekTo(startPosition);
		startPosition = 0;
		prepared = true;
		// paused while it was preparing: it stays at its start
		if(state == PlaybackState.Paused)
			return;
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		// A finished track advances with reason TRACK_FINISHED. When the playlist gives no next
		// track, the service stops.
		if(playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_FINISHED))
			play(playlist.currentIndex());
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail(getTrackTitle() + ": " + what + "/" + extra);
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// after it.
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp)
	{
		// Also sent for the seek that onPrepared makes for startPosition.
		broadcast(new Intent("com.PelriRen.berkah.broadcast.POSITION_CHANGED")
						.putExtra(EXTRA + "SEEK_POSITION", mp.getCurrentPosition()));
	}
}
