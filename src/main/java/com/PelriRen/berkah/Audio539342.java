/*
 * Shows one audio playlist with player controls and forwards user actions to a bound playback
 * service, an audio cache service and a playlist manager service. The list is built from resource
 * arrays or, when expandable, is loaded or expanded by Audio539342_PlaylistManager. That manager's
 * local broadcasts swap in the new list, which mergePlaylist then passes to the player. Playback
 * state comes back through AudioServiceReceiver broadcasts and a one-second progressUpdater loop,
 * which drive the seek bar, time labels, title and buttons. onStart binds and registers the
 * receivers, onStop saves, unbinds and unregisters, and fields carry track info and permission
 * requests across lifecycle calls.
 */
package com.PelriRen.berkah;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.PelriRen.berkah.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * The class is the OnClickListener for the control buttons wired in onCreate and implements
 * TrackAdapter's item-click and context-menu listener interfaces. updateList passes this activity,
 * along with the playlist, to the TrackAdapter constructor.
 */
public class Audio539342 extends AndromoActivity implements View.OnClickListener,
        TrackAdapter.ItemClickListener, TrackAdapter.ContextMenuListener
{
    /**
     * Index of the app title that AppInfo.getAppTitle uses in the share fallback text. -1 means it
     * has not been looked up yet, and onCreate fills it once from AppInfo.getAppIndex.
     */
    int appTitleIndex = -1;
    private int toolbarColor;
    /**
     * Pending ringtone request. The code is 1 (ringtone), 2 (notification sound) or 3 (alarm
     * sound), matching the context-menu group ids, and the index is the playlist position. Both
     * stay set while the write-settings screen (request code 50) or the storage permission prompt
     * is open. They are reset to -1 once the request ends, is declined or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex  = -1;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether to overwrite or blank the title. It is
     * saved as StatusText and shown again by onCreate.
     */
    private String statusText;
    /**
     * Re-read from PodcastPreferences.getPlayerMode on every onStart.
     */
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * A single Toast reused by showToast. A quick series of shuffle or repeat messages replaces
     * the visible text instead of queuing separate toasts.
     */
    private Toast toast = null;
    /**
     * Starting tints, replaced by applyThemeColors: onCreate derives them from the toolbar theme,
     * and onToolbarSwatchReady may pass a swatch accent. The accent tints play, pause, prev, next
     * and the time and title texts. The secondary color tints the shuffle and repeat indicators
     * while their mode is off.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * serviceBound turns true in onServiceConnected, and bindRequested turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each flag gates both the matching entry added in onCreateContextMenu and the action in
     * onContextItemSelected. A false flag hides the entry and turns its selection into a no-op.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotificationSound = true;
    private boolean canSetAlarmSound = true;
    private boolean canShare = true;
    /**
     * When true, the share item is forced into the toolbar with its icon; when false,
     * onCreateOptionsMenu removes it.
     */
    private boolean showShareAction = true;
    /**
     * Visibility that the blink runnable applies next to the elapsed-time label; it flips on every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so it posts to that thread's looper. Track
     * info callbacks use it to remove the progress dialog and show the result as separate
     * messages.
     */
    private final Handler handler       = new Handler();
    private int lastRotation            = -1;
    /**
     * Track position requested through the AutoPlayTrack intent extra, or -1 for none. Whichever
     * of onServiceConnected or updateList first sees both a playlist and a service handles it and
     * sets it back to -1, so it is acted on at most once.
     */
    private int autoPlayTrack           = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Request to start track 0 when no specific track was asked for. onCreate clears it, and
     * onServiceConnected and updateList reset it after acting.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Contents of the track info dialog (id 2). They are filled by fillTrackInfo for live items or
     * by the metadata listener in onPrepareDialog for the others. onPrepareDialog reads them, and
     * they are saved under the TrackInfo keys so a recreated activity can show the same dialog. An
     * empty string hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It must be set
     * before showDialog(3), because onPrepareDialog reads it to start the fetch. It is cleared
     * when the fetch ends or is cancelled, and saved as GettingTrackInfo across recreation.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    /**
     * Running info fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    LoaderTask trackInfoTask;
    /**
     * URI of the last live item whose fetch reported code -3 or -1. hasChanged returns false for
     * that URI, so onPrepareDialog skips a new fetch and shows the dialog with an empty result.
     * The field is volatile, so a write from the fetch callback's thread is seen wherever it is
     * read.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track list comes from the playlist manager instead of straight from the resource
     * arrays. It decides the LOAD path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item. It is null before the menu exists or after onCreateOptionsMenu
     * removes it. Expanding its action view shows progress while the manager expands the list.
     */
    private MenuItem refreshItem;
    /**
     * Progress requested before the menu existed; onCreateOptionsMenu applies it through
     * updateRefreshItem. Saved as StartProgressWhenActionReady.
     */
    private boolean showProgress;
    /**
     * Keeps the refresh menu item; set for expandable lists and saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; OK or cancel clears it. It also gates
     * filling the dialog in onPrepareDialog and saving its scroll position.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCacheController pendingRefresh;
    private static boolean enabled = true;
    protected RecyclerView                  recyclerView;
    protected LinearLayoutManager           layoutManager;
    /**
     * Shared by every instance; isParentReachable calls it with the string material.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();

    /**
     * Binding callbacks for the player. On connect it takes the service, redraws the controls,
     * restarts the paused blink, reconciles the playlists and carries out any pending auto play.
     * This order matters because playTrack needs both audioService and the reconciled list.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is an AudioCacheBinder whose service.get() yields the service. The code
            // after this still checks audioService for null before using it.
            audioService = (AudioService) ((AudioCacheBinder) service).service.get();
            serviceBound = true;
            updateControls();
            // A player already paused on this list starts the elapsed-time blink right away, as a
            // Paused broadcast would.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                startBlink();
            }
            // Reconciliation needs both lists. Without a playlist (still loading), nothing is
            // handed over, and pending auto play waits for updateList.
            if ((playlist != null) && (audioService != null))
            {
                Playlist p = audioService.getPlaylist();

                // If our current playlist is the one the service has,
                // update our current playlist to become the one from the
                // service so we'll have the current position.
                if ((p != null) && (p.size() != 0))
                {
                    // isSame tells whether both describe the same list. Adopting the service's
                    // instance keeps its current index: a service at track 4 makes row 4 the
                    // current one here.
                    if (playlist.isSame(p))
                    {
                        playlist = p;
                        // As in the other hand-overs in this class, the next start begins at
                        // position 0 and nothing starts on its own.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        TrackAdapter a = (TrackAdapter) recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.setPlaylist(p);
                        }
                    }
                }
                else
                {
                    // The service has no list or an empty one: it gets ours, starting at position 0
                    // and without auto play.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending auto play runs here at most once. autoPlayFirst is cleared as well, so
                // updateList does not start track 0 afterwards.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators are refreshed whether or not a playlist exists, because the modes
            // come from preferences.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. changeCurrent runs first, then loadIfMissing names
     * this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            cacheService = (AudioCacheService) ((AudioCacheBinder) binder).service.get();
            cacheBound = true;
            cacheService.changeCurrent("audio_cache.dat");
            cacheService.loadIfMissing("Audio539342_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            pendingRefresh = null;
        }
    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        // Runs on each BlinkTimer tick. It shows or hides the elapsed time and flips blinkVisible,
        // so two ticks make one full blink. It does nothing until setCurrentTime has looked up the
        // view.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE :
                                                             View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and label, then reposts itself through the
     * seek bar one second later while the service is playing. The loop ends on its own when
     * playback stops, or after onStop clears seekBar, because the next run then finds it null or
     * not playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int progress = audioService.getPosition();
                    // -1 is the service's no-position value. SeekBar clamps the progress to its
                    // minimum, and the label shows 0:00.
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        String elapsed = TimeFormatter.format(progress);
                        setCurrentTime(elapsed);
                    }
                    else
                    {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio539342_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.check(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as intents
     * using its own action names. Prev and next go to the service only while it plays this list;
     * otherwise they just move the list's current index.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play first hands this activity's list to the service, then asks it to play
                    // the list's current index, falling back to 0 without a playlist. For example,
                    // starting from index 0 with playback stopped, two presses of next move the
                    // list to index 2, and play then sends TRACK_INDEX 2.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(
                        audioService.actionPlay(),
                        null,
                        this,
                        audioService.getClass());
                    int trackindex = ((playlist != null) ? playlist.currentIndex() : 0);
                    intent.putExtra("com.PelriRen.berkah.extra.TRACK_INDEX", trackindex);
                    // PLAYER_TYPE 0 matches the value used for binding in onStart and for the
                    // download-and-play intent.
                    intent.putExtra("com.PelriRen.berkah.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.actionPause(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.actionStop(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // If we are playing, let the service handle it.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.actionPrevious(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                    return;
                }
                // Else change the current index in the playlist.
                if (playlist != null)
                {
                    // The service is not told here; the new index is only used when play is
                    // pressed or the list is handed over. Redrawing lets the rows reflect the new
                    // index.
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // If we are playing, let the service handle it.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(
                        audioService.actionNext(),
                        null,
                        this,
                        audioService.getClass());
                    startService(intent);
                    return;
                }
                // Else change the current index in the playlist.
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null)
                    {
                        a.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE: any mode other than SEQUENTIAL turns
                // shuffling off. The current mode is read from preferences, not from the list.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(
                        shuffleMode,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode; any other value does nothing.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Row clicks from the adapter. Negative positions, such as RecyclerView.NO_POSITION (-1), are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The item id is the row position and the group id is
     * the action, which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification sound, 3
     * alarm sound, 4 share. This method adds only those five groups. Nothing is added for an
     * invalid position, and a row without an item loses only the info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.itemAt(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                         R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone needs telephony; hasPhoneService is false on devices whose phone
            // type is NONE.
            if (canSetRingtone && hasPhoneService())
            {
                menu.add(1, position, 0,
                         R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound)
            {
                menu.add(2, position, 0,
                         R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound)
            {
                menu.add(3, position, 0,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (canShare)
            {
                menu.add(4, position, 0,
                         R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the group id set in onCreateContextMenu as the action and the item id as the track
     * position. Groups 11 to 19 cover download-and-play, download, cancel download, play, pause,
     * stop, reset position and delete cached file. Most recognised groups report the event as
     * handled even when a check fails, because they end at the final return true. An id of -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int idx = item.getItemId();
        if (idx == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == 6)
        {
            // Track info
            if (this.playlist != null)
            {
                AudioItem ai = this.playlist.itemAt(idx);
                if (ai != null)
                {
                    ai.kind.isLive();
                    // pendingItem must be set before showDialog(3), because onPrepareDialog reads
                    // it to choose and start the fetch for this item.
                    this.pendingItem = ai;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId)
        {
            // The ringtone actions need two grants in order: write access to system settings
            // (checked by canWriteSettings), then storage permission, which
            // requestRingtonePermission checks before calling setAsRingtone. Without settings
            // access, the request is remembered and the system settings screen opens first.
            case 1:
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, idx);
                        return true;
                    }
                    requestWriteSettingsPermission(1, idx);
                    return true;
                }
                break;
            case 2:
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, idx);
                        return true;
                    }
                    requestWriteSettingsPermission(2, idx);
                    return true;
                }
                break;
            case 3:
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, idx);
                        return true;
                    }
                    requestWriteSettingsPermission(3, idx);
                    return true;
                }
                break;
            case 4:
                if (canShare)
                {
                    Intent shareIntent = null;
                    if (this.playlist != null)
                    {
                        AudioItem ai = this.playlist.itemAt(idx);
                        if (ai != null)
                        {
                            // describeItem returns an empty string when the item has neither title
                            // nor URI. The share text is then listening_to filled with the app
                            // title.
                            String desc = describeItem(ai);
                            String text = (desc.length() == 0)
                                ? getString(R.string.listening_to,
                                            AppInfo.getAppTitle(this, appTitleIndex))
                                : desc;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case 11:
            {
                // Download the track and play it once it is cached.
                if (this.playlist != null)
                {
                    AudioItem ai = this.playlist.itemAt(idx);
                    if ((ai != null) && (ai.isCacheable()) && (!ai.kind.isLive()))
                    {
                        // Two fresh request codes from RequestCodes.next keep these PendingIntents
                        // apart, since PendingIntents with matching request codes and intents
                        // resolve to the same one. The PLAY intent names the track index, playlist
                        // id, manager action prefix and title. It also carries a pending LOAD
                        // intent for the same playlist file that loadPlaylist uses.
                        int requestcode = RequestCodes.next();
                        Playlist p = this.playlist;
                        String title = ai.title;
                        Intent intent = new Intent(
                            "com.PelriRen.berkah.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);
                        intent.putExtra(
                            "com.PelriRen.berkah.extra.TRACK_INDEX",
                            idx);
                        intent.putExtra(
                            "com.PelriRen.berkah.extra.PLAYER_TYPE",
                            0);
                        if (p != null)
                        {
                            intent.putExtra(
                                "com.PelriRen.berkah.extra.PLAYLIST_ID",
                                p.playlistId);
                        }
                        intent.putExtra(
                            "com.PelriRen.berkah.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio539342_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                        {
                            intent.putExtra(
                                "com.PelriRen.berkah.extra.TITLE",
                                title);
                        }
                        Intent loadintent =
                            Audio539342_PlaylistManager.createLoadIntent(
                                this,
                                "Audio539342_playlist.json");
                        intent.putExtra(
                            "com.PelriRen.berkah.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadintent, 0));
                        // PendingIntent.getService wraps the PLAY intent so another component can
                        // later start AudioService with it.
                        PendingIntent pending = PendingIntent.getService(
                            this,
                            requestcode,
                            intent, 0);

                        if (pending != null)
                        {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same URI and pending PLAY
                            // intent and starts the cache service.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(
                                    ai.uri,
                                    false,
                                    true,
                                    pending);
                            }
                            else
                            {
                                Intent it = new Intent(
                                    "com.PelriRen.berkah.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                it.putExtra(
                                    "com.PelriRen.berkah.extra.FROM_URI",
                                    ai.uri);
                                it.putExtra(
                                    "com.PelriRen.berkah.extra.AUTOPLAY",
                                    true);
                                it.putExtra(
                                    "com.PelriRen.berkah.extra.AUTOPLAY_INTENT",
                                    pending);
                                startService(it);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12:
            {
                // Download only.
                if (this.playlist != null)
                {
                    AudioItem ai = this.playlist.itemAt(idx);
                    // Only cacheable items that are not live streams can be downloaded. Other rows
                    // reach the final return true without any action.
                    if ((ai != null) && (ai.isCacheable()) && (!ai.kind.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.queueDownload(ai.uri);
                            return true;
                        }
                        Intent it = new Intent(
                            "com.PelriRen.berkah.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        it.putExtra(
                            "com.PelriRen.berkah.extra.FROM_URI",
                            ai.uri);
                        it.putExtra(
                            "com.PelriRen.berkah.extra.AUTOPLAY",
                            false);
                        startService(it);
                        return true;
                    }
                }
                break;
            }
            case 13:
            {
                // Cancel a download.
                if ((this.playlist != null) && (cacheService != null))
                {
                    AudioItem ai = this.playlist.itemAt(idx);
                    if (ai != null)
                    {
                        cacheService.cancelDownload(ai.uri);
                        return true;
                    }
                }
                break;
            }
            // Both groups just play the row, as a row click does.
            case 14:
            case 15:
                playTrack(idx);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service holds this list and the position is valid.
            // The command applies to whatever the service is playing, because the intent carries
            // no track index.
            case 16:
                if ((audioService != null) && (this.playlist != null)
                        && this.playlist.isSame(audioService.getPlaylist())
                        && this.playlist.isValidIndex(idx))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseit = new Intent(
                        audioService.actionPause(),
                        null,
                        this,
                        audioService.getClass());
                    startService(pauseit);
                    return true;
                }
                break;
            case 17:
                if ((audioService != null) && (this.playlist != null)
                        && this.playlist.isSame(audioService.getPlaylist())
                        && this.playlist.isValidIndex(idx))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopit = new Intent(
                        audioService.actionStop(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopit);
                    return true;
                }
                break;
            case 18:
            {
                // Reset the playback position of the track.
                if ((audioService != null) && (playlist != null))
                {
                    // There are two routes to a reset. When the service holds this list, the
                    // player seeks to 0 and the cached progress for the track id is zeroed.
                    // Otherwise only the cached progress is zeroed, which needs a bound cache
                    // service; without either, nothing changes.
                    boolean changed = false;
                    if (playlist.isSame(audioService.getPlaylist())
                            && playlist.isValidIndex(idx))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(
                                playlist.trackIdAt(idx),
                                0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(
                            playlist.trackIdAt(idx),
                            0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null)
                        {
                            a.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:
            {
                // Delete the cached file.
                if (this.playlist != null)
                {
                    AudioItem ai = this.playlist.itemAt(idx);
                    if (ai != null)
                    {
                        // A bound cache service deletes directly. Otherwise a DELETE intent with
                        // the URI starts the cache service to do it.
                        if (cacheService != null)
                        {
                            cacheService.deleteCached(ai.uri);
                            return true;
                        }
                        Intent it = new Intent(
                            "com.PelriRen.berkah.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        it.putExtra(
                            "com.PelriRen.berkah.extra.FROM_URI",
                            ai.uri);
                        startService(it);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If access is now granted and a request is still pending, it
     * continues with the storage permission step; otherwise the request is dropped. For example,
     * choosing alarm on row 5 leaves 3 and 5 stored, and they are replayed here as
     * requestRingtonePermission(3, 5).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1))
                {
                    requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the controls, restores saved fields, then picks how the playlist is obtained. There
     * are three paths: manager busy (take its current list), expandable (send LOAD and wait for
     * the broadcast), or plain (build from the resource arrays and show it now).
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio539342_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
        // from the stub. A failed inflation hides the stub.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
        // other four controls only need their listener.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener( this );
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener( this );
        }
        ImageButton b = (ImageButton)findViewById(R.id.prev);
        if (b != null)
        {
            b.setOnClickListener( this );
        }
        b = (ImageButton)findViewById( R.id.next );
        if (b != null)
        {
            b.setOnClickListener( this );
        }
        b = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (b != null)
        {
            b.setOnClickListener( this );
        }
        b = (ImageButton)findViewById(R.id.indicator_repeat);
        if (b != null)
        {
            b.setOnClickListener( this );
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appTitleIndex == -1)
        {
            this.appTitleIndex = AppInfo.getAppIndex(this);
        }
        boolean restartInfoTask;
        // Restores the state written by onSaveInstanceState, so each key here must match the one
        // used there. restartInfoTask becomes true when the info dialog was showing or a fetch was
        // in progress, and that turns the load delay below into 0.
        if (savedInstanceState != null)
        {
            restartInfoTask = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restartInfoTask;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem)
                savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null)
            {
                restartInfoTask = true;
            }
            this.trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY",
                0);
            this.statusText =
                savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.showProgress =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restartInfoTask = false;
        }

        Intent intent = getIntent();
        if ((intent != null) && (savedInstanceState == null))
        {
            // -1 means no track was asked for. The value is used once the service is bound or the
            // list is built. A recreated screen had it asked for already.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayFirst = false;
        // While the manager is idle, an expandable list is requested with LOAD. It arrives through
        // PLAYLIST_LOADED, or through PLAYLIST_NOT_LOADED, which triggers an expand. No adapter is
        // installed on this path until then.
        if (!Audio539342_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio539342_track_types,
                    R.array.Audio539342_track_files);

            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // Loading is not urgent while track info is being shown.
                long delay = (!this.showingTrackInfo && !restartInfoTask) ?
                    AlarmManager.INTERVAL_DAY : 0L;
                // loadPlaylist sends the delay as MAX_AGE_MILLISECS: AlarmManager.INTERVAL_DAY
                // (86,400,000 ms) normally, and 0 when the info dialog is up or a fetch is in
                // progress.
                loadPlaylist(delay);
            }
            else
            {
                // Builds the list synchronously. The key, expand mode and id match what
                // expandPlaylist sets, so keep them in step. The shuffle and repeat modes come
                // from the preferences written by setShuffleMode and setRepeatMode.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio539342/playlist_980711_495624_539342";
                Playlist.PlaylistBuilder tracks = builder.setTracks(
                    this,
                    R.array.Audio539342_track_files,
                    R.array.Audio539342_track_titles,
                    R.array.Audio539342_track_descriptions,
                    R.array.Audio539342_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                this.playlist = tracks.build();
                // updateList installs the adapter and may start a pending auto play if the service
                // is already bound.
                updateList();
            }
        }
        else
        {
            // Only a fresh start recomputes the flags. After recreation, the saved
            // PlaylistIsExpandable and NeedRefreshAction values stay.
            if (savedInstanceState == null)
            {
                this.playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio539342_track_types,
                        R.array.Audio539342_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // The list the manager holds is shown until its broadcast delivers the new one.
            this.playlist = Audio539342_PlaylistManager.getCurrentPlaylist();
            updateList();

            // A running expand shows the refresh progress, deferred through showProgress if the
            // menu is not ready yet.
            if (Audio539342_PlaylistManager.isExpanding(this))
            {
                updateRefreshItem();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the accent from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is the indeterminate progress while info is
     * fetched. The platform calls onCreateDialog once per id until removeDialog, and
     * onPrepareDialog before every show, which is why contents are filled and fetches started in
     * onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog rv = null;
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = inflater.inflate(
                    R.layout.audio_track_info,
                    null);
                rv = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface d, int which)
                            {
                                Audio539342.this.showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface d)
                            {
                                Audio539342.this.showingTrackInfo = false;
                            }
                        })
                    .create();
                break;
            case 3:
                ProgressDialog p = new ProgressDialog(this);
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) builds a fresh one. Nothing happens when no task is running.
                p.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (Audio539342.this.trackInfoTask != null)
                        {
                            Audio539342.this.trackInfoTask.cancel(true);
                            Audio539342.this.trackInfoTask = null;
                            Audio539342.this.pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                rv = p;
                break;
            default:
                rv = super.onCreateDialog(id);
        }
        return rv;
    }

    /**
     * The share item becomes an always-visible action. The refresh item stays only when
     * needRefreshAction is set, and a deferred progress request is applied now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction)
        {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.showProgress)
            {
                updateRefreshItem();
            }
        }
        else
        {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and pendingItem dropped. When the activity is being recreated,
        // onSaveInstanceState has already stored the item.
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the toolbar menu. Shuffle items and unknown ids also go to the superclass because
     * handled is false; repeat items do so only when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position and player state are saved before the EXPAND request
                // replaces the list.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;
            case R.id.share:
            {
                // Share text prefers the service's track: listening_to with its title, unless the
                // title is empty or equals no_track, plus the URI for shareable items. For
                // example, title Song and shareable URI u give the listening_to text for Song, a
                // space, then u. Without a service track, the list's current item goes through
                // describeItem. If everything is empty, the app title is used.
                String msg = "";
                if ((audioService != null) && (audioService.hasTrack()))
                {
                    String currenttitle = audioService.getTrackTitle();
                    if ((currenttitle != null) && (currenttitle.length() > 0) &&
                        !(currenttitle.equals(getString(R.string.no_track))))
                    {
                        msg = getString(R.string.listening_to, currenttitle);
                    }
                    AudioItem nowplaying = audioService.getCurrentItem();
                    if ((nowplaying != null) && (nowplaying.isShareable()))
                    {
                        if (msg.length() > 0)
                        {
                            msg += " ";
                        }
                        msg += nowplaying.uri;
                    }
                }
                else if ((playlist != null) && (playlist.currentIndex() != -1))
                {
                    msg = describeItem(playlist.currentItem());
                }
                String text = (msg.length() == 0)
                    ? getString(R.string.listening_to, AppInfo.getAppTitle(this, this.appTitleIndex))
                    : msg;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopit = new Intent(
                        audioService.actionStop(),
                        null,
                        this,
                        audioService.getClass());
                    startService(stopit);
                }
                break;
            default:
                handled = false;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves the scroll position and player state on every pause, the same values that are written
     * before a refresh.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the fetch for dialog 3. Every optional
     * section of dialog 2 (artist, album, year, stream status, description) follows one rule: a
     * non-empty value shows heading, divider and text, and an empty or null one hides all three.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Filling is skipped when showingTrackInfo is false, which leaves the previous
                // contents.
                if (this.showingTrackInfo)
                {
                    View v = this.trackInfoView;
                    if (v != null)
                    {
                        TextView tv;
                        View hdr;
                        View line;
                        String text;

                        tv = (TextView)v.findViewById(R.id.title_text);
                        if (tv != null)
                        {
                            String title = this.trackInfoTitle;
                            if ((title != null) && (title.length() > 0))
                            {
                                text = this.trackInfoTitle;
                            }
                            else
                            {
                                // A missing title is replaced by the track_has_no_title text
                                // instead of being hidden.
                                text = getString(R.string.track_has_no_title);
                            }
                            tv.setText(text);
                        }

                        hdr = v.findViewById(R.id.artist_heading);
                        line = v.findViewById(R.id.artist_line);
                        tv = (TextView)v.findViewById(R.id.artist_text);
                        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(this.trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdr = v.findViewById(R.id.album_heading);
                        line = v.findViewById(R.id.album_line);
                        tv = (TextView)v.findViewById(R.id.album_text);
                        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(this.trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdr = v.findViewById(R.id.year_heading);
                        line = v.findViewById(R.id.year_line);
                        tv = (TextView)v.findViewById(R.id.year_text);
                        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(this.trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdr = v.findViewById(R.id.shoutcast_heading);
                        line = v.findViewById(R.id.shoutcast_line);
                        tv = (TextView)v.findViewById(R.id.shoutcast_text);
                        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(this.trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        }
                        else
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hdr = v.findViewById(R.id.description_heading);
                        line = v.findViewById(R.id.description_line);
                        tv = (TextView)v.findViewById(R.id.description_text);
                        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.VISIBLE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (tv != null)
                            {
                                tv.setText(this.trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // The saved position is 0 after a new fetch and the
                                // TrackInfoScrollY value after recreation. It is only applied when
                                // a description is shown.
                                final ScrollView scroller =
                                    (ScrollView)v.findViewById(R.id.scrollview);
                                if (scroller != null)
                                {
                                    // Restore the saved scroll position once laid out.
                                    scroller.post(
                                        new Runnable() {
                                            @Override
                                            public final void run() {
                                                scroller.scrollTo(0, Audio539342.this.trackInfoScrollY);
                                            }
                                        });
                                }
                            }
                        }
                        else
                        {
                            if (hdr != null)
                            {
                                hdr.setVisibility(View.GONE);
                            }
                            if (line != null)
                            {
                                line.setVisibility(View.GONE);
                            }
                            if (tv != null)
                            {
                                tv.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
            {
                // Starts the fetch for pendingItem and returns; the progress dialog stays up until
                // a callback removes it. Live items use the stream status fetch unless their URI
                // is the last bad one. Other items read artist, album and year from an asset file
                // descriptor or from their URI.
                final AudioItem item = this.pendingItem;
                if (item != null)
                {
                    if (item.kind.isLive())
                    {
                        if (hasChanged(item.uri))
                        {
                            this.pendingItem = item;
                            ShoutcastFetchTask.PlaylistLoadListener listener =
                                new ShoutcastFetchTask.PlaylistLoadListener() {
                                @Override
                                public void onTaskFinished(LoadResult loaded) {
                                    showTrackInfo(item, loaded);
                                }

                                // Only result codes -3 and -1 store the uri in lastBadHtml; every
                                // other code is ignored.
                                @Override
                                public void onFileResolved(String uri, int code) {
                                    if ((code == -3) || (code == -1)) {
                                        Audio539342.this.lastBadHtml = uri;
                                    }
                                }
                            };
                            // The listener gets the result in onTaskFinished and bad-URI codes in
                            // onFileResolved. trackInfoTask keeps the task so it can be cancelled.
                            ShoutcastFetchTask t = new ShoutcastFetchTask(listener);
                            trackInfoTask = t;
                            t.execute(new String[]{item.uri});
                            return;
                        }
                        // A URI remembered in lastBadHtml is not fetched again. The dialog shows
                        // only title and description, passed LoadResult.empty().
                        showTrackInfo(item, LoadResult.empty());
                        return;
                    }

                    this.pendingItem = item;
                    // Shared by both non-live fetches. It closes the progress dialog and clears
                    // the task. It copies title and description from the item, and artist, album
                    // and year from the metadata, or empty strings when metadata is null. It then
                    // resets the scroll, stops the blink and opens dialog 2. The stream status
                    // section is always emptied for these items.
                    LoaderListener<TrackMetadata> listener = new LoaderListener<TrackMetadata>() {
                        @Override
                        public void onTaskFinished(TrackMetadata metadata) {
                            Audio539342.this.removeDialog(3);
                            Audio539342.this.trackInfoTask = null;
                            Audio539342.this.pendingItem = null;
                            Audio539342.this.trackInfoTitle = item.title;
                            if (metadata != null) {
                                Audio539342.this.trackInfoArtist = metadata.artist;
                                Audio539342.this.trackInfoAlbum = metadata.album;
                                Audio539342.this.trackInfoYear = metadata.year;
                            } else {
                                Audio539342.this.trackInfoArtist = "";
                                Audio539342.this.trackInfoAlbum = "";
                                Audio539342.this.trackInfoYear = "";
                            }
                            Audio539342.this.trackInfoShoutcast = "";
                            Audio539342.this.trackInfoDescription = item.description;
                            Audio539342.this.trackInfoScrollY = 0;
                            Audio539342.this.showingTrackInfo = true;
                            Audio539342.this.stopBlink();
                            Audio539342.this.showDialog(2);
                        }
                    };
                    if (item.isAsset())
                    {
                        AssetInfoTask t = new AssetInfoTask(listener);
                        trackInfoTask = t;
                        try
                        {
                            // The asset path joins the playlist folder and the item's uri: folder
                            // audio and uri a.mp3 give audio/a.mp3, and a null or empty folder
                            // leaves just a.mp3. openFd throws IOException if the asset cannot be
                            // opened.
                            String title = item.uri;
                            String folder = playlist.folder;
                            String path = ((folder != null) && !"".equals(folder))
                                ? folder + "/" + title : title;
                            t.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException x)
                        {
                            x.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;
                            // The failure is reported through a posted message, so the progress
                            // dialog is removed after onPrepareDialog returns instead of during
                            // the showDialog call.
                            if (handler != null)
                            {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio539342.this.removeDialog(3);
                                        Toast.makeText(Audio539342.this,
                                            R.string.unable_to_get_track_info,
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Non-asset items are fetched from their URI by StreamInfoFetchTask, using the
                    // same listener.
                    StreamInfoFetchTask t = new StreamInfoFetchTask(listener);
                    trackInfoTask = t;
                    t.execute(new String[]{item.uri});
                    return;
                }
                // With no pendingItem there is nothing to fetch, so the progress dialog is closed
                // with an error toast.
                if (handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio539342.this.removeDialog(3);
                            Toast.makeText(Audio539342.this,
                                R.string.unable_to_get_track_info,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored shuffle and
     * repeat modes. Repeat falls back to the off entry for OFF or any other mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the storage permission requests made by requestRingtonePermission, whose request
     * codes are the action codes 1 to 3. A grant applies the action to permissionTrackIndex. A
     * denial, or an empty result array from an interrupted request, does nothing. The pending
     * request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(permissionTrackIndex,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex  = -1;
    }

    /**
     * On return to an expandable list, the manager's status decides what follows: EXPANDED
     * triggers another expand, SAVED sends a LOAD with a one-day age, and other statuses do
     * nothing. AdManager.resume is called only on this path.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (this.playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status =
                Audio539342_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state that onCreate reads back. pendingItem is stored only while a fetch runs, so
     * a restored activity treats it as a fetch to restart. The scroll position is read from the
     * live dialog only while it is showing; otherwise the key is omitted and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (this.pendingItem != null)
        {
            savedInstanceState.putParcelable(
                "GettingTrackInfo",
                this.pendingItem);
        }

        savedInstanceState.putString(
            "LastBad7Html",
            this.lastBadHtml);

        savedInstanceState.putBoolean(
            "ShowingTrackInfo",
            this.showingTrackInfo);

        if (this.showingTrackInfo && (this.trackInfoView != null))
        {
            View v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                this.trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt(
                    "TrackInfoScrollY",
                    this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean(
            "StartProgressWhenActionReady",
            this.showProgress);
        savedInstanceState.putBoolean(
            "NeedRefreshAction",
            this.needRefreshAction);
        savedInstanceState.putBoolean(
            "PlaylistIsExpandable",
            this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player and registers the three local receivers. Each step is guarded by its field,
     * so a second onStart without an onStop in between neither binds nor registers twice; onStop
     * undoes every step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.streamMode = PodcastPreferences.getPlayerMode(this);

        if ((!this.serviceBound) && (!this.bindRequested))
        {
            this.bindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if needed, and playerConnection receives the binder later in a separate
            // callback.
            Intent i = new Intent(
                "com.PelriRen.berkah.audio.action.START",
                null,
                this,
                AudioService.class);
            i.putExtra(
                "com.PelriRen.berkah.extra.PLAYER_TYPE",
                0);
            bindService(
                i,
                playerConnection,
                BIND_AUTO_CREATE);
        }

        if (this.audioReceiver == null)
        {
            // Player broadcasts for state, now-playing text, position, track change and error, all
            // handled by AudioServiceReceiver.
            IntentFilter filter = new IntentFilter(
                "com.PelriRen.berkah.broadcast.STATE_CHANGED");
            filter.addAction("com.PelriRen.berkah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.PelriRen.berkah.broadcast.POSITION_CHANGED");
            filter.addAction("com.PelriRen.berkah.broadcast.TRACK_CHANGED");
            filter.addAction("com.PelriRen.berkah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
            {
                broadcastManager.registerReceiver(
                    this.audioReceiver,
                    filter);
            }
        }
        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.PelriRen.berkah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.PelriRen.berkah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                    this.ringtoneReceiver,
                    filter);
            }
        }
        if (this.playlistReceiver == null)
        {
            // Manager broadcasts for this activity's list: loaded, not loaded, saved, expanded and
            // error.
            IntentFilter filter = new IntentFilter(
                "com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
            {
                broadcastManager.registerReceiver(
                    this.playlistReceiver,
                    filter);
            }
        }

        // Redraws the controls from whatever service reference is already held; onServiceConnected
        // redraws again once the binding completes.
        updateControls();
    }

    /**
     * Saves and undoes onStart. An expandable list is saved unless the manager is already saving
     * or expanding. The cache sync task is cancelled, the player unbound and all three receivers
     * unregistered. seekBar and trackTitleView are cleared so they are looked up again, which also
     * ends the progressUpdater loop at its next run.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && !Audio539342_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (this.cacheTask != null)
        {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (this.serviceBound || this.bindRequested)
        {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshItem();
    }

    /**
     * A swatch color of -1 keeps the current toolbar color; any other value becomes the controls
     * bar background. The accent is passed on unchanged, so -1 makes applyThemeColors read the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls =
                (LinearLayout)(findViewById(R.id.music_controls));
            if (controls != null)
            {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Computes accentColor and secondaryColor, then tints the controls. A color of -1 derives the
     * accent from the toolbar theme's text color, keeping the old value if the theme attribute
     * resolves to 0. The secondary color comes from that text color and the accent, or equals the
     * accent when there is no toolbar theme.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int tbStyleId = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
            if (tbStyleId != 0)
            {
                int textColor = ThemeUtils.getThemeResource(this, tbStyleId);
                this.accentColor = ThemeUtils.getAccentColor(textColor);
            }
        }
        else
        {
            this.accentColor = color;
        }
        this.secondaryColor = this.accentColor;
        int tbStyleId = ThemeUtils.resolveThemeAttr(
            this, R.attr.toolbar_theme);
        if (tbStyleId != 0)
        {
            int textColor = ThemeUtils.getThemeResource(this, tbStyleId);
            this.secondaryColor = ThemeUtils.getSecondaryColor(textColor,
                this.accentColor);
        }
        ImageView t = (ImageView)findViewById(R.id.play);
        if (t != null)
        {
            t.setColorFilter( this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        t = (ImageView)findViewById(R.id.pause);
        if (t != null)
        {
            t.setColorFilter( this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        TextView tc = (TextView)findViewById(R.id.track_title);
        if (tc != null)
        {
            tc.setTextColor(this.accentColor);
        }
        tc = (TextView)findViewById(R.id.time_current);
        if (tc != null)
        {
            tc.setTextColor(this.accentColor);
        }
        ImageView tb = (ImageView)findViewById(R.id.prev);
        if (tb != null)
        {
            tb.setColorFilter( this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        tb = (ImageView)findViewById(R.id.next);
        if (tb != null)
        {
            tb.setColorFilter( this.accentColor,
                PorterDuff.Mode.SRC_IN);
        }
        t = (ImageView)findViewById(R.id.indicator_shuffle);
        if (t != null)
        {
            t.setColorFilter( this.secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        t = (ImageView)findViewById(R.id.indicator_repeat);
        if (t != null)
        {
            t.setColorFilter( this.secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }
        tc = (TextView)findViewById(R.id.time_total);
        if (tc != null)
        {
            tc.setTextColor(this.accentColor);
        }
    }

    /**
     * SHUFFLE uses the accent color and keeps the current drawable. SEQUENTIAL and any other mode
     * show the shuffle icon in the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, and OFF, ALL_TRACKS and other modes use the plain
     * repeat icon. ONE_TRACK and ALL_TRACKS end with the accent color, and OFF and other modes
     * with the secondary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Applies the mode to this list and to the service's list, stores it, and shows the optional
     * toast. Shuffling reorders this list and, when it is a separate instance, the service's list
     * too; SEQUENTIAL calls no reorder here. getShuffleMode reads the stored name back, and commit
     * writes it synchronously before returning.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (this.audioService != null) ?
            this.audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            // Don't shuffle the same list twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE)
                    && ((this.playlist != null) ? !servicePlaylist.isSameInstance(this.playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to this list's field. It is
     * then stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (this.audioService != null)
        {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null)
        {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the current
    // track position when the service plays the same list.
    private void mergePlaylist(Playlist newList)
    {
        // Needs both a service and a new list. If the service's list is not equal to the one held
        // here, it must be the same list as newList, or nothing is handed over; its current track
        // is then found in newList, first by item and then by uri. For example, if the service
        // plays item X, which sits at index 5 in newList, newList's current index becomes 5. The
        // player state is copied, then newList replaces the service's list.
        if ((this.audioService != null) && (newList != null))
        {
            Playlist current = this.audioService.getPlaylist();
            if (current != null)
            {
                Playlist.checkConsistency();
                if (!current.isEqualTo(this.playlist))
                {
                    if (!current.isSame(newList))
                    {
                        return;
                    }
                    // The service list's own index is trusted only if its item is the track the
                    // service reports as current; otherwise the index is searched for.
                    int c = current.currentIndex();
                    if ((c == -1) ||
                        (!AudioItem.sameTrack(
                            current.itemAt(c),
                            this.audioService.getCurrentItem())))
                    {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null)
                        {
                            c = newList.indexOf(item);
                            if (c == -1)
                            {
                                c = newList.indexOf(item.uri);
                            }
                        }
                        else
                        {
                            c = -1;
                        }
                    }
                    if (newList.isValidIndex(c))
                    {
                        newList.setCurrentIndex(c);
                    }
                }
                newList.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newList);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Handles manager results. LOADED and EXPANDED replace this list with the manager's current
     * one, keep the stored modes, pass it to the player and redraw. NOT_LOADED starts an expand,
     * and an expand ERROR hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // merge is computed before the list is replaced, so it compares the service's list
                // with the old one: true when the service has no list or holds the same list. In
                // that case the new list is handed over again after mergePlaylist, even if
                // mergePlaylist returned early.
                boolean merge = (Audio539342.this.audioService != null) &&
                    ((Audio539342.this.audioService.getPlaylist() == null) ||
                     (Audio539342.this.audioService.getPlaylist().isSame(
                         Audio539342.this.playlist)));

                Playlist.RepeatMode mode = Audio539342.this.getRepeatMode();
                Playlist.ShuffleMode shufflemode = Audio539342.this.getShuffleMode();
                Playlist p = Audio539342_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    Audio539342.this.playlist = p;
                    Audio539342.this.playlist.repeatMode = mode;
                    Audio539342.this.playlist.shuffleMode = shufflemode;
                    Audio539342.this.mergePlaylist(Audio539342.this.playlist);
                    Audio539342.this.updateList();
                    Audio539342.this.updateModeIndicators();
                    // A freshly loaded list is saved back through the manager; the expanded branch
                    // below does not save here.
                    Audio539342.this.savePlaylist();
                    if (merge)
                    {
                        Audio539342.this.audioService.setPlaylist(Audio539342.this.playlist);
                        Audio539342.this.audioService.startPosition = 0;
                    }
                    Audio539342.this.updateControls();
                    // The blink restarts if the service turns out to be paused on this list.
                    if ((Audio539342.this.audioService != null)
                            && Audio539342.this.isPlayingCurrentPlaylist()
                            && (Audio539342.this.audioService.getState() ==
                                AudioService.PlaybackState.Paused))
                    {
                        Audio539342.this.startBlink();
                    }
                }
                return;
            }
            if ("com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // NOT_LOADED is answered with an expand, whose result later arrives as
                // PLAYLIST_EXPANDED.
                expandPlaylist();
                return;
            }
            if ("com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean merge = (Audio539342.this.audioService != null) &&
                    ((Audio539342.this.audioService.getPlaylist() == null) ||
                     (Audio539342.this.audioService.getPlaylist().isSame(
                         Audio539342.this.playlist)));
                Playlist.RepeatMode mode = Audio539342.this.getRepeatMode();
                Playlist.ShuffleMode shufflemode = Audio539342.this.getShuffleMode();
                Playlist p = Audio539342_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    Audio539342.this.playlist = p;
                    Audio539342.this.playlist.repeatMode = mode;
                    Audio539342.this.playlist.shuffleMode = shufflemode;
                    Audio539342.this.mergePlaylist(Audio539342.this.playlist);
                    Audio539342.this.updateList();
                    Audio539342.this.updateModeIndicators();
                    if (merge)
                    {
                        Audio539342.this.audioService.setPlaylist(Audio539342.this.playlist);
                        Audio539342.this.audioService.startPosition = 0;
                    }
                }
                // The refresh progress is hidden even when `getCurrentPlaylist()` returned null, so the
                // spinner never stays on after an expand broadcast.
                Audio539342.this.hideRefreshItem();
                return;
            }
            // The STATUS extra must name a PlaylistStatus constant, or valueOf throws
            // IllegalArgumentException. Save and load errors change nothing; an expand error hides
            // the refresh progress.
            if (!"com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.PelriRen.berkah.Audio539342.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String msg = intent.getStringExtra(
                    "com.PelriRen.berkah.PlaylistManager.extra.STATUS");
                if (msg != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(msg);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.PelriRen.berkah.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.PelriRen.berkah.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcasts are ignored unless the service plays this activity's list, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
            Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.PelriRen.berkah.broadcast.STATE_CHANGED".equals(action)) {
                String typename = intent.getStringExtra(
                    "com.PelriRen.berkah.extra.STATE");
                intent.getIntExtra(
                    "com.PelriRen.berkah.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for an
                // unknown name or null. Preparing shows the title and zeroes progress, Stopped
                // clears progress and title, Playing redraws the controls, and Paused shows play
                // and starts the blink. The list is redrawn after any state.
                switch (AudioService.PlaybackState.valueOf(typename)) {
                    case Preparing:
                        if (Audio539342.this.audioService != null) {
                            setTrackTitle(Audio539342.this.audioService
                                .getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (Audio539342.this.seekBar != null) {
                            Audio539342.this.seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // A stopped player blanks the title unless it already says no_track, so a
                        // stop does not replace that text.
                        if ((statusText != null) &&
                            (!statusText.equals(
                                getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                return;
            }
            if ("com.PelriRen.berkah.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                        "com.PelriRen.berkah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.PelriRen.berkah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String str = intent.getStringExtra(
                    "com.PelriRen.berkah.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text is blanked when the
                // player is stopped and the title is not no_track, so an old now-playing line does
                // not stay after a stop.
                if ((str != null) && (str.length() != 0)) {
                    if ((audioService != null)
                        && (audioService.getState()
                            == AudioService.PlaybackState.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(
                            getString(R.string.no_track)))) {
                        str = "";
                    }
                } else {
                    str = getString(R.string.no_track);
                }
                setTrackTitle(str);
                return;
            }
            // TRACK_CHANGED has no effect here; only ERROR shows its message as the title.
            if (!"com.PelriRen.berkah.broadcast.TRACK_CHANGED".equals(action)
                && "com.PelriRen.berkah.broadcast.ERROR".equals(action)) {
                String err = intent.getStringExtra(
                    "com.PelriRen.berkah.extra.ERROR_MESSAGE");
                if (err != null) {
                    setTrackTitle(err);
                }
            }
        }
    }

    /**
     * Shows this.playlist in the list, scrolls to the saved position, then settles any pending
     * auto play. The requested track starts only if the service is preparing, or is paused on
     * another list. For example, a service paused on this list stays paused and the request is
     * just dropped. Without a service, the request waits for onServiceConnected.
     */
    private void updateList()
    {
        if (this.recyclerView == null)
        {
            return;
        }

        // The adapter is created once; later calls only swap its list.
        if (this.recyclerView.getAdapter() == null)
        {
            this.recyclerView.setAdapter(
                new TrackAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio539342));
        }
        else
        {
            TrackAdapter tmp = (TrackAdapter)this.recyclerView.getAdapter();
            if (tmp != null)
            {
                tmp.setPlaylist(this.playlist);
            }
        }

        // listIndex lives in this activity's own preferences file, from getPreferences, and is
        // written by savePlaylistState. The default of 0 scrolls to the top.
        SharedPreferences state = getPreferences (Context.MODE_PRIVATE);
        if (state != null)
        {
            int idx = state.getInt("listIndex", 0);
            if (this.layoutManager != null)
            {
                this.layoutManager.scrollToPosition(idx);
            }
        }

        if ((this.playlist != null) && (audioService != null))
        {
            if (this.autoPlayTrack >= 0)
            {
                boolean sameList = this.playlist.isSame(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !sameList))
                {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else
            {
                if (!this.autoPlayFirst)
                {
                    return;
                }
                boolean sameList = this.playlist.isSame(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                    (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences(
            "com.PelriRen.berkah.AudioActivity",
            Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL; valueOf throws IllegalArgumentException for
     * a name that is not a ShuffleMode. The list, then the service, then SEQUENTIAL are consulted
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with REPEAT_MODE as the key and OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
        }
        if (mode == null)
        {
            if (this.playlist != null)
            {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null)
            {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is (the lookup returns -1), plus the
     * list's player state and current index. Nothing is stored without a layout manager.
     */
    private void savePlaylistState()
    {
        if (this.layoutManager != null)
        {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
            if (state != null)
            {
                SharedPreferences.Editor editor = state.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null)
                    {
                        editor.putString( "playerState", this.playlist.playerState.name() );
                        editor.putInt( "currentTrack", this.playlist.currentIndex() );
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The central test for whether the service's list is this one. Controls, receivers and
     * prev/next routing all depend on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null) &&
            (this.playlist != null) &&
            (this.playlist.isSame(this.audioService.getPlaylist()));
    }

    /**
     * From API 23 (M), writing system settings needs the special grant that
     * Settings.System.canWrite checks; earlier versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager mgr =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (mgr == null) || (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expanding the refresh item's action view shows progress. With no item yet, showProgress
     * stays true for onCreateOptionsMenu.
     */
    private void updateRefreshItem()
    {
        boolean pending;
        if (this.refreshItem != null)
        {
            MenuItemCompat.expandActionView(this.refreshItem);
            pending = false;
        }
        else
        {
            // Applied once the options menu is created.
            pending = true;
        }
        this.showProgress = pending;
    }

    /**
     * Collapses the refresh progress and clears any deferred request.
     */
    private void hideRefreshItem()
    {
        if (this.refreshItem != null)
        {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.showProgress = false;
    }

    /**
     * Exactly one of the two buttons is visible: pause only while playing this activity's list,
     * play otherwise. The buttons are looked up here if onCreate did not find them.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingCurrentPlaylist();
        if (this.playButton == null)
        {
            this.playButton = (ImageButton)findViewById(R.id.play);
        }
        if (this.playButton != null)
        {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null)
        {
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton != null)
        {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Redraws the seek bar, times, title and buttons. When the service plays this list, it enables
     * the seek bar and sets its max to the duration. It shows position and total (0:00 for -1),
     * and sets the title if none is shown or it reads no_track. It restarts the one-second loop
     * when playing and installs the seek listener. Otherwise everything resets to 0:00 and
     * no_track. Without a seek bar in the layout, nothing happens.
     */
    private void updateControls()
    {
        this.seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (this.seekBar != null)
        {
            AudioService s = this.audioService;
            if ((s != null) && (isPlayingCurrentPlaylist()))
            {
                this.seekBar.setEnabled(true);
                if (s.hasTrack())
                {
                    this.seekBar.setMax(s.getDuration());
                    if (this.trackTitleView == null ||
                        this.statusText == null ||
                        this.statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(s.getTrackTitle());
                    }
                    int position = s.getPosition();
                    String elapsed;
                    if (position != -1)
                    {
                        this.seekBar.setProgress(position);
                        elapsed = TimeFormatter.format(position);
                    }
                    else
                    {
                        this.seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    setCurrentTime(elapsed);
                    int duration = s.getDuration();
                    setTotalTime((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (s.isPlaying())
                    {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else
                {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int newProgress,
                                                        boolean fromUser)
                    {
                        // Only user drags seek, and only on this activity's list; the label
                        // follows the thumb either way. setProgress calls from code pass fromUser
                        // false and do not seek.
                        if ((fromUser) && (audioService != null))
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(newProgress);
                            }
                            setCurrentTime(TimeFormatter.format(newProgress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(s.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString( R.string.no_track ));
            stopBlink();
            RecyclerView.Adapter a = this.recyclerView.getAdapter();
            if (a != null)
            {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Looks up the seek bar again if onStop cleared it, then zeroes the progress and the elapsed
     * label.
     */
    private void resetProgress()
    {
        if (this.seekBar == null)
        {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null)
        {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The list is handed over through `setCurrentPlaylist()` before the SAVE intent is sent.
     */
    private void savePlaylist()
    {
        // The file name is shared with loadPlaylist, expandPlaylist and the LOAD intent built for
        // download-and-play.
        Intent it = new Intent(
            "com.PelriRen.berkah.Audio539342.PlaylistManager.action.SAVE",
            null, this, Audio539342_PlaylistManager.class);
        it.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME",
            "Audio539342_playlist.json");
        Audio539342_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(it);
    }

    /**
     * Second step of the ringtone actions. It stores the request, then checks storage permission.
     * Without it, a rationale dialog whose OK sends the system request is shown, or the request is
     * sent directly, and the answer arrives in onRequestPermissionsResult under requestCode. With
     * the permission, the action is applied at once and the request cleared.
     */
    private void requestRingtonePermission(int requestCode, int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why we want the permission
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener first = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int btn)
                    {
                        // showConfirmDialog passes this listener for both buttons, so btn tells OK
                        // from Cancel; anything but OK drops the request.
                        switch (btn)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio539342.this.permissionRequestCode = -1;
                                Audio539342.this.permissionTrackIndex  = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio539342.this,
                                    new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    Audio539342.this.permissionRequestCode);
                                break;
                            default:
                                Audio539342.this.permissionRequestCode = -1;
                                Audio539342.this.permissionTrackIndex  = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener second = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dlg)
                    {
                        Audio539342.this.permissionRequestCode = -1;
                        Audio539342.this.permissionTrackIndex  = -1;
                    }
                };
                showConfirmDialog(msg, first, second);
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        }
        // Code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the same
        // mapping onRequestPermissionsResult uses.
        switch (requestCode)
        {
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex  = -1;
    }

    /**
     * First step of the ringtone actions when settings access is missing. A confirm dialog asks
     * first, and OK opens the system write-settings screen for this package with request code 50,
     * so onActivityResult can resume. Cancel or dismissal drops the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener first = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dlg, int btn) {
                switch (btn)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio539342.this.permissionRequestCode = -1;
                        Audio539342.this.permissionTrackIndex  = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The request values are kept for onActivityResult().
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in this URI selects which app's setting the screen shows.
                        intent.setData(Uri.parse("package:com.PelriRen.berkah"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                        Audio539342.this.permissionRequestCode = -1;
                        Audio539342.this.permissionTrackIndex  = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener second = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dlg)
            {
                Audio539342.this.permissionRequestCode = -1;
                Audio539342.this.permissionTrackIndex  = -1;
            }
        };
        showConfirmDialog(msg, first, second);
    }

    /**
     * Clears the fetch state at once. Then, in a posted message, it closes the progress dialog,
     * fills the fields from the result and opens dialog 2 with the scroll reset.
     */
    private void showTrackInfo(final AudioItem item, final LoadResult loaded) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    Audio539342.this.removeDialog(3);
                    Audio539342.this.fillTrackInfo(item, loaded);
                    Audio539342.this.trackInfoScrollY = 0;
                    Audio539342.this.showingTrackInfo = true;
                    Audio539342.this.showDialog(2);
                    Audio539342.this.hasChanged(item.uri);
                }
            });
        }
    }

    /**
     * For a non-empty result, the stream's name gets its own paragraph after the title: title
     * Radio and name Live give Radio, a blank line, then Live, joined with the platform line
     * separator. The status text lists, one per line, online or offline (online when status is
     * non-zero), current and unique listeners, peak, maximum and bitrate. Artist, album and year
     * are emptied so their sections hide.
     */
    private void fillTrackInfo(AudioItem item, LoadResult result)
    {
        String shoutcast;
        // The empty result is recognised by reference against the same LoadResult.empty() value
        // that is passed for a skipped fetch.
        if ((result != null) && (result != LoadResult.empty()))
        {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = (result.getName().length() > 0)
                ? item.title + newline + newline + result.getName()
                : item.title;
            shoutcast = new StringBuilder()
                .append(getString((result.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(newline)
                .append(getString(R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.uniqueListeners)).append(newline)
                .append(getString(R.string.metadata_peak_listeners,
                    result.peakListeners)).append(newline)
                .append(getString(R.string.metadata_max_listeners,
                    result.maxListeners)).append(newline)
                .append(getString(R.string.metadata_bitrate,
                    result.bitrate)).toString();
        }
        else
        {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * False for a null URI or for the URI stored in lastBadHtml. For example, with lastBadHtml set
     * to x, an item with uri x is not fetched again, while y is.
     */
    private boolean hasChanged(String uri) {
        return (uri != null) && !uri.equals(this.lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the file path comes from getCachePath.
     */
    private boolean cachedFileExists(String filename)
    {
        return (this.cacheService != null) && (filename != null) && (filename.length() > 0)
            && new File(this.cacheService.getCachePath(filename)).exists();
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone for ringtones. Each failure shows a toast naming the problem. Success
     * sends the item, playlist folder and type to SetRingtoneService, whose RINGTONE_SET or ERROR
     * broadcast is routed to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem item = this.playlist.isValidIndex(trackIndex) ?
                    this.playlist.itemAt(trackIndex) : null;
                if (item != null)
                {
                    if (item.kind.isLive())
                    {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(
                        this,
                        SetRingtoneService.class);
                    intent.putExtra("com.PelriRen.berkah.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.PelriRen.berkah.SetRingtoneService.AUDIO_FOLDER",
                        this.playlist.folder);
                    intent.putExtra("com.PelriRen.berkah.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText( this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Every call in this class passes one of the three RingtoneManager types, so this class never
     * triggers the exception branch.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = "";
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                    ringtoneType);
        }
        return name;
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button. Cancelling the
     * dialog with back goes to onCancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancel)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (this.toast == null)
            {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null)
            {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Looks up the label on first use; without one in the layout, the call does nothing.
     */
    private void setTotalTime(String elapsed)
    {
        if (this.totalTimeView == null)
        {
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null)
        {
            this.totalTimeView.setText(elapsed);
        }
    }

    private void setCurrentTime(String elapsed)
    {
        if (this.currentTimeView == null)
        {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            this.currentTimeView.setText(elapsed);
        }
    }

    /**
     * Sets the list index even when nothing ends up playing. The item comes from the adapter at
     * that position. With an item and a service, the list is handed over and PLAY is sent with the
     * index. If the activity is no longer bound, as after onStop while audioService is still set,
     * the same intent binds again and the redraw waits for onServiceConnected.
     */
    private void playTrack(int index)
    {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        TrackAdapter a = (TrackAdapter) this.recyclerView.getAdapter();
        AudioItem item = (a != null) ? a.getItem(index) : null;
        if ((item != null) && (this.audioService != null))
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(
                this.audioService.actionPlay(),
                null, this, this.audioService.getClass());
            i.putExtra("com.PelriRen.berkah.extra.TRACK_INDEX", index);
            startService(i);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                bindService(i, this.playerConnection, BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * statusText is updated even when the view is missing, so later no_track comparisons see the
     * latest value.
     */
    private void setTrackTitle(String newTitle)
    {
        this.statusText = newTitle;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById( R.id.track_title );
        }
        if (this.trackTitleView != null)
        {
            this.trackTitleView.setText(newTitle);
        }
    }

    /**
     * Seeds the manager with a list built without setTracks but with this list's key, modes and
     * id. It then sends EXPAND naming the four resource arrays and the file to save to afterwards.
     * Progress shows until PLAYLIST_EXPANDED or an expand error arrives.
     */
    private void expandPlaylist()
    {
        Intent service = new Intent(
            "com.PelriRen.berkah.Audio539342.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio539342_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio539342/playlist_980711_495624_539342";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = Audio539342.this.getShuffleMode();
        builder.repeatMode = Audio539342.this.getRepeatMode();
        builder.id = getClass().getName();
        Audio539342_PlaylistManager.setCurrentPlaylist(builder.build());

        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio539342_track_files);
        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio539342_track_titles);
        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio539342_track_descriptions);
        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio539342_track_types);
        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME",
            "Audio539342_playlist.json");
        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(service);
        updateRefreshItem();
    }

    /**
     * Sends LOAD for the playlist file, with the parameter sent as MAX_AGE_MILLISECS (INTERVAL_DAY
     * from onRestart, and from onCreate unless track info is in use). The result comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long minTimeSinceLastExpandMillis)
    {
        Intent service = new Intent(
            "com.PelriRen.berkah.Audio539342.PlaylistManager.action.LOAD",
            null,
            this,
            Audio539342_PlaylistManager.class);
        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.FILENAME",
            "Audio539342_playlist.json");
        service.putExtra("com.PelriRen.berkah.PlaylistManager.extra.MAX_AGE_MILLISECS",
            minTimeSinceLastExpandMillis);
        startService(service);
    }

    /**
     * Starts the pause blink; stopBlink ends it.
     */
    private void startBlink()
    {
        if (this.progressBlinker != null)
        {
            this.progressBlinker.start();
        }
    }

    /**
     * Stops the timer only once the time view is known, and forces the view visible, because a
     * stop between ticks could otherwise leave it hidden.
     */
    private void stopBlink()
    {
        if ((this.progressBlinker != null) && (this.currentTimeView != null))
        {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds artist, album and year in brackets after the title. For example, title "Song", artist
     * "A" and album "B" give "Song (A, B)". The URI is appended for shareable items. With no title
     * the URI stands alone. A result that is not empty goes into the `listening_to` text.
     */
    private String describeItem(AudioItem item) {
        String msg = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Bracketed parts are joined with a comma and a space in the order artist, album,
                // year. For example, album B and year 1999 without an artist give Song (B, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                if (item.isShareable()) {
                    // title is non-empty on this branch, so the URI always follows a space: Song
                    // (A) and uri u give Song (A) u.
                    msg = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    msg = title;
                }
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    msg = item.uri;
                }
            }
        }
        // An empty result stays empty, which lets the share paths substitute the app title.
        return (msg.length() == 0) ? msg : getString(R.string.listening_to, msg);
    }

    // Brings the cache states of the playlist items in line with the files on disk
    // and the player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be assigned before execute, because doInBackground reads it without a null check
         * and walks its playlist and both services.
         */
        Audio539342 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (this.activity.cacheService != null))
            {
                // Cache settings are read once per run. With caching disabled, every saved flag is
                // cleared and downloaded items fall back to NONE. With auto download on, QUEUED
                // items are queued again.
                boolean mayDownload = CacheSettings.isEnabled();
                boolean mayAuto = CacheSettings.isAutoDownload();

                if (this.activity.audioService != null)
                {
                    boolean sameList = this.activity.playlist.isSame(this.activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.none(). Any
                    // PLAYING or STREAMING row is then set to STOPPED, and no row gets a new
                    // playing state.
                    AudioItem current = sameList ? this.activity.audioService.getCurrentItem() : AudioItem.none();
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentItem = item.matches(current);

                        if (this.activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            // A saved item keeps its flag only while caching is enabled and its
                            // file exists. A downloaded but unsaved item becomes saved if its file
                            // exists, and otherwise drops back to NONE.
                            if (cacheItem.saved)
                            {
                                if (!(mayDownload && this.activity.cachedFileExists(cacheItem.filename)))
                                {
                                    this.activity.cacheService.setSavedFlag(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheState.DOWNLOADED)
                            {
                                if (mayDownload && this.activity.cachedFileExists(cacheItem.filename))
                                {
                                    this.activity.cacheService.setSavedFlag(uri, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheState state = cacheItem.state;
                            // QUEUED items are queued again when auto download is on, if they are
                            // cacheable and not live. PLAYING or STREAMING items are stopped
                            // unless they are the service's current item on this list.
                            if (mayAuto && (state == CacheState.QUEUED))
                            {
                                if (item.isCacheable() && !item.kind.isLive())
                                {
                                    this.activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            else if (((state == CacheState.PLAYING) ||
                                      (state == CacheState.STREAMING)) &&
                                     ((!sameList) || (!isCurrentItem)))
                            {
                                this.activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused. Any other player state leaves the item
                        // unchanged and does not count as a change.
                        if (sameList && isCurrentItem)
                        {
                            if (this.activity.audioService.isPlaying())
                            {
                                if (this.activity.audioService.isStreaming())
                                {
                                    this.activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                }
                            }
                            else
                            {
                                if (!this.activity.audioService.isPaused())
                                {
                                    continue;
                                }
                                this.activity.cacheService.setStatus(uri, CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without a player, only the saved flags and downloaded states are reconciled,
                    // by the same rules as above.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = this.activity.playlist.itemAt(i);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        if (this.activity.cacheService.isDownloaded(uri))
                        {
                            CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                            if (cacheItem.saved)
                            {
                                if (mayDownload && this.activity.cachedFileExists(cacheItem.filename))
                                {
                                    continue;
                                }
                                this.activity.cacheService.setSavedFlag(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (mayDownload && this.activity.cachedFileExists(cacheItem.filename))
                                {
                                    this.activity.cacheService.setSavedFlag(uri, true);
                                }
                                else
                                {
                                    this.activity.cacheService.setStatus(uri, CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Boxed to Boolean, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean changed = (Boolean) value;
            if (!isCancelled() && changed && (this.activity.recyclerView != null))
            {
                RecyclerView.Adapter a = this.activity.recyclerView.getAdapter();
                if (a != null)
                {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
