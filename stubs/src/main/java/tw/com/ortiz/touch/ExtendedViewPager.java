// Stand-in for tw.com.ortiz.touch.ExtendedViewPager (not served by any registry), written from
// the app's callers and layouts: a ViewPager whose zoomed TouchImageView pages pan instead of
// turning the page.
package tw.com.ortiz.touch;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Lets a zoomed TouchImageView pan until its edge, then lets the drag turn the page.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        if (v instanceof TouchImageView) {
            // A finger moving right (dx > 0) asks for the image's left part.
            return v.canScrollHorizontally(-dx);
        }
        return super.canScroll(v, checkV, dx, x, y);
    }
}
