/*
 * Schedules deletion of old camera capture temp files in the app's external Pictures directory,
 * holding off while a file chooser may still be using them. Opening a chooser records a timestamp
 * that makes lifecycle sweeps skip. Finishing clears it and posts a sweep two minutes later on the
 * main thread, which hands the file work to a background thread. Lifecycle sweeps remove only
 * files at least ten minutes old, and the delayed sweep removes files at least two minutes old.
 */
package com.obritro.moviegame;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs {@link CaptureTempSweep} at lifecycle points and after a file-chooser
 * result has been delivered, skipping sweeps while a file chooser is open.
 */
final class CaptureTempCleaner {

    private static final String TAG = "MovieGameCapture";

    // Single-threaded so sweeps never run concurrently.
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler used only to delay the post-delivery sweep.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    // A chooser counts as pending only for this long, so a missed finish
    // signal can't block cleanup forever.
    private static final long CHOOSER_PENDING_TIMEOUT_MS = 30 * 60 * 1000L;

    /**
     * A value of 0 means no chooser is pending. elapsedRealtime is used, so wall-clock changes
     * don't shift the timeout.
     */
    private static long chooserOpenedAt = 0L;

    private CaptureTempCleaner() {}

    /** Conservative sweep for lifecycle events; skipped while a file chooser is pending. */
    static void sweepOnLifecycle(Context context, String reason) {
        if (isChooserPending()) {
            Log.i(TAG, "skip capture temp sweep (" + reason + "): file chooser in flight");
            return;
        }
        sweepAsync(context, CaptureTempSweep.STARTUP_MIN_AGE_MS, reason);
    }

    /** Marks a file chooser as open. */
    static void onChooserOpened() {
        chooserOpenedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Clears the pending flag and schedules one delayed sweep of capture
     * temp files.
     */
    static void onChooserFinished(Context context) {
        chooserOpenedAt = 0L;
        final Context appContext = context.getApplicationContext();
        MAIN.postDelayed(() -> {
            // Checked again when the delay expires: if another chooser opened meanwhile, this
            // sweep is dropped.
            if (isChooserPending()) return;
            // The same two-minute value serves as both the delay and the minimum file age.
            sweepAsync(appContext, CaptureTempSweep.AFTER_DELIVERY_DELAY_MS, "after delivery");
        }, CaptureTempSweep.AFTER_DELIVERY_DELAY_MS);
    }

    private static boolean isChooserPending() {
        long opened = chooserOpenedAt;
        // For example, a chooser opened 31 minutes ago is past the 30-minute window, so it counts
        // as not pending and sweeps resume.
        if (opened <= 0L) return false;
        return SystemClock.elapsedRealtime() - opened < CHOOSER_PENDING_TIMEOUT_MS;
    }

    private static void sweepAsync(Context context, long minAgeMs, String reason) {
        final Context appContext = context.getApplicationContext();
        IO.execute(() -> {
            try {
                // getExternalFilesDir can return null when storage is unavailable; sweep then
                // deletes nothing.
                File dir = appContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                // Uses wall-clock time here because file timestamps are wall-clock, unlike the
                // elapsedRealtime used for the chooser timeout.
                int deleted = CaptureTempSweep.sweep(dir, System.currentTimeMillis(), minAgeMs);
                if (deleted > 0) {
                    Log.i(TAG, "removed " + deleted + " capture temp file(s) (" + reason + ")");
                }
            } catch (Throwable t) {
                // Best-effort: failures are only logged.
                Log.w(TAG, "capture temp sweep failed (" + reason + ")", t);
            }
        });
    }
}
