/*
 * Reads FlowLayout's styled attributes once, in the constructor, and passes each through a setter
 * that normalizes it: orientation to 0 or 1, weight to non-negative, gravity to a value with both
 * horizontal and vertical bits, and layout direction to LTR or RTL. The field named gravity holds
 * the orientation, and gravity2 holds the gravity.
 */
package com.velbetec.speechtrainer.sp_new_client.ui.views.layout;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;

import com.velbetec.speechtrainer.ViewAttributes;

/**
 * Configuration parameters for FlowLayout.	
 */
class LayoutConfiguration {

	/**
	 * Holds the orientation (0 or 1) that getOrientation returns, not a gravity.
	 */
	private int gravity = 0;
	private boolean debugDraw = false;
	private float weightDefault = 0f;
	/**
	 * The value getGravity returns; it stays left and top until setGravity runs.
	 */
	private int gravity2 = Gravity.LEFT | Gravity.TOP;
	private int layoutDirection = android.view.View.LAYOUT_DIRECTION_LTR;

	
	public LayoutConfiguration(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, ViewAttributes.Flowlayout);
		try {
            setOrientation(a.getInteger(ViewAttributes.Flowlayout_android_orientation, 0));
			setDebugDraw(a.getBoolean(ViewAttributes.Flowlayout_debugDraw, false));
			setWeightDefault(a.getFloat(ViewAttributes.Flowlayout_weightDefault, 0f));						
			setGravity(a.getInteger(ViewAttributes.FlowLayout_android_gravity, 0));
			setLayoutDirection(a.getInteger(ViewAttributes.Flowlayout_layoutDirection, 0));

		} finally {
			// recycle returns the TypedArray to the framework, so every read from it has to come
			// before this line.
			a.recycle();
		}
	}
	
	public int getGravity() {
		return gravity2;
	}

	public void setWeightDefault(float weightDefault) {
		// A negative weight becomes 0; for example, -1.5 is stored as 0.
		weightDefault = Math.max(0f, weightDefault);

		this.weightDefault = weightDefault;
	}

	public void setGravity(int gravity) {
		// Example: Gravity.CENTER_VERTICAL alone has no horizontal bits, so LEFT is added. The
		// vertical check then finds bits already set and leaves them.
		if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
			gravity = gravity | Gravity.LEFT;
		}

		if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
			gravity = gravity | Gravity.TOP;
		}
		
		this.gravity2 = gravity;
	}

	public void setDebugDraw(boolean debugDraw) {
		this.debugDraw = debugDraw;
	}
	
	public int getLayoutDirection() {
		return layoutDirection;
	}

	public void setLayoutDirection(int layoutDirection) {
		// Any value other than RTL, including the default 0 for a missing attribute, becomes LTR.
		this.layoutDirection = (layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL) ? layoutDirection : android.view.View.LAYOUT_DIRECTION_LTR;
	}


    public int getOrientation() {
        return gravity;
    }

    public void setOrientation(int orientation) {
        // 1 is vertical; anything else falls back to horizontal (0)
        this.gravity = (orientation == 1) ? orientation : 0;
    }

	public float getWeightDefault() {
		return weightDefault;
	}

	public boolean isDebugDraw() {
		return debugDraw;
	}

}
