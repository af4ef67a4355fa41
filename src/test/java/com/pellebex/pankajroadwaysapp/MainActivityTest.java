/*
 * Builds MainActivity under Robolectric and checks that it loads the web_url string, exposes a
 * PrinterBridge as AndroidPrinter and asks for BLUETOOTH_CONNECT.
 */
package com.pellebex.pankajroadwaysapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsPortalWithPrinterBridgeAndAsksForBluetoothConnect() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The shadow records the last URL loaded and each JavaScript interface that was added.
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webView));

        assertEquals(activity.getString(R.string.web_url), webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("AndroidPrinter") instanceof PrinterBridge);
        // onCreate asks only on SDK 31 (S) or later and only while the permission is not granted,
        // so this holds only when Robolectric runs at such an SDK.
        assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
