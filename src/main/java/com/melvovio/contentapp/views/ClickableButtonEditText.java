/*
 * A text field that reports taps on its right-hand compound drawable to the listener set by
 * setDrawableClickListener. Without a listener, or without a right drawable, every touch goes to
 * the plain EditText handling.
 */
package com.melvovio.contentapp.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

public class ClickableButtonEditText extends EditText {

    public interface DrawableClickListener {

        public static enum DrawablePosition {RIGHT}

        public void onClick(DrawablePosition target);
    }

    private DrawableClickListener clickListener;

    public ClickableButtonEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // Compound drawables come in the order left, top, right, bottom, so index 2 is the
            // right one.
            Drawable right = getCompoundDrawables()[2];
            // The lift counts as a hit when it lands within the icon's width of the inner right
            // edge. For example, width 300, right padding 10 and a 24-pixel icon give a hit for x
            // of 266 or more.
            if (right != null && event.getX() >= getWidth() - getPaddingRight() - right.getBounds().width()) {
                clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                // Turning the lift into a cancel makes the base EditText treat the gesture as
                // cancelled rather than as a tap.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }
}
