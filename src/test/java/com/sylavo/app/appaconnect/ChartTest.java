/*
 * Lays out LineChart and BarChart views at a fixed 200-pixel width and checks their sizing, that a
 * label change recomputes and redraws the line, and that setters called before labels or with
 * empty series are accepted. Private state is read through ReflectionHelpers, so renaming mXYLine
 * breaks the second test.
 */
package com.sylavo.app.appaconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import com.sylavo.lib.chart.BarChart;
import com.sylavo.lib.chart.LineChart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.text.DecimalFormat;

/** The charts' rules: their size in a scrolling column, the order of their calls, empty series. */
@RunWith(RobolectricTestRunner.class)
public class ChartTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final DecimalFormat mFormat = new DecimalFormat("0");

    /**
     * Width is always exactly 200; the caller picks the height spec, and layout uses whatever size
     * measure chose.
     */
    private static void layOut(View chart, int heightSpec) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), heightSpec);
        chart.layout(0, 0, chart.getMeasuredWidth(), chart.getMeasuredHeight());
    }

    @Test
    public void chartInAScrollingColumnGetsASquareBoard() {
        LineChart chart = new LineChart(mContext, null);
        // UNSPECIFIED is the height spec a scrolling parent passes, and the chart must answer with
        // its width, 200.
        layOut(chart, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(200, chart.getHeight());
    }

    @Test
    public void newLabelsRedrawTheLineAtItsNewPlace() {
        LineChart chart = new LineChart(mContext, null);
        chart.setXLabel(0, 20, 5, mFormat);
        chart.setYLabel(0, 10, 5, mFormat);
        layOut(chart, View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        chart.setDataSeries(new Float[]{0f, 10f}, new Float[]{5f, 5f});
        // Third entry of the private mXYLine array, read after layout and series are set so it
        // reflects both.
        float end = ((float[]) ReflectionHelpers.getField(chart, "mXYLine"))[2];
        // Clearing the flag makes the wasInvalidated check below see only the invalidation caused
        // by the new label.
        shadowOf(chart).clearWasInvalidated();

        chart.setXLabel(0, 10, 5, mFormat);
        // Halving the x range from 0–20 to 0–10 must move that entry by more than 1.
        assertNotEquals(end, ((float[]) ReflectionHelpers.getField(chart, "mXYLine"))[2], 1f);
        assertTrue(shadowOf(chart).wasInvalidated());
    }

    @Test
    public void seriesAndFormatsBeforeTheLabelsAndEmptySeriesAreTaken() {
        LineChart chart = new LineChart(mContext, null);
        chart.setXLabelFormat(mFormat);
        chart.setYLabelFormat(mFormat);
        chart.setDataSeries(new Float[]{1f, 2f}, new Float[]{1f, 2f});
        chart.setXLabel(0, 20, 5, mFormat);
        chart.setYLabel(0, 10, 5, mFormat);
        layOut(chart, View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        chart.setDataSeries(new Float[0], new Float[0]);

        BarChart bars = new BarChart(mContext, null);
        bars.showXLabel(false);
        bars.setYLabel(0, 10, 5, mFormat);
        bars.setXLabel(0, 20, 5, mFormat);
        bars.setDataSeries(new Float[0], new Float[0]);
    }
}
