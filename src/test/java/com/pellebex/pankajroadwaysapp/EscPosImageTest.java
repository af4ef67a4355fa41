/*
 * Checks that EscPosImage.convert turns a base64 PNG into an ESC/POS raster command: an 8-byte
 * header, then one bit per dot, with each row padded to whole bytes. The png helper builds the
 * input from a white bitmap with a few chosen pixels.
 */
package com.pellebex.pankajroadwaysapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscPosImageTest {

    /** A white PNG of w x h with the given pixels set to the given colours, as base64. */
    static String png(int w, int h, int... xyColour) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        for (int i = 0; i < xyColour.length; i += 3) {
            // Arguments are read as x, y, colour triples.
            bmp.setPixel(xyColour[i], xyColour[i + 1], xyColour[i + 2]);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }

    @Test
    public void convertGivesRasterHeaderAndPaddedRowsLeftmostDotFirstAndTransparentDotsBlank() {
        byte[] data = EscPosImage.convert(png(10, 300,
                0, 0, Color.BLACK,
                1, 0, Color.rgb(127, 127, 127),
                2, 0, Color.rgb(128, 0, 0),
                3, 0, Color.rgb(0, 128, 0),
                4, 0, Color.rgb(0, 0, 128),
                5, 0, Color.TRANSPARENT,
                9, 0, Color.BLACK,
                7, 299, Color.BLACK));

        // 8 header bytes plus 2 bytes for each of the 300 rows.
        assertEquals(8 + 2 * 300, data.length);
        // 10 dots make 2 bytes a row; 300 dots high is 44, 1.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 2, 0, 44, 1}, Arrays.copyOf(data, 8));
        // First row: dots 0 and 1 give 0xC0, so grey 127 prints while 128 in a single channel does
        // not, and transparent stays blank. Dot 9 is bit 6 of the second byte, 0x40.
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x40}, Arrays.copyOfRange(data, 8, 10));
        // Last row: dot 7 is the lowest bit of the first byte, and the padding bits stay zero.
        assertArrayEquals(new byte[]{0x01, 0x00}, Arrays.copyOfRange(data, data.length - 2, data.length));
    }
}
