/*
 * Runs playlist LOAD, EXPAND and SAVE requests on an IntentService worker thread and reports each
 * outcome through a broadcast. The result of a LOAD or EXPAND goes into the static
 * currentPlaylist, and later EXPAND and SAVE requests read it from there, so an EXPAND needs a
 * LOAD or setCurrentPlaylist to have run first. CANCEL is caught in onStartCommand on the main
 * thread before it is queued. There it sets the cancelled flag, cancels the active loader and
 * expander, and stops the service. After its initial value, the status field changes only through
 * setStatus, which also writes the status name to private SharedPreferences. Other components can
 * therefore poll it through readStatus and the isX helpers without a reference to the service.
 */
package com.TalsaBex.TalsaBex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio243529_PlaylistManager extends IntentService
{
   
   /**
    * Static, so the playlist outlives each service instance for as long as the process lives; LOAD
    * and EXPAND replace it, and EXPAND and SAVE read it.
    */
   private static com.TalsaBex.TalsaBex.Playlist currentPlaylist;

   static com.TalsaBex.TalsaBex.Playlist getCurrentPlaylist(){
      return currentPlaylist;
   }

   // 
   // Broadcast Actions
   // 
   
   public static final String ACTION_PREFIX =
         "com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.action";
   
   // Client actions
   public static final String ACTION_LOAD = 
          ACTION_PREFIX + ".LOAD";
   public static final String ACTION_EXPAND =
         ACTION_PREFIX + ".EXPAND";
   public static final String ACTION_SAVE = 
         ACTION_PREFIX + ".SAVE";
   public static final String ACTION_CANCEL =
         ACTION_PREFIX + ".CANCEL";
   
   /**
    * Result broadcasts all carry CATEGORY_DEFAULT. SAVED and LOADED carry EXTRA_FILENAME,
    * NOT_LOADED adds EXTRA_STATUS, EXPANDED carries EXTRA_PLAYLIST_ID, and ERROR carries
    * EXTRA_STATUS plus whichever of filename and playlist id is known.
    */
   static final String ACTION_PLAYLIST_SAVED =
         "com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String ACTION_ERROR =
          "com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.ERROR"; 
   static final String ACTION_PLAYLIST_LOADED =
         "com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static final String ACTION_PLAYLIST_EXPANDED =
         "com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static final String ACTION_PLAYLIST_NOT_LOADED =
         "com.TalsaBex.TalsaBex.Audio243529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   
   
   // 
   // Extras
   // 
   
   public static final String PLAYLIST_MANAGER_EXTRAS_PREFIX =
         "com.TalsaBex.TalsaBex.PlaylistManager.extra";
   
   // Describes current status of the service; not a request action
   public static final String EXTRA_STATUS =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".STATUS";

   /**
    * Set only on outgoing EXPANDED and ERROR broadcasts and never read from a request.
    */
   public static final String EXTRA_PLAYLIST_ID =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".PLAYLIST_ID";
   /**
    * The four resource-id extras are read only by EXPAND and default to 0 when absent.
    */
   public static final String EXTRA_FILES_RES_ID =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".FILES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TITLES_RES_ID =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".TRACK_TYPES_RES_ID";
   /**
    * Read only when EXTRA_FILENAME is not the empty string; defaults to false.
    */
   public static final String EXTRA_SAVE_AFTER_EXPANDING =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".SAVE_AFTER_EXPANDING";

   /**
    * LOAD and SAVE use it as the file to read or write, EXPAND uses it as the save target, and
    * result broadcasts echo it back.
    */
   public static final String EXTRA_FILENAME =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".FILENAME";
   // Load requests ignore playlists older than this age. Defaults to
   // 24 hours; zero or negative values disable the age check.
   public static final String EXTRA_MAX_AGE_MILLISECS =
         PLAYLIST_MANAGER_EXTRAS_PREFIX + ".MAX_AGE_MILLISECS";
   

   // 
   // State
   // 
   
   private volatile boolean cancelled;
   /**
    * These fields and the cancelled flag above are volatile because onStartCommand and onDestroy
    * run on the main thread and act on whatever the worker thread last stored. cancelled is never
    * cleared, so once set it applies to every later request this instance handles.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;

   /**
    * In-memory copy of the last status written by setStatus; broadcasts read this field rather
    * than SharedPreferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   

   // 
   // Private Methods
   // 
   
   private com.TalsaBex.TalsaBex.Playlist loadPlaylist(String filename, long maxage){
      // Returns a playlist only when the load neither failed nor was cancelled and the data is
      // fresh. Otherwise it returns null, with the reason left in status (STALE, NOT_FOUND or
      // ERROR_LOADING) or, after a cancel or failure, the LOADING status the caller set.
      com.TalsaBex.TalsaBex.Playlist p = null;
      // Kept in the field so a CANCEL arriving on the main thread can mark this loader cancelled
      // while the load is running.
      loader = new Playlist.PlaylistLoader();
      if( loader != null ){
         try{
            // Taken before the load, so time spent loading does not count toward the age.
            long timestamp_ms = System.currentTimeMillis();
            loader.load(this, filename);
            if( loader.isCancelled() || loader.isFailed() ){
               // Loading was cancelled or failed; nothing to return.
            }else{
               // Example: with maxage 86,400,000 and a loader timestamp 90,000,000 ms before the
               // start time, age exceeds maxage and the result is STALE. A timestamp later than
               // the start time gives a negative age, which is also STALE.
               long age_ms = timestamp_ms - loader.timestamp;
               // A maxage of zero or less skips the check, so any successful load is accepted.
               if( maxage > 0L && (age_ms < 0L || age_ms > maxage) ){
                  // Playlist is stale
                  setStatus(PlaylistStatus.STALE);
               }else{
                  p = loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
            }
         }catch( FileNotFoundException e ){
            // Caught before its superclass IOException so that a missing file gets its own status
            // instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }catch( IOException e ){
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      
      return p;
   }
   
   /**
    * Reads the status persisted by setStatus and returns UNKNOWN if none has been stored yet. Enum
    * valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
    * constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context){
      com.TalsaBex.TalsaBex.PlaylistStatus status = PlaylistStatus.UNKNOWN;
      android.content.SharedPreferences settings = null;
      settings = context.getSharedPreferences(
         "com.TalsaBex.TalsaBex.Audio243529.PlaylistManager", Context.MODE_PRIVATE);
      if( settings != null && settings.contains("STATUS") ){
         status = PlaylistStatus.valueOf(
            settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())
         );
      }
      return status;
   }

   /**
    * Lets other code in the package install the playlist that a later EXPAND or SAVE will work on.
    */
   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist through a PlaylistLoader that wraps it, then broadcasts SAVED with the
    * filename. A null playlist, a null or empty filename, or an IOException leaves saved false,
    * which sets ERROR_SAVING and broadcasts ACTION_ERROR.
    */
   private void savePlaylist(Playlist playlist, String filename){
      boolean saved = false;
      if( playlist != null ){
         if( filename != null && !"".equals(filename) ){
            setStatus(PlaylistStatus.SAVING);
            try{
               // Stored in the shared loader field; because status is SAVING, onDestroy leaves
               // this loader alone.
               loader = new Playlist.PlaylistLoader(playlist);
               if( loader == null ) return;
               loader.save(this, filename);
               // Saved!
               saved = true;
               // Set before the broadcast so that receivers calling readStatus already see SAVED.
               setStatus(PlaylistStatus.SAVED);
               android.content.Intent broadcastIntent = new android.content.Intent();
               broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
               broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(
                  EXTRA_FILENAME, filename);
               sendBroadcast(broadcastIntent);
            }catch( IOException e ){
               e.printStackTrace();
            }
         }
      }
      
      if( ! saved ){
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * Updates the field and the preference together. commit writes synchronously, so the new value
    * is persisted before any broadcast that follows.
    */
   private void setStatus(PlaylistStatus status){
      this.status = status;
      android.content.SharedPreferences settings = null;
      settings = getSharedPreferences("com.TalsaBex.TalsaBex.Audio243529.PlaylistManager", Context.MODE_PRIVATE);
      if( settings != null ){
         SharedPreferences.Editor editor = settings.edit();
         if( editor != null ){
            editor.putString("STATUS", status.name());
            editor.commit();
         }
      }
   }
   
   /**
    * The status name comes from the field, so callers must call setStatus first for the broadcast
    * to carry the right reason. extended_filename is sent under EXTRA_PLAYLIST_ID, and either
    * argument may be null to omit that extra.
    */
   private void broadcastError(String filename, String extended_filename){
      android.content.Intent broadcastIntent = new android.content.Intent();
      broadcastIntent.setAction(ACTION_ERROR);
      broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());
      if( filename != null ){
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if( extended_filename != null ){
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, extended_filename);
      }
      sendBroadcast(broadcastIntent);
   }
   
   /**
    * These helpers read the persisted status, so they reflect the last recorded step even when no
    * service instance is running.
    */
   static boolean isExpanding(ContextWrapper context){
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(ContextWrapper context){
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }
   static boolean isSavingOrExpanding(ContextWrapper context){
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   // 
   // Constructor
   // 
   
   public Audio243529_PlaylistManager() {
      // IntentService uses this name for its worker thread.
      super("Audio243529_PlaylistManager");
   }

   @Override
   public void onCreate(){
      super.onCreate();
   }
   
   /**
    * Runs on the main thread and may run while onHandleIntent is still working on the worker
    * thread.
    */
   @Override
   public void onDestroy(){
      // If we're currently saving, we want to complete the save operation,
      // so don't cancel the loader.
      if( status != PlaylistStatus.SAVING ){
         // A loader that is still running or pending is marked CANCELLED by setting its state
         // directly.
         if( loader != null && (loader.isRunning() || loader.isPending()) ){
            // Load operation canceled
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }
      // The expander is cancelled regardless of status, since the save exemption above covers only
      // the loader.
      if( expander != null && (expander.isPending() || expander.isRunning()) ){
         // Cancel expand operation
         expander.cancel();
      }
      
      super.onDestroy();
   }

   /**
    * Runs on the single worker thread, so requests are handled one at a time in arrival order.
    * Each LOAD, EXPAND and SAVE branch ends by setting a status and sending at least one
    * broadcast.
    */
   @Override
   protected void onHandleIntent(android.content.Intent intent) {
      if( intent != null ){
         String action = intent.getAction();
         if( ACTION_LOAD.equals(action) ){
            // LOAD
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: without the extra, the maximum age is 1000 × 60 × 60 × 24 = 86,400,000 ms.
            long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                  (long)(1000L * 60L * 60L * 24L));  // Default to one day (24 hrs) 
            if( filename != null && ! "".equals(filename) ){
               Playlist playlist = loadPlaylist(filename, max_age_millisecs);
               // Any of the three cancel signals counts. When one is set, even a successfully
               // loaded playlist is dropped and CANCELLED_LOADING is reported instead.
               if( ! cancelled && (loader == null || ! loader.isCancelled()) && (expander == null || ! expander.isCancelled()) ){
                  // Not canceled
                  if( playlist == null ){
                     // Broadcast that the playlist was not loaded
                     android.content.Intent broadcastIntent = new android.content.Intent();
                     // The status sent here is whatever loadPlaylist left, such as STALE or
                     // NOT_FOUND, so receivers can tell why nothing was loaded.
                     broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(
                             EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(
                             EXTRA_FILENAME, filename);
                     sendBroadcast(broadcastIntent);
                  }else{
                     android.content.Intent broadcastIntent = new android.content.Intent();
                     broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                     broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                     if (playlist != null) {
                        // Only this branch replaces the shared playlist. The broadcast carries
                        // just the filename, so receivers fetch the playlist through
                        // getCurrentPlaylist.
                        currentPlaylist = playlist;
                     }
                     broadcastIntent.putExtra(
                             EXTRA_FILENAME, filename);
                     sendBroadcast(broadcastIntent);
                  }
               }else{
                  // Cancelled; broadcast event
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }else{
               // Filename is null, don't even try to load it
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }else if( ACTION_EXPAND.equals(action) ){
            // EXPAND
            setStatus(PlaylistStatus.EXPANDING);
            // Works on whatever LOAD or setCurrentPlaylist last stored; with nothing stored, it
            // reports ERROR_EXPANDING with no ids.
            Playlist playlist = currentPlaylist;
            
            // Whether to save the playlist once the expander is done
            boolean save = false;
            
            if( playlist != null ){
               // Kept in a local so the error broadcasts after expansion can still name the source
               // playlist.
               String playlist_id = playlist.id;
               // Get resource IDs
               int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // An empty filename keeps save false whatever EXTRA_SAVE_AFTER_EXPANDING says.
               if( ! "".equals(filename) ){
                  save = intent.getBooleanExtra(
                     EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               Playlist finished_playlist = null;
               // A CANCEL handled earlier leaves cancelled set, so expansion is skipped and
               // reported as CANCELLED_EXPANDING.
               if( cancelled ){
                  // Broadcast error event
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.id);
               }else if( playlist != null ){

                  Resources res = getResources();
                  if( res != null ){
                     // Stored in the field before expanding so that CANCEL or onDestroy can stop
                     // it. It takes the id and name here, and the next lines copy description,
                     // author and image URL from the source playlist.
                     expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                     if( expander != null ){
                        String[] files = res.getStringArray(files_res_id);
                        String[] titles = res.getStringArray(titles_res_id);
                        String[] descriptions = res.getStringArray(descriptions_res_id);
                        String[] track_types = res.getStringArray(track_types_res_id);
                        expander.description = playlist.description;
                        expander.author = playlist.author;
                        expander.imageUrl = playlist.imageUrl;

                        finished_playlist =
                              expander.expand(files, titles, descriptions, track_types).build();
                     }
                  }
               }
               // Cancellation is checked before the result, so a playlist built just as a CANCEL
               // arrived is discarded.
               if( expander != null && expander.isCancelled() ){
                  // Broadcast error event
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist_id);
               }else if( finished_playlist != null ){
                  setStatus(PlaylistStatus.EXPANDED);
                  android.content.Intent broadcastIntent = new android.content.Intent();
                  broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                  broadcastIntent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                  // Replaced before the broadcast so receivers reading getCurrentPlaylist already
                  // see the expanded playlist.
                  currentPlaylist = finished_playlist;
                  broadcastIntent.putExtra(
                          EXTRA_PLAYLIST_ID, finished_playlist.id);
                  sendBroadcast(broadcastIntent);
                  // Runs after EXPANDED has been broadcast. Status then moves through SAVING to
                  // SAVED or ERROR_SAVING, and each outcome sends its own broadcast.
                  if( save ){
                     savePlaylist(finished_playlist, filename);
                  }
               }else{
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlist_id);
               }
            }else{
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }else if( ACTION_SAVE.equals(action) ){
            // SAVE writes whatever playlist LOAD or EXPAND last stored, to the filename given in
            // this request.
            setStatus(PlaylistStatus.SAVING);
            // SAVE
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         }else if( ACTION_CANCEL.equals(action) ){
            // Cancellation is handled in onStartCommand
         }
      }
   }
   
   /**
    * Runs on the main thread for every start request before IntentService queues it, which is why
    * CANCEL takes effect at once rather than after queued work. The CANCEL intent is still passed
    * on and reaches onHandleIntent, where it does nothing.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId){
      // Cancel requests are handled here, before they are queued
      if( intent != null ){
         String action = intent.getAction();
         if( ACTION_CANCEL.equals(action) ){
            // Mark canceled, stop running operations and stop the service.
            cancelled = true;
            if( loader != null ){
               loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if( expander != null ){
               expander.cancel();
            }
            stopSelf();
         }
      }
      
      
      // The super call is what queues the intent for onHandleIntent.
      return super.onStartCommand(intent, flags, startId);
   }
   
}
