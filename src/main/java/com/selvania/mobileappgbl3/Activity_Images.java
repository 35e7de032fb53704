/*
 * Shows the device's JPEG images in a grid, newest first, and hands a tapped one to
 * PrintFile.toPrintFile. onCreate builds the file list from MediaStore; initGridView then sorts it
 * into path strings, fits the column count to the screen and sets an ImageAdapter that loads each
 * cell with Glide. NewImagePathList is shared by the adapter and the click listener, so a grid
 * position is also an index into that list. Configuration changes recompute the column count, a
 * failed image load triggers one redraw per image, and Back restarts MainActivity in a fresh task.
 */
package com.selvania.mobileappgbl3;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.selvania.mobileappgbl3.Model.Activity_TisBase;
import com.selvania.mobileappgbl3.Model.Model_GlobalVariable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Activity_Images extends Activity_TisBase
{

    private final String ACTIVITY_TAG = getClass().getSimpleName();
    private GridView gridview;
    /**
     * null when MediaStore gave no cursor or no rows; the grid then gets no adapter.
     */
    private List<File> NewImageFileList;
    private List<String> NewImagePathList;
    /**
     * Set only when the file list is non-null; the request listener calls it after a failed load.
     */
    private ImageAdapter MyAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_images);
        initPhotoList();
        initGridView();
    }

    @Override
    public void findView() {

    }

    @Override
    public void initView() {

    }

    @Override
    public void setActionBar() {
        setActivityTitle(getResources().getString(R.string.str_image));
    }

    /**
     * Android calls this instead of recreating the activity only for changes the manifest
     * declares; the grid and lists are kept and only the column count is recomputed.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ChangeGridView() ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // finish comes first, then MainActivity starts with NEW_TASK and CLEAR_TASK, which
            // clears the current task and makes MainActivity its new root instead of returning to
            // the previous screen. Returning true consumes the key, so the default Back handling
            // does not also run.
            finish();

            Intent intent_main = new Intent();

            intent_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent_main.setClass(Activity_Images.this, MainActivity.class);
            startActivity(intent_main);

            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    private void initPhotoList(){
        NewImageFileList = getSystemPhotoList(this);
    }

    private void initGridView(){
        gridview = ((GridView) findViewById(R.id.Image_GridView));
        if(NewImageFileList != null){
            NewImagePathList = sortby(NewImageFileList);

            DisplayMetrics dm = getResources().getDisplayMetrics();

            View itemlayout = LayoutInflater.from(this).inflate(R.layout.images_item,null);
            ImageView imageView = (ImageView) itemlayout.findViewById(R.id.Images_ImageView);

            // Fit as many item-width columns as the screen width allows
            float ScreenWidth_dp = dm.widthPixels/dm.density;
            float ImageViewWidth_dp = imageView.getLayoutParams().width/dm.density;
            // Example: 1080 px wide at density 3 is 360 dp; an item width of 300 px is 100 dp, so
            // 360 / 100 = 3.6 truncates to 3 columns. The item width is read from a throwaway
            // inflation of the item layout.
            int NumColumns = (int)(ScreenWidth_dp/ImageViewWidth_dp);
            gridview.setNumColumns(NumColumns);

            MyAdapter = new ImageAdapter(this, NewImagePathList);
            gridview.setAdapter(MyAdapter);
            gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "Select the image: " + String.valueOf(position), Model_GlobalVariable.INFO);
                    Model_GlobalVariable.LOG(ACTIVITY_TAG, "The image path: " + NewImagePathList.get(position), Model_GlobalVariable.INFO);
                    // position indexes NewImagePathList, the same list the adapter shows, so the
                    // tapped cell and the printed file match.
                    File select = new File(NewImagePathList.get(position));
                     PrintFile.toPrintFile(Activity_Images.this, select , false);
                }
            });
        }
    }

    private void ChangeGridView() {

        // The first visible cell is remembered so the grid scrolls back to it after the column
        // count changes.
        int index = gridview.getFirstVisiblePosition();
        DisplayMetrics dm = getResources().getDisplayMetrics();

        View itemlayout = LayoutInflater.from(this).inflate(R.layout.images_item,null);
        ImageView imageView = (ImageView) itemlayout.findViewById(R.id.Images_ImageView);

        float ScreenWidth_dp = dm.widthPixels/dm.density;
        float ImageViewWidth_dp = imageView.getLayoutParams().width/dm.density;
        int NumColumns = (int)(ScreenWidth_dp/ImageViewWidth_dp);

        gridview.setNumColumns(NumColumns);

        gridview.setSelection(index);

    }

    private static List<File> getSystemPhotoList(Context context)
    {
        List<File> result = new ArrayList<File>();

        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ContentResolver contentResolver = context.getContentResolver();

        // A null projection asks for every column; only DATA, the file path, is read.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                int index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                String path = cursor.getString(index);
                File file = new File(path);

                // A row is kept only if the file exists, is non-empty and its path contains ".jpg"
                // or ".JPG" anywhere, so a mixed-case ending such as ".Jpg" is skipped.
                if (file.exists() && file.length()!= 0 && (path.indexOf(".jpg")>-1 || path.indexOf(".JPG")>-1))
                {
                    result.add(file);
                }
            }
        } else
        {
            // No cursor or no rows gives null, while rows with no matching file give an empty
            // list; callers treat only null as no data.
            result = null;
        }
        // Closed on both paths, including the null result.
        if (cursor != null)
        {
            cursor.close();
        }
        return result;
    }

    private List<String> sortby(List<File> arraylist){
        List<String> DataPath = null;

        if(arraylist == null)
        {
            DataPath = null;
        }
        else
        {
            // Sorted on a copy, so the caller's list keeps its order.
            List<File> changemData = new ArrayList<File>();
            DataPath = new ArrayList<String>();

            changemData.addAll(arraylist);
            Collections.sort(changemData, new Comparator<File>()
            {
                @Override
                public int compare(File f1, File f2)
                {
                    // Returns the sign of the difference instead of casting it, because a long gap
                    // between times would not fit in an int.
                    long diff = f1.lastModified() - f2.lastModified();
                    if (diff > 0)
                    {
                        return 1;
                    } else if (diff == 0)
                    {
                        return 0;
                    } else
                    {
                        return -1;
                    }
                }

                public boolean equals(Object obj)
                {
                    return true;
                }
            });

            // Newest first
            Collections.reverse(changemData);

            // Paths keep the newest-first order, and this order becomes the adapter positions.
            for (int i = 0; i < changemData.size(); i++)
            {
                DataPath.add(changemData.get(i).getAbsolutePath());

                Model_GlobalVariable.LOG(ACTIVITY_TAG, "Image Time: " + new Date(changemData.get(i).lastModified()), Model_GlobalVariable.ERROR);
            }
        }

        return DataPath;
    }

    private class ImageAdapter extends BaseAdapter
    {

        /**
         * Holds the path strings from sortby; Glide loads each path directly.
         */
        private List coll;
        private Context context;

        public ImageAdapter(Context context,List coll)
        {
            this.context = context;
            this.coll = coll;
        }

        @Override
        public int getCount()
        {
            return coll.size();
        }

        @Override
        public Object getItem(int position)
        {
            return coll.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell reuses its ViewHolder, so findViewById runs only when a cell is
            // first inflated.
            View v = convertView;
            ViewHolder holder = null;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(R.layout.images_item, parent ,false);
                holder = new ViewHolder();
                holder.layout = (ViewGroup) v.findViewById(R.id.Images_item);
                holder.imageView = (ImageView) v.findViewById(R.id.Images_ImageView);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            holder.imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // Each bind starts a new Glide request into the cell's ImageView, which replaces any
            // earlier request on a recycled view. A black placeholder shows while loading and
            // stays on error; thumbnail(0.02f) shows a 2%-size copy first, and dontAnimate turns
            // off the fade-in.
            Glide.with(context)
                    .load(coll.get(position))
                    .asBitmap()
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .listener(mRequestListener)
                    .placeholder(R.color.black)
                    .error(R.color.black)
                    .dontAnimate()
                    .thumbnail(0.02f)
                    .priority(Priority.HIGH)
                    .into(holder.imageView);

            return v;
        }

        private class ViewHolder
        {
            ImageView imageView;
            ViewGroup layout;
        }
    }

    /**
     * On the first failed load of an image the grid is redrawn; a second failure of the same image
     * is left with its error drawable, so a file that cannot be decoded is not reloaded forever.
     * Returning false in both callbacks leaves Glide's own handling in place, so the error drawable
     * is still set.
     */
    private final Set<Object> mFailedModels = new HashSet<>();
    RequestListener mRequestListener = new RequestListener() {
        @Override
        public boolean onException(Exception e, Object model, Target target, boolean isFirstResource) {
            // add is true only for a model not seen before; notifyDataSetChanged rebinds the
            // visible cells, which starts a new load for it.
            if (mFailedModels.add(model)) {
                MyAdapter.notifyDataSetChanged();
            }
            return false;
        }

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, boolean isFromMemoryCache, boolean isFirstResource) {
            return false;
        }
    };
}
