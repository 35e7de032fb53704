/*
 * Robolectric tests for the image picker and the stored-documents browser, both of which end by
 * launching Activity_PrintSettings. The nested Media provider is registered under the media
 * authority, so the images screen's MediaStore query returns rows built from paths the test adds
 * after creating it. The document test writes PDFs into folders under /sdcard with staggered
 * modification times, and clearSdcard removes them after each test so listings start empty. rows
 * renders every adapter position and turns folder header rows into bracketed names, so one list of
 * strings can compare sort orders and search results.
 */
package com.selvania.mobileappgbl3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 10 (images from MediaStore) and 11 (stored documents under /sdcard/). */
public class MediaJobsTest extends AppTestBase {

    /** The phone's media provider (the host's part): answers an images query with the paths given. */
    public static class Media extends ContentProvider {
        /**
         * Filled by the test after the provider is created; query reads it on every call, so paths
         * added later still show up.
         */
        final List<String> paths = new ArrayList<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Ignores the URI, projection, selection and sort order; every query returns one row
            // per path with only the ID and DATA columns.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA});
            // IDs run from 1 in insertion order, so three paths give rows 1, 2 and 3.
            for (int i = 0; i < paths.size(); i++) c.addRow(new Object[] {i + 1, paths.get(i)});
            return c;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private static final File SDCARD = new File("/sdcard");

    @After
    public void clearSdcard() {
        // Deletes one level deep: each entry of /sdcard has its files removed and then itself; for
        // a plain file listFiles gives null and delete removes it directly.
        File[] dirs = SDCARD.listFiles();
        if (dirs != null) for (File d : dirs) {
            File[] files = d.listFiles();
            if (files != null) for (File f : files) f.delete();
            d.delete();
        }
    }

    @Test
    public void imagesListsThePhonesJpegsNewestFirstAndOpensPrintSettings() throws Exception {
        // shot.png is written by the same jpeg helper, yet the grid must list only the two .jpg
        // paths; old is aged a minute so new.jpg is newest and comes first.
        File old = jpeg("old.jpg", 300, 200), png = jpeg("shot.png", 300, 200), latest = jpeg("new.jpg", 200, 300);
        old.setLastModified(System.currentTimeMillis() - 60000);
        // MediaStore queries go to the media authority, so this provider answers the activity's
        // images query.
        Media media = Robolectric.buildContentProvider(Media.class).create("media").get();
        for (File f : new File[] {old, png, latest}) media.paths.add(f.getPath());

        Activity_Images a = Robolectric.buildActivity(Activity_Images.class).setup().get();
        GridView grid = a.findViewById(R.id.Image_GridView);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(latest.getAbsolutePath(), grid.getAdapter().getItem(0));
        assertEquals(old.getAbsolutePath(), grid.getAdapter().getItem(1));
        waitFor("the thumbnails", 15000, () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                ImageView v = grid.getChildAt(i).findViewById(R.id.Images_ImageView);
                // Any child still without a decoded bitmap keeps the wait going; the final check
                // also requires both grid children to exist.
                if (!(v.getDrawable() instanceof BitmapDrawable)) return false;
            }
            return grid.getChildCount() == 2;
        });

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertEquals(Activity_PrintSettings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Clicking position 0 stores the newest image's absolute path under pickedFile.
        assertEquals(latest.getAbsolutePath(), Model_GlobalVariable.Read_String_spEditor(context, "pickedFile", null));
    }

    private static File pdf(String path, int pages, long age) throws Exception {
        File f = new File(SDCARD, path);
        f.getParentFile().mkdirs();
        try (PDDocument d = new PDDocument()) {
            for (int i = 0; i < pages; i++) d.addPage(new PDPage());
            d.save(f);
        }
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        Adapter ad = list.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Each row is inflated fresh with no convert view, so its text comes from the
            // adapter's data rather than from what the ListView has laid out.
            View row = ad.getView(i, null, list);
            TextView name = row.findViewById(R.id.ListviewName);
            // File rows have ListviewName; a row without it is a folder header and reads as its
            // folder name in brackets, e.g. [Docs].
            out.add(name != null ? name.getText().toString() : "[" + ((TextView) row.findViewById(R.id.ListviewFolderName)).getText() + "]");
        }
        return out;
    }

    @Test
    public void storedDocumentsListsPdfsByFolderNameDateAndSearchAndOpensOne() throws Exception {
        // The ages make b.pdf newest, z.pdf a minute older and a.pdf two minutes older; notes.txt
        // must not be listed.
        pdf("Docs/b.pdf", 1, 0);
        File a2 = pdf("Docs/a.pdf", 2, 120000);
        pdf("Alpha/z.pdf", 1, 60000);
        new File(SDCARD, "Alpha/notes.txt").createNewFile();

        Activity_StoredDocuments s = Robolectric.buildActivity(Activity_StoredDocuments.class).setup().get();
        idle();
        ListView list = s.findViewById(R.id.fileslistview);
        assertEquals(List.of("[Alpha]", "z.pdf", "[Docs]", "a.pdf", "b.pdf"), rows(list));
        // Menu item 3 gives a flat list sorted by name, item 4 sorts newest first, and item 2
        // restores the folder grouping.
        shadowOf(s).clickMenuItem(3);
        assertEquals(List.of("a.pdf", "b.pdf", "z.pdf"), rows(list));
        shadowOf(s).clickMenuItem(4);
        assertEquals(List.of("b.pdf", "z.pdf", "a.pdf"), rows(list));
        shadowOf(s).clickMenuItem(2);
        assertEquals(List.of("[Alpha]", "z.pdf", "[Docs]", "a.pdf", "b.pdf"), rows(list));

        Toolbar bar = s.findViewById(R.id.stored_document_toolbar);
        SearchView search = (SearchView) bar.getMenu().findItem(R.id.menu_md_search).getActionView();
        search.setIconified(false);
        search.setQuery("a.", false);
        idle();
        // Only a.pdf contains "a.", and folder headers drop out of the filtered list.
        assertEquals(List.of("a.pdf"), rows(list));

        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(Activity_PrintSettings.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        assertEquals(a2.getAbsolutePath(), Model_GlobalVariable.Read_String_spEditor(context, "OriginalPDF", null));
        // The opened two-page file stores its last page number as end and leaves a rendered
        // second-page file in the debug folder.
        assertEquals("2", Model_GlobalVariable.Read_String_spEditor(context, "end", null));
        assertTrue(new File(Model_GlobalVariable.getFolderPath("debug", context), "pdf_page2.TMP").length() > 0);
    }
}
