/*
 * Robolectric tests of how AspectRatioImageView measures a 200x100 drawable under exact specs,
 * with width, height or both kept. Some cases also cap the size by an ancestor found by id, scaled
 * by the width and height ratios. Each case checks the measured width and height against sizes
 * worked out from the drawable's 2:1 shape.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private AspectRatioImageView view(String keep, String widthRatio, String heightRatio, String parentViewId) {
		// The ratio attributes are added only along with a parent id, so a null id builds a view
		// with aspectKeep alone.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectKeep, keep);
		if (parentViewId != null) {
			attrs.addAttribute(R.attr.parentViewId, parentViewId)
					.addAttribute(R.attr.widthRatio, widthRatio)
					.addAttribute(R.attr.heightRatio, heightRatio);
		}
		return new AspectRatioImageView(activity, attrs.build());
	}

	private static Drawable sized(int width, int height) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(width, height);
		return drawable;
	}

	private static int[] measure(AspectRatioImageView view, int width, int height) {
		// Both specs are EXACTLY, so any size other than the one given comes from the view itself.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void keepsTheWidthRatio() {
		AspectRatioImageView view = view("width", null, null, null);
		view.setImageDrawable(sized(200, 100));
		view.setPadding(5, 10, 5, 10);
		// 300 less 10 of padding is 290 wide, so 145 high plus 20 of padding
		assertEquals(300, measure(view, 300, 1000)[0]);
		assertEquals(165, measure(view, 300, 1000)[1]);
	}

	@Test
	public void keepsTheHeightRatio() {
		AspectRatioImageView view = view("height", null, null, null);
		view.setImageDrawable(sized(200, 100));
		int[] size = measure(view, 1000, 150);
		// A height of 150 on a 2:1 drawable gives 300 wide, well under the 1000 offered.
		assertEquals(300, size[0]);
		assertEquals(150, size[1]);
	}

	@Test
	public void keepsBothRatiosWithTheSmallerScale() {
		AspectRatioImageView view = view("width|height", null, null, null);
		view.setImageDrawable(sized(200, 100));
		// The width scale is 300/200 = 1.5 and the height scale 300/100 = 3; the smaller one wins,
		// giving 300x150.
		int[] size = measure(view, 300, 300);
		assertEquals(300, size[0]);
		assertEquals(150, size[1]);
	}

	@Test
	public void theParentWithTheIdCapsTheSize() {
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(android.R.id.content);
		parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		AspectRatioImageView view = view("width|height", "0.5", "0.25", "@android:id/content");
		view.setImageDrawable(sized(200, 100));
		parent.addView(view);
		// capped at 200x100
		int[] size = measure(view, 1000, 1000);
		assertEquals(200, size[0]);
		assertEquals(100, size[1]);

		// ratios of 1 never cap
		AspectRatioImageView uncapped = view("width|height", "1", "1", "@android:id/content");
		uncapped.setImageDrawable(sized(200, 100));
		FrameLayout other = new FrameLayout(activity);
		other.setId(android.R.id.content);
		other.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
		other.addView(uncapped);
		// Here the 1000 offered survives, even inside a 400x400 parent.
		assertEquals(1000, measure(uncapped, 1000, 1000)[0]);
	}

	@Test
	public void onAScreenWithNoAncestorOfTheIdTheSizeIsNotCapped() {
		AspectRatioImageView view = view("width", "0.5", "0.5", "@android:id/button1");
		view.setImageDrawable(sized(200, 100));
		FrameLayout frame = new FrameLayout(activity);
		frame.addView(view, new FrameLayout.LayoutParams(300, 1000));
		// The view is laid out in the activity's window, where no ancestor carries button1, so
		// only the width rule applies: 300 wide gives 150 high.
		activity.setContentView(frame);
		View decor = activity.getWindow().getDecorView();
		decor.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1200, MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 1200);
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());
	}

	@Test
	public void aDrawableWithoutAnIntrinsicSizeIsMeasuredAsGiven() {
		for (String keep : new String[] { "width", "height", "width|height" }) {
			AspectRatioImageView view = view(keep, null, null, null);
			// A ColorDrawable has no intrinsic size, so each mode must return the exact specs
			// unchanged. The keep value labels a failing assertion.
			view.setImageDrawable(new ColorDrawable(0xff00ff00));
			int[] size = measure(view, 300, 200);
			assertEquals(keep, 300, size[0]);
			assertEquals(keep, 200, size[1]);
		}
	}
}
