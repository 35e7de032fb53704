// Stand-in for com.radaee.pdf.BMP (PDF renderer library, not served by any registry).
// Written from the app's callers (PrintFile): Create, MulAlpha, then Free writes the pixels back.
package com.radaee.pdf;

import android.graphics.Bitmap;

public class BMP {
    private int[] pixels;

    public void Create(Bitmap bitmap) {
        pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    // Multiplies each colour channel by the pixel's alpha.
    public void MulAlpha() {
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i], a = p >>> 24;
            pixels[i] = (p & 0xFF000000) | ((p >> 16 & 0xFF) * a / 255) << 16
                    | ((p >> 8 & 0xFF) * a / 255) << 8 | (p & 0xFF) * a / 255;
        }
    }

    public void Free(Bitmap bitmap) {
        bitmap.setPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        pixels = null;
    }
}
