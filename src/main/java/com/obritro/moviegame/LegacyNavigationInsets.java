/*
 * On Android 10 and below, keeps the WebView clear of the navigation bar by adding the bar's
 * insets to the view's own margins. install reads the starting margins once. Then, on every insets
 * dispatch, it sets each margin to the starting value plus reservedInsets, and passes on the
 * insets with the navigation-bar sides zeroed so nothing below pads them again. While the keyboard
 * is showing, the bottom margin is released.
 */
package com.obritro.moviegame;

import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class LegacyNavigationInsets {
    private LegacyNavigationInsets() { }

    static void install(final WebView webView) {
        // Only runs for API 29 and lower; a null view is ignored.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || webView == null) return;

        final ViewGroup.LayoutParams rawParams = webView.getLayoutParams();
        // Without margin layout params no listener is installed.
        if (!(rawParams instanceof ViewGroup.MarginLayoutParams)) return;

        final ViewGroup.MarginLayoutParams baseParams = (ViewGroup.MarginLayoutParams) rawParams;
        // The starting margins are captured once, so repeated dispatches don't stack: with bottom
        // 0 and a 48px bar, the margin becomes 48 every time, never 96.
        final int left = baseParams.leftMargin;
        final int right = baseParams.rightMargin;
        final int bottom = baseParams.bottomMargin;

        ViewCompat.setOnApplyWindowInsetsListener(webView, (view, windowInsets) -> {
            final Insets navigation = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
            final boolean imeVisible = windowInsets.isVisible(WindowInsetsCompat.Type.ime());
            final Insets reserved = reservedInsets(navigation, imeVisible);

            final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            final int nextLeft = left + reserved.left;
            final int nextRight = right + reserved.right;
            final int nextBottom = bottom + reserved.bottom;
            // setLayoutParams only on change, so an unchanged dispatch doesn't request another
            // layout.
            if (params.leftMargin != nextLeft
                    || params.rightMargin != nextRight
                    || params.bottomMargin != nextBottom) {
                params.leftMargin = nextLeft;
                params.rightMargin = nextRight;
                params.bottomMargin = nextBottom;
                view.setLayoutParams(params);
            }

            // With the keyboard up, the bottom is reported as the full system-window bottom inset.
            // Otherwise it is 0, because the margin already reserves it.
            final int legacyBottomInset = imeVisible ? windowInsets.getSystemWindowInsetBottom() : 0;
            final WindowInsetsCompat consumed = new WindowInsetsCompat.Builder(windowInsets)
                    .setInsets(WindowInsetsCompat.Type.navigationBars(),
                            Insets.of(0, navigation.top, 0, legacyBottomInset))
                    .build();
            return ViewCompat.onApplyWindowInsets(view, consumed);
        });
        // Asks for a first dispatch so the margins apply without waiting for an insets change.
        ViewCompat.requestApplyInsets(webView);
    }

    /**
     * Left and right navigation insets are always reserved; the bottom one
     * only while the keyboard is hidden.
     */
    static Insets reservedInsets(Insets navigation, boolean imeVisible) {
        return Insets.of(navigation.left, 0, navigation.right, imeVisible ? 0 : navigation.bottom);
    }
}
