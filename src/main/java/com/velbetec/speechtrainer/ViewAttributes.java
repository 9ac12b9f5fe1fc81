package com.velbetec.speechtrainer;

/**
 * The attributes of the project's own views (res/values/attrs_lessons.xml), as their classes read
 * them: FlowLayout's orientation, gravity, default weight, layout direction and debug drawing.
 */
public final class ViewAttributes {

    private ViewAttributes() {
    }

    public static final int[] Flowlayout = R.styleable.Flowlayout;
    public static final int Flowlayout_android_orientation = R.styleable.Flowlayout_android_orientation;
    public static final int FlowLayout_android_gravity = R.styleable.Flowlayout_android_gravity;
    public static final int Flowlayout_debugDraw = R.styleable.Flowlayout_debugDraw;
    public static final int Flowlayout_weightDefault = R.styleable.Flowlayout_weightDefault;
    public static final int Flowlayout_layoutDirection = R.styleable.Flowlayout_layoutDirection;
}
