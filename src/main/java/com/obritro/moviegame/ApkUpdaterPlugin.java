/*
 * Downloads an app update APK through the system DownloadManager, checks it, and hands it to the
 * package installer, reporting the outcome to the web layer as a downloadComplete event.
 * downloadAndInstall validates the URL and expected hash, enqueues the download and registers a
 * broadcast receiver. downloadId and receiver together mark one in-flight download; they are
 * cleared when the final completion broadcast arrives, when registration fails, or on destroy. On
 * completion, a single-thread executor copies the file into private cache, compares its SHA-256
 * with the manifest value, checks the package name and signing certificate, and only then starts
 * the installer. The same executor sweeps leftover staged copies when the plugin loads.
 */
package com.obritro.moviegame;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "ApkUpdater")
public class ApkUpdaterPlugin extends Plugin {

    /**
     * Subdirectory of the app cache dir that holds the staged copy; sweepCacheDir empties it on
     * load.
     */
    private static final String APK_CACHE_DIR = "apk-updates";
    /**
     * One fixed name serves both the external download target and the staged copy, so each
     * location holds at most one APK at a time.
     */
    private static final String APK_FILE_NAME = "update.apk";
    /**
     * isOfficialApkUrl requires a literal prefix match against this string before parsing, so the
     * URI checks only run on strings already in this form.
     */
    private static final String OFFICIAL_APK_URL_PREFIX = "https://dl.updates.example/apk/";
    /**
     * One thread runs the load-time sweep and every post-download verification in order, which
     * keeps hashing and copying off the thread that delivers the broadcast.
     */
    private final ExecutorService verifyExecutor = Executors.newSingleThreadExecutor();
    /**
     * Id of the in-flight download; while this or receiver is non-null, downloadAndInstall rejects
     * a second request.
     */
    private Long downloadId = null;
    private BroadcastReceiver receiver = null;

    @Override
    public void load() {
        super.load();
        Context context = getContext();
        if (context != null) {
            final File cacheRoot = context.getCacheDir();
            // The cache dir is resolved on the calling thread, and only the directory walk runs on
            // the executor.
            verifyExecutor.execute(() -> sweepCacheDir(cacheRoot));
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");

        // The URL check comes first, so nothing is enqueued for an address outside the allowed
        // prefix and path form.
        if (!isOfficialApkUrl(url)) {
            call.reject("拒绝非官方 APK 下载地址");
            return;
        }
        // The hash is required up front because it is the only value the downloaded bytes are
        // compared against later.
        if (!isSha256(sha256)) {
            call.reject("更新清单缺少有效的 APK SHA-256，拒绝下载");
            return;
        }

        // Prevent concurrent downloads.
        if (downloadId != null || receiver != null) {
            call.reject("已有 APK 更新下载正在进行");
            return;
        }

        Context context = getContext();
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) {
            call.reject("系统下载服务不可用");
            return;
        }

        File apkFile;
        long enqueuedId;
        try {
            // The completion handler reads apkFile by this fixed path, so an older file there is
            // removed first; if that delete fails the call is rejected rather than going on with a
            // stale file at that path.
            final File externalDownloadsDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            apkFile = new File(externalDownloadsDir, APK_FILE_NAME);
            if (apkFile.exists()) {
                if (!apkFile.delete()) {
                    call.reject("无法清理旧 APK，拒绝下载");
                    return;
                }
            }

            // Trimmed here because isOfficialApkUrl checked the trimmed form.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.trim()));
            request.setTitle("影关更新");
            request.setMimeType("application/vnd.android.package-archive");
            request.setNotificationVisibility(
                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
            );
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME);

            // downloadId is set right after enqueue, before the receiver exists; the handler
            // ignores any broadcast whose id matches neither this field nor the captured id.
            enqueuedId = downloadManager.enqueue(request);
            downloadId = enqueuedId;
        } catch (Exception e) {
            call.reject("下载启动失败：" + errorMessage(e));
            return;
        }

