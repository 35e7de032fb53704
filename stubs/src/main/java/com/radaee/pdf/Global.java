// Stand-in for com.radaee.pdf.Global (PDF renderer library, not served by any registry).
// Written from the app's callers (PrintFile); the work is done by Apache PDFBox.
package com.radaee.pdf;

import android.content.Context;

public class Global {
    // No licence is activated here: the app passes no key, and PDFBox needs none.
    public static void Init(Context context) {
    }
}
