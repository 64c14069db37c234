/*
 * Sizes an ImageView so its box follows the drawable's intrinsic aspect ratio, using XML
 * attributes read once in the constructor. onMeasure takes the available size from the measure
 * specs minus padding, may cap it by a scaled size of a chosen ancestor, then derives one or both
 * dimensions from the drawable and hands exact specs to ImageView's own measuring. Without a
 * drawable, or with neither fit flag set, measuring passes straight to ImageView unchanged.
 */
package com.belnovik.ncstrapmusic;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// An ImageView that holds its aspect and keeps itself from getting too big.

public class AspectRatioImageView extends ImageView {
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Fractions of the bounding ancestor's size, both 1 by default; the ancestor cap in onMeasure
     * is applied only when at least one of them differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * Resource id of the bounding ancestor, or -1 when the attribute is absent, which turns the
     * ancestor cap off.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray array = context.obtainStyledAttributes(
                attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        //
        // Bit 0 of the flags sizes the height from the width, bit 1 sizes the width from the height;
        //   with both set the image is fitted inside the bounds.
        //
        fitWidth = ((array.getInt(R.styleable.AspectRatioImageView_fitFlags, 0) & 0x01) == 0x01);
        fitHeight = ((array.getInt(R.styleable.AspectRatioImageView_fitFlags, 0) & 0x02) == 0x02);

        parentId = array.getResourceId(R.styleable.AspectRatioImageView_boundingParent, -1);
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

        // The TypedArray goes back to the pool only after all the attributes above are read; it
        // must not be touched after this.
        array.recycle();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double boundedWidth  = MeasureSpec.getSize(widthMeasureSpec);
        double boundedHeight = MeasureSpec.getSize(heightMeasureSpec);
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Work in content space from here on; the padding is added back when the exact specs are
        // built below.
        boundedWidth  -= paddingH;
        boundedHeight -= paddingV;

        if ((parentId != -1) && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewGroup.LayoutParams lp;
            View currentParent = (View) getParent();

            //
            // Walk up to the ancestor with the configured id and bound the size by its scaled size.
            //
            while (currentParent != null) {
                if (currentParent.getId() == parentId) {
                    double parentWidth  = 0;
                    double parentHeight = 0;

                    lp = currentParent.getLayoutParams();

                    if (lp != null) {
                        // A positive layout-param size is used as given; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead. Example: lp.width 400, widthRatio 0.5 and paddingH 20 give a
                        // cap of 180, so a bounded width of 300 drops to 180.
                        parentWidth  = (lp.width > 0)  ? (lp.width * widthRatio  - paddingH) : ((currentParent.getMeasuredWidth() * widthRatio) - paddingH);
                        parentHeight = (lp.height > 0) ? (lp.height * heightRatio - paddingV) : ((currentParent.getMeasuredHeight() * heightRatio) - paddingV);

                        // A cap of zero or less is ignored, so an ancestor not yet measured does
                        // not collapse the view.
                        if ((parentWidth > 0) && (boundedWidth > parentWidth)) {
                            boundedWidth  = parentWidth;
                        }

                        if ((parentHeight > 0) && (boundedHeight > parentHeight)) {
                            boundedHeight = parentHeight;
                        }
                    }

                    // Only the nearest ancestor with the id is used, even when its layout params
                    // are null.
                    break;
                }
                // The parent of the top view may not be a View, so the walk stops there instead of
                // casting.
                currentParent = (currentParent.getParent() instanceof View) ? (View) currentParent.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (fitWidth && fitHeight) {
            double ratio;
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();

            if ((w > 0) && (h > 0)) {
                // One uniform scale that fits both bounds. Example: a 200x100 drawable in 300x300
                // gives min(1.5, 3) = 1.5, so 300x150 plus padding; the + 0.5 before the int cast
                // rounds to nearest.
                ratio = Math.min(Math.abs(boundedWidth / w), Math.abs(boundedHeight / h));
                w *= ratio;
                h *= ratio;
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + paddingH, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) (h + 0.5) + paddingV, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (fitWidth) {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();

            if (w > 0) {
                // Only the height is forced; the width spec passes through. Example: bounded width
                // 300 and a 200x100 drawable give (300*100)/200 = 150, plus paddingV, as EXACTLY.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + ((boundedWidth * h) / w)) + paddingV, MeasureSpec.EXACTLY));
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else if (fitHeight) {
            double w = d.getIntrinsicWidth();
            double h = d.getIntrinsicHeight();

            if (h > 0) {
                // Mirror of the width case: the width becomes boundedHeight*w/h plus horizontal
                // padding, and the height spec passes through.
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + ((boundedHeight * w) / h)) + paddingH, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
       }
    }
}
