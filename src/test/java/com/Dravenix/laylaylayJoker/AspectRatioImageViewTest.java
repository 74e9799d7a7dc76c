/*
 * Measures AspectRatioImageView under Robolectric with a 400 by 100 drawable, a 4:1 ratio, and
 * checks the measured sizes that each aspectRatioMode flag yields. A second case checks that a
 * ratioParent ancestor, scaled by widthRatio, caps the width that the height follows.
 */
package com.Dravenix.laylaylayJoker;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * With a 400x100 intrinsic size, every expected size below keeps a width four times the
     * height.
     */
    private static AspectRatioImageView view(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(400);
        image.setIntrinsicHeight(100);
        view.setImageDrawable(image);
        return view;
    }

    /**
     * Builds an attribute set with only the mode flags, so no ratio parent or width ratio applies.
     */
    private static AttributeSet mode(String flags) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, flags).build();
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    private static int atMost(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
    }

    @Test
    public void eachModeSizesFromTheImageRatio() {
        AspectRatioImageView height_follows = view(mode("heightFromWidth"));
        // An exact width of 200 gives a height of 200 * 100 / 400 = 50, well under the 1000 limit.
        height_follows.measure(exactly(200), atMost(1000));
        assertEquals(200, height_follows.getMeasuredWidth());
        assertEquals(50, height_follows.getMeasuredHeight());

        AspectRatioImageView width_follows = view(mode("widthFromHeight"));
        // An exact height of 50 gives a width of 50 * 400 / 100 = 200; the AT_MOST 1000 bound is
        // not reached.
        width_follows.measure(atMost(1000), exactly(50));
        assertEquals(200, width_follows.getMeasuredWidth());
        assertEquals(50, width_follows.getMeasuredHeight());

        AspectRatioImageView fits = view(mode("widthFromHeight|heightFromWidth"));
        // With both flags and both sides capped at 200, the expected result is 200x50, the largest
        // 4:1 box that fits.
        fits.measure(atMost(200), atMost(200));
        assertEquals(200, fits.getMeasuredWidth());
        assertEquals(50, fits.getMeasuredHeight());
    }

    @Test
    public void nearestAncestorWithTheIdCapsTheSize() {
        // ratioParent names the ancestor whose width caps the view, and widthRatio 0.5 takes half
        // of it.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioMode, "heightFromWidth")
                .addAttribute(R.attr.ratioParent, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // The ancestor is never measured, so the expected cap of 150 can only come from these
        // layout params' width of 300.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
        // An intermediate parent without the id makes the lookup pass the direct parent to reach
        // the nearest matching ancestor.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(parent);
        AspectRatioImageView capped = view(attrs);
        parent.addView(capped);

        capped.measure(exactly(200), atMost(1000));

        // maxWidth becomes 300 * 0.5 = 150, so the height is 150 * 100 / 400, rounded.
        assertEquals(38, capped.getMeasuredHeight());
    }
}
