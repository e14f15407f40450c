/*
 * Builds a settings row by inflating setting_layout_bar into itself; the XML constructor fills its
 * icon and text from the label and image attributes.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;

/**
 * A row with an icon and a label, read from its image and label attributes.
 */
@SuppressWarnings("unused")
public class SettingsLayoutBar extends LinearLayout {

    public SettingsLayoutBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);


        // Both values are copied out before recycle, because the array must not be read after it
        // is recycled.
        TypedArray passedTypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.SettingsLayoutBar, 0, 0);

        String text = passedTypedArray.getString(R.styleable.SettingsLayoutBar_label);
        Drawable drawable = passedTypedArray.getDrawable(R.styleable.SettingsLayoutBar_image);

        passedTypedArray.recycle();

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.setting_layout_bar, this, true);
        ImageView imageView = (ImageView) findViewById(R.id.setting_bar_icon);
        TextView textView = (TextView) findViewById(R.id.setting_bar_text);

        // An absent attribute yields null, which leaves the icon empty and the text blank.
        imageView.setImageDrawable(drawable);
        textView.setText(text);
    }

    public SettingsLayoutBar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }
}
