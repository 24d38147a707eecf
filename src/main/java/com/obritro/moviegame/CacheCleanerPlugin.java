/*
 * Reports and clears the app's cache directory for the web layer. Both plugin methods run on one
 * background thread, so a measurement and a clear never overlap, and each answers its call back on
 * the UI thread. Clearing first asks the WebView to drop its cache on the UI thread, waiting a
 * bounded time. It then deletes the cache directory's entries directly, sparing the top-level
 * entry named by CAPGO_DOWNLOAD_DIR, and reports the change in measured size.
 */
package com.obritro.moviegame;

import android.app.Activity;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 本地缓存清理：
 *   - getCacheInfo：返回 WebView 渲染缓存大小（字节）。
 *   - clearWebViewCache：清 Capacitor WebView HTTP 缓存 + 非 Capgo updater 私有缓存文件。
 *
 * 不碰 SharedPreferences。
 */
@CapacitorPlugin(name = "CacheCleaner")
public class CacheCleanerPlugin extends Plugin {

    // Capgo 下载目录，清缓存时保留。
    private static final String CAPGO_DOWNLOAD_DIR = "capgo_downloads";

    // 递归深度上限。
    private static final int MAX_DEPTH = 32;

    // 等待 UI 线程清理 WebView 缓存的上限。
    private static final long UI_WAIT_MS = 3000;

    // 字节数未知时返回此值。
    private static final long UNKNOWN = -1;

    /**
     * Serialises getCacheInfo and clearWebViewCache; it is shut down in handleOnDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void getCacheInfo(PluginCall call) {
        executor.execute(() -> {
            try {
                // The total covers the whole cache directory except the skipped entry, or is -1
                // when the directory can't be listed.
                long webviewBytes = measureCacheBytes();
                JSObject ret = new JSObject();
                ret.put("webviewCacheBytes", webviewBytes);
                resolveOnMain(call, ret);
            } catch (Throwable t) {
                rejectOnMain(call, "读取缓存大小失败：" + describe(t));
            }
        });
    }

    @PluginMethod
    public void clearWebViewCache(PluginCall call) {
        executor.execute(() -> {
            try {
                long webviewBefore = measureCacheBytes();

                clearWebViewCacheOnUiThread();
                deleteCacheDirContents();

                long webviewAfter = measureCacheBytes();
                // freed is -1 if either measurement failed; otherwise it is clamped at zero. For
                // example, 5,000 bytes before and 7,000 after reports 0, not -2,000.
                long freed = (webviewBefore == UNKNOWN || webviewAfter == UNKNOWN)
                    ? UNKNOWN
                    : Math.max(0L, webviewBefore - webviewAfter);

                JSObject out = new JSObject();
                out.put("freedBytes", freed);
                resolveOnMain(call, out);
            } catch (Throwable t) {
                rejectOnMain(call, "清理缓存失败：" + describe(t));
            }
        });
    }

    // WebView.clearCache 必须在 UI 线程调用。
    private void clearWebViewCacheOnUiThread() {
        Activity activity = getActivity();
        if (activity == null) return;
        // The latch lets the background thread wait for the UI-thread clear; the countDown in
        // finally releases it even if clearCache throws.
        CountDownLatch latch = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            try {
                if (getBridge() != null) {
                    WebView wv = getBridge().getWebView();
                    if (wv != null) wv.clearCache(true);
                }
            } catch (Throwable ignore) {
            } finally {
                latch.countDown();
            }
        });
        try {
            // The wait is capped at UI_WAIT_MS, and the timeout result is ignored, so file
            // deletion proceeds either way. An interrupt restores the thread's flag and also
            // proceeds.
            latch.await(UI_WAIT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignore) {
            Thread.currentThread().interrupt();
        }
    }

    private File cacheDir() {
        return getContext() == null ? null : getContext().getCacheDir();
    }

    private long measureCacheBytes() {
        File cache = cacheDir();
        // Only direct children pass through shouldSkip; an entry with that name deeper down is
        // still counted.
        if (cache == null || !cache.exists() || !cache.isDirectory()) return UNKNOWN;
        File[] children = cache.listFiles();
        if (children == null) return UNKNOWN;
        long total = 0L;
        for (File child : children) {
            if (shouldSkip(child)) continue;
            total += sizeOf(child, 0);
        }
        return total;
    }

    private long sizeOf(File file, int depth) {
        // Entries more than MAX_DEPTH levels below a top-level child count as zero, so very deep
        // trees are undercounted instead of being recursed without bound.
        if (file == null || depth > MAX_DEPTH) return 0L;
        if (file.isFile()) return Math.max(0L, file.length());
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) return 0L;
            long sum = 0L;
            for (File child : children) sum += sizeOf(child, depth + 1);
            return sum;
        }
        return 0L;
    }

    private void deleteCacheDirContents() {
        File cache = cacheDir();
        if (cache == null || !cache.isDirectory()) return;
        File[] children = cache.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (shouldSkip(child)) continue;
            deleteRecursively(child, 0);
        }
    }

    // 单个文件删除失败不中止整个清理流程。
    private void deleteRecursively(File file, int depth) {
        // Children are removed before their directory because File.delete fails on a non-empty
        // directory. Past MAX_DEPTH nothing is deleted, so those ancestors stay too.
        if (file == null || depth > MAX_DEPTH) return;
        try {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) deleteRecursively(child, depth + 1);
                }
            }
            file.delete();
        } catch (Throwable ignore) {
        }
    }

    private boolean shouldSkip(File file) {
        // Matches by name only, so a file with that name is kept as well as a directory.
        return file != null && CAPGO_DOWNLOAD_DIR.equals(file.getName());
    }

    /**
     * With no Activity attached, the call is resolved on the current thread.
     */
    private void resolveOnMain(PluginCall call, JSObject data) {
        Activity activity = getActivity();
        if (activity == null) {
            call.resolve(data);
            return;
        }
        activity.runOnUiThread(() -> call.resolve(data));
    }

    private void rejectOnMain(PluginCall call, String message) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject(message);
            return;
        }
        activity.runOnUiThread(() -> call.reject(message));
    }

    private String describe(Throwable t) {
        String msg = t.getMessage();
        return msg == null || msg.isEmpty() ? t.getClass().getSimpleName() : msg;
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts a running task and drops queued ones without running them.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
