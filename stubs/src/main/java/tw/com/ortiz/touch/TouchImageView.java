// Stand-in for tw.com.ortiz.touch.TouchImageView (not served by any registry), written from the
// app's callers (Activity_Print_Preview, Activity_ScanCompletion): an ImageView that shows its
// bitmap fitted, zooms by pinch or double tap and pans when zoomed.
package tw.com.ortiz.touch;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Keeps the view in MATRIX mode and drives its own matrix: fit() scales the drawable to the view
 * whenever the drawable, size or fit type changes, pinch and double tap rescale it between that
 * fit and three times it, and one-finger moves pan it, with keepInView() centring or closing edge
 * gaps after each change. Unlike the library view, there is no fling and double-tap zoom jumps
 * without animation.
 */
public class TouchImageView extends ImageView {
    private static final float MAX_ZOOM = 3f;

    private Matrix mMatrix;
    private ScaleType mFitType = ScaleType.FIT_CENTER;
    private float mFitScale = 1f;
    private float mLastX, mLastY;
    private boolean mResync;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public TouchImageView(Context context) {
        super(context);
        mMatrix = new Matrix();
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomBy(isZoomed() ? 0f : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    // FIT_CENTER fills the view; CENTER_INSIDE only shrinks. The view itself keeps MATRIX.
    @Override
    public void setScaleType(ScaleType scaleType) {
        mFitType = scaleType;
        fit();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        mFitScale = Math.min(getWidth() / dw, getHeight() / dh);
        if (mFitType == ScaleType.CENTER_INSIDE) mFitScale = Math.min(mFitScale, 1f);
        mMatrix.setScale(mFitScale, mFitScale);
        mMatrix.postTranslate((getWidth() - dw * mFitScale) / 2, (getHeight() - dh * mFitScale) / 2);
        setImageMatrix(mMatrix);
    }

    private float scale() {
        float[] v = new float[9];
        mMatrix.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    public boolean isZoomed() {
        return scale() > mFitScale * 1.01f;
    }

    // Scales by factor around (fx, fy), kept between the fitted size and MAX_ZOOM times it.
    private void zoomBy(float factor, float fx, float fy) {
        if (getDrawable() == null) return;
        float now = scale();
        float target = Math.max(mFitScale, Math.min(now * factor, mFitScale * MAX_ZOOM));
        mMatrix.postScale(target / now, target / now, fx, fy);
        keepInView();
    }

    private void panBy(float dx, float dy) {
        if (getDrawable() == null) return;
        mMatrix.postTranslate(dx, dy);
        keepInView();
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        mMatrix.mapRect(r);
        return r;
    }

    // Centres a side smaller than the view; otherwise leaves no gap at its edges.
    private void keepInView() {
        RectF r = imageRect();
        mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
        setImageMatrix(mMatrix);
    }

    private static float shift(float lo, float hi, float size) {
        if (hi - lo <= size) return (size - (hi - lo)) / 2 - lo;
        if (lo > 0) return -lo;
        if (hi < size) return size - hi;
        return 0;
    }

    // True while the zoomed image has more to show in that direction (negative: left).
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (getDrawable() == null) return false;
        RectF r = imageRect();
        return direction < 0 ? r.left < -1f : r.right > getWidth() + 1f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (event.getPointerCount() > 1 && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mResync && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    panBy(event.getX() - mLastX, event.getY() - mLastY);
                }
                mResync = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The first pointer may change, so the next move only takes its position.
                mResync = true;
                break;
        }
        mLastX = event.getX();
        mLastY = event.getY();
        return true;
    }
}
