package com.selvania.mobileappgbl3.SplashScreen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.selvania.mobileappgbl3.MainActivity;
import com.selvania.mobileappgbl3.R;

/**
 * Shows a generated splash image, then switches to MainActivity.
 */
public class Activity_SplashScreen extends AppCompatActivity {
    private final int SPLASH_DISPLAY_LENGTH = 2000; // milliseconds

    ImageView imageView ;
    private final Handler mHandler = new Handler();

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        imageView = (ImageView) findViewById(R.id.splash_screen_imageView);

        // The Handler posts to the main thread. finish() removes the splash so Back does not
        // return to it. Leaving the splash early drops the post in onDestroy.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                /* Start the main activity and close the splash screen. */
                Intent mainIntent = new Intent(Activity_SplashScreen.this, MainActivity.class);
                Activity_SplashScreen.this.startActivity(mainIntent);
                Activity_SplashScreen.this.finish();
            }
        }, SPLASH_DISPLAY_LENGTH);
    }


    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // This is done here rather than in onCreate, because the ImageView has no size before
        // layout. A zero size makes getSplashScreen throw, which is caught. The image is
        // regenerated on every focus change.
        try {
            // Generate SplashScreen
            SplashScreenGenerator splashScreenGenerator = new SplashScreenGenerator(this.getApplicationContext());
            splashScreenGenerator.setBmpGradation(BitmapFactory.decodeResource(getResources(), R.drawable.gradation));
            splashScreenGenerator.setBmpIcon(BitmapFactory.decodeResource(getResources(), R.drawable.mfpicon));
            Bitmap bitmap = splashScreenGenerator.getSplashScreen(imageView.getWidth(), imageView.getHeight());
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
