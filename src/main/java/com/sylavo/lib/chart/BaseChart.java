/*
 * Renders the fixed part of a chart, a filled plot area with a border, into an off-screen bitmap
 * that onDraw copies to the screen, and leaves labels, grid and data to subclasses. The
 * constructor sets paint widths and colors from resources. On attach, both background paints take
 * the root view's color when that background is a plain color. onSizeChanged sets the padded
 * content rectangle, then changeSize works out the plot rectangle from the label sizes and
 * rebuilds the bitmap, so label sizes should be set before changeSize runs.
 */
package com.sylavo.lib.chart;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class BaseChart extends View {

    // Drawing stuff
    protected Bitmap mChartBitmap;
    /**
     * mChartBitmap and mChartCanvas are replaced on every changeSize, so anything drawn into the
     * old canvas is lost and a subclass must redraw its board after each call.
     */
    protected Canvas mChartCanvas;
    protected Paint mChartBorderPaint;
    protected Paint mChartInnerGridPaint;
    protected Paint mChartBackgroundPaint;
    protected Paint mLabelBackgroundPaint;
    protected Paint mXLabelPaint;
    protected Paint mYLabelPaint;
    protected Paint mXYLinePaint;

    // predefine color
    protected static final int CHART_BORDER_COLOR = 0xff555555;
    protected static final int CHART_BACKGROUND_COLOR = 0xffdddddd;
    protected static final int LABEL_BACKGROUND_COLOR = 0xffffffff;
    protected static final int CHART_INNER_GRID_COLOR = 0xff888888;
    protected static final int CHART_XY_LINE_COLOR = 0xff0000ff;
    protected static final float CHART_MARGIN = 5.0f;

    // Margin
    protected float mLeftChartMargin;
    /**
     * Set only in changeSize: the left margin is 10 when Y labels show, and the bottom margin is
     * at least half a Y label height so the bottom Y label, centered on the bottom line, still
     * fits.
     */
    protected float mBottomChartMargin;

    // Chart view and chart bound
    protected RectF mContextBound = new RectF();
    /**
     * mContextBound is the padded content area in view coordinates, with right and bottom as the
     * last drawable pixel; mChartBound is the plot area left inside it after room is taken for
     * labels.
     */
    protected RectF mChartBound = new RectF();

    // Status
    protected boolean mShowXLabel = true;
    protected boolean mShowYLabel = true;

    // Label view
    protected RectF mMaxXLabelBound = new RectF();
    /**
     * Size of the widest and tallest label on each axis, with its origin at 0,0; both start empty,
     * so a layout before any labels reserves no label space.
     */
    protected RectF mMaxYLabelBound = new RectF();


    public BaseChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Stroke widths are read with getValue without resolving references and then getFloat, so
     * those resources are taken as plain float values.
     */
    private void init(Context context) {
        final TypedValue value = new TypedValue();
        final Resources.Theme theme = context.getTheme();
        final Resources resources = context.getResources();

        // Initialize paint
        mChartBorderPaint = new Paint();
        resources.getValue(R.dimen.chart_border_stroke_width, value, false);
        mChartBorderPaint.setStrokeWidth(value.getFloat());

        mChartInnerGridPaint = new Paint();
        resources.getValue(R.dimen.chart_inner_grid_stroke_width, value, false);
        mChartInnerGridPaint.setStrokeWidth(value.getFloat());
        mChartInnerGridPaint.setPathEffect(new DashPathEffect(new float[]{3f, 3f}, 0f));

        mChartBackgroundPaint = new Paint();
        mLabelBackgroundPaint = new Paint();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mChartBorderPaint.setColor(resources.getColor(R.color.color_border, theme));
            mChartInnerGridPaint.setColor(resources.getColor(R.color.color_inner_grid, theme));
            mChartBackgroundPaint.setColor(resources.getColor(R.color.color_chart_background, theme));
            mLabelBackgroundPaint.setColor(resources.getColor(R.color.color_label_background, theme));
        } else {
            mChartBorderPaint.setColor(resources.getColor(R.color.color_border));
            mChartInnerGridPaint.setColor(resources.getColor(R.color.color_inner_grid));
            mChartBackgroundPaint.setColor(resources.getColor(R.color.color_chart_background));
            mLabelBackgroundPaint.setColor(resources.getColor(R.color.color_label_background));
        }

        mXLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXLabelPaint.setTextAlign(Paint.Align.CENTER);
        mXLabelPaint.setTextSize(context.getResources().getDimension(R.dimen.chart_x_label_size));

        mYLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mYLabelPaint.setTextAlign(Paint.Align.RIGHT);
        mYLabelPaint.setTextSize(context.getResources().getDimension(R.dimen.chart_y_label_size));

        mXYLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mXYLinePaint.setColor(CHART_XY_LINE_COLOR);

        resources.getValue(R.dimen.linechart_line_stroke_width, value, false);
        mXYLinePaint.setStrokeWidth(value.getFloat());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Only a ColorDrawable root background is copied; with any other drawable the resource
        // colors stay.
        Drawable parentBackground = getRootView().getBackground();
        if (parentBackground instanceof ColorDrawable) {
            int newColor = ((ColorDrawable) parentBackground).getColor();
            mLabelBackgroundPaint.setColor(newColor);
            mChartBackgroundPaint.setColor(newColor);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The board is drawn at mContextBound, which already holds the padding
        canvas.drawBitmap(mChartBitmap, 0, 0, null);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Width is the requested size, raised to padding plus the suggested minimum; height asks
        // for that width plus vertical padding, so the content is about square. With an
        // UNSPECIFIED height the full target is used, otherwise it is capped: width 400 and 10 px
        // padding top and bottom give 420, which an AT_MOST 300 spec cuts to 300.
        int targetWidth = Math.max(getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth(), MeasureSpec.getSize(widthMeasureSpec));
        int targetHeight = targetWidth + getPaddingBottom() + getPaddingTop();

        setMeasuredDimension(targetWidth, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? targetHeight : Math.min(MeasureSpec.getSize(heightMeasureSpec), targetHeight));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float paddingHorizon = getPaddingLeft() + getPaddingRight();
        float paddingVertical = getPaddingTop() + getPaddingBottom();

        // The minus one makes right and bottom inclusive: a 400 px wide view with 10 px padding
        // each side gives 0 to 379, which offsetTo moves to 10 to 389.
        mContextBound = new RectF(0, 0, (w - paddingHorizon - 1), (h - paddingVertical - 1));
        mContextBound.offsetTo(getPaddingLeft(), getPaddingTop());

        changeSize();
    }

    protected void changeSize() {

        // Chart margin
        mLeftChartMargin = mShowYLabel ? 10 : 0;
        mBottomChartMargin = Math.max(mShowXLabel ? 5 : 0, mMaxYLabelBound.height() / 2);

        // Each inset leaves room for labels that hang outside the plot: the full Y label width
        // plus margin on the left, half a Y label height above the top line, and half an X label
        // width past the right edge for the last centered X label.
        mChartBound = new RectF(
                mContextBound.left + mMaxYLabelBound.width() + mLeftChartMargin,
                mContextBound.top + mMaxYLabelBound.height() / 2,
                mContextBound.right - mMaxXLabelBound.width() / 2,
                mContextBound.bottom - mMaxXLabelBound.height() - mBottomChartMargin
        );

        // The bitmap runs from the view origin to the content's last pixel, so it also covers the
        // left and top padding and can be drawn at 0,0; before the first layout the bounds are
        // empty and this gives a 1 by 1 bitmap.
        mChartBitmap = Bitmap.createBitmap((int) (mContextBound.right + 1), (int) (mContextBound.bottom + 1), Bitmap.Config.ARGB_8888);
        mChartCanvas = new Canvas(mChartBitmap);

        // Draw chart background
        mChartCanvas.drawRect(mChartBound, mChartBackgroundPaint);

        // Draw chart border
        mChartCanvas.drawLine(mChartBound.left, mChartBound.top, mChartBound.right, mChartBound.top, mChartBorderPaint);
        mChartCanvas.drawLine(mChartBound.left, mChartBound.bottom, mChartBound.right, mChartBound.bottom, mChartBorderPaint);
        mChartCanvas.drawLine(mChartBound.left, mChartBound.top, mChartBound.left, mChartBound.bottom, mChartBorderPaint);
        mChartCanvas.drawLine(mChartBound.right, mChartBound.top, mChartBound.right, mChartBound.bottom, mChartBorderPaint);

    }

    /**
     * Both setters only store the flag, which takes effect at the next label formatting or
     * changeSize.
     */
    public void showXLabel(boolean showXLabel) {
        this.mShowXLabel = showXLabel;
    }

    public void showYLabel(boolean showYLabel) {
        this.mShowYLabel = showYLabel;
    }

    public void setLineStrokeWidth(float dp) {
        mXYLinePaint.setStrokeWidth(dp);
    }

    public void setXTextSize(float pixel) {
        mXLabelPaint.setTextSize(pixel);
    }

    public void setYTextSize(float pixel) {
        mYLabelPaint.setTextSize(pixel);
    }
}
