/*
 * Sizes an ImageView's content box to match its drawable's intrinsic proportions, optionally
 * within a scaled cap taken from a chosen ancestor. The constructor reads every setting once from
 * styled attributes into final fields. onMeasure removes padding from the spec sizes and lowers
 * them to the ancestor cap when one applies. It then picks a branch from the aspectMode bits and
 * passes EXACTLY specs to ImageView.onMeasure, adding the padding back on.
 */
package com.briritra.hanishakir;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the view from the drawable's aspect ratio. Bit 1 of aspectMode derives height from width,
 * bit 2 derives width from height, and both together fit the drawable inside both bounds.
 * Otherwise ImageView measures normally.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;

	private final int targetViewId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		// aspectMode is read twice and masked separately, so 3 sets both flags, 1 sets only
		// useWidthRatio, 2 sets only useHeightRatio, and 0 sets neither.
		useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;

		// NO_ID means no target ancestor. Both ratios default to 1, and with both at 1 the ancestor
		// cap is skipped.
		targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int padding = getPaddingLeft() + getPaddingRight();
		final int vpadding = getPaddingTop() + getPaddingBottom();

		// Only the spec sizes are used and the spec modes are ignored, so these are the content
		// sizes before any cap; they go negative when padding exceeds the spec size.
		double mw = MeasureSpec.getSize(widthMeasureSpec) - padding;
		double mh = MeasureSpec.getSize(heightMeasureSpec) - vpadding;

		// Cap the available size by the target ancestor's size scaled by the ratios.
		if (targetViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View v = (View) getParent();
			while (v != null) {
				if (v.getId() == targetViewId) {
					final ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive lp.width is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT
						// are negative, so the ancestor's measured width is used instead. Example:
						// ancestor lp.width 1000, widthRatio 0.5, padding 20 gives tmw = 480.
						double tmw = (lp.width > 0 ? lp.width : v.getMeasuredWidth()) * widthRatio - padding;
						double tmh = (lp.height > 0 ? lp.height : v.getMeasuredHeight()) * heightRatio - vpadding;
						// The cap only shrinks the bound, and a non-positive cap is ignored, so
						// with mw 600 and tmw 480 mw becomes 480, while with mw 400 it stays 400.
						if (tmw > 0 && mw > tmw) {
							mw = tmw;
						}
						if (tmh > 0 && mh > tmh) {
							mh = tmh;
						}
					}
					// The search stops at the first ancestor with a matching id, even when that
					// ancestor has no layout params.
					break;
				}
				// The root's parent is not a View; stop there.
				final ViewParent p = v.getParent();
				v = p instanceof View ? (View) p : null;
			}
		}

		final Drawable d = getDrawable();
		if (d != null) {
			if (useWidthRatio && useHeightRatio) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0 && dh > 0) {
					// The smaller scale fits the drawable inside both bounds. Example: mw 400, mh
					// 300 and a 200x100 drawable give scales 2 and 3; 2 is used, so the content
					// becomes 400x200.
					double ratio = Math.min(Math.abs(mw / dw), Math.abs(mh / dh));
					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + dw * ratio) + padding, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) (0.5 + dh * ratio) + vpadding, MeasureSpec.EXACTLY));
				} else {
					// Drawables without an intrinsic size report -1, so they fall back to normal
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidthRatio) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dw > 0) {
					// Example: mw 300 and a 200x100 drawable give 0.5 + 150 = 150.5, which is cast
					// to a height of 150. The width spec is passed on unchanged, so its original
					// mode still applies.
					mh = 0.5 + mw * dh / dw;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) mh + vpadding, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeightRatio) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				if (dh > 0) {
					// Mirrors the width-derived case: with mh 150 and a 200x100 drawable, the
					// width is 300, and the height spec keeps its original mode.
					mw = 0.5 + mh * dw / dh;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) mw + padding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
