/*
 * Robolectric tests of how AspectRatioImageView sizes itself from its drawable's 600x400 intrinsic
 * size and from an ancestor named by the boundingParent attribute. Each test builds the view
 * through one helper, sometimes places it in a view tree, measures it with chosen MeasureSpecs and
 * checks the measured width and height.
 */
package com.belnovik.ncstrapmusic;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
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
     * Passes the four attribute values as raw strings through Robolectric's attribute set builder.
     * It then gives every view a 600x400 ShapeDrawable, so the drawable's aspect is always 3:2.
     */
    private static AspectRatioImageView view(String flags, String widthRatio, String heightRatio, String parent) {
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitFlags, flags)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .addAttribute(R.attr.heightRatio, heightRatio)
                .addAttribute(R.attr.boundingParent, parent)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attributes);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(600);
        drawable.setIntrinsicHeight(400);
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void heightFollowsTheWidthByTheDrawablesAspect() {
        // With an EXACTLY width of 300 and a loose AT_MOST height, the height comes from the
        // drawable's aspect alone: 300 * 400 / 600 = 200.
        AspectRatioImageView view = view("1", "1", "1", "@id/recycler");
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void fitsInsideTheScaledBoundsOfTheNamedAncestor() {
        // The ancestor with the recycler id is 400x400 and sits one level above the view's direct
        // parent. This shows that the named view is looked up past the immediate parent.
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout inner = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.addView(inner);
        AspectRatioImageView view = view("3", "0.5", "0.5", "@id/recycler");
        inner.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Bounded to 200x200 by half the ancestor's size, the 600x400 drawable fits as 200x133.
        assertEquals(200, view.getMeasuredWidth());
        // 200 * 400 / 600 is 133.3, and the measured height keeps only the whole pixels.
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheDrawablesAspect() {
        // The activity's content tree has no view with the recycler id, so the 0.5 ratios bound
        // nothing. The height again follows the 300 width by the drawable's aspect.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = view("1", "0.5", "0.5", "@id/recycler");
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredHeight());
    }
}
