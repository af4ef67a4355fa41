/*
 * Exposes printer control to JavaScript in a WebView. Each @JavascriptInterface method posts its
 * work to the main thread, where Toasts are shown and the shared BlePrinter is used.
 * connectPrinter turns an address into a device through BluetoothHelper and starts the link;
 * printLabel queues a base64 image only when the printer reports connected and data is present.
 */
package com.pellebex.pankajroadwaysapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class PrinterBridge {
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PrinterBridge(Context ctx) {
        this.context = ctx;
    }

    @JavascriptInterface
    public void printLabel(String base64Image) {
        mainHandler.post(() -> {
            BlePrinter printer = BlePrinter.getInstance();

            // Checked before the data, so without a printer any input gets this message.
            if (!printer.isConnected()) {
                Toast.makeText(context, "Printer not connected. Please connect first.", Toast.LENGTH_SHORT).show();
                return;
            }

            if (base64Image == null || base64Image.isEmpty()) {
                Toast.makeText(context, "Invalid image data", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Image conversion runs here on the main thread; only the writing moves to a
                // background thread, so this message means queued, not printed.
                printer.printImage(base64Image);
                Toast.makeText(context, "Print command sent", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(context, "Failed to print: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        });
    }

    @JavascriptInterface
    public void connectPrinter(String deviceAddress) {
        mainHandler.post(() -> {
            try {
                BluetoothDevice device = BluetoothHelper.getBluetoothDevice(context, deviceAddress);
                if (device == null) {
                    Toast.makeText(context, "Printer not found", Toast.LENGTH_SHORT).show();
                    return;
                }
                BlePrinter.getInstance().connect(device, context);
                // connect works asynchronously and this shows before the link is up; BlePrinter's
                // own Toast reports the outcome, and nothing follows if the permission is missing.
                Toast.makeText(context, "Connecting to printer...", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(context, "Failed to connect: " + e.getMessage(), Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        });
    }
}
