/*
 * Two-state button made of an image and a label, inflated from checkable_image_button. The XML
 * constructor reads the label, the checked and unchecked text colours (defaulting to colorAccent
 * and colorTitle) and the two drawables. It then calls setChecked(false), so the button starts
 * unchecked. setChecked swaps both the text colour and the drawable to match the new state.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;

@SuppressWarnings("unused")
public class TextImageButton extends LinearLayout {

    private Drawable checkedImage;
    private Drawable uncheckedImage;
    private int checkedTextColor;
    private int uncheckedTextColor;
    private ImageView buttonImageView;
    private TextView buttonTextView;
    private boolean checked;

    /**
     * If a state's drawable attribute was left out of the XML, that state shows no image.
     */
    public void setChecked(boolean check) {
        checked = check;
        Drawable drawable;
        if (checked) {
            buttonTextView.setTextColor(checkedTextColor);
            drawable = checkedImage;
        } else {
            buttonTextView.setTextColor(uncheckedTextColor);
            drawable = uncheckedImage;
        }
        buttonImageView.setImageDrawable(drawable);
    }

    public void setText(String text) {
        buttonTextView.setText(text);
    }

    /**
     * Overrides the image only until the next setChecked call.
     */
    public void setDrawable(Drawable drawable) {
        buttonImageView.setImageDrawable(drawable);
    }

    public TextImageButton(Context context) {
        super(context);
    }

    public TextImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TextImageButton, 0, 0);
        String displayedText = typedArray.getString(R.styleable.TextImageButton_label);
        checkedTextColor = typedArray.getColor(R.styleable.TextImageButton_labelColorChecked, ContextCompat.getColor(context, R.color.colorAccent));
        uncheckedTextColor = typedArray.getColor(R.styleable.TextImageButton_labelColor, ContextCompat.getColor(context, R.color.colorTitle));
        uncheckedImage = typedArray.getDrawable(R.styleable.TextImageButton_imageUnchecked);
        checkedImage = typedArray.getDrawable(R.styleable.TextImageButton_imageChecked);

        typedArray.recycle();

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.checkable_image_button, this, true);
        buttonImageView = (ImageView) findViewById(R.id.checkable_image);
        buttonTextView = (TextView) findViewById(R.id.checkable_text);

        buttonTextView.setText(displayedText);
        // Runs after inflation because setChecked writes to both child views.
        setChecked(false);
    }

    public TextImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Construction through this form always ends in UnsupportedOperationException once the
        // superclass has been initialised.
        throw new UnsupportedOperationException();
    }
}
