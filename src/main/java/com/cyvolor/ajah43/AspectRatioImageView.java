/*
 * Sizes an ImageView from its drawable's intrinsic width and height so the content box keeps the
 * drawable's proportions. The constructor reads the styled attributes once into final fields.
 * onMeasure first works out the space left inside the padding, and may cap it at a fraction of a
 * chosen ancestor's size. It then replaces one or both measure specs with EXACTLY specs derived
 * from that space and the drawable's aspect, adding the padding back. With no drawable, no mode
 * bit set, or a non-positive intrinsic dimension, it falls back to plain ImageView measurement.
 */
package com.cyvolor.ajah43;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio;
    private final boolean useHeightRatio;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // defStyle is passed as the default style attribute, and the TypedArray is recycled at the
        // end of the constructor once every value has been copied into fields.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a bit mask. Bit 1 derives the height from the width, bit 2 derives the
        // width from the height, and both together fit the drawable inside both limits.
        useWidthRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        useHeightRatio = (attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // View.NO_ID means no ancestor is configured, so the ancestor cap below is skipped.
        parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, and when both stay 1 the ancestor cap below is skipped
        // entirely.
        widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        // The spec size is used whatever the spec mode is, so the base is always the
        // parent-offered size minus padding.
        double baseWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
        double baseHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;
        // Limit the available size to a fraction of the ancestor with the configured id
        if ((parentId != View.NO_ID) && ((widthRatio != 1) || (heightRatio != 1))) {
            ViewParent parent = getParent();
            View parentView;
            // Walks up the parent chain and stops at the first ancestor with the configured id, or
            // at the first parent that is not a View.
            while ((parentView = (parent instanceof View) ? (View)parent : null) != null) {
                if (parentView.getId() == parentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead; before its first measure that width is 0, so maxWidth is not
                        // positive and the cap is skipped.
                        int parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                        int parentHeight = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
                        // Example: an ancestor 1000 px wide, widthRatio 0.5 and 20 px of
                        // horizontal padding give maxWidth 480.
                        double maxWidth = (parentWidth * widthRatio) - hPadding;
                        double maxHeight = (parentHeight * heightRatio) - vPadding;
                        // The cap only ever shrinks the base and never enlarges it.
                        if ((maxWidth > 0) && (baseWidth > maxWidth)) baseWidth = maxWidth;
                        if ((maxHeight > 0) && (baseHeight > maxHeight)) baseHeight = maxHeight;
                    }
                    break;
                }
                parent = parentView.getParent();
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (useWidthRatio && useHeightRatio) {
                double desiredWidth = drawable.getIntrinsicWidth();
                double desiredHeight = drawable.getIntrinsicHeight();
                if ((desiredWidth > 0) && (desiredHeight > 0)) {
                    // Example: a base of 400x300 and a 200x100 drawable give scales 2 and 3; the
                    // smaller one, 2, yields 400x200 plus padding, so the result fits both limits.
                    double scale = Math.abs(baseWidth / desiredWidth);
                    double heightScale = Math.abs(baseHeight / desiredHeight);
                    scale = Math.min(scale, heightScale);
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    widthSize = (int)(0.5 + (scale * desiredWidth)) + hPadding;
                    heightSize = (int)(0.5 + (scale * desiredHeight)) + vPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                if (useWidthRatio) {
                    double desiredWidth = drawable.getIntrinsicWidth();
                    if (desiredWidth > 0) {
                        double desiredHeight = drawable.getIntrinsicHeight();
                        // Example: baseWidth 300 and a 200x100 drawable give a height of 150 plus
                        // vertical padding; the width spec passes through unchanged.
                        heightSize = (int)(0.5 + (baseWidth * desiredHeight / desiredWidth)) + vPadding;
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    if (useHeightRatio) {
                        double desiredHeight = drawable.getIntrinsicHeight();
                        if (desiredHeight > 0) {
                            double desiredWidth = drawable.getIntrinsicWidth();
                            // Mirrors the width case: baseHeight 150 and a 200x100 drawable give a
                            // width of 300 plus horizontal padding.
                            widthSize = (int)(0.5 + (baseHeight * desiredWidth / desiredHeight)) + hPadding;
                            super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY), heightMeasureSpec);
                        } else {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        }
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
