// Stand-in for com.radaee.pdf.Document (PDF renderer library, not served by any registry).
// Written from the app's callers (PrintFile); the work is done by Apache PDFBox.
package com.radaee.pdf;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class Document {
    private PDDocument doc;
    private String path;

    // 0 open, -1 password needed or wrong, -2 unknown encryption, -3 damaged, -10 unreadable.
    public int Open(String path, String password) {
        File f = new File(path);
        if (!f.isFile() || !f.canRead()) return -10;
        try {
            // Loaded from memory, so no file stays open and Save can write back to the same path.
            doc = Loader.loadPDF(Files.readAllBytes(f.toPath()), password == null ? "" : password);
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            String m = e.getMessage();
            return m != null && m.contains("security handler") ? -2 : -3;
        }
        this.path = path;
        return 0;
    }

    public int GetPageCount() {
        return doc.getNumberOfPages();
    }

    // Size in points as displayed, i.e. after the page's /Rotate.
    public float GetPageWidth(int index) {
        return size(index, false);
    }

    public float GetPageHeight(int index) {
        return size(index, true);
    }

    private float size(int index, boolean height) {
        PDPage page = doc.getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        return height != turned ? box.getHeight() : box.getWidth();
    }

    public Page GetPage(int index) {
        return new Page(doc, doc.getPage(index));
    }

    // The PDF's permission bits (print is 0x4); all bits when unencrypted or opened by the owner.
    public int GetPermission() {
        return doc.getCurrentAccessPermission().getPermissionBytes();
    }

    public boolean RemovePage(int index) {
        if (index < 0 || index >= doc.getNumberOfPages()) return false;
        doc.removePage(index);
        return true;
    }

    // Kept in memory until Save.
    public boolean SetPageRotate(int index, int degree) {
        doc.getPage(index).setRotation(degree);
        return true;
    }

    public boolean Save() {
        return SaveAs(path, false);
    }

    public boolean SaveAs(String path, boolean removeSecurity) {
        try {
            doc.setAllSecurityToBeRemoved(removeSecurity);
            doc.save(path);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void Close() {
        try {
            if (doc != null) doc.close();
        } catch (IOException ignored) {
        }
        doc = null;
    }
}
