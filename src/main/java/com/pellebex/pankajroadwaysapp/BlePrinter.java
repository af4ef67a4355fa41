/*
 * Keeps one shared Bluetooth LE link to a label printer and streams ESC/POS image bytes to it.
 * connect opens a GATT client whose callback tracks link state, starts service discovery and keeps
 * the first characteristic matching PRINTER_WRITE_UUID. printImage converts base64 through
 * EscPosImage, queues the bytes and starts sendNextFromQueue if idle; each job is written on its
 * own background thread in 20-byte chunks, and that thread then calls sendNextFromQueue for the
 * next job. isWriting, read and set only under the instance lock, keeps one sending thread at a
 * time.
 */
package com.pellebex.pankajroadwaysapp;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

public class BlePrinter {
    private static final String TAG = "BlePrinter";

    /**
     * Created on first getInstance call and shared by every caller.
     */
    private static BlePrinter instance;
    private BluetoothGatt mBluetoothGatt;
    private BluetoothGattCharacteristic writeChar;
    private boolean isConnected = false;
    private Context context;

    // Queue of pending print jobs
    private final Queue<byte[]> printQueue = new LinkedList<>();
    private boolean isWriting = false;

    // UUID of the printer's write characteristic
    private final UUID PRINTER_WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    /**
     * Synchronized so two threads making the first call cannot create two instances.
     */
    public static synchronized BlePrinter getInstance() {
        if (instance == null) {
            instance = new BlePrinter();
        }
        return instance;
    }

    /**
     * True only once the link is up and discovery has found the write characteristic, so it stays
     * false between connecting and discovery.
     */
    public boolean isConnected() {
        return isConnected && writeChar != null;
    }

    public void connect(BluetoothDevice device, Context ctx) {
        this.context = ctx;
        // From Android 12 (S) on, a missing BLUETOOTH_CONNECT grant makes this return without
        // connecting; below S the check is ignored.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return;
        }
        // The previous GATT client is closed first so only the newest connection is held.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        mBluetoothGatt = device.connectGatt(context, false, gattCallback);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Toasts are posted to the main thread, which this callback does not run on.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A characteristic from an earlier link is dropped until discovery finds this one.
                writeChar = null;
                isConnected = true;
                mainHandler.post(() -> Toast.makeText(context, "✅ Printer Connected!", Toast.LENGTH_SHORT).show());
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                isConnected = false;
                mainHandler.post(() -> Toast.makeText(context, "❌ Printer Disconnected", Toast.LENGTH_SHORT).show());
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If discovery fails or no service has the UUID, writeChar stays null and
            // isConnected() stays false.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for (BluetoothGattService service : gatt.getServices()) {
                    BluetoothGattCharacteristic c = service.getCharacteristic(PRINTER_WRITE_UUID);
                    if (c != null) {
                        writeChar = c;
                        break;
                    }
                }
            }
        }
    };

    /**
     * An empty conversion result means decoding failed; nothing is queued then.
     */
    public synchronized void printImage(String base64) {
        byte[] data = EscPosImage.convert(base64);
        if (data.length > 0) {
            printQueue.add(data);
            if (!isWriting) {
                sendNextFromQueue();
            }
        }
    }

    /**
     * Runs under the instance lock; clears isWriting when the queue is drained so the next
     * printImage starts a new sender.
     */
    private synchronized void sendNextFromQueue() {
        if (printQueue.isEmpty()) {
            isWriting = false;
            return;
        }

        isWriting = true;
        byte[] data = printQueue.poll();

        // Run the sending logic on a background thread
        new Thread(() -> {
            int offset = 0;
            while (offset < data.length) {
                // A 45-byte job goes out as chunks of 20, 20 and 5.
                int chunkSize = Math.min(20, data.length - offset);
                byte[] chunk = Arrays.copyOfRange(data, offset, offset + chunkSize);
                offset += chunkSize;
                
                // While the link is down or the permission is missing the chunk is skipped and
                // offset still advances, so the loop reaches the end of the job.
                if (isConnected() && (ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT < Build.VERSION_CODES.S)) {
                    writeChar.setValue(chunk);
                    // A write is refused while the previous one is unacknowledged; the same chunk
                    // then goes again after the pause.
                    if (!mBluetoothGatt.writeCharacteristic(writeChar) && isConnected()) {
                        offset -= chunkSize;
                    }
                }
                
                try {
                    // The fixed 45 ms pause paces the writes, because no write-completion callback
                    // is awaited. For example, 50 accepted chunks take about 2.25 s.
                    Thread.sleep(45);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Chains to the next queued job from this thread once every chunk has been handled.
            sendNextFromQueue();
        }).start();
    }
}
