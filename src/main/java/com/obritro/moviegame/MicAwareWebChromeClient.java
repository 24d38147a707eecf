/*
 * Extends the bridge's chrome client with two hooks. A permission request that asks for audio
 * capture is granted audio only if its origin matches the bridge's local URL by scheme, host and
 * effective port; every other request goes to the superclass. Each file-chooser opening is
 * bracketed by CaptureTempCleaner calls, so the finish is reported whether the user picks files,
 * the chooser isn't shown, or the superclass throws.
 */
package com.obritro.moviegame;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.Locale;

/**
 * WebChromeClient that enables microphone capture for the bundled local app.
 *
 * <p>AUDIO_CAPTURE is granted only to requests from the Capacitor local origin,
 * and only when RECORD_AUDIO is already granted to the app.</p>
 */
public class MicAwareWebChromeClient extends BridgeWebChromeClient {

    private final Bridge bridge;

    public MicAwareWebChromeClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        if (shouldGrantAudioCapture(request)) {
            // Grants only audio, even if the request also asked for other resources.
            request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
            return;
        }
        super.onPermissionRequest(request);
    }

    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        CaptureTempCleaner.onChooserOpened();
        // The finally block reports the finish after delivery, even if the page's callback throws.
        ValueCallback<Uri[]> cleaningCallback = uris -> {
            try {
                filePathCallback.onReceiveValue(uris);
            } finally {
                CaptureTempCleaner.onChooserFinished(bridge.getContext());
            }
        };
        boolean handled;
        try {
            handled = super.onShowFileChooser(webView, cleaningCallback, fileChooserParams);
        } catch (RuntimeException e) {
            CaptureTempCleaner.onChooserFinished(bridge.getContext());
            throw e;
        }
        // False means the wrapped callback won't be invoked, so the finish is reported here
        // instead.
        if (!handled) {
            CaptureTempCleaner.onChooserFinished(bridge.getContext());
        }
        return handled;
    }

    private boolean shouldGrantAudioCapture(PermissionRequest request) {
        // A null request or resource list is never granted here.
        if (request == null || request.getResources() == null) return false;
        if (!isSameLocalOrigin(request.getOrigin())) return false;

        boolean audioRequested = false;
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                audioRequested = true;
                break;
            }
        }
        if (!audioRequested) return false;
        return ContextCompat.checkSelfPermission(
                bridge.getContext(),
                Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean isSameLocalOrigin(Uri origin) {
        // A null bridge or local URL means no origin can match.
        String localUrl = bridge != null ? bridge.getLocalUrl() : null;
        if (origin == null || localUrl == null) return false;

        Uri localOrigin = Uri.parse(localUrl);
        String originScheme = origin.getScheme();
        String localScheme = localOrigin.getScheme();
        String originHost = origin.getHost();
        String localHost = localOrigin.getHost();
        // A URI lacking scheme or host never matches.
        if (originScheme == null || localScheme == null || originHost == null || localHost == null) {
            return false;
        }
        if (!originScheme.toLowerCase(Locale.ROOT).equals(localScheme.toLowerCase(Locale.ROOT))) {
            return false;
        }
        if (!originHost.toLowerCase(Locale.ROOT).equals(localHost.toLowerCase(Locale.ROOT))) {
            return false;
        }
        return effectivePort(origin) == effectivePort(localOrigin);
    }

    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port >= 0) return port;
        String scheme = uri.getScheme();
        if ("https".equalsIgnoreCase(scheme)) return 443;
        if ("http".equalsIgnoreCase(scheme)) return 80;
        // Other schemes without a port give -1, so two such URIs compare equal on port.
        return -1;
    }
}
