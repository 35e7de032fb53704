// Stand-in for com.radaee.pdf.Matrix (PDF renderer library, not served by any registry).
// Written from the app's callers (PrintFile); Page.RenderToBmp reads it.
package com.radaee.pdf;

public class Matrix {
    // bitmap x = sx * pdf x + x0, bitmap y = sy * pdf y + y0 (pdf y grows upwards, so sy < 0)
    final float sx, sy, x0, y0;

    public Matrix(float sx, float sy, float x0, float y0) {
        this.sx = sx;
        this.sy = sy;
        this.x0 = x0;
        this.y0 = y0;
    }

    public void Destroy() {
    }
}
