/*
 * Deletes stale capture temp files from one directory; a file goes only if its name matches the
 * capture pattern and its timestamp shows it old enough. Non-matching names, subdirectories and
 * files without a known timestamp are always kept.
 */
package com.obritro.moviegame;

import java.io.File;
import java.util.regex.Pattern;

/**
 * Deletes stale camera capture temp files from a directory.
 *
 * Pure file-name/timestamp logic without any Android dependency, so it only
 * touches files whose names match the capture temp pattern.
 */
final class CaptureTempSweep {

    // Capture temp names look like JPEG_<8 digits>_<6 digits>_<digits>.jpg.
    private static final Pattern CAPTURE_NAME =
        Pattern.compile("^JPEG_\\d{8}_\\d{6}_\\d+\\.jpg$");

    // Minimum age of files removed by the lifecycle sweeps.
    static final long STARTUP_MIN_AGE_MS = 600_000L;

    // Delay (and minimum age) for the catch-up sweep after a chooser result.
    static final long AFTER_DELIVERY_DELAY_MS = 2 * 60_000L;

    private CaptureTempSweep() {}

    static boolean isCaptureTempName(String name) {
        return name != null && CAPTURE_NAME.matcher(name).matches();
    }

    /**
     * Both tests must pass, and the name test runs first.
     */
    static boolean shouldDelete(String name, long lastModifiedMs, long nowMs, long minAgeMs) {
        return isCaptureTempName(name) && isStale(lastModifiedMs, nowMs, minAgeMs);
    }

    /** Returns the number of capture temp files deleted. 0 on a missing dir. */
    static int sweep(File dir, long nowMs, long minAgeMs) {
        // A null, missing or unlistable directory counts as zero deletions.
        if (dir == null || !dir.isDirectory()) return 0;
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int deleted = 0;
        for (File file : files) {
            try {
                if (!file.isFile()) continue;
                // Only files whose delete actually succeeded are counted.
                if (shouldDelete(file.getName(), file.lastModified(), nowMs, minAgeMs)
                        && file.delete()) {
                    deleted++;
                }
            } catch (SecurityException ignored) {
                // Skip entries that may not be accessed.
            }
        }
        return deleted;
    }

    // A lastModified of 0 means unknown — unknown age is never treated as
    // stale, so a missing timestamp can't cause an eager delete.
    static boolean isStale(long lastModifiedMs, long nowMs, long minAgeMs) {
        if (lastModifiedMs <= 0L) return false;
        // A negative age means the timestamp lies in the future; such a file counts as stale only
        // when it is more than minAgeMs ahead. With minAgeMs 600,000, a file 700,000 ms old is
        // stale, one 300,000 ms old is not, and one 700,000 ms in the future is stale.
        long age = nowMs - lastModifiedMs;
        return age >= minAgeMs || (age < 0L && -age > minAgeMs);
    }
}
