// Stand-in for the TextDrawable library's TextDrawable (not served here): a round drawable in one
// colour with white text in its centre.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class TextDrawable extends Drawable {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;
    private final int mColor;

    private TextDrawable(String text, int color) {
        mText = text;
        mColor = color;
        mPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        mPaint.setColor(mColor);
        canvas.drawOval(bounds, mPaint);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextSize(bounds.height() / 2);
        canvas.drawText(mText, bounds.centerX(),
                bounds.centerY() - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
    }

    /**
     * Alpha is ignored here for the text as well, whereas the library's TextDrawable passes it to
     * its text paint.
     */
    @Override
    public void setAlpha(int alpha) {
        // The circle is always drawn in its own colour.
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
