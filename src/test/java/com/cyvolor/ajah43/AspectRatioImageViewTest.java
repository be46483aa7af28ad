/*
 * Robolectric tests that build an AspectRatioImageView from an attribute set (aspect mode, width
 * ratio and the id of an ancestor to measure against), give it a blank bitmap of a chosen size,
 * measure it, and check the measured width or height. Each test calls view() to build the widget
 * and then measure() to read its size.
 */
package com.cyvolor.ajah43;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * The parentId attribute always names R.id.recycler, so only a test that puts the view inside a
   * view with that id sees a cap.
   */
  private AspectRatioImageView view(String mode, String widthRatio, int imageWidth, int imageHeight) {
    AspectRatioImageView view = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectMode, mode).addAttribute(R.attr.widthRatio, widthRatio)
        .addAttribute(R.attr.parentId, "@id/recycler").build());
    view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)));
    return view;
  }

  private static int[] measure(AspectRatioImageView view, int width, int height) {
    // The width is EXACTLY the given value and the height is only an AT_MOST bound, so in "height"
    // mode the widget is free to choose its height below the limit.
    view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
    return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
  }

  @Test
  public void sizesToTheDrawablesAspectRatioForEachMode() {
    // A 400x200 image at a width of 300 gives a height of 300 * 200 / 400 = 150.
    assertEquals(150, measure(view("height", "1", 400, 200), 300, 1000)[1]);
    // In "width" mode the height limit of 100 drives the width: 100 * 400 / 200 = 200, even though
    // the width spec is exactly 300.
    assertEquals(200, measure(view("width", "1", 400, 200), 300, 100)[0]);
    // With both modes and a square image, the width of 300 would need a height of 300, which is
    // over the 200 limit, so both sides come out at 200.
    int[] fitted = measure(view("height|width", "1", 100, 100), 300, 200);
    assertEquals(200, fitted[0]);
    assertEquals(200, fitted[1]);
  }

  @Test
  public void isCappedByTheConfiguredAncestorsFraction() {
    FrameLayout ancestor = new FrameLayout(context);
    ancestor.setId(R.id.recycler);
    ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
    AspectRatioImageView view = view("height", "0.5", 400, 200);
    ancestor.addView(view);
    // Without the ancestor this would be 150, as in the first test; 100 equals half the ancestor's
    // width of 400, which is 200, times the image's 200 / 400.
    assertEquals(100, measure(view, 300, 1000)[1]);
  }

  @Test
  public void measuresWhenTheConfiguredAncestorIsNotAmongItsAncestors() {
    AspectRatioImageView view = view("height", "0.5", 400, 200);
    // The activity's views carry no R.id.recycler, so the ratio of 0.5 has no effect and the
    // uncapped 150 is expected.
    Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
    assertEquals(150, measure(view, 300, 1000)[1]);
  }
}
