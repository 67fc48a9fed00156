// Stand-in for MPAndroidChart's PieChart (not served here): a plain View that draws one equal
// slice per colour of the data set, the hole and the centre text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;

import java.util.List;

public class PieChart extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private PieData mData;
    /**
     * Both default to off and zero here, while the library's PieChart draws a hole of 50 percent
     * by default.
     */
    private boolean mDrawHole;
    private float mHoleRadius;
    private int mHoleColor;
    private String mCenterText;
    private int mCenterTextColor;
    private float mCenterTextSize;

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(PieData data) {
        mData = data;
    }

    public PieData getData() {
        return mData;
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    /**
     * This stub drops the data object, so getData() then returns null; the library keeps it and
     * only empties its values.
     */
    public void clearValues() {
        clear();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        mHoleRadius = percent;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setCenterText(String text) {
        mCenterText = text;
    }

    public String getCenterText() {
        return mCenterText;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    /** In dp. */
    public void setCenterTextSize(float size) {
        mCenterTextSize = size;
    }

    // The stand-in neither rotates, highlights nor draws a transparent circle.
    public void setRotationEnabled(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
    }

    public void setTransparentCircleRadius(float percent) {
    }

    public void setTransparentCircleAlpha(int alpha) {
    }

    public void setTransparentCircleColor(int color) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        // With no data the library draws its no-data text and nothing else; this stub skips only
        // the slices.
        if (mData != null && mData.getDataSet() != null) {
            List<Integer> colors = mData.getDataSet().getColors();
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float sweep = 360f / colors.size();
            for (int i = 0; i < colors.size(); i++) {
                mPaint.setColor(colors.get(i));
                canvas.drawArc(oval, -90f + i * sweep, sweep, true, mPaint);
            }
        }
        if (mDrawHole) {
            mPaint.setColor(mHoleColor);
            canvas.drawCircle(cx, cy, radius * mHoleRadius / 100f, mPaint);
        }
        if (mCenterText != null) {
            mPaint.setColor(mCenterTextColor);
            mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    mCenterTextSize, getResources().getDisplayMetrics()));
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mCenterText, cx, cy - (mPaint.ascent() + mPaint.descent()) / 2, mPaint);
        }
    }
}
