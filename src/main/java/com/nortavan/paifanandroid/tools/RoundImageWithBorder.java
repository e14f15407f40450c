/*
 * Clips the image to a circle whose radius is inset by half the stroke width, then strokes that
 * same circle so the ring's outer edge meets the view's shorter side. The paint is set up once
 * from every constructor and reused on each draw.
 */
package com.nortavan.paifanandroid.tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nortavan.paifanandroid.R;

/**
 * ImageView that draws its image clipped to the largest centered circle, ringed by a 2dp border
 * in colorPrimary.
 */
@SuppressWarnings("unused")
public class RoundImageWithBorder extends ImageView {
    /**
     * Kept as a field and reset on each draw, so onDraw allocates no new Path.
     */
    private final Path clipPath = new Path();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundImageWithBorder(Context context) {
        super(context);
        setControls();
    }

    public RoundImageWithBorder(Context context, AttributeSet attrs) {
        super(context, attrs);
        setControls();
    }

    public RoundImageWithBorder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setControls();
    }

    private void setControls() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        // Two dp are converted to pixels, so a density of 3 gives a 6 px stroke.
        borderPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float border = borderPaint.getStrokeWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // A stroke is centred on its circle, so half the border lies outside the radius. For
        // example, a 200×100 view at density 2 has border 4, cx 100, cy 50 and radius 48, and the
        // ring's outer edge reaches 50, the top and bottom.
        float radius = Math.min(cx, cy) - border / 2;
        // A view with no size, or one no wider than the stroke, draws nothing at all, not even the
        // image.
        if (radius <= 0) {
            return;
        }
        clipPath.reset();
        clipPath.addCircle(cx, cy, radius, Path.Direction.CW);
        // Saving and restoring keeps the clip on the image alone; the border is drawn after the
        // restore, so its outer half is not cut off.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
        canvas.drawCircle(cx, cy, radius, borderPaint);
    }
}
