/*
 * Turns a base64-encoded image into one ESC/POS "GS v 0" raster command: an eight-byte header,
 * then each pixel row packed eight pixels per byte. Any exception, including the null bitmap
 * BitmapFactory gives for unreadable data, makes convert return an empty array, which BlePrinter
 * treats as nothing to print.
 */
package com.pellebex.pankajroadwaysapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.List;

public class EscPosImage {

    public static byte[] convert(String base64) {
        try {
            byte[] decodedBytes = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            return decodeBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    private static byte[] decodeBitmap(Bitmap bmp){
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Rounds up to whole bytes: w = 100 gives 13, and the last byte's four low bits stay blank
        // because px >= w there.
        int bytesWide = (w + 7) / 8;
        List<Byte> list = new ArrayList<>();
        
        // GS v 0 (Print Raster Bit Image)
        list.add((byte) 0x1D);
        list.add((byte) 0x76);
        list.add((byte) 0x30);
        list.add((byte) 0x00); // Mode: Normal density
        
        // Width and height are two-byte little-endian fields: h = 300 gives 44 then 1.
        list.add((byte) (bytesWide % 256));   // Width LSB
        list.add((byte) (bytesWide / 256));   // Width MSB
        list.add((byte) (h % 256));           // Height LSB
        list.add((byte) (h / 256));           // Height MSB

        for(int y = 0; y < h; y++){
            for(int x = 0; x < bytesWide; x++){
                int b = 0;
                for(int bit = 0; bit < 8; bit++){
                    int px = x * 8 + bit;
                    if(px < w){
                        int pixel = bmp.getPixel(px, y);
                        // Unsigned shift keeps alpha in 0..255 instead of sign-extending.
                        int a = pixel >>> 24;
                        int r = (pixel >> 16) & 0xff;
                        int g = (pixel >> 8) & 0xff;
                        int blue = pixel & 0xff;
                        // Simple threshold for black/white; mostly transparent dots stay white
                        if(a >= 128 && r < 128 && g < 128 && blue < 128){
                            // Bit 7 holds the leftmost of the eight pixels.
                            b |= (1 << (7 - bit));
                        }
                    }
                }
                list.add((byte) b);
            }
        }
        
        byte[] result = new byte[list.size()];
        for(int i=0; i<list.size(); i++){
            result[i] = list.get(i);
        }
        return result;
    }
}
