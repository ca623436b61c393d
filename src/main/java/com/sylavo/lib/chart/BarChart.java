/*
 * Draws a data series as a connected polyline over a labeled grid, using bounds, paints and an
 * offscreen canvas that come from BaseChart. setXLabel and setYLabel build evenly spaced label
 * values, format and measure them, and redraw the grid and labels onto the offscreen canvas.
 * setDataSeries then maps the points into pixel line segments. onSizeChanged redraws the grid and
 * recomputes the segments for the new bounds, and onDraw strokes them after the base drawing. Both
 * axes must be set before a series, because the mapping divides by the label ranges.
 */
package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

public class BarChart extends BaseChart
{
    /**
     * Numeric tick values; mXLabel and mYLabel hold their formatted strings at the same indexes.
     */
    private float[] mYLabelValue;
    private float[] mXLabelValue;
    private Float[] mXSeries;
    private Float[] mYSeries;
    private DecimalFormat mXLabelFormat;
    private DecimalFormat mYLabelFormat;
    private String[] mXLabel;
    private String[] mYLabel;
    /**
     * Segment endpoints in the x0,y0,x1,y1 layout that Canvas.drawLines expects, built by
     * calculateXYLine.
     */
    private float[] mXYLine;


    public BarChart(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if( (mXSeries != null) && (mYSeries != null) )
        {
            canvas.drawLines(mXYLine, 0, mXYLine.length, mXYLinePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // New bounds invalidate both the drawn grid and the pixel positions of the series.
        DrawLineChartBoardLabel(mChartCanvas);

        if( (mXSeries != null) && (mYSeries != null) )
        {
            calculateXYLine();
        }
    }

    /**
     * Returns without drawing while labels are shown but not yet formatted, since the layout below
     * needs their measured bounds, and while either axis has no values yet.
     */
    private void DrawLineChartBoardLabel(Canvas canvas)
    {
        if( canvas == null )
        {
            return;
        }

        if ((mShowXLabel) && (mXLabel == null))
        {
            return;
        }

        if ((mShowYLabel) && (mYLabel == null))
        {
            return;
        }

        if ((mXLabelValue == null) || (mYLabelValue == null))
        {
            return;
        }

        RectF bottomLabelBound = new RectF(0, canvas.getHeight() - mMaxXLabelBound.height(),
            canvas.getWidth(), canvas.getHeight());
        RectF leftLabelBound =
            new RectF(0, 0, mMaxYLabelBound.width(), canvas.getHeight());

        canvas.drawRect(bottomLabelBound, mLabelBackgroundPaint);
        canvas.drawRect(leftLabelBound, mLabelBackgroundPaint);

        if (mShowXLabel)
        {
            float labelX = mChartBound.left;
            // The X labels sit below the chart bottom by at least 5 pixels, or by half the Y label
            // height if that is larger, plus the X label height.
            float labelY = mChartBound.bottom + Math.max(5, mMaxYLabelBound.height() / 2) +
                    mMaxXLabelBound.height();
            float labelInterval = mChartBound.width() / (mXLabelValue.length - 1);

            for (String label: mXLabel)
            {
                canvas.drawText(label, labelX, labelY, mXLabelPaint);
                labelX += labelInterval;
            }
        }

        if (mShowYLabel)
        {
            float labelX = mChartBound.left - 5;
            // The Y labels are drawn from the bottom up, and each baseline is offset by half the
            // label height so the text lines up with its grid line.
            float labelY = mChartBound.bottom + mMaxYLabelBound.height() / 2;
            float labelInterval = mChartBound.height() / (mYLabelValue.length - 1);

            for (String label: mYLabel)
            {
                canvas.drawText(label, labelX, labelY, mYLabelPaint);
                labelY -= labelInterval;
            }
        }

        // Grid lines are built from the right edge leftward. Starting at offset 4 skips the right
        // edge, and a count of (length - 2) * 4 skips the left edge, so only inner lines are
        // drawn: 5 labels give 5 lines, of which 3 are drawn.
        float[] vertX = new float[mXLabelValue.length << 2];
        float formatWidth = mChartBound.width() / (mXLabelValue.length - 1);
        float xBoard = mChartBound.right;
        for (int i = 0; i < vertX.length; i += 4)
        {
            vertX[i] = xBoard;
            vertX[i + 1] = mChartBound.top;
            vertX[i + 2] = xBoard;
            vertX[i + 3] = mChartBound.bottom;
            xBoard -= formatWidth;
        }

        float[] horiY = new float[mYLabelValue.length << 2];
        float formatHeight = mChartBound.height() / (mYLabelValue.length - 1);
        float yBoard = mChartBound.top;
        for (int i = 0; i < horiY.length; i += 4)
        {
            horiY[i] = mChartBound.left;
            horiY[i + 1] = yBoard;
            horiY[i + 2] = mChartBound.right;
            horiY[i + 3] = yBoard;
            yBoard += formatHeight;
        }

        canvas.drawLines(vertX,
                4,
                (mXLabelValue.length - 2) << 2,
                mChartInnerGridPaint);

        canvas.drawLines(horiY, 4, (mYLabelValue.length - 2) << 2, mChartInnerGridPaint);
    }

    public void setXLabelFormat(DecimalFormat xLabelFormat)
    {
        mXLabelFormat = xLabelFormat;
        FormatXLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    public void setXLabel(float xFrom, float xTo, int length, DecimalFormat format)
    {
        mXLabelValue = new float[length];

        // For example, xFrom 0, xTo 100 and length 5 give an interval of 25, so the values are 0,
        // 25, 50, 75 and 100.
        float interval = (xTo - xFrom) / (length - 1);
        for( int i = 0; i < length; i++ )
        {
            mXLabelValue[i] = xFrom + i * interval;
        }

        mXLabelFormat = format;
        FormatXLabel();
        // Label sizes may change the chart area, so the size is recomputed before the board is
        // redrawn.
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    /**
     * Needs mXLabelValue to be set first. It records the largest label width and height plus one
     * pixel; when labels are hidden the bound becomes 1 by 1.
     */
    private void FormatXLabel()
    {
        Rect bound = new Rect();
        int labelWidth = 0;
        int labelHeight = 0;

        if (mShowXLabel)
        {
            mXLabel = new String[mXLabelValue.length];
            for (int i = 0; i < mXLabelValue.length; i++)
            {
                mXLabel[i] = mXLabelFormat.format(mXLabelValue[i]);
                mXLabelPaint.getTextBounds(mXLabel[i], 0, mXLabel[i].length(), bound);
                labelWidth = Math.max(labelWidth, bound.width());
                labelHeight = Math.max(labelHeight, bound.height());
            }
        }

        mMaxXLabelBound = new RectF(0, 0, labelWidth + 1, labelHeight + 1);
    }

    public void setYLabelFormat(DecimalFormat yLabelFormat)
    {
        mYLabelFormat = yLabelFormat;
        FormatYLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    public void setYLabel(float yFrom, float yTo, int length, DecimalFormat format)
    {
        mYLabelValue = new float[length];

        float interval = (yTo - yFrom) / (length - 1);
        for( int i = 0; i < length; i++ )
        {
            mYLabelValue[i] = yFrom + i * interval;
        }

        mYLabelFormat = format;
        FormatYLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    /**
     * New labels or chart bounds move the series, so its segments are mapped again.
     */
    private void redrawXYLine()
    {
        if( (mXSeries != null) && (mYSeries != null) )
        {
            calculateXYLine();
        }
        invalidate();
    }

    private void FormatYLabel()
    {
        Rect bound = new Rect();
        int labelWidth = 0;
        int labelHeight = 0;

        if (mShowYLabel)
        {
            mYLabel = new String[mYLabelValue.length];
            for (int i = 0; i < mYLabelValue.length; i++)
            {
                mYLabel[i] = mYLabelFormat.format(mYLabelValue[i]);
                mYLabelPaint.getTextBounds(mYLabel[i], 0, mYLabel[i].length(), bound);
                labelWidth = Math.max(labelWidth, bound.width());
                labelHeight = Math.max(labelHeight, bound.height());
            }
        }

        mMaxYLabelBound = new RectF(0, 0, labelWidth + 1, labelHeight + 1);
    }


    /**
     * Only the first min(x.length, y.length) points are copied, so the extra values of a longer
     * array are ignored.
     */
    public void setDataSeries(Float[] x, Float[] y)
    {
        int length;
        if( x.length > y.length )
        {
            length = y.length;
        }
        else
        {
            length = x.length;
        }

        mXSeries = new Float[length];
        mYSeries = new Float[length];
        for( int i = 0; i < length; i++ )
        {
            mXSeries[i] = x[i];
            mYSeries[i] = y[i];
        }

        calculateXYLine();

        if( isShown() )
        {
            invalidate();
        }
    }

    private void calculateXYLine()
    {
        // The label range is mapped linearly onto the chart bounds. For example, left 10, right
        // 110 and labels 0 to 50 give scaleX 2 and translateX 10, so x = 25 maps to 60. For Y, top
        // 0, bottom 100 and labels 0 to 10 give scaleY -10 and translateY 100, so y = 3 maps to
        // 70.
        float scaleX = (mChartBound.right - mChartBound.left) /
            (mXLabelValue[mXLabelValue.length - 1] - mXLabelValue[0]);
        float translateX = mChartBound.left - mXLabelValue[0] * scaleX;
        float scaleY = (mChartBound.top - mChartBound.bottom) /
            (mYLabelValue[mYLabelValue.length - 1] - mYLabelValue[0]);
        float translateY = mChartBound.bottom - mYLabelValue[0] * scaleY;

        mXYLine = new float[Math.max(mXSeries.length - 1, 0) * 4];
        for (int i = 0, draw = 0; i < mXSeries.length; i += 1, draw += 4)
        {
            // Values outside the label range are clamped to its end, so the line never leaves the
            // grid.
            float clampedX = (mXSeries[i] < mXLabelValue[0]) ? mXLabelValue[0] :
                ((mXSeries[i] > mXLabelValue[mXLabelValue.length - 1]) ?
                    mXLabelValue[mXLabelValue.length - 1] : mXSeries[i]);
            float startX = clampedX * scaleX + translateX;
            float clampedY = (mYSeries[i] < mYLabelValue[0]) ? mYLabelValue[0] :
                ((mYSeries[i] > mYLabelValue[mYLabelValue.length - 1]) ?
                    mYLabelValue[mYLabelValue.length - 1] : mYSeries[i]);
            float startY = clampedY * scaleY + translateY;

            // Each point except the last starts segment i at index 4i, and each point except the
            // first ends segment i-1 at index 4i-2. For example, three points fill an array of 8
            // as p0, p1, p1, p2.
            if (draw < mXYLine.length)
            {
                mXYLine[draw] = startX;
                mXYLine[draw + 1] = startY;
            }

            if (draw > 2)
            {
                mXYLine[draw - 2] = startX;
                mXYLine[draw - 1] = startY;
            }
        }
    }
}
