package com.pellebex.pankajroadwaysapp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;

/**
 * Shows the portal (string resource web_url) in a WebView and hands its page a PrinterBridge as
 * the JavaScript interface "AndroidPrinter".
 */
public class MainActivity extends Activity {
    private static final int REQUEST_BLUETOOTH_CONNECT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the portal's links inside the app instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PrinterBridge(this), "AndroidPrinter");

        // Without BLUETOOTH_CONNECT on Android 12 (S) and later, BlePrinter.connect does nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_CONNECT);
        }

        webView.loadUrl(getString(R.string.web_url));
    }
}
