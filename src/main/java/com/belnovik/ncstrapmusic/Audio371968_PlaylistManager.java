/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Each step's status is kept in a field and also
 * written to private shared preferences, so other components can read it through the static
 * getters even after the service has stopped. The last loaded or expanded playlist sits in a
 * static field: EXPAND builds from it, SAVE writes it out, and successful LOAD and EXPAND replace
 * it. Cancel requests are handled in onStartCommand on the main thread, ahead of the queue, by
 * flagging the loader and builder; the worker checks those flags after each long step.
 */
package com.belnovik.ncstrapmusic;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio371968_PlaylistManager extends android.app.IntentService
{
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
    * the main thread. It holds a loading loader during LOAD and a saving loader during SAVE,
    * whichever ran last.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   /**
    * Mirrors the value last persisted by setStatus; broadcastError reads it, so callers set the
    * status before broadcasting an error.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile boolean cancelled;

   /**
    * Static, so it outlives any one service instance within the process; setLoadedPlaylist lets
    * callers seed it before sending EXPAND or SAVE.
    */
   private static Playlist loadedPlaylist;


   public Audio371968_PlaylistManager()
   {
      // The string names the worker thread that IntentService creates.
      super("Audio371968_PlaylistManager");
   }

   static void setLoadedPlaylist(Playlist playlist)
   {
      loadedPlaylist = playlist;
   }

   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Broadcasts go only to receivers registered in this process through the same
      // LocalBroadcastManager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // While the status is SAVING the loader is left untouched, so a save in progress is not
      // flagged; a running or pending load is marked cancelled instead.
      if (status != PlaylistStatus.SAVING &&
          loader != null && (loader.isRunning() || loader.isPending()))
         loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      if (expander != null && (expander.isRunning() || expander.isPending()))
         expander.cancel();
      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread before the intent is queued, so CANCEL takes effect while
      // earlier requests are still running. The intent is still passed to super, which queues it,
      // and onHandleIntent then does nothing for it.
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelled = true;
            if (loader != null)
               loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (expander != null)
               expander.cancel();
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME");
            // If the extra is absent, the maximum age defaults to one day. createLoadIntent passes
            // 0, which accepts a file of any age.
            long maxAge = intent.getLongExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.MAX_AGE_MILLISECS",
                DateUtils.DAY_IN_MILLIS);

            Playlist playlist;
            // A missing or empty filename fails at once with ERROR_LOADING, and no loader is
            // created.
            if (filename != null && !"".equals(filename))
               playlist = loadPlaylist(filename, maxAge);
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }

            // Checked after loading finishes, because a cancel may have arrived while the file was
            // being read. A cancelled builder left over from an earlier EXPAND also counts.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }

            if (playlist != null)
            {
               // Broadcast the playlist just loaded
               if (playlist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_LOADED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  // Replaced before the broadcast is sent, so a receiver calling getLoadedPlaylist
                  // gets this playlist.
                  loadedPlaylist = playlist;
                  broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", filename);
                  broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }
            } else
            {
               Intent broadcast = new Intent();
               broadcast.setAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               broadcast.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
               broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.STATUS", status.name());
               broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", filename);
               broadcastManager.sendBroadcast(broadcast);
            }
         }

         else if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = null;

            // Expansion starts from the stored playlist, so a LOAD must have succeeded, or
            // setLoadedPlaylist must have been called, before EXPAND is sent.
            Playlist unexpanded = loadedPlaylist;
            if (unexpanded == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            String playlistId = unexpanded.id;

            // Each ID must name a string-array resource. A missing extra yields 0, and
            // getStringArray throws Resources.NotFoundException for it.
            int filesId = intent.getIntExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesId = intent.getIntExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsId = intent.getIntExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int typesId = intent.getIntExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            boolean save = false;
            String filename = intent.getStringExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME");
            // A null filename passes this test and reads the flag; savePlaylist then rejects the
            // null name with ERROR_SAVING.
            if (!"".equals(filename))
               save = intent.getBooleanExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

            if (cancelled)
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, unexpanded.id);
               return;
            } else if (unexpanded != null)
            {
               Resources resources = getResources();
               if (resources != null)
               {
                  // Stored in the field before the arrays are read and the build starts, so a
                  // CANCEL on the main thread can reach this builder mid-build.
                  expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.title);
                  if (expander != null)
                  {
                     String[] files = resources.getStringArray(filesId);
                     String[] titles = resources.getStringArray(titlesId);
                     String[] descriptions = resources.getStringArray(descriptionsId);
                     String[] types = resources.getStringArray(typesId);

                     // Copied so the expanded playlist keeps the source's base address and album
                     // details.
                     expander.baseUrl = unexpanded.baseUrl;
                     expander.artist = unexpanded.artist;
                     expander.album = unexpanded.album;
                     expander.year = unexpanded.year;
                     playlist = expander.withTracks(files, titles, descriptions, types).build();
                  }
               }
            }

            // A cancel during build is reported as CANCELLED_EXPANDING even if build returned a
            // playlist, and loadedPlaylist keeps the unexpanded version.
            if (expander != null && expander.isCancelled())
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
               return;
            }

            if (playlist != null)
            {
               // Order here: the status becomes EXPANDED, AudioService is notified, loadedPlaylist
               // is replaced and the broadcast sent, then the optional save runs. A save leaves
               // the persisted status at SAVED or ERROR_SAVING.
               setStatus(PlaylistStatus.EXPANDED);

               // Given the expanded playlist, before loadedPlaylist is replaced below.
               AudioService.notifyExpansionComplete(playlist);

               if (playlist != null)
               {
                  Intent broadcast = new Intent();
                  broadcast.setAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                  loadedPlaylist = playlist;
                  broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcastManager.sendBroadcast(broadcast);
               }

               if (save)
                  savePlaylist(playlist, filename);
            } else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         }

         else if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.SAVE".equals(action))
         {
            // Saves whatever playlist is stored now, which may be null; savePlaylist then reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME");

            savePlaylist(playlist, filename);
         }

         else if ("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.CANCEL".equals(action))
            ;
      }
   }

   /**
    * Returns the parsed playlist only when the file loads and is fresh enough. Otherwise it
    * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status; a cancelled load
    * leaves LOADING.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis)
   {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         try
         {
            // Taken before the load, so the time spent reading the file does not add to the
            // computed age.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            // Returns null; a failed load is a loading error, and a cancelled one leaves the status
            // to the caller.
            if (loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
               return null;

            // A timestamp later than now gives a negative age, which counts as STALE unless the
            // maximum age is non-positive. Example: maximum 86,400,000 ms, file written two hours
            // earlier, age 7,200,000 ms, so FRESH.
            long fileAgeMillis = now - loader.timestamp;

            // A non-positive maximum age accepts the file whatever its age
            if (maxAgeMillis <= 0 || (fileAgeMillis >= 0 && fileAgeMillis <= maxAgeMillis))
            {
               // The file is parsed only once it is judged fresh; a stale file is never parsed.
               playlist = loader.parse(this);

               setStatus(PlaylistStatus.FRESH);

               // AudioService is told before onHandleIntent replaces loadedPlaylist and broadcasts
               // PLAYLIST_LOADED.
               AudioService.notifyPlaylistLoaded(playlist);
            } else
               setStatus(PlaylistStatus.STALE);
         } catch (FileNotFoundException fnfe)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * The playlist must be non-null and the filename non-empty. Otherwise the status becomes
    * ERROR_SAVING, an error is broadcast, and no file is touched.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if (playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      setStatus(PlaylistStatus.SAVING);

      // Replaces any loading loader in the shared field. Because the status is SAVING at this
      // point, onDestroy will not flag this loader as cancelled.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null)
      {
         try
         {
            loader.save(this, filename);

            // Only reached if save returns without an IOException; the PLAYLIST_SAVED broadcast
            // then carries the filename.
            setStatus(PlaylistStatus.SAVED);

            Intent broadcast = new Intent();
            broadcast.setAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcast);
         } catch (IOException ioe)
         {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   private void setStatus(PlaylistStatus status)
   {
      // The field is set before persisting, so broadcastError sees the new value whether or not
      // the preference write succeeds.
      this.status = status;

      SharedPreferences prefs = getSharedPreferences("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager", MODE_PRIVATE);
      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString("STATUS", status.name());
            // commit() writes synchronously, so a getStatus call made after this returns reads the
            // new value.
            editor.commit();
         }
      }
   }

   /**
    * Reads the persisted status rather than the field, so it works from any component and without
    * a running service. It returns UNKNOWN until setStatus has run at least once.
    */
   static PlaylistStatus getStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager", MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS"))
      {
         String statename = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statename);
      }

      return status;
   }

   static boolean isExpanding(ContextWrapper context)
   {
      return (getStatus(context) == PlaylistStatus.EXPANDING);
   }

   /**
    * Based on the last persisted status: once a load ends as FRESH, STALE or an error, this
    * returns false.
    */
   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = getStatus(context);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   static Intent createLoadIntent(Context context, String filename)
   {
      Intent request = new Intent("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.action.LOAD", null, context,
          Audio371968_PlaylistManager.class);
      request.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", filename);
      // A maximum age of 0 disables the freshness check, so a file that exists and reads cleanly
      // always loads as FRESH.
      request.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return request;
   }

   /**
    * Each error broadcast carries the current status name. The filename and playlist ID extras are
    * added only when non-null, so receivers must allow for either to be absent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcast = new Intent();
      broadcast.setAction("com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.broadcast.ERROR");
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.STATUS", status.name());
      if (filename != null)
         broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.FILENAME", filename);
      if (playlistId != null)
         broadcast.putExtra("com.belnovik.ncstrapmusic.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcastManager.sendBroadcast(broadcast);
   }

   public static String getActionPrefix()
   {
      // Matches the start of every action and broadcast name used here, but not the extra keys,
      // which use a different prefix.
      return "com.belnovik.ncstrapmusic.Audio371968.PlaylistManager.";
   }
}
