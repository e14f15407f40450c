/*
 * Compound view pairing a text label with a circular picture, inflated from rounded_image_button.
 * The XML constructor reads the label, label size, image and picture size attributes, then hands
 * the drawable to setImage. setImage center-crops a bitmap to a square, scales it when a positive
 * size is given, and masks it into a circle with getCircleBitmap. setContent applies a label and
 * picture at runtime; both paths rely on setControls having created the child views.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortavan.paifanandroid.R;

@SuppressWarnings("unused")
public class RoundedImageButton extends LinearLayout {

    private TextView textView;
    private ImageView roundedImage;

    /**
     * textSize goes through setTextSize(float), which reads it as scaled sp, whereas the XML path
     * applies the value in pixels.
     */
    public void setContent(String text, Drawable drawable, float textSize, float pictureSize) {
        textView.setText(text);
        textView.setTextSize(textSize);
        setImage(drawable, pictureSize);
    }

    /**
     * Inflates the layout into this LinearLayout and caches the two children that the other
     * methods write to.
     */
    private void setControls(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.rounded_image_button, this, true);
        textView = (TextView) findViewById(R.id.rounded_text);
        roundedImage = (ImageView) findViewById(R.id.rounded_image);
    }

    public RoundedImageButton(Context context) {
        super(context);
        setControls(context);
    }

    public RoundedImageButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // get attributes
        TypedArray passedTypedArray = context.obtainStyledAttributes(attributeSet, R.styleable.RoundedImageButton);
        // The text size is taken in pixels (default 12sp); a picture size of 0 (the default) means
        // no scaling.
        String text = passedTypedArray.getString(R.styleable.RoundedImageButton_label);
        float textSize = passedTypedArray.getDimension(R.styleable.RoundedImageButton_labelSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, context.getResources().getDisplayMetrics()));
        Drawable drawable = passedTypedArray.getDrawable(R.styleable.RoundedImageButton_image);
        float pictureSize = passedTypedArray.getDimension(R.styleable.RoundedImageButton_pictureSize, 0);
        // The child views must exist before the label and image are applied below.
        setControls(context);
        // With no label, the text view is hidden rather than left as an empty line.
        if (text == null || text.isEmpty()) {
            textView.setVisibility(GONE);
        } else {
            textView.setText(text);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        setImage(drawable, pictureSize);

        // Every attribute value has already been read into locals, so the array can be recycled.
        passedTypedArray.recycle();
    }

    public RoundedImageButton(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
    }

    private void setImage(Drawable drawable, float size) {
        // Only bitmap drawables can be cropped; any other drawable, or null, leaves the image view
        // unchanged.
        if (!(drawable instanceof BitmapDrawable)) {
            return;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap bitmap = bitmapDrawable.getBitmap();
        int width, height;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Example: a 200x100 bitmap gives snap 100 and a crop starting at x 50, y 0, sized
        // 100x100.
        int snap = Math.min(width, height);
        Bitmap squareBitmap;
        if (width != height) {
            // if not square, crop the bitmap
            squareBitmap = Bitmap.createBitmap(bitmap, (width - snap) / 2, (height - snap) / 2, snap, snap);
        } else {
            squareBitmap = bitmap;
        }

        Bitmap scaledBitmap;
        // A non-positive size, or one equal to the square side, skips scaling; otherwise size 48
        // scales the 100x100 square to 48x48, truncating any fraction.
        if (size <= 0 || size == snap) {
            scaledBitmap = squareBitmap;
        } else {
            scaledBitmap = Bitmap.createScaledBitmap(squareBitmap, (int) size, (int) size,
                    false);
        }

        bitmap = getCircleBitmap(scaledBitmap);
        roundedImage.setImageBitmap(bitmap);
    }

    private Bitmap getCircleBitmap(Bitmap bitmap) {
        // Draws onto a new bitmap of the same size, cleared to transparent, so the corners outside
        // the circle stay clear.
        final Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        // The oval's colour never shows; only its opaque area matters for the mask.
        final int color = Color.RED;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawOval(rectF, paint);

        // SRC_IN keeps source pixels only where the oval was drawn, so the bitmap is clipped to an
        // ellipse, which is a circle for the square input.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
