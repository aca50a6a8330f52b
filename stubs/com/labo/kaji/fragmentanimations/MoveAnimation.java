// Stand-in for Fragment Animations (com.labo.kaji.fragmentanimations), which Maven Central does
// not serve: slides an entering fragment in, or an exiting one out, in one direction.
package com.labo.kaji.fragmentanimations;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class MoveAnimation extends TranslateAnimation {
    public static final int UP = 1;
    public static final int DOWN = 2;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;

    private MoveAnimation(float fromX, float toX, float fromY, float toY) {
        super(Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
    }

    /**
     * The content moves in the given direction: with LEFT an entering view comes in from the
     * right edge and an exiting one leaves over the left edge.
     */
    public static MoveAnimation create(int direction, boolean enter, long duration) {
        float dx = 0f;
        float dy = 0f;
        switch (direction) {
            case UP:
                dy = -1f;
                break;
            case DOWN:
                dy = 1f;
                break;
            case LEFT:
                dx = -1f;
                break;
            case RIGHT:
                dx = 1f;
                break;
        }
        MoveAnimation animation = enter
                ? new MoveAnimation(-dx, 0f, -dy, 0f)
                : new MoveAnimation(0f, dx, 0f, dy);
        animation.setDuration(duration);
        return animation;
    }
}
