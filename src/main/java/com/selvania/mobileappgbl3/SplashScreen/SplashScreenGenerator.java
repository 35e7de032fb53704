/*
 * Renders a splash image of a given size: a gradation bitmap stretched over the canvas at a
 * 24-degree tilt, then an icon centred on top, scaled to a fixed dp width that is capped by the
 * canvas size. Both bitmaps must be set, through the three-argument constructor or the setters,
 * before getSplashScreen, which reads both.
 */
package com.selvania.mobileappgbl3.SplashScreen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;

public class SplashScreenGenerator {

    private Context mContext;
    private Bitmap bmpGradation;
    private Bitmap bmpIcon;

    private static int IconWidthDP = 200;   // [dp]
    private static float IconWidthRatio = 0.45f; // 45 %

    public SplashScreenGenerator(Context context) {
        mContext = context;
    }

    public SplashScreenGenerator(Context context, Bitmap gradation, Bitmap icon) {
        mContext = context;
        bmpGradation = gradation;
        bmpIcon = icon;
    }


    public void setBmpGradation(Bitmap bitmap) {
        bmpGradation = bitmap;
    }

    public void setBmpIcon(Bitmap bitmap) {
        bmpIcon = bitmap;
    }


    public Bitmap getSplashScreen(float w,float h) throws IllegalArgumentException {
        if( w==0 || h==0 ){
            throw new IllegalArgumentException("Arguments must be greater than 0.");
        }

        Bitmap bmp = Bitmap.createBitmap((int)w, (int)h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        // Filtering smooths both bitmaps as they are scaled into their destination rectangles.
        paint.setFilterBitmap(true);

        // Draw background
        {
            // The canvas is turned by -24 degrees around its centre, so the rectangle below is
            // drawn tilted and centred.
            canvas.translate(w / 2, h / 2);
            canvas.rotate(-24);

            // Size of the rotated gradation rectangle that covers the whole canvas
            float L = (float) Math.sqrt(w * w + h * h);
            final float alpha = 0.41887867F; // about 24 degrees in radians
            final float beta = (float) Math.atan2(w, h);

            // These work out to h cos24 + w sin24 and w cos24 + h sin24, the smallest rectangle
            // that, tilted by 24 degrees, still covers a w by h canvas. Example for 1080 by 1920:
            // W is about 1768 and H about 2193.
            float H = (float) (L * Math.cos(alpha - beta));
            float W = (float) (L * Math.sin(alpha + beta));

            Rect rectSrc = new Rect(0, 0, bmpGradation.getWidth(), bmpGradation.getHeight());
            // floor and ceil round outward so the covering rectangle never ends up smaller than W
            // by H.
            Rect rectDst = new Rect((int) Math.floor(-W / 2), (int) Math.floor(-H / 2),
                    (int) Math.ceil(W / 2), (int) Math.ceil(H / 2));
            canvas.drawBitmap(bmpGradation, rectSrc, rectDst, paint);

            // Rotation and translation are undone in reverse order so the icon is placed in plain
            // canvas coordinates.
            canvas.rotate(24);
            canvas.translate(-w / 2, -h / 2);
        }

        // Draw icon
        {
            final DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

            Rect rectSrc = new Rect(0, 0, bmpIcon.getWidth(), bmpIcon.getHeight());
            float widthIcon, heightIcon;
            widthIcon = IconWidthDP * dm.density;  // dp -> px
            // Example: density 3 gives 600 px, but on a 1080 by 1920 canvas the cap is 0.45 × 1080
            // = 486 px, so 486 is used.
            if (widthIcon > Math.min(w,h) * IconWidthRatio) { // max width is IconWidthRatio percent
                widthIcon = Math.min(w,h) * IconWidthRatio;
                Log.d("SplashScreenGenerator", "Icon " + IconWidthRatio * 100 + " %");
            }else{
                Log.d("SplashScreenGenerator", "Icon " + IconWidthDP + " dp");
            }
            // Height is scaled by the same factor as width, keeping the icon's aspect ratio.
            heightIcon = (bmpIcon.getHeight() * widthIcon) / bmpIcon.getWidth();
            Rect rectDst = new Rect((int) (w / 2.0 - widthIcon / 2.0), (int) (h / 2.0 - heightIcon / 2.0),
                    (int) (w / 2.0 + widthIcon / 2.0), (int) (h / 2.0 + heightIcon / 2.0));
            canvas.drawBitmap(bmpIcon, rectSrc, rectDst, paint);
        }

        return bmp;
    }

}
