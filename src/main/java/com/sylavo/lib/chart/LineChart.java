/*
 * Draws a line chart on top of the base board: two axes of evenly spaced labels, dashed inner grid
 * lines and a polyline through the data points. Each label setter builds the values and strings
 * and measures them so the base class can size the plot. It then redraws labels and grid into the
 * cached board bitmap and maps the data again. The data line is not cached: it is kept as segment
 * coordinates in mXYLine and drawn over the bitmap in each onDraw. Nothing is mapped until both
 * axes have label values.
 */
package com.sylavo.lib.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import java.text.DecimalFormat;

public class LineChart extends BaseChart {

    // Label
    private DecimalFormat mXLabelFormat;
    private DecimalFormat mYLabelFormat;
    private String[] mXLabel;
    private String[] mYLabel;
    private float[] mXLabelValue;
    /**
     * Label values run evenly from the axis minimum at index 0 to the maximum at the last index,
     * and also set the range the data is clamped to.
     */
    private float[] mYLabelValue;

    // Data
    private Float[] mXSeries;
    private Float[] mYSeries;

    // Line chart line
    private float[] mXYLine;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mXYLine != null) {
            canvas.drawLines(mXYLine, 0, mXYLine.length, mXYLinePaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // super has just replaced the board bitmap and moved the plot bounds, so the labels and
        // grid are drawn again and the line is mapped again.
        DrawLineChartBoardLabel(mChartCanvas);

        if (mXSeries != null && mYSeries != null) {
            calculateXYLine();
        }
    }

    private void DrawLineChartBoardLabel(Canvas canvas) {

        // Runs only when both axes have values and every shown axis has its strings; otherwise the
        // board keeps only its background and border.
        if (canvas != null && mXLabelValue != null && mYLabelValue != null
                && (!mShowXLabel || mXLabel != null)
                && (!mShowYLabel || mYLabel != null)) {

            // These strips use bitmap coordinates with the origin at the view corner, so they also
            // cover the padding.
            RectF bottomBound = new RectF(0, canvas.getHeight() - mMaxXLabelBound.height(), canvas.getWidth(), canvas.getHeight());
            RectF leftBound = new RectF(0, 0, mMaxYLabelBound.width(), canvas.getHeight());

            // Draw X, Y label background
            canvas.drawRect(bottomBound, mLabelBackgroundPaint);
            canvas.drawRect(leftBound, mLabelBackgroundPaint);


            // Draw X Label
            if (mShowXLabel) {
                float xTextValue = mChartBound.left;
                // This baseline lands on mContextBound.bottom, because changeSize placed the plot
                // bottom at the content bottom minus the X label height minus the same max(5, half
                // Y label height) margin.
                float bottomY = mChartBound.bottom + Math.max(CHART_MARGIN, mMaxYLabelBound.height() / 2) + mMaxXLabelBound.height();
                // Labels are one step apart from the left edge: 5 labels on a 300 px plot give a
                // step of 75, so the last label falls on the right edge.
                float spaceValue = mChartBound.width() / (mXLabelValue.length - 1);

                for (String label : mXLabel) {
                    canvas.drawText(label, xTextValue, bottomY, mXLabelPaint);
                    xTextValue += spaceValue;
                }
            }

            // Draw Y Label
            if (mShowYLabel) {
                float xLeftValue = mChartBound.left - CHART_MARGIN;
                // The first baseline is half a label height below the bottom line so the text sits
                // roughly centered on it; each next label moves one step up, matching values from
                // minimum to maximum.
                float yTextValue = mChartBound.bottom + mMaxYLabelBound.height() / 2;  // center
                float spaceValue = mChartBound.height() / (mYLabelValue.length - 1);

                for (String label : mYLabel) {
                    canvas.drawText(label, xLeftValue, yTextValue, mYLabelPaint);
                    yTextValue -= spaceValue;
                }
            }

            // Draw vertical line
            float[] verticalPoints = new float[mXLabelValue.length << 2];
            float xPosition = mChartBound.right;
            float spaceX = mChartBound.width() / (mXLabelValue.length - 1);

            for (int i = 0; i < mXLabelValue.length << 2; i += 4) {
                verticalPoints[i] = xPosition;
                verticalPoints[i + 1] = mChartBound.top;
                verticalPoints[i + 2] = xPosition;
                verticalPoints[i + 3] = mChartBound.bottom;
                xPosition -= spaceX;
            }

            // Draw Horizontal line
            float[] horizontalPoints = new float[mYLabelValue.length << 2];
            float yPosition = mChartBound.top;
            float spaceY = mChartBound.height() / (mYLabelValue.length - 1);

            for (int i = 0; i < mYLabelValue.length << 2; i += 4) {
                horizontalPoints[i] = mChartBound.left;
                horizontalPoints[i + 1] = yPosition;
                horizontalPoints[i + 2] = mChartBound.right;
                horizontalPoints[i + 3] = yPosition;
                yPosition += spaceY;
            }

            // Offset 4 and count (n - 2) * 4 skip the first and last lines, which lie on the
            // border already drawn: 5 labels draw the three inner lines and 2 labels draw none.
            // Each axis needs at least two labels, since spacing divides by n - 1.
            canvas.drawLines(verticalPoints, 4, (mXLabelValue.length - 2) << 2, mChartInnerGridPaint);
            canvas.drawLines(horizontalPoints, 4, (mYLabelValue.length - 2) << 2, mChartInnerGridPaint);
        }
    }


    public void setXLabelFormat(DecimalFormat format) {
        mXLabelFormat = format;
        // Without label values the format is only stored, and a later setXLabel replaces it with
        // its own argument.
        if (mXLabelValue == null) return;
        FormatXLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    public void setXLabel(float minValue, float maxValue, int numLabel, DecimalFormat labelFormat) {
        mXLabelValue = new float[numLabel];
        float stepValue = (maxValue - minValue) / (numLabel - 1);

        for (int i = 0; i < numLabel; i++) {
            mXLabelValue[i] = minValue + (stepValue * i);
        }

        mXLabelFormat = labelFormat;

        // Labels are measured first, changeSize then uses those sizes to make a fresh bitmap, and
        // only after that are the board and line drawn against the new bounds.
        FormatXLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    private void FormatXLabel() {
        Rect bounds = new Rect();
        int maxWidth = 0;
        int maxHeight = 0;

        if (mShowXLabel) {
            mXLabel = new String[mXLabelValue.length];

            for (int i = 0; i < mXLabelValue.length; i++) {
                mXLabel[i] = mXLabelFormat.format(mXLabelValue[i]);
                mXLabelPaint.getTextBounds(mXLabel[i], 0, mXLabel[i].length(), bounds);
                maxWidth = Math.max(maxWidth, bounds.width());
                maxHeight = Math.max(maxHeight, bounds.height());
            }
        }

        // One pixel is added to each size; with X labels hidden the bound becomes 1 by 1.
        mMaxXLabelBound = new RectF(0f, 0f, maxWidth + 1, maxHeight + 1);
    }


    public void setYLabelFormat(DecimalFormat format) {
        mYLabelFormat = format;
        if (mYLabelValue == null) return;
        FormatYLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    public void setYLabel(float minValue, float maxValue, int numLabel, DecimalFormat labelFormat) {
        mYLabelValue = new float[numLabel];
        float stepValue = (maxValue - minValue) / (numLabel - 1);

        for (int i = 0; i < numLabel; i++) {
            mYLabelValue[i] = minValue + (stepValue * i);
        }

        mYLabelFormat = labelFormat;

        FormatYLabel();
        changeSize();
        DrawLineChartBoardLabel(mChartCanvas);
        redrawXYLine();
    }

    // The line follows new labels and chart bounds
    private void redrawXYLine() {
        if (mXSeries != null && mYSeries != null) {
            calculateXYLine();
        }
        invalidate();
    }

    private void FormatYLabel() {
        Rect bounds = new Rect();
        // Starting from the previous size minus the added pixel means the Y label bound only grows
        // across calls, and keeps its old size while Y labels are hidden.
        int maxWidth = (int) (mMaxYLabelBound.right - 1);
        int maxHeight = (int) (mMaxYLabelBound.bottom - 1);

        if (mShowYLabel) {
            mYLabel = new String[mYLabelValue.length];

            for (int i = 0; i < mYLabelValue.length; i++) {
                mYLabel[i] = mYLabelFormat.format(mYLabelValue[i]);
                mYLabelPaint.getTextBounds(mYLabel[i], 0, mYLabel[i].length(), bounds);
                maxWidth = Math.max(maxWidth, bounds.width());
                maxHeight = Math.max(maxHeight, bounds.height());
            }
        }

        mMaxYLabelBound = new RectF(0, 0, maxWidth + 1f, maxHeight + 1f);
    }

    public void setDataSeries(Float[] xSeries, Float[] ySeries) {

        // Both series are cut to the shorter length and copied into new arrays, so later writes to
        // the caller's arrays do not reach the chart.
        int lineCount = xSeries.length >= ySeries.length ? ySeries.length : xSeries.length;
        mXSeries = new Float[lineCount];
        mYSeries = new Float[lineCount];

        for (int i = 0; i < lineCount; i++) {
            mXSeries[i] = xSeries[i];
            mYSeries[i] = ySeries[i];
        }

        calculateXYLine();

        if (isShown()) {
            invalidate();
        }
    }

    private void calculateXYLine() {
        // The line is mapped once both label ranges are set
        if (mXLabelValue == null || mYLabelValue == null) {
            return;
        }
        // A linear map from label range to pixels: a plot from 50 to 350 with X labels 0 to 100
        // gives zoom 3 and offset 50, so x = 25 maps to 125. The y zoom is negative because screen
        // y grows downward, which puts the minimum label at the plot bottom.
        float xZoom = (mChartBound.right - mChartBound.left) / (mXLabelValue[mXLabelValue.length - 1] - mXLabelValue[0]);
        float xOffset = mChartBound.left - mXLabelValue[0] * xZoom;
        float yZoom = (mChartBound.top - mChartBound.bottom) / (mYLabelValue[mYLabelValue.length - 1] - mYLabelValue[0]);
        float yOffset = mChartBound.bottom - mYLabelValue[0] * yZoom;

        float realX;
        float realY;

        // n points make n - 1 segments of four floats. For 3 points the array has 8 floats: point
        // 0 fills 0-1, point 1 fills 4-5 and 2-3, and point 2 fills 6-7. Zero or one point gives
        // an empty array and no line.
        mXYLine = new float[Math.max(mXSeries.length - 1, 0) * 4];

        for (int i = 0, count = 0; i < mXSeries.length; i++, count += 4) {
            // Values outside the label range are clamped to its nearest end before mapping, so the
            // line stays within the plot.
            realX = mXSeries[i] < mXLabelValue[0] ? mXLabelValue[0] : mXSeries[i] > mXLabelValue[mXLabelValue.length - 1] ? mXLabelValue[mXLabelValue.length - 1] : mXSeries[i];
            realX *= xZoom;
            realX += xOffset;

            realY = mYSeries[i] < mYLabelValue[0] ? mYLabelValue[0] : mYSeries[i] > mYLabelValue[mYLabelValue.length - 1] ? mYLabelValue[mYLabelValue.length - 1] : mYSeries[i];
            realY *= yZoom;
            realY += yOffset;


            // Start point of the current segment
            if (count < mXYLine.length) {
                mXYLine[count] = realX;
                mXYLine[count + 1] = realY;
            }

            // End point of the previous segment
            if (count > 2) {
                mXYLine[count - 2] = realX;
                mXYLine[count - 1] = realY;
            }

        }

    }

}
