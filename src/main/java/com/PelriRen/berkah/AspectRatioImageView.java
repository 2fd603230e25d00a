package com.PelriRen.berkah;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/** This simple subclass of {@link android.widget.ImageView} maintains the aspect ratio of the image
 * as the layout is being resized. You can choose to respect the image's width, height, or both.
 */
public class AspectRatioImageView extends ImageView
{
	/** Whether to respect the image's width. */
	private final boolean useWidthRatio;
	/** Whether to respect the image's height. */
	private final boolean useHeightRatio;
	/** The id of the parent view, if any, which is used to constrain the size of the image. */
	private final int parentViewId;
	/** The ratio of our width to the parent view's width. */
	private final double widthRatio;
	/** The ratio of our height to the parent view's height. */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Reads the settings once, and the fields are final, so a change needs a new view. Bit 0x01 of
	 * aspectKeep keeps the width ratio and 0x02 keeps the height ratio; both may be set. The
	 * parent id defaults to -1, which means no parent cap, and both ratios default to 1.
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 0x01) == 0x01;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectKeep, 0) & 0x02) == 0x02;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// These sizes exclude padding, which is added back when the exact specs are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double height = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// The parent is only looked up when an id is set and at least one ratio differs from 1, so
		// ratios of 1 never cap the size.
		if (parentViewId != View.NO_ID && (widthRatio != 1D || heightRatio != 1D)) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				View parentView = (View) parent;
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
					if (parentLayoutParams != null) {
						// Uses the parent's fixed layout size if it has one; match_parent or
						// wrap_content (not positive) falls back to the parent's last measured
						// size. For example, a width of 400, a ratio of 0.5 and padding of 20 give
						// a cap of 180.
						double maxWidth = (parentLayoutParams.width > 0 ? parentLayoutParams.width : parentView.getMeasuredWidth()) * widthRatio - paddingWidth;
						double maxHeight;
						if (parentLayoutParams.height > 0) { maxHeight = (parentLayoutParams.height * heightRatio) - paddingHeight; }
						else { maxHeight = (parentView.getMeasuredHeight() * heightRatio) - paddingHeight; }
						// A cap that is not positive, as from a parent not yet measured, leaves
						// the size as it is.
						if (maxWidth > 0 && width > maxWidth) { width = maxWidth; }
						if (maxHeight > 0 && height > maxHeight) { height = maxHeight; }
					}
					// Stops at the first ancestor with the id, even when it has no layout params.
					break;
				}
				parent = parent.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if( drawable != null ) {
			if (useWidthRatio && useHeightRatio) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				// Drawables with no intrinsic size, which report -1, fall back to the default
				// measuring.
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale fits both bounds, and +0.5 rounds to the nearest pixel.
					// For example, a 200x100 drawable in 300x300 scales by 1.5 to 300x150.
					double ratio = Math.min(Math.abs(width / drawableWidth), Math.abs(height / drawableHeight));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (drawableWidth * ratio + 0.5D) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (drawableHeight * ratio + 0.5D) + paddingHeight, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if( useWidthRatio ) {
				double drawableWidth = drawable.getIntrinsicWidth();
				if( drawableWidth > 0 ) {
					double drawableHeight = drawable.getIntrinsicHeight();
					// Keeps the given width spec and forces the height. For example, a width of
					// 300 on a 200x100 drawable gives 150 plus padding.
					int newHeight = (int) ((width * drawableHeight / drawableWidth) + 0.5D) + paddingHeight;
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if( useHeightRatio ) {
				double drawableHeight = drawable.getIntrinsicHeight();
				if( drawableHeight > 0 ) {
					double drawableWidth = drawable.getIntrinsicWidth();
					int newWidth = (int) ((height * drawableWidth / drawableHeight) + 0.5D) + paddingWidth;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