        try {
            try {
                // The expected hash is lowercased here to match toHex output; for example, a
                // manifest value starting 'AB' is compared as 'ab'.
                registerCompletionReceiver(context, downloadManager, apkFile, enqueuedId, sha256.trim().toLowerCase(Locale.ROOT));
            } catch (Exception e) {
                // If registration throws, both guard fields are reset and the queued download is
                // removed, so a later call is not blocked. The rethrow reaches the outer catch,
                // which rejects.
                downloadId = null;
                receiver = null;
                downloadManager.remove(enqueuedId);
                throw e;
            }

            // The call resolves as soon as the download is queued; the verification result arrives
            // only through the downloadComplete event.
            JSObject result = new JSObject();
            result.put("started", true);
            call.resolve(result);
        } catch (Exception e) {
            call.reject("下载启动失败：" + errorMessage(e));
        }
    }

    /**
     * Accepts only a trimmed string that starts with the fixed prefix and also parses as an https
     * URI on the expected host, with no user info and no fragment. Its raw path must be a single
     * /apk/ segment of letters, digits, dots, underscores or hyphens ending in .apk. For example,
     * /apk/game-2.apk passes, while /apk/sub/game.apk or /apk/game.apk.txt fails. A URI syntax
     * error returns false.
     */
    static boolean isOfficialApkUrl(String candidate) {
        if (candidate == null) return false;
        String value = candidate.trim();
        if (!value.startsWith(OFFICIAL_APK_URL_PREFIX)) return false;
        try {
            URI uri = new URI(value);
            String path = uri.getRawPath();
            return "https".equals(uri.getScheme())
                && "dl.updates.example".equals(uri.getHost())
                && uri.getRawUserInfo() == null
                && uri.getFragment() == null
                && path != null
                && path.matches("^/apk/[A-Za-z0-9._-]+\\.apk$");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * True only for exactly 64 hex digits after trimming, in either case; null gives false.
     */
    static boolean isSha256(String value) {
        return value != null && value.trim().matches("(?i)[0-9a-f]{64}");
    }

    /**
     * Registers the receiver for download-complete broadcasts. id and expectedSha256 are captured
     * by the anonymous class, so the checks still work after the fields are cleared.
     */
    private void registerCompletionReceiver(Context context, DownloadManager downloadManager, File apkFile, long id, String expectedSha256) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // The broadcast fires for every download in the system, so one that doesn't match
                // this id, or arrives after the fields were cleared, is ignored.
                if (downloadId == null || completedId != id || completedId != downloadId) return;

                // The status is read from the DownloadManager table rather than inferred from the
                // broadcast; pending or running means the event is not final, and the receiver
                // stays registered.
                int status = queryDownloadStatus(downloadManager, id);
                if (status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                    return;
                }
                try {
                    // Unregistering and clearing the guard fields before verification lets a new
                    // download be accepted while the executor is still checking this file.
                    receiverContext.unregisterReceiver(this);
                } catch (Exception ignored) {}
                receiver = null;
                downloadId = null;

                // An application context is used for the background work because it outlives this
                // receiver callback.
                Context appContext = receiverContext.getApplicationContext() != null
                    ? receiverContext.getApplicationContext()
                    : receiverContext;
                verifyExecutor.execute(() -> {
                    boolean ok = false;
                    String error = null;
                    File stagedApk = null;
                    // Only a successful status with the file present is verified; anything else,
                    // including -1 from a failed query, discards the download.
                    if (status == DownloadManager.STATUS_SUCCESSFUL && apkFile.isFile()) {
                        try {
                            // Hash and identity are checked on the private copy, and the installer
                            // opens that same copy; any failed check throws before launchInstaller
                            // runs.
                            stagedApk = stageApkToPrivateCache(appContext, apkFile);
                            verifyFileSha256(stagedApk, expectedSha256);
                            verifyArchiveIdentity(appContext, stagedApk);
                            launchInstaller(appContext, stagedApk);
                            ok = true;
                        } catch (Exception e) {
                            error = errorMessage(e);
                            // Removes the download entry and the staged copy; stagedApk is still
                            // null if staging itself failed.
                            discardFailedDownload(downloadManager, id, stagedApk);
                        } finally {
                            // The external download file is deleted in every outcome of this
                            // branch; on success only the cache copy remains, until the next load
                            // sweep.
                            if (apkFile.exists()) apkFile.delete();
                        }
                    } else {
                        discardFailedDownload(downloadManager, id, apkFile);
                        error = "APK 下载未完成";
                    }
                    // Sends ok=true with a null error once the installer was started, otherwise
                    // ok=false with a message; whether the user finished installing is not
                    // reported.
                    notifyListeners(
                        "downloadComplete",
                        new JSObject()
                            .put("ok", ok)
                            .put("error", error)
                    );
                });
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 the overload that takes an export flag is used; older releases only have the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Returns the DownloadManager status code for id, or -1 when the cursor is null, empty or
     * lacks the status column; the cursor is always closed.
     */
    private int queryDownloadStatus(DownloadManager downloadManager, long id) {
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        if (cursor == null) return -1;
        try {
            if (!cursor.moveToFirst()) return -1;
            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            return statusIndex >= 0 ? cursor.getInt(statusIndex) : -1;
        } finally {
            cursor.close();
        }
    }

    /**
     * Copies the downloaded APK into the app's private cache, so the file that
     * is verified and installed is not the one in the shared download location.
     * Leftover copies are removed by sweepCacheDir on load.
     */
    private static File stageApkToPrivateCache(Context context, File downloadedFile) throws Exception {
        File cacheRoot = new File(context.getCacheDir(), APK_CACHE_DIR);
        // Throws only when the directory is absent and cannot be created.
        if (!cacheRoot.exists() && !cacheRoot.mkdirs()) {
            throw new IllegalStateException("无法创建 APK 校验缓存目录");
        }
        File staged = new File(cacheRoot, APK_FILE_NAME);
        // An existing copy must be deleted first; a failed delete is treated as an error instead
        // of writing over it.
        if (staged.exists() && !staged.delete()) {
            throw new IllegalStateException("无法清理旧 APK 校验缓存");
        }
        try (InputStream input = new FileInputStream(downloadedFile);
             OutputStream output = new FileOutputStream(staged)) {
            // Copies in 8 KiB chunks. try-with-resources closes both streams if a read or write
            // throws, and a partial copy left by that failure is removed by the next load sweep.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        return staged;
    }

    /**
     * Deletes only plain files directly under the staging subdirectory and leaves subdirectories
     * alone; a missing directory makes listFiles return null, and the method does nothing.
     */
    private static void sweepCacheDir(File cacheRoot) {
        if (cacheRoot == null) return;
        File dir = new File(cacheRoot, APK_CACHE_DIR);
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }

    /**
     * Re-checks the hash format before reading the file, then compares the lowercased expected
     * value with toHex's lowercase output. A mismatch throws SecurityException, which the receiver
     * turns into an error event.
     */
    static void verifyFileSha256(File apkFile, String expectedSha256) throws Exception {
        if (!isSha256(expectedSha256)) {
            throw new SecurityException("APK SHA-256 缺失或格式非法");
        }
        String actualSha256 = sha256(apkFile);
        if (!expectedSha256.toLowerCase(Locale.ROOT).equals(actualSha256)) {
            throw new SecurityException("APK SHA-256 与更新清单不符");
        }
    }

    /**
     * Parses the staged archive without installing it. The package name must equal this app's, and
     * the contents must be signed by exactly one certificate whose SHA-256 equals
     * BuildConfig.ANDROID_RELEASE_CERT_SHA256.
     */
    private void verifyArchiveIdentity(Context context, File apkFile) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        int archiveFlags;
        // API 28 and up use the signing-certificate flag; older releases only offer the deprecated
        // signatures flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveFlags = PackageManager.GET_SIGNING_CERTIFICATES;
        } else {
            @SuppressWarnings("deprecation")
            int legacySignatureFlag = PackageManager.GET_SIGNATURES;
            archiveFlags = legacySignatureFlag;
        }
        PackageInfo archiveInfo;
        // API 33 added the PackageInfoFlags overload; below that the int-flag form is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            archiveInfo = packageManager.getPackageArchiveInfo(
                apkFile.getAbsolutePath(),
                PackageManager.PackageInfoFlags.of(archiveFlags)
            );
        } else {
            @SuppressWarnings("deprecation")
            PackageInfo legacyArchiveInfo = packageManager.getPackageArchiveInfo(apkFile.getAbsolutePath(), archiveFlags);
            archiveInfo = legacyArchiveInfo;
        }
        // A null result means the archive could not be parsed.
        if (archiveInfo == null) {
            throw new SecurityException("APK 无法解析，拒绝安装");
        }
        if (!context.getPackageName().equals(archiveInfo.packageName)) {
            throw new SecurityException("APK 包名不符，拒绝安装");
        }

        Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SigningInfo signingInfo = archiveInfo.signingInfo;
            // An archive reporting multiple signers is rejected before its signer list is read;
            // the list is then held to exactly one entry below, the same as on the pre-28 path.
            if (signingInfo == null || signingInfo.hasMultipleSigners()) {
                throw new SecurityException("APK 签名者数量不符，拒绝安装");
            }
            signers = signingInfo.getApkContentsSigners();
        } else {
            signers = archiveInfo.signatures;
        }
        if (signers == null || signers.length != 1) {
            throw new SecurityException("APK 必须只有一个签名证书");
        }
        // Hashes the certificate's encoded bytes and compares the lowercase hex with the build
        // constant by exact string equality, so only a lowercase constant can ever match.
        String certificateSha256 = sha256(signers[0].toByteArray());
        if (!BuildConfig.ANDROID_RELEASE_CERT_SHA256.equals(certificateSha256)) {
            throw new SecurityException("APK 不是生产证书签名，拒绝安装");
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KiB chunks, so the whole APK is never held in memory.
     */
    private static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toHex(digest.digest());
    }

    private static String sha256(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return toHex(digest.digest(data));
    }

    /**
     * Writes two lowercase hex digits per byte. Masking with 0xff maps negative bytes into 0 to
     * 255, so byte -1 gives 'ff'. A 32-byte digest yields 64 characters, the length isSha256
     * expects.
     */
    private static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte value : data) {
            builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return builder.toString();
    }

    /**
     * Exposes the staged cache file through the '<package>.fileprovider' authority and grants the
     * installer read access to it. NEW_TASK is needed because the context passed in here is the
     * application context, not an Activity.
     */
    private void launchInstaller(Context context, File apkFile) throws Exception {
        Uri uri = FileProvider.getUriForFile(
            context,
            context.getPackageName() + ".fileprovider",
            apkFile
        );

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Best-effort cleanup: a failure to remove the DownloadManager entry is ignored, and a null
     * file is allowed.
     */
    private void discardFailedDownload(DownloadManager downloadManager, long id, File apkFile) {
        try {
            downloadManager.remove(id);
        } catch (Exception ignored) {}
        if (apkFile != null && apkFile.exists()) {
            apkFile.delete();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // The receiver is copied and the fields cleared first, so a broadcast during teardown
        // finds downloadId null and returns. shutdownNow then interrupts a running verification
        // and drops queued ones.
        BroadcastReceiver receiverToUnregister = receiver;
        receiver = null;
        downloadId = null;
        if (receiverToUnregister != null) {
            try {
                Context context = getContext();
                if (context != null) {
                    context.unregisterReceiver(receiverToUnregister);
                }
            } catch (Exception ignored) {
            }
        }
        verifyExecutor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Uses the exception message when it has non-blank text, otherwise the simple class name, so a
     * rejection never carries an empty reason.
     */
    private static String errorMessage(Exception e) {
        String message = e.getMessage();
        return message != null && !message.trim().isEmpty() ? message : e.getClass().getSimpleName();
    }
}
