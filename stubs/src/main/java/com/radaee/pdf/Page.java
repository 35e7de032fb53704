// Stand-in for com.radaee.pdf.Page (PDF renderer library, not served by any registry).
// Written from the app's callers (PrintFile); PDFBox's PDFRenderer draws into an AWT image
// whose pixels are copied into the android Bitmap.
package com.radaee.pdf;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

public class Page {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    private PDDocument doc;
    private PDPage page;

    Page(PDDocument doc, PDPage page) {
        this.doc = doc;
        this.page = page;
    }

    public int GetRotate() {
        return page.getRotation();
    }

    // PDFRenderer already draws the annotations' appearances, so nothing is merged here.
    public boolean FlatAnnots() {
        return true;
    }

    public void RenderPrepare(Bitmap bitmap) {
        if (bitmap != null) bitmap.eraseColor(Color.WHITE);
    }

    // Draws the page as displayed (after /Rotate): bitmap = (sx * x + x0, sy * y + y0),
    // with x, y in points from the displayed page's lower left corner.
    public boolean RenderToBmp(Bitmap bitmap, Matrix mat) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        float pageHeight = page.getRotation() % 180 != 0
                ? page.getCropBox().getWidth() : page.getCropBox().getHeight();
        Graphics2D g = image.createGraphics();
        try {
            g.setBackground(java.awt.Color.WHITE);
            g.translate(mat.x0, mat.y0 + mat.sy * pageHeight);
            new PDFRenderer(doc).renderPageToGraphics(doc.getPages().indexOf(page), g, mat.sx, -mat.sy);
        } catch (IOException e) {
            return false;
        } finally {
            g.dispose();
        }
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return true;
    }

    public void Close() {
        doc = null;
        page = null;
    }
}
