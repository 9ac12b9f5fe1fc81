/*
 * onMeasure measures each visible child and packs them greedily into Line records kept in lines,
 * then sizes the layout from the longest line and the summed line thicknesses. onLayout reuses
 * those lines, so it relies on the measure that comes before it, and places each child along its
 * line by gravity or by a weight share, stacking lines across. The LayoutConfiguration read in the
 * constructor supplies orientation, gravity, default weight, direction and the debug flag;
 * dispatchDraw outlines the children when the flag is set.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.views.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out one after the other along its orientation (horizontal: in rows), starting a
 * new line where the next child does not fit, with the children's margins. The configuration's gravity places the lines and the
 * children in them; a positive default weight shares a line's free space among its children; right
 * to left mirrors the rows; debug draw outlines the children.
 */
public class FlowLayout extends ViewGroup {

	/**
	 * Read once in the constructor from the view's attributes.
	 */
	private final LayoutConfiguration config;
	private final Paint debugPaint = new Paint();
	/** The lines of the last measure: each line's children, its length and its thickness. */
	private final List<Line> lines = new ArrayList<>();

	private static class Line {
		final List<View> views = new ArrayList<>();
		int length;
		int thickness;
	}

	public FlowLayout(Context context) {
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		config = new LayoutConfiguration(context, attributeSet);
		debugPaint.setStyle(Paint.Style.STROKE);
		debugPaint.setColor(0xFFFF4081);
		// The layout only needs its own drawing pass for the debug outlines.
		setWillNotDraw(!config.isDebugDraw());
	}

	private boolean isVertical() {
		// Orientation 1 stacks children vertically; any other value lays them in rows.
		return config.getOrientation() == 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// Limit is the room along the main axis inside padding; an unspecified mode gives
		// Integer.MAX_VALUE, so every child fits one line.
		int limit = isVertical() ? (heightMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : heightSize)
				: (widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize);

		lines.clear();
		Line line = new Line();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each child is measured against the layout's full specs with no space used, whichever
			// line it lands on.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			int length = isVertical() ? outerHeight(child) : outerWidth(child);
			int thickness = isVertical() ? outerWidth(child) : outerHeight(child);
			// Only a non-empty line wraps, so an oversized child gets a line of its own. Limit
			// 100, lengths 40, 50, 30: 90 fits, 120 does not, so 30 opens a second line.
			if (!line.views.isEmpty() && line.length + length > limit) {
				lines.add(line);
				line = new Line();
			}
			line.views.add(child);
			line.length += length;
			line.thickness = Math.max(line.thickness, thickness);
		}
		if (!line.views.isEmpty()) {
			lines.add(line);
		}

		int length = 0;
		int thickness = 0;
		for (Line l : lines) {
			length = Math.max(length, l.length);
			thickness += l.thickness;
		}
		// With a positive weight the layout claims the whole limit, so onLayout has free space to
		// share.
		if (config.getWeightDefault() > 0 && limit != Integer.MAX_VALUE) {
			length = limit;
		}
		int width = (isVertical() ? thickness : length) + getPaddingLeft() + getPaddingRight();
		int height = (isVertical() ? length : thickness) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l - getPaddingLeft() - getPaddingRight();
		int height = b - t - getPaddingTop() - getPaddingBottom();
		int space = isVertical() ? height : width;
		int gravity = config.getGravity();
		// Only the main-axis part of gravity is read; it chooses start, centre or end placement
		// within a line.
		int mainGravity = isVertical() ? gravity & Gravity.VERTICAL_GRAVITY_MASK : gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		boolean centred = mainGravity == Gravity.CENTER_HORIZONTAL || mainGravity == Gravity.CENTER_VERTICAL;
		boolean atEnd = mainGravity == Gravity.RIGHT || mainGravity == Gravity.BOTTOM;
		boolean mirrored = !isVertical() && config.getLayoutDirection() == LAYOUT_DIRECTION_RTL;

		int across = 0;
		for (Line line : lines) {
			// Never negative, even for a single child longer than the space.
			int free = Math.max(0, space - line.length);
			// Integer division leaves the remainder unused: free 10 among 3 children gives 3 each
			// and one spare pixel.
			int share = config.getWeightDefault() > 0 ? free / line.views.size() : 0;
			// A weighted line starts at 0; otherwise it starts at free / 2 when centred, at free
			// when at the end.
			int along = share > 0 ? 0 : centred ? free / 2 : atEnd ? free : 0;
			for (View child : line.views) {
				MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
				// The slot along the axis is the child's outer size plus its share; across, the
				// slot is the child's own outer size, not the line's thickness.
				int childLength = (isVertical() ? outerHeight(child) : outerWidth(child)) + share;
				int x = isVertical() ? across : along;
				int y = isVertical() ? along : across;
				int w = isVertical() ? outerWidth(child) : childLength;
				int h = isVertical() ? childLength : outerHeight(child);
				if (mirrored) {
					// Mirrors within the content width: a slot at 0 of width w moves to width - w.
					x = width - x - w;
				}
				int left = getPaddingLeft() + x + margins.leftMargin;
				int top = getPaddingTop() + y + margins.topMargin;
				// Margins are taken off the slot, so a weighted child is laid out wider than it
				// was measured.
				child.layout(left, top, left + w - margins.leftMargin - margins.rightMargin,
						top + h - margins.topMargin - margins.bottomMargin);
				along += childLength;
			}
			// The next line starts after this line's thickest child.
			across += line.thickness;
		}
	}

	/**
	 * The cast holds because checkLayoutParams and the generators below give every child
	 * MarginLayoutParams.
	 */
	private static int outerWidth(View child) {
		MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
		return child.getMeasuredWidth() + margins.leftMargin + margins.rightMargin;
	}

	private static int outerHeight(View child) {
		MarginLayoutParams margins = (MarginLayoutParams) child.getLayoutParams();
		return child.getMeasuredHeight() + margins.topMargin + margins.bottomMargin;
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new MarginLayoutParams(p);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Outlines are drawn after the children, on top of them, in the debug paint.
		if (config.isDebugDraw()) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), debugPaint);
			}
		}
	}
}
