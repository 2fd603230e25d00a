package com.PelriRen.berkah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * LOAD, EXPAND and SAVE run one at a time on the worker thread. Status is persisted so other
 * components can read it through getStatus.
 */
public class Audio547710_PlaylistManager extends IntentService
{

  public Audio547710_PlaylistManager()
  {
    super("Audio547710_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  static Intent createLoadIntent(Context context, String s)
  {
    Intent intent = new Intent("com.PelriRen.berkah.Audio547710.PlaylistManager.action.LOAD", null, context, Audio547710_PlaylistManager.class);
    intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", s);
    // A maximum age of 0 turns off the staleness check, so these intents accept a playlist of any
    // age.
    intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null on cancel, failure, staleness or I/O error. After a cancel or a failure without
   * an exception, the status stays LOADING.
   */
  private Playlist loadPlaylist(String s, long l)
  {
    loader = new com.PelriRen.berkah.Playlist.PlaylistLoader();
    com.PelriRen.berkah.Playlist.PlaylistLoader playlistloader = loader;
    Playlist playlist = null;
    if (playlistloader != null)
    {
      PlaylistStatus playliststatus;
      try
      {
        long now = System.currentTimeMillis();
        loader.load(this, s);
        if (!loader.isCancelled() && !loader.hasFailed())
        {
          // Example: now 10000, timestamp 4000, max age 5000 gives an age of 6000, which is STALE.
          long l1 = now - loader.loadedAtMillis;
          // A positive maximum age rejects playlists that are too old or dated in the future
          if (l > 0L && (l1 < 0L || l1 > l))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        // This clause must stay before the IOException clause because it catches a subclass. A
        // missing file becomes NOT_FOUND, not ERROR_LOADING.
        playliststatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e1)
      {
        e1.printStackTrace();
        playliststatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(playliststatus);
    }
    return playlist;
  }

  /**
   * A null playlist or a null or empty filename gives ERROR_SAVING with no write. The error
   * broadcast may carry no filename.
   */
  private void savePlaylist(Playlist playlist, String s)
  {
    if (playlist == null || s == null || "".equals(s))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(s, null);
    } else
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new com.PelriRen.berkah.Playlist.PlaylistLoader(playlist);
      if (loader != null)
        try
        {
          loader.save(this, s);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_SAVED");
          intent.addCategory("android.intent.category.DEFAULT");
          intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", s);
          broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ioexception)
        {
          ioexception.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(s, null);
        }
    }
  }

  private void setStatus(PlaylistStatus playliststatus)
  {
    status = playliststatus;
    // Mode 0 is private. commit() writes synchronously, so getStatus sees the new value as soon as
    // this returns.
    SharedPreferences sharedpreferences = getSharedPreferences("com.PelriRen.berkah.Audio547710.PlaylistManager", 0);
    if (sharedpreferences != null)
    {
      android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", playliststatus.name());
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
   * Returns UNKNOWN when nothing is stored. valueOf throws if the stored name no longer matches a
   * constant.
   */
  static PlaylistStatus getStatus(ContextWrapper contextwrapper)
  {
    PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.PelriRen.berkah.Audio547710.PlaylistManager", 0);
    if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
      playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playliststatus;
  }

  /**
   * The STATUS extra is read from the current status, so setStatus must come first. Null filename
   * or id extras are left out.
   */
  private void broadcastError(String s, String s1)
  {
    Intent intent = new Intent();
    intent.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.STATUS", status.name());
    if (s != null)
      intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", s);
    if (s1 != null)
      intent.putExtra("com.PelriRen.berkah.PlaylistManager.extra.PLAYLIST_ID", s1);
    broadcastManager.sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper contextwrapper)
  {
    boolean flag;
    if (getStatus(contextwrapper) == PlaylistStatus.EXPANDING)
      flag = true;
    else
      flag = false;
    return flag;
  }

  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextwrapper)
  {
    PlaylistStatus playliststatus = getStatus(contextwrapper);
    boolean flag;
    if (playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING)
      flag = true;
    else
      flag = false;
    return flag;
  }

  static boolean isSaving(ContextWrapper contextwrapper)
  {
    PlaylistStatus playliststatus = getStatus(contextwrapper);
    boolean flag;
    if (playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING)
      flag = true;
    else
      flag = false;
    return flag;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    lastPlaylist = playlist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is not marked cancelled when the service is destroyed.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
      loader.state = com.PelriRen.berkah.Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if (expander != null && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String s = intent.getAction();
    if ("com.PelriRen.berkah.Audio547710.PlaylistManager.action.LOAD".equals(s))
    {
      setStatus(PlaylistStatus.LOADING);
      String s1 = intent.getStringExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME");
      // The default applies only when the extra is absent.
      long l = intent.getLongExtra("com.PelriRen.berkah.PlaylistManager.extra.MAX_AGE_MILLISECS", 0x5265c00L);
      if (s1 == null || "".equals(s1))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(s1, null);
      } else
      {
        Playlist playlist = loadPlaylist(s1, l);
        // A cancel wins over any result and replaces FRESH with CANCELLED_LOADING. cancelled is
        // never reset, so later intents in this instance also report cancelled.
        if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
        {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(s1, null);
        } else
        if (playlist != null && playlist != null)
        {
          Intent intent4 = new Intent();
          intent4.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_LOADED");
          intent4.addCategory("android.intent.category.DEFAULT");
          // Set before the broadcast so receivers calling getCurrentPlaylist see this playlist.
          lastPlaylist = playlist;
          intent4.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", s1);
          intent4.putExtra("com.PelriRen.berkah.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
          broadcastManager.sendBroadcast(intent4);
        } else
        {
          // STATUS carries what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
          // after a quiet cancel or failure.
          Intent intent3 = new Intent();
          intent3.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
          intent3.addCategory("android.intent.category.DEFAULT");
          intent3.putExtra("com.PelriRen.berkah.PlaylistManager.extra.STATUS", status.name());
          intent3.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME", s1);
          broadcastManager.sendBroadcast(intent3);
        }
      }
    } else
    if ("com.PelriRen.berkah.Audio547710.PlaylistManager.action.EXPAND".equals(s))
    {
      // Needs a playlist from an earlier LOAD or setCurrentPlaylist. Without one, the error has no
      // filename or id.
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist3 = lastPlaylist;
      if (playlist3 == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String s8 = playlist3.playlistId;
      // All four ids must be supplied, because getStringArray throws for the default of 0.
      int filesResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.PelriRen.berkah.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String s6 = intent.getStringExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME");
      // A null filename passes this check, but savePlaylist then reports ERROR_SAVING.
      boolean flag = !"".equals(s6) && intent.getBooleanExtra("com.PelriRen.berkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      Playlist playlist2 = null;
      Resources resources;
      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist3.playlistId);
        return;
      } else
      if ((resources = getResources()) != null)
      {
        expander = new com.PelriRen.berkah.Playlist.PlaylistBuilder(playlist3.playlistId, playlist3.playlistName);
        if (expander != null)
        {
          String as[] = resources.getStringArray(filesResId);
          String as1[] = resources.getStringArray(titlesResId);
          String as2[] = resources.getStringArray(descriptionsResId);
          String as3[] = resources.getStringArray(trackTypesResId);
          expander.description = playlist3.description;
          expander.thumbnailUrl = playlist3.thumbnailUrl;
          expander.sourceUrl = playlist3.sourceUrl;
          expander.sourceTag = playlist3.sourceTag;
          // Arrays go in the order files, titles, descriptions, track types.
          playlist2 = expander.addItems(as, as1, as2, as3).build();
        }
      }
      if (expander != null && expander.isCancelled())
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, s8);
      } else
      if (playlist2 != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService, lastPlaylist and the broadcast all get the expanded playlist.
        AudioService.onPlaylistExpanded(playlist2);
        if (playlist2 != null)
        {
          Intent intent2 = new Intent();
          intent2.setAction("com.PelriRen.berkah.Audio547710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          intent2.addCategory("android.intent.category.DEFAULT");
          lastPlaylist = playlist2;
          intent2.putExtra("com.PelriRen.berkah.PlaylistManager.extra.PLAYLIST_ID", playlist2.playlistId);
          broadcastManager.sendBroadcast(intent2);
        }
        // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVED or
        // ERROR_SAVING.
        if (flag)
          savePlaylist(playlist2, s6);
      } else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, s8);
      }
    } else
    if ("com.PelriRen.berkah.Audio547710.PlaylistManager.action.SAVE".equals(s))
    {
      setStatus(PlaylistStatus.SAVING);
      // A null lastPlaylist ends in ERROR_SAVING.
      savePlaylist(lastPlaylist, intent.getStringExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME"));
    }
  }

  /**
   * CANCEL is handled here on the main thread, so it reaches a job already running on the worker.
   * super still queues the intent, and onHandleIntent matches no action for it.
   */
  @Override
  public int onStartCommand(Intent intent, int i, int j)
  {
    if (intent != null && "com.PelriRen.berkah.Audio547710.PlaylistManager.action.CANCEL".equals(intent.getAction()))
    {
      cancelled = true;
      if (loader != null)
        loader.state = com.PelriRen.berkah.Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(intent, i, j);
  }

  /**
   * Static, so it survives destruction of the service and is shared by every instance in the
   * process.
   */
  private static Playlist lastPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because it is written on the main thread and read on the worker.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status;
}
