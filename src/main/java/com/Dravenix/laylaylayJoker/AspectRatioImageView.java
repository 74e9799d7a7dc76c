/*
 * An ImageView whose measured size follows its drawable's intrinsic aspect ratio, chosen by the
 * aspectRatioMode attribute bits read in the constructor. onMeasure first caps the available width
 * and height by a fraction of a chosen ancestor's size. It then derives height from width, width
 * from height, or a fit inside both, and hands exact specs to ImageView.onMeasure. Any case
 * without a drawable, a set mode bit or a usable intrinsic size falls back to the incoming specs.
 */
package com.Dravenix.laylaylayJoker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Inflation constructor; it delegates with defStyle 0 so all attribute reading happens in the
     * three-argument constructor.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectRatioMode is a bit set: bit 1 derives height from width and bit 2 width from
        // height, so 3 sets both and selects the fit-inside-box case, while 0 (the default) keeps
        // plain ImageView measuring.
        this.heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
        this.widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
        // Without ratioParent, or with both ratios left at 1, the ancestor limit in onMeasure is
        // skipped.
        this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        a.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int viewPaddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        int viewPaddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // The available content size excludes padding, and padding is added back to every exact
        // spec built below.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - viewPaddingWidth;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - viewPaddingHeight;

        // if set, limit maxWidth and maxHeight by the size of the ancestor with the specified ID,
        // multiplied by the width and height ratios respectively
        if ((this.ratioParentId != View.NO_ID) && ((this.widthRatio != 1.0) || (this.heightRatio != 1.0))) {
            // Walk upward from the direct parent to the first ancestor with ratioParentId; that
            // match ends the search, and no match leaves the limits unchanged.
            View parentView = (View) this.getParent();

            while (parentView != null) {
                if (parentView.getId() == this.ratioParentId) {
                    ViewGroup.LayoutParams layout = parentView.getLayoutParams();

                    if (layout != null) {
                        double w;
                        double h;

                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's last measured width is used instead.
                        // Example: measured 1000 with widthRatio 0.5 and 20 padding gives w = 480.
                        if (layout.width > 0)
                            w = (layout.width * this.widthRatio) - viewPaddingWidth;
                        else
                            w = (parentView.getMeasuredWidth() * this.widthRatio) - viewPaddingWidth;

                        if (layout.height > 0)
                            h = (layout.height * this.heightRatio) - viewPaddingHeight;
                        else
                            h = (parentView.getMeasuredHeight() * this.heightRatio) - viewPaddingHeight;

                        // The ancestor can only tighten the limit; a non-positive result, such as
                        // from an ancestor measured as 0, is ignored.
                        if ((w > 0.0) && (maxWidth > w))
                            maxWidth = w;

                        if ((h > 0.0) && (maxHeight > h))
                            maxHeight = h;
                    }

                    break;
                }

                parentView = (View) parentView.getParent();
            }
        }

        Drawable d = this.getDrawable();

        if (d != null) {
            if (this.widthFromHeight && this.heightFromWidth) {
                double imageWidth = d.getIntrinsicWidth();
                double imageHeight = d.getIntrinsicHeight();

                if ((imageWidth > 0.0) && (imageHeight > 0.0)) {
                    // scale so entire image fits in the maxWidth x maxHeight box
                    double widthScale = Math.abs(maxWidth / imageWidth);
                    double heightScale = Math.abs(maxHeight / imageHeight);
                    // The smaller scale keeps both sides inside the box. Example: a 200x100
                    // drawable in a 300x300 box gives scales 1.5 and 3, so 1.5, and the view
                    // becomes 300x150 plus padding; the +0.5 rounds before the int cast.
                    double scale = Math.min(widthScale, heightScale);

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (imageWidth * scale + 0.5) + viewPaddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (imageHeight * scale + 0.5) + viewPaddingHeight, MeasureSpec.EXACTLY));
                    return;
                }

                // A drawable without an intrinsic size reports -1 and gives no ratio, so normal
                // measuring applies.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (this.heightFromWidth) {
                double imageWidth = d.getIntrinsicWidth();

                // Uses the capped maxWidth for the height but passes the original width spec
                // through. Example: maxWidth 300 and a 200x100 drawable give height (int)(0.5 +
                // 150) = 150 plus padding.
                if (imageWidth > 0.0) {
                    // height follows from maxWidth
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (0.5 + maxWidth * d.getIntrinsicHeight() / imageWidth) + viewPaddingHeight,
                                    MeasureSpec.EXACTLY));
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            if (this.widthFromHeight) {
                double imageHeight = d.getIntrinsicHeight();

                if (imageHeight > 0.0) {
                    // width follows from maxHeight
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + maxHeight * d.getIntrinsicWidth() / imageHeight)
                            + viewPaddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;
}
