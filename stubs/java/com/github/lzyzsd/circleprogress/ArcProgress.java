package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the circleprogress library's ArcProgress (not served): a View that draws the progress
 * as an arc, the percentage inside it and a text at its bottom.
 */
public class ArcProgress extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress;
    private String mBottomText = "";

    /**
     * The library's ArcProgress reads its colours, stroke and texts from attrs, but this stub
     * ignores them and only passes them to View.
     */
    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public String getBottomText() {
        return mBottomText;
    }

    public void setBottomText(String bottomText) {
        mBottomText = bottomText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = getWidth() / 20f;
        mRect.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.DKGRAY);
        canvas.drawArc(mRect, 135, 270, false, mPaint);
        mPaint.setColor(Color.rgb(0x4C, 0xAF, 0x50));
        canvas.drawArc(mRect, 135, 270 * mProgress / 100f, false, mPaint);

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(getHeight() / 5f);
        canvas.drawText(mProgress + "%", getWidth() / 2f, getHeight() / 2f, mPaint);
        mPaint.setTextSize(getHeight() / 12f);
        canvas.drawText(mBottomText, getWidth() / 2f, getHeight() - stroke, mPaint);
    }
}
