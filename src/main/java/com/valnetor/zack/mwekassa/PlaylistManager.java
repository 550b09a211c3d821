/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread. A
 * cancel request is acted on at once in onStartCommand, which flags the running store or expander
 * and stops the service. Each step records its status in a field and in private shared
 * preferences, so static helpers such as getStatus and isExpanding can report it to other
 * components. The playlist from a load or expand is kept in a static field, and later expand and
 * save requests work on it, so a load, an expand or setCurrentPlaylist must come first. Outcomes
 * are announced through local broadcasts carrying the file name, playlist id or status name.
 */
package com.valnetor.zack.mwekassa;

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
 * This service loads/saves and expands a playlist, depending upon
 * the actions specified in the Intents it receives.
 *
 */

public class PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions that receivers listen for; like the request actions, they begin with the
     * text returned by getKeyPrefix.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_SAVED_BROADCAST = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ERROR_BROADCAST = "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions, so getKeyPrefix does not cover them.
     */
    private static final String EXTRA_FILENAME = "com.valnetor.zack.mwekassa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.valnetor.zack.mwekassa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.valnetor.zack.mwekassa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.valnetor.zack.mwekassa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valnetor.zack.mwekassa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.valnetor.zack.mwekassa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valnetor.zack.mwekassa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Public so that receivers can read the status name and the playlist id out of the broadcasts.
     */
    public static final String EXTRA_STATUS = "com.valnetor.zack.mwekassa.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.valnetor.zack.mwekassa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Static, so it outlives each service instance; an IntentService stops itself once its queue
     * is empty. Written on the worker thread after a load or expand, and through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save; onStartCommand and onDestroy may mark it cancelled from
     * the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Never reset, so once a cancel arrives, every later load handled by this instance reports
     * CANCELLED_LOADING, and later expands skip building tracks.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Create an intent that asks the service to load a specified playlist
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist accept the stored playlist however old it is; the
        // one-day default in onHandleIntent applies only to intents built without this extra.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Create an intent that asks the service to give the current playlist the tracks of four
     * string-array resources, and to save it to the named file afterwards if so asked
     *
     * @see IntentService
     */
    static Intent createExpandIntent(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                     int trackTypesResId, String filename, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    /**
     * Create an intent that asks the service to save the current playlist to the named file
     *
     * @see IntentService
     */
    static Intent createSaveIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_SAVE, null,
                context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        return intent;
    }

    /**
     * Create an intent that asks the service to cancel a running load or expand
     *
     * @see IntentService
     */
    static Intent createCancelIntent(Context context) {
        return new Intent(ACTION_CANCEL, null,
                context, PlaylistManager.class);
    }

    /**
     * Handle an intent requesting the loading of a specified playlist
     * This method is invoked on the worker thread with a request to
     * start loading a playlist.
     *
     * @see IntentService
     */
    private Playlist loadPlaylist(String filename, long maxAgeMSecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistStore();

        if (loader != null) {
            PlaylistStatus stat = null;
            try {
                // Taken before loading, so the age compares the stored timestamp with the moment
                // the request started.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                // A cancelled or failed load leaves the status unchanged here and returns null.
                if (!loader.isCancelled() && loader.state != Playlist.PlaylistStore.StoreState.FAILED) {
                    long age = now - loader.timestamp;
                    // Example: with maxAgeMSecs of 86,400,000, a playlist stamped one hour earlier
                    // is fresh and one stamped two days earlier is stale. A timestamp later than
                    // now gives a negative age, which is also stale. A max age of zero or less
                    // skips the check.
                    if (maxAgeMSecs <= 0 || (age >= 0 && age <= maxAgeMSecs)) {
                        playlist = new Playlist(loader, this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it as
                        // current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        stat = PlaylistStatus.STALE;
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than ERROR_LOADING.
                stat = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                stat = PlaylistStatus.ERROR_LOADING;
            }
            if (stat != null) setStatus(stat);
        }

        return playlist;
    }

    /**
     * Return a status code indicating the result of the last operation of this service
     *
     * @param context   The caller's context
     * @return          The status code indicating the current app state
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Reads the persisted value rather than a service field, so it works from any component
        // even when no service instance is running.
        SharedPreferences sprefs = context.getSharedPreferences("com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager", Context.MODE_PRIVATE);
        if (sprefs != null && sprefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a stored name that matches no constant;
            // putStatus stores name() values, so values written through it read back.
            status = PlaylistStatus.valueOf(sprefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Return the common prefix of this class's action and broadcast names
     */
    public static String getKeyPrefix() {
        return "com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager.";
    }

    /**
     * Save the specified playlist to the named file
     *
     * @see IntentService
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty file name, skips the save and falls through to
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // While the status is SAVING, onDestroy leaves the store alone, so stopping the
            // service does not cancel a save under way.
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistStore(playlist);

            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);

                // Status is set before broadcasting, so receivers that call getStatus see SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the status of the last operation of this service
     *
     * @param status    The code indicating the state of the app
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The static getters rely on the status being persisted on every change.
        putStatus("STATUS", status);
    }

    /**
     * Broadcast an intent to indicate that a playlist has been saved
     *
     * @param filename  The name of the file just saved
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Save a key/value pair to the shared preferences
     *
     * @param key   The string to write to the preferences
     * @param val   The value to write to the preferences
     */
    private void putStatus(String key, PlaylistStatus val) {
        SharedPreferences sprefs = getSharedPreferences("com.valnetor.zack.mwekassa.Audioplayer_1611436998_6391f47a6f.PlaylistManager", Context.MODE_PRIVATE);
        if (sprefs != null) {
            SharedPreferences.Editor editor = sprefs.edit();
            if (editor != null) {
                editor.putString(key, val.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an intent to indicate that an error occurred
     *
     * @param filename The current filename, which may be null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers must call setStatus before this to report the right
        // code.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);

    }

    /**
     * Return the current playlist
     *
     * @return  The current Playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, which is the last step any instance recorded, not
     * whether work is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
    }

    /**
     * Set the current playlist.
     *
     * @param playlist  The Playlist that should become the current one
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Override Service.onCreate() to do creation tasks
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Override Service.onDestroy() to do clean-up tasks
     */
    @Override
    public void onDestroy() {
        // When the service stops, a pending or running store is marked cancelled, except during a
        // save; a pending or running expander is cancelled as well.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.state == Playlist.PlaylistStore.StoreState.PENDING || loader.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
            loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an incoming request to either load, save or expand
     * a playlist, as determined from the incoming intent
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, 1000 × 60 × 60 × 24 = 86,400,000 ms, and is used only
                // when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                Playlist playlist = null;

                // A null or empty name fails at once with ERROR_LOADING, and no load is attempted.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading, because a cancel from onStartCommand can arrive while
                // loadPlaylist runs. The expander term refers to whatever expander an earlier
                // expand in this instance left behind.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent intentLoaded = new Intent();
                    intentLoaded.setAction(PLAYLIST_LOADED_BROADCAST);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    currentPlaylist = playlist;
                    intentLoaded.putExtra(EXTRA_FILENAME, filename);
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intentLoaded);
                } else {
                    Intent intentNotLoaded = new Intent();
                    intentNotLoaded.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here can be NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                    // when the store failed without throwing an exception.
                    intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                    intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentNotLoaded);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set, savePlaylist is
                    // still called and reports ERROR_SAVING; an empty name turns saving off.
                    final boolean bSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, and the
                            // playlist's title, author, description and artwork are copied over
                            // before the four arrays are added as tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                String[] arrFiles = resources.getStringArray(filesResId);
                                String[] arrTitles = resources.getStringArray(titlesResId);
                                String[] arrDescriptions = resources.getStringArray(descriptionsResId);
                                String[] arrTrackTypes = resources.getStringArray(trackTypesResId);

                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;

                                expandedPlaylist = expander.addTracks(arrFiles, arrTitles, arrDescriptions, arrTrackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while tracks are being added is seen here through the
                    // expander, and this branch returns before any success status or broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist != null) {

                        // Status, AudioService, the current playlist and the broadcast are updated
                        // in that order. The optional save runs last, so its SAVING and SAVED
                        // statuses follow EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent intentExpanded = new Intent();
                        intentExpanded.setAction(PLAYLIST_EXPANDED_BROADCAST);
                        intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        intentExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(intentExpanded);

                        if (bSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries no
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Works on whatever playlist is current, which a load, an expand or
                // setCurrentPlaylist must have supplied; a null playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Override Service.onStartCommand() to handle commands passed to the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets a cancel
        // reach the store and the expander while the worker thread is still busy.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation for any pending or
                // running work.
                this.stopSelf();
            }
        }

        // The cancel intent is still passed to the base class, which queues it like any other
        // intent; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
