/* Stand-in for the chart library (a renderer, served by no registry here): keeps what it is given, draws nothing. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData {
    private final List<ILineDataSet> mDataSets;
    private ValueFormatter mValueFormatter;

    public LineData(List<ILineDataSet> dataSets) {
        mDataSets = dataSets;
    }

    /**
     * This stub only keeps the formatter; the library applies it to every data set.
     */
    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }
}
