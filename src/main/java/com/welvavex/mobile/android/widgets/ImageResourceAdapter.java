package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

/**
 * Adapter of drawable resource ids for a gallery such as WarpFlow: one ImageView per id. An id
 * of 0 shows the placeholder drawable, so every child has a drawable.
 */
public class ImageResourceAdapter extends BaseAdapter {
    private final Context context;
    private final int[] imageIds;
    private final int emptyImageId;

    public ImageResourceAdapter(Context context, int[] imageIds, int emptyImageId) {
        this.context = context;
        this.imageIds = imageIds;
        this.emptyImageId = emptyImageId;
    }

    public int getCount() {
        return imageIds.length;
    }

    public Object getItem(int position) {
        return Integer.valueOf(imageIds[position]);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        view.setImageResource(imageIds[position] != 0 ? imageIds[position] : emptyImageId);
        view.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,
                Gallery.LayoutParams.WRAP_CONTENT));
        return view;
    }
}
