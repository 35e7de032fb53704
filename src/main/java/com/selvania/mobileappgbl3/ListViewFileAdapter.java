/*
 * Adapts a list of items of any type to a ListView with two row layouts; a subclass decides for
 * each item which layout applies and how to fill it. getView inflates the folder layout for view
 * type 0 and the file layout for anything else. It keeps a ViewHolder in the row's tag so that a
 * recycled row reuses child views it has already looked up. setData swaps in the whole list and
 * asks the ListView to redraw.
 */
package com.selvania.mobileappgbl3;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for folder headings and file rows. GetViewType gives 0 for a folder (folderLayout)
 * and 1 for a file (fileLayout); bindView fills the row through its ViewHolder.
 */
public abstract class ListViewFileAdapter<T> extends BaseAdapter {

    private ArrayList<T> mData;
    private int mFileLayout;
    private int mFolderLayout;

    public ListViewFileAdapter(ArrayList<T> data, int fileLayout, int folderLayout) {
        mData = data;
        mFileLayout = fileLayout;
        mFolderLayout = folderLayout;
    }

    public abstract void bindView(ViewHolder holder, T obj);

    public abstract int GetViewType(T obj);

    public void setData(ArrayList<T> data) {
        mData = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty. getItem and getItemViewType do not check for null, but the
        // ListView only asks for positions below this count.
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // GetViewType must return 0 or 1, because the ListView keeps one pool of recycled rows per
        // type and expects every type to be below this count.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return GetViewType(mData.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Any type other than 0 gets the file layout. A recycled convertView comes from the
            // pool for the same type, so its tag already holds a holder built for the matching
            // layout.
            int layout = (getItemViewType(position) == 0) ? mFolderLayout : mFileLayout;
            convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        bindView(holder, mData.get(position));
        return convertView;
    }

    public static class ViewHolder {
        private View mItemView;
        private SparseArray<View> mViews = new SparseArray<View>();

        ViewHolder(View itemView) {
            mItemView = itemView;
        }

        /**
         * Each id is looked up once per row and kept in the SparseArray, so rebinding a recycled
         * row skips findViewById. An id that is not found is searched again on every call, because
         * a stored null reads back as missing.
         */
        private View getView(int viewId) {
            View view = mViews.get(viewId);
            if (view == null) {
                view = mItemView.findViewById(viewId);
                mViews.put(viewId, view);
            }
            return view;
        }

        public void setText(int viewId, String text) {
            ((TextView) getView(viewId)).setText(text);
        }

        public void setImageResource(int viewId, int resId) {
            ((ImageView) getView(viewId)).setImageResource(resId);
        }
    }
}
