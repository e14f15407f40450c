/*
 * Text view for tags; the XML constructor gives it white text, the tag background and centred
 * gravity, while the other two constructors apply none of this styling.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;

@SuppressWarnings("unused")
public class TagTextView extends TextView {

    public TagTextView(Context context) {
        super(context);
    }

    public TagTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Colour and background come from app resources through ContextCompat.
        setTextColor(ContextCompat.getColor(context, R.color.white));
        setBackground(ContextCompat.getDrawable(context, R.drawable.tag));
        setGravity(Gravity.CENTER);
    }

    public TagTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
