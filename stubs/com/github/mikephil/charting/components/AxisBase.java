/* Stand-in for the chart library (a renderer, served by no registry here): keeps what it is given, draws nothing. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

public class AxisBase {
    protected float mTextSize;
    protected float mAxisMinimum;
    protected float mAxisMaximum;
    protected float mGranularity;
    protected AxisValueFormatter mValueFormatter;

    /**
     * Stored as given here; the library clamps it to 6–24 and converts dp to pixels.
     */
    public void setTextSize(float size) {
        mTextSize = size;
    }

    public void setAxisMinValue(float min) {
        mAxisMinimum = min;
    }

    public void setAxisMaxValue(float max) {
        mAxisMaximum = max;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setValueFormatter(AxisValueFormatter formatter) {
        mValueFormatter = formatter;
    }
}
