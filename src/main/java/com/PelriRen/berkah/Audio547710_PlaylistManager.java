/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. LOAD reads a file through a
 * Playlist.PlaylistLoader, EXPAND rebuilds the last playlist from four string-array resources with
 * a Playlist.PlaylistBuilder, and SAVE writes the last playlist through a loader. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so the static query
 * methods can read it without an instance. A CANCEL intent is acted on in onStartCommand, on the
 * main thread, so it can reach work already running in onHandleIntent.
 */
package com.PelriRen.berkah;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio547710_PlaylistManager extends IntentService
{

  /**
   * Status starts UNKNOWN only in memory; the stored preference keeps whatever value an earlier
   * instance wrote until this instance first calls setStatus.
   */
  public Audio547710_PlaylistManager()
  {
    super("Audio547710_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Builds a LOAD intent with a maximum age of zero, which turns off the staleness check in
   * loadPlaylist; a LOAD intent lacking that extra gets one day instead, from the default read in
   * onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.PelriRen.berkah.Audio547710.PlaylistManager.action.LOAD", null, context, Audio547710_PlaylistManager.class);
    intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns the loaded playlist, or null when it is stale, missing, unreadable, cancelled or
   * failed. The loader is stored in the field first so onStartCommand and onDestroy can cancel it
   * mid-load. On a cancelled or failed load no status is set here, so it stays LOADING and
   * onHandleIntent decides what to report.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null)
    {
      PlaylistStatus failure;
      try
      {
        // The clock is read before loading, so age counts from the start of the load; for example
        // loadedAtMillis 90,000,000 ms earlier against the one-day default of 86,400,000 ms gives
        // STALE.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          long age = now - loader.loadedAtMillis;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent stores lastPlaylist and sends
          // PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
        // is reported as NOT_FOUND rather than ERROR_LOADING.
        failure = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failure = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failure);
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING without touching the loader.
   * Otherwise the loader field is replaced by one wrapping the playlist, which is why onDestroy
   * checks for SAVING before cancelling it; success broadcasts PLAYLIST_SAVED with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
        try
        {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
    }
  }

  /**
   * Keeps the field and the stored STATUS in step: the field feeds the STATUS extras of
   * broadcasts, and the preference serves the static queries.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
    SharedPreferences prefs = getSharedPreferences("com.PelriRen.berkah.Audio547710.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  public static String getActionPrefix()
  {
    return "com.PelriRen.berkah.Audio547710.PlaylistManager.";
  }

  static Playlist getCurrentPlaylist()
  {
    return lastPlaylist;
  }

  /**
   * Reads only the stored value, so it reflects the last setStatus by any instance and returns
   * UNKNOWN when nothing has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.PelriRen.berkah.Audio547710.PlaylistManager", MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS"))
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  /**
   * The STATUS extra takes the current field, so callers set the failure status before calling
   * this; filename and playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
      intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null)
      intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  /**
   * Both this and isSaving treat EXPANDING as in progress, so during an expand both return true.
   */
  static boolean isLoading(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created here rather than in the constructor because the service has no usable Context until
    // onCreate; every broadcast in this class goes through it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader while status is SAVING is left running so a write in progress is not cut off; any
    // other pending or running load, and any pending or running expand, is cancelled as the
    // service goes down.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    // An action matching no branch, including a CANCEL intent that onStartCommand passed on to the
    // queue, does nothing here.
    String action = intent.getAction();
    if ("com.PelriRen.berkah.Audio547710.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME");
      long maxAgeMillis = intent.getLongExtra("com.PelriRen.berkah.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
      if (filename == null || "".equals(filename))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
      } else
      {
        Playlist playlist = loadPlaylist(filename, maxAgeMillis);
        // Cancellation is checked before the result, so even a successfully loaded playlist is
        // discarded and reported as CANCELLED_LOADING; lastPlaylist changes only in the success
        // branch.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          lastPlaylist = playlist;
          broadcast.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", filename);
          broadcast.putExtra("com.PelriRen.berkah.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          broadcastManager.sendBroadcast(broadcast);
        } else
        {
          // The STATUS extra tells listeners why nothing loaded, for example STALE, NOT_FOUND,
          // ERROR_LOADING, or LOADING when the loader failed without throwing.
          Intent broadcast = new Intent();
          broadcast.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra("com.PelriRen.berkah.PlaylistManager.extra.STATUS", status.name());
          broadcast.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
    } else
    if ("com.PelriRen.berkah.Audio547710.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // EXPAND works on whatever LOAD, a previous EXPAND or setCurrentPlaylist stored last, so one
      // of them must run first.
      Playlist playlist = lastPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.playlistId;
      // Zero is only the default for a missing extra; each of the four ids must name a string
      // array resource for the getStringArray calls below.
      int filesResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = intent.getStringExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME");
      // A null filename passes this test, so with the flag set savePlaylist receives null and
      // reports ERROR_SAVING; an empty filename skips the save.
      boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.PelriRen.berkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist expandedPlaylist = null;
      Resources resources;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.playlistId);
        return;
      } else
      if ((resources = getResources()) != null)
      {
        // The builder is stored in the field before items are added so a CANCEL can call its
        // cancel while addItems runs; it keeps the original id, name and metadata.
        expander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.playlistName);
        if (expander != null)
        {
          String files[] = resources.getStringArray(filesResId);
          String titles[] = resources.getStringArray(titlesResId);
          String descriptions[] = resources.getStringArray(descriptionsResId);
          String trackTypes[] = resources.getStringArray(trackTypesResId);
          expander.description = playlist.description;
          expander.thumbnailUrl = playlist.thumbnailUrl;
          expander.sourceUrl = playlist.sourceUrl;
          expander.sourceTag = playlist.sourceTag;
          expandedPlaylist = expander.addItems(files, titles, descriptions, trackTypes).build();
        }
      }
      // Checked before the result, so a cancel that lands during addItems wins over a built
      // playlist.
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      } else
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService, lastPlaylist and the broadcast all get the expanded playlist.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        Intent broadcast = new Intent();
        broadcast.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        lastPlaylist = expandedPlaylist;
        broadcast.putExtra("com.PelriRen.berkah.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
        broadcastManager.sendBroadcast(broadcast);
        // The save runs after the EXPANDED broadcast, so listeners see EXPANDED before the SAVING
        // and SAVED or ERROR_SAVING outcome.
        if (saveAfterExpanding)
          savePlaylist(expandedPlaylist, filename);
      } else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else
    if ("com.PelriRen.berkah.Audio547710.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again, or replaces it with ERROR_SAVING when there is no playlist
      // or filename.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(lastPlaylist, intent.getStringExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME"));
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL reach
   * work onHandleIntent is doing now. The cancelled flag is never cleared, so later intents to the
   * same instance also see it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && "com.PelriRen.berkah.Audio547710.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Static, so the last loaded or expanded playlist outlives any one service instance and is
   * shared through getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist lastPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the main thread touches these in onStartCommand and onDestroy while the
   * worker thread reads and writes them in onHandleIntent.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status;
}
