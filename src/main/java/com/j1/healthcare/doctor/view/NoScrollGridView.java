package com.j1.healthcare.doctor.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.GridView;

/**
 * A GridView that shows all its rows, for use inside a ListView row or header.
 */
public class NoScrollGridView extends GridView {

    /** Columns asked for by setNumColumns; GridView's getNumColumns is only known after layout. */
    private int numColumns;

    public NoScrollGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MAX_VALUE >> 2 is the largest size a MeasureSpec can hold, because the top two bits
        // carry the mode. With AT_MOST, the grid takes the height of all its rows, and the parent
        // does the scrolling.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        super.setNumColumns(numColumns);
    }

    /**
     * Sets the column width from the screen width, the number of columns and the horizontal
     * spacing; call it after setNumColumns and setHorizontalSpacing.
     */
    public void setColumnWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // numColumns is 0 until setNumColumns is called; 1 is used then so the division never
        // fails.
        int columns = numColumns > 0 ? numColumns : 1;
        // For example, 1080 px wide with 3 columns and 12 px spacing gives (1080 - 24) / 3 = 352.
        setColumnWidth((metrics.widthPixels - getRequestedHorizontalSpacing() * (columns - 1)) / columns);
    }
}
