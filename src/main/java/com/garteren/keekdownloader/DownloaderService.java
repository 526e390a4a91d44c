/*
 * Runs downloads one at a time on an IntentService worker thread, using a single Downloader that
 * shares its ActiveStats with the DownloadStats handed out through the binder. onStartCommand
 * counts a request into the queue before it is enqueued, and onHandleIntent takes it out, marks it
 * active and reports the outcome. Reporting waits on the service's monitor until a bound client
 * has set a callback, so results are never dropped while no screen is attached.
 */
package com.garteren.keekdownloader;

import android.app.IntentService;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
* service that downloads content(s).
*/
public class DownloaderService extends IntentService {
    private static final String TAG = DownloaderService.class.getSimpleName();

    public interface DownloaderCallback {
        void downloadFinished(final File file);
        void downloadError(final String url, final Exception e);
    }

    private KeekDownloaderActivity activity = null;
    private Downloader downloader = null;
    private List<String> queue = new ArrayList<String>();
    private DownloadStats stats = new DownloadStats();

    public DownloaderService() {
        super("downloader service");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Created once, so every download writes into the same ActiveStats object that getStats
        // exposes.
        downloader = new Downloader(this, stats.activeStats);
    }

    /**
     * binds from activity and get stats.
     *
     */
    class LocalBinder extends Binder {
        public void setActivity(final KeekDownloaderActivity activity) {
            DownloaderService.this.activity = activity;
        }

        public DownloadStats getStats() {
            return stats;
        }

        public void setCallback(final DownloaderCallback cb) {
            synchronized (DownloaderService.this) {
                DownloaderService.this.cb = cb;
                // Uses the same monitor as getCallback; notifyAll wakes a worker thread waiting to
                // deliver a result.
                DownloaderService.this.notifyAll();
            }
        }
    }
    private DownloaderCallback cb = null;

    /**
     * data object : stats for the downloader class to save 
     * 
     */
    public static class DownloadStats {
        private int inQ = 0;
        private int finished = 0;
        private int failed = 0;
        private String active = null;

        private Downloader.ActiveStats activeStats = new Downloader.ActiveStats();

        public int getInQ() {
            return inQ;
        }
        public int getFinished() {
            return finished;
        }
        public int getFailed() {
            return failed;
        }
        public String getActive() {
            return active;
        }
        public long getTotalBytes() {
            return activeStats.getTotalBytes();
        }
        public long getDownloadedBytes() {
            return activeStats.getDownloadedBytes();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        activity = null;
        // Clearing the callback makes the next dispatch wait until a client binds again and calls
        // setCallback.
        cb = null;
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (stats) {
            // Counted before super enqueues the intent, so the queue count includes a request as
            // soon as it arrives; onHandleIntent decrements it under the same lock.
            stats.inQ++;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getDataString();
        synchronized (stats) {
            stats.inQ--;
        }
        // Stays set only while fetch runs; the finally block clears it on success and on failure.
        stats.active = url;
        try {
            File f = downloader.fetch(url);
            dispatchFinished(f);
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG, e);
            dispatchError(url, e);
        }
        catch (IOException e) {
            Log.w(TAG, e);
            dispatchError(url, e);
        }
        catch (URISyntaxException e) {
            Log.w(TAG, e);
            dispatchError(url, e);
        }
        finally {
            stats.active = null;
        }
    }

    private synchronized DownloaderCallback getCallback() {
        // Blocks the worker thread, and with it every queued download, until a callback is
        // registered; an interrupt is logged and the wait starts again.
        while (cb == null) {
            try {
                wait();
            }
            catch (InterruptedException e) { Log.w(TAG, e); }
        }
        return cb;
    }
    private void dispatchFinished(final File file) {
        // The counter is updated before waiting for a callback, so the stats show the result even
        // while delivery is still pending.
        stats.finished++;
        DownloaderCallback cb = getCallback();
        if (cb != null) {
            cb.downloadFinished(file);
        }
    }
    private void dispatchError(final String url, final Exception e) {
        stats.failed++;
        DownloaderCallback cb = getCallback();
        if (cb != null) {
            cb.downloadError(url, e);
        }
    }

}
