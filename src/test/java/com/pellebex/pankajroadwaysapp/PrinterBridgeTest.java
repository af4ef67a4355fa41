/*
 * Each test starts in setUp with a fresh BlePrinter singleton, BLUETOOTH_CONNECT already granted,
 * and the bridge taken from a newly built MainActivity's WebView. The connect helper brings a link
 * up with an FFE1 characteristic and then diverts characteristic writes into a buffer. Tests then
 * check toasts, BlePrinter's connected state and that buffer against EscPosImage.convert output.
 */
package com.pellebex.pankajroadwaysapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.graphics.Color;
import android.os.Looper;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

/** The printer jobs as the portal's page reaches them, with Robolectric's Bluetooth shadows as the printer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterBridgeTest {
    private static final String MAC = "AA:BB:CC:DD:EE:FF";
    /**
     * The 16-bit FFE1 short form, expanded on the Bluetooth base UUID, which the printer is
     * expected to write to.
     */
    private static final UUID FFE1 = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    private PrinterBridge bridge;
    private BluetoothDevice device;
    /**
     * Every byte the printer writes, in arrival order.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * The longest single write seen, kept for the 20-byte chunk check.
     */
    private int largestChunk;

    @Before
    public void setUp() throws Exception {
        // Clears BlePrinter's static singleton so no link or queued job carries over from an
        // earlier test.
        Field instance = BlePrinter.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Granted before the activity is built, so connectPrinter is not stopped by a missing
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (PrinterBridge) shadowOf((WebView) activity.findViewById(R.id.webView)).getJavascriptInterface("AndroidPrinter");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    }

    /**
     * Runs the tasks queued on the main looper, which is where posted toasts and GATT callbacks
     * get delivered.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Connects through the bridge, brings the link up with an FFE1 service, and records every write. */
    private ShadowBluetoothGatt connect() {
        bridge.connectPrinter(MAC);
        // Lets the bridge's connect run, which opens the GATT client fetched on the next line.
        idle();
        ShadowBluetoothGatt gatt = shadowOf(shadowOf(device).getBluetoothGatts().get(0));
        // The service UUID is random, so the test expects the printer to find FFE1 whichever
        // service holds it.
        BluetoothGattService service = new BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FFE1, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        gatt.addDiscoverableService(service);
        // Reporting the link as up lets the printer go on to find FFE1 before the following idle
        // returns.
        gatt.notifyConnection(MAC);
        idle();
        BluetoothGattCallback printerCallback = gatt.getGattCallback();
        // Installed only after discovery, so only connection changes reach the printer's own
        // callback; each write is recorded here instead of reaching it.
        gatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                printerCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // The print test polls without idling the looper, so writes may arrive on another
                // thread; both sides lock written.
                synchronized (written) {
                    largestChunk = Math.max(largestChunk, c.getValue().length);
                    written.writeBytes(c.getValue());
                }
            }
        });
        return gatt;
    }

    private byte[] written() {
        synchronized (written) {
            return written.toByteArray();
        }
    }

    @Test
    public void connectPrinterReportsReadyOnceFfe1IsDiscovered() {
        connect();

        assertEquals("✅ Printer Connected!", ShadowToast.getTextOfLatestToast());
        assertTrue(BlePrinter.getInstance().isConnected());
    }

    @Test
    public void printLabelWritesEachLabelInOrderInChunksOfAtMost20BytesOnceThePrinterTakesThem() throws Exception {
        ShadowBluetoothGatt gatt = connect();
        // The printer is still busy with an earlier write, so it refuses the first writes.
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY);
        // At 100 dots wide a row takes 13 bytes, so the labels are 8 + 3*13 = 47 and 8 + 4*13 = 60
        // bytes, 107 in all, which needs at least six writes of 20 bytes or fewer.
        String first = EscPosImageTest.png(100, 3, 0, 0, Color.BLACK);
        String second = EscPosImageTest.png(100, 4, 99, 3, Color.BLACK);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(EscPosImage.convert(first));
        expected.writeBytes(EscPosImage.convert(second));

        bridge.printLabel(first);
        bridge.printLabel(second);
        idle();
        // The toast is shown while every write is still being refused.
        assertEquals("Print command sent", ShadowToast.getTextOfLatestToast());
        // Gives the refused writes time to be retried before the printer starts accepting them.
        Thread.sleep(200);
        gatt.setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        // Polls for up to ten seconds, without idling, until all 107 bytes have arrived.
        for (long end = System.currentTimeMillis() + 10_000; written().length < expected.size() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }

        // Both labels must come out whole and in the order they were submitted.
        assertArrayEquals(expected.toByteArray(), written());
        assertTrue(largestChunk <= 20);
    }

    @Test
    public void badAddressAndPrintingBeforeReadyAreRefused() {
        // The lowercase form of MAC is refused, and no GATT client is opened on the device.
        bridge.connectPrinter("aa:bb:cc:dd:ee:ff");
        idle();
        assertEquals("Printer not found", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(device).getBluetoothGatts().isEmpty());

        // Printing with no link is refused with a toast of its own.
        bridge.printLabel(EscPosImageTest.png(8, 1));
        idle();
        assertEquals("Printer not connected. Please connect first.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrNonImageDataWritesNothingAndADroppedLinkIsNotReady() {
        ShadowBluetoothGatt gatt = connect();

        bridge.printLabel("");
        idle();
        assertEquals("Invalid image data", ShadowToast.getTextOfLatestToast());
        // A non-empty string that the test name counts as non-image data; its toast is not
        // checked, only that nothing was written.
        bridge.printLabel("bm8gaW1hZ2U=");
        idle();
        assertEquals(0, written().length);

        // The wrapper's onConnectionStateChange passes this on to the printer's callback.
        gatt.notifyDisconnection(MAC);
        idle();
        assertEquals("❌ Printer Disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(BlePrinter.getInstance().isConnected());
    }
}
