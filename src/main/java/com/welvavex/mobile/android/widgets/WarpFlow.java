/*
 * A Gallery that shrinks each child by how far its centre is from the gallery's content centre and
 * tints it with one of two colour filters, depending on whether it is the selected item. Every
 * constructor turns on static transformations, so the Gallery calls getChildStaticTransformation
 * for each child as it draws. That method uses the centre cached in onSizeChanged. Children must
 * be ImageViews that have a drawable.
 */
package com.welvavex.mobile.android.widgets;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;
import android.widget.ImageView;

public class WarpFlow extends Gallery {
    private final boolean enabled;

    private ColorFilter selectedFilter;

    private ColorFilter unselectedFilter;

    public WarpFlow(Context context) {
        super(context);
        enabled = true;
        this.setStaticTransformationsEnabled(true);
    }

    public WarpFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        enabled = true;
        this.setStaticTransformationsEnabled(true);
    }

    public WarpFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enabled = true;
        this.setStaticTransformationsEnabled(true);
    }

    private int coverflowCenterX;

    private int coverflowCenterY;

    public void setSelectedFilter(ColorFilter selectedFilter) {
        this.selectedFilter = selectedFilter;
    }

    public void setUnselectedFilter(ColorFilter unselectedFilter) {
        this.unselectedFilter = unselectedFilter;
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int childCenterX = child.getLeft() + child.getWidth() / 2;
        // Horizontal distance in pixels from the child's centre to the gallery's content centre,
        // in either direction.
        int childDistance = Math.abs(childCenterX - coverflowCenterX);
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        // Casts every child to ImageView.
        transformImageView((ImageView) child, t, childDistance);
        return true;
    }

    private void transformImageView(ImageView view, Transformation t,
            int distance) {
        Matrix viewMatrix = t.getMatrix();

        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();

        // Scale based on the distance from the center.
        float maxDist = 1.5f * viewWidth;
        float minScale = 0.4f;
        // warp falls from 1 at the centre to 0 at 1.5 child widths away and stays at 0 beyond
        // that. With a width of 100, maxDist is 150, so a distance of 75 gives warp 0.5 and a
        // ratio of 0.4 + 0.6 * 0.5 = 0.7.
        float warp = 1.0f - Math.min(1.0f, distance / maxDist);

        // range 0.4 to 1.0
        float ratio = minScale + (1.0f - minScale) * warp;

        viewMatrix.setScale(ratio, ratio);
        // Moving by half of the lost size keeps the scaled image centred in its slot. A width of
        // 100 at a ratio of 0.7 moves the image 15 pixels.
        viewMatrix.postTranslate(viewWidth / 2 * (1 - ratio), viewHeight / 2
                * (1 - ratio));

        // The filter is set on the child's drawable. A filter that was never set is null, which
        // removes any tint.
        if (view != this.getSelectedView()) {
            view.getDrawable().setColorFilter(unselectedFilter);
        } else {
            view.getDrawable().setColorFilter(selectedFilter);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // (width - padding left - padding right)/2 + padding left
        coverflowCenterX = ((getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft());
        coverflowCenterY = ((getHeight() - getPaddingTop() - getPaddingBottom()) / 2 + getPaddingTop());
        super.onSizeChanged(w, h, oldw, oldh);
    }

}
