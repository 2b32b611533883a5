/*
 * Extends SeekBar so that its progress is an index into a LabeledValue array. setValues or
 * setRange sets the entries and the maximum. Each progress change rewrites the output label
 * through the format and notifies the ValueChangeListener, and the getters return the entry at the
 * current progress. Selecting by label or by value picks the first matching entry, and a double
 * tap restores defaultValue.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldero.tellofpv.util.LabeledValue;
import com.aldero.tellofpv.util.Util;

public class ValueSliderView extends SeekBar {

    /**
     * Format applied to the selected label; when null, the label is shown with String.valueOf.
     */
    private String outputFormat = "%s";
    private LabeledValue[] values;
    private TextView outputLabel;
    private int rangeMin = 0;
    /**
     * Value restored on double tap; null turns the double-tap reset off.
     */
    private Object defaultValue;

    public enum ConvertMode {
        NONE, SPEED, DISTANCE
    }

    private GestureDetector gestureDetector;
    private ValueChangeListener listener = null;
    /**
     * Decides how Integer labels are displayed: as is, or through Util speed or distance
     * formatting.
     */
    private ConvertMode convert = ConvertMode.NONE;

    public interface ValueChangeListener {
        void onValueChanged(ValueSliderView view, int position);
    }

    public ValueSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGestures();
    }

    private void initGestures() {


        // The reset runs 50 ms after the double tap; any failure is printed and ignored.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if( defaultValue != null) {
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                setSelectedValue(defaultValue);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, 50);
                }
                return true;
            }

        });

        OnSeekBarChangeListener listener = new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for changes made by code as well as by the user, so the label and listener
                // always follow progress.
                updateLabel();
                notifyListener(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };

        setOnSeekBarChangeListener(listener);

    }

    private LabeledValue getSelectedEntry() {
        // Throws if setValues or setRange has not been called yet, since values is then null.
        return values[getSelectedIndex()];
    }


    public void updateLabel() {
        if (outputLabel != null) {
            outputLabel.setText( outputFormat!=null?Util.formatString(outputFormat, getSelectedName()): String.valueOf(getSelectedName()));
        }
    }

    public void notifyListener(int position) {
        if (listener != null) {
            listener.onValueChanged(this, position);
        }
    }

    /**
     * Example setRange(3, 7): five entries 3..7 with the same label and value, max 4, and progress
     * 2 selects 5.
     */
    public void setRange(int min, int max) {
        this.rangeMin = min;
        LabeledValue[] vals = new LabeledValue[max - min + 1];
        for (int i = 0; i < vals.length; i++) {
            int val = min + i;
            vals[i] = new LabeledValue<>(val, val);
        }
        setValues(vals);
    }

    public void setOutputLabelRes( TextView view, int format) {
        setOutputLabelFormat(view, getContext().getString(format));
    }

    public void setOutputLabelFormat( TextView outputView , String format) {
        this.outputLabel = outputView;
        this.outputFormat = format;
    }

    public int getSelectedIndex() {
        return getProgress();
    }

    /**
     * A null entry gives null; Integer labels are formatted according to convert, and other labels
     * are returned as they are.
     */
    public Object getSelectedName() {
        if( getSelectedEntry() == null ) {
            return null;
        }
        if (getSelectedEntry().getLabel() instanceof Integer) {
            switch (convert) {
                case NONE:
                    return getSelectedEntry().getLabel();
                case SPEED:
                    return Util.formatSpeed((int) getSelectedEntry().getLabel());
                case DISTANCE:
                    return Util.formatDistance((int) getSelectedEntry().getLabel());
            }
        }
        return getSelectedEntry()!=null? getSelectedEntry().getLabel():null;
    }

    public Object getSelectedValue() {
        return getSelectedEntry()!=null? getSelectedEntry().getValue():null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first so double taps are caught, then SeekBar handles
        // dragging as usual.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    public void setConvert(ConvertMode convert) {
        this.convert = convert;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setListener(ValueChangeListener listener) {
        this.listener = listener;
    }

    public void setValues(LabeledValue[] values) {
        this.values = values;
        // The maximum is length - 1 so progress covers every index; an empty array gives -1.
        this.setMax(this.values.length - 1);
    }

    public void setOutputLabel(TextView outputLabel) {
        this.outputLabel = outputLabel;
    }

    /**
     * SeekBar does not call onProgressChanged when progress is unchanged, so the label is
     * refreshed here; the listener is not notified in that case.
     */
    public void setSelectedIndex(int index) {
        if (index == getProgress()) {
            updateLabel();
        }
        setProgress(index);
    }

    /**
     * Picks the first entry whose label equals name; with no match the selection stays as it was.
     */
    public void setSelectedName(Object name) {
        for (int i = 0; i < values.length; i++) {
            if( values[i].getLabel()!=null && values[i].getLabel().equals(name)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

    /**
     * Same as setSelectedName but matches values with equals, so for example an Integer 5 does not
     * match a Long 5.
     */
    public void setSelectedValue(Object value) {
        for (int i = 0; i < values.length; i++) {
            if( values[i].getValue()!=null && values[i].getValue().equals(value)) {
                setSelectedIndex(i);
                return;
            }
        }
    }

}
