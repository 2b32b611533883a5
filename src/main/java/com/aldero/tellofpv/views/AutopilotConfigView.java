/*
 * Builds an editable list of autopilot settings: one row per autopilot status field, an optional
 * start-delay row and a Cancel/OK button row, all kept in rows by position. setAutopilot must run
 * first to build the rows. pollState is then called repeatedly to read the stick: pitch moves the
 * selection one row per deflection, and roll raises or lowers the selected row with auto-repeat.
 * Roll on the button row requests start or cancel, which is carried out when roll is released.
 * Touches on the minus and plus labels, or on the outer thirds of a row's text, make the same
 * edits. A primary view only mirrors: edits happen in a non-primary view, which refreshes the
 * static primaryView and forwards its selection to it.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.autopilot.BaseAutopilot;
import com.aldero.tellofpv.autopilot.BaseAutopilot.StatusItem;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;

public class AutopilotConfigView extends RelativeLayout {

    /**
     * Source of the stick state read in pollState, taken from the app instance when the layout is
     * inflated.
     */
    private InputMuxer controller;

    // rows by position; tag 2 = autopilot field, 3 = timer, 4 = buttons
    private SparseArray<View> rows = new SparseArray<>();
    /**
     * Receives the separators, parameter rows and button block, in the order setAutopilot adds
     * them.
     */
    private LinearLayout paramHolder;
    private BaseAutopilot autopilot;
    /**
     * Edge flag for pitch: set while no pitch is present and cleared after one selection step, so
     * a held stick moves the selection only once.
     */
    private boolean stickReleased;
    /**
     * Key into rows of the highlighted row; it starts at 0, and setAutopilot then moves it to the
     * button row.
     */
    private int selectedIndex;

    /**
     * Counts pollState calls; every hold delay below is measured in these ticks.
     */
    private long tickCount;
    /**
     * True while no roll is present; the first roll tick after that acts at once and clears it,
     * and releasing roll carries out pending start or cancel requests.
     */
    private boolean autoActive;
    /**
     * Tick after which a held roll starts repeating; MAX_VALUE turns repeat off until a roll press
     * sets it.
     */
    private long holdUntilTick = Long.MAX_VALUE;
    /**
     * Row last decreased while a press is held, or -1; pollState repeats decrements on it before
     * it considers rightPressRow.
     */
    private int leftPressRow = -1;
    /**
     * Tick after which a held touch repeats; each touch edit sets it two ticks ahead.
     */
    private long touchHoldUntil = Long.MAX_VALUE;
    /**
     * Row last increased while a press is held, or -1.
     */
    private int rightPressRow = -1;

    /**
     * The view that mirrors edits and selection from non-primary views; non-VR construction clears
     * it and a primary view sets it.
     */
    private static AutopilotConfigView primaryView;

    /**
     * A primary view makes no edits in incrementRow or decrementRow and skips all stick handling
     * in pollState.
     */
    private boolean primary = false;
    /**
     * Set when decrementRow hits the button row; pollState deactivates the autopilot the next time
     * roll is released.
     */
    private boolean cancelRequested = false;
    /**
     * Set when incrementRow hits the button row; pollState starts the autopilot the next time roll
     * is released, unless a cancel is also pending.
     */
    private boolean startRequested = false;
    /**
     * Static, so every instance edits and reads back the same delay.
     */
    private static StatusItem timerParam = new StatusItem( Util.getStringRes( R.string.ap_delay));


    static {
        // Loads the saved delay, or 5 seconds when none is stored.
        timerParam.setSeconds( AppPrefs.getIntPref(AppPrefs.PrefKey.AP_TIMER, 5));
    }

    /**
     * Scroll container used by setSelected to keep the highlighted row visible.
     */
    private NestedScrollView scroller;
    private boolean vrLayout;

    /**
     * Non-VR, non-primary view; clearing primaryView means its edits are mirrored nowhere.
     */
    public AutopilotConfigView(Context context) {
        super(context);
        primaryView = null;
        initViews();
    }

    /**
     * A VR view keeps an existing primaryView so that a pair can share it, while a non-VR view
     * drops it; a primary view then registers itself.
     */
    public AutopilotConfigView(Context context, boolean vrLayout, boolean primary) {
        super(context);
        this.vrLayout = vrLayout;
        if( !vrLayout) primaryView = null;
        this.primary = primary;
        if( primary ) {
            primaryView = this;
        }
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates the VR or the standard layout straight into this view.
        inflater.inflate((vrLayout)?R.layout.view_ap_configuration_vr:R.layout.view_ap_configuration, this, true);
        this.paramHolder = this.findViewById(R.id.parameterHolder);
        this.scroller = this.findViewById(R.id.scroller);
        controller = TelloApp.getInstance().getInputHandler();
    }

    public BaseAutopilot getAutopilot() {
        return autopilot;
    }

    /**
     * Fills paramHolder for the given autopilot and highlights the button row; pollState relies on
     * this having run, since it reads autopilot and rows.
     */
    public void setAutopilot(BaseAutopilot autopilot) {

        this.autopilot = autopilot;
        TextView apHeader =  this.findViewById(R.id.txtApParamHeader);
        apHeader.setText( Util.getStringRes(autopilot.getLabelRes()));

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each field row gets a 1-pixel separator above it and key i equal to its index in
        // getStatusFields, which incrementRow, decrementRow and refreshAllRows rely on.
        for  (int i = 0; i < autopilot.getStatusFields().length; i++) {
            View sep = new View(getContext());
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            sep.setLayoutParams(rp);

            paramHolder.addView(sep);
            View vRow = createParamRow(autopilot.getStatusFields()[i], i, inflater);
            vRow.setTag(2);
            rows.put(i, vRow);
            paramHolder.addView(vRow);

        }

        // Keys continue after the fields: 3 fields give the timer key 3 and the buttons key 4, or
        // the buttons key 3 when there is no timer.
        int i = autopilot.getStatusFields().length;
        if( autopilot.hasTimer()) {
            View vTimer = createParamRow(timerParam, i, inflater);
            vTimer.setTag(3);
            rows.put(i, vTimer);
            paramHolder.addView(vTimer);
            i++;
        }

        OnClickListener cancelListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same effect as a cancel request carried out in pollState.
                autopilot.deactivate(0);
            }
        };

        OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the delay to the autopilot before advancing it, then stores it as the
                // default that the static block loads.
                autopilot.setTimerDelay( (int) timerParam.getValue());
                autopilot.advanceState();
                AppPrefs.setInt(AppPrefs.PrefKey.AP_TIMER, (int)timerParam.getValue());
            }
        };

        View buttonBlock = inflater.inflate((vrLayout)?R.layout.view_ap_buttons_vr:R.layout.view_ap_buttons, paramHolder, false);
        buttonBlock.findViewById(R.id.txtCancel).setOnClickListener(cancelListener);
        buttonBlock.findViewById(R.id.txtOk).setOnClickListener(okListener);

        buttonBlock.setTag(4);
        rows.put(i, buttonBlock);
        paramHolder.addView(buttonBlock);

        // The button row starts highlighted.
        setSelected(i);
    }

    /**
     * Scrolls only as far as needed to show view; each scroll is posted to the view's queue so it
     * runs later rather than inside this call.
     */
    public static void scrollToView(final NestedScrollView scrollViewParent, final View view) {
        // View needs a focus
        if (scrollViewParent==null||view == null) {
            return;
        }
        view.requestFocus();

        // Determine if scroll needs to happen
        final Rect scrollBounds = new Rect();
        // The scroll view's hit rect supplies the viewport height used to line up bottoms.
        scrollViewParent.getHitRect(scrollBounds);
        Rect rect = new Rect();

        // Not visible at all: align the view's bottom with the viewport bottom, e.g. bottom 500 in
        // a 300-high viewport scrolls to 200.
        if (!view.getLocalVisibleRect(rect)) {
            view.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewParent.smoothScrollTo(0, view.getBottom()-scrollBounds.height());
                }
            });
        }
        else if (rect.top > 0) {
            // The visible part starts below the view's top, so its top is clipped: scroll until
            // the top sits at the viewport top.
            view.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewParent.smoothScrollTo(0, view.getTop());
                }
            });

        } else if (rect.bottom >= view.getHeight()) {
            // Top and bottom both visible, so no scroll is needed.
            return;
        }
        else {
            // Only the bottom is clipped: align it with the viewport bottom.
            view.post(new Runnable() {
                @Override
                public void run() {
                    scrollViewParent.smoothScrollTo(0, view.getBottom()-scrollBounds.height());
                }
            });
        }
    }

    /**
     * Inflates one parameter row; its listeners capture index, which is the row's key in rows for
     * both selection and edits.
     */
    private View createParamRow(StatusItem statusItem, final int index, LayoutInflater inflater) {
        View vStatusField = inflater.inflate((vrLayout)?R.layout.view_ap_param_vr:R.layout.view_ap_param, paramHolder, false);

        TextView minus = vStatusField.findViewById(R.id.txtLeft);

        minus.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setSelected(index);
                        decrementRow(index);
                        // Each press sets touchHoldUntil two ticks ahead, and pollState repeats
                        // the step only after that, so a single tap does not also trigger a
                        // repeat.
                        AutopilotConfigView.this.touchHoldUntil = tickCount+2;
                        Util.playClick();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Releasing ends the repeat that pollState runs on leftPressRow.
                        AutopilotConfigView.this.leftPressRow = -1;
                        break;
                }
                return true;
            }
        });

        TextView txtDesc = vStatusField.findViewById(R.id.txtDesc);
        txtDesc.setText(statusItem.getLabel() + ": " + statusItem.getText());

        txtDesc.setOnTouchListener(new OnTouchListener() {
            int pressDirection;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // The width is split in thirds: for 300 px, x below 100 decreases, x above
                        // 200 increases, and the middle only selects.
                        if( event.getX() < view.getWidth()/3) {
                            pressDirection = -1;
                        } else if ( event.getX() > view.getWidth()*2/3) {
                            pressDirection = 1;
                        } else {
                            pressDirection = 0;
                        }
                        setSelected(index);
                        if( pressDirection > 0 ) {
                            incrementRow(index);
                            AutopilotConfigView.this.touchHoldUntil = tickCount+2;
                        } else if( pressDirection < 0 ) {
                            decrementRow(index);
                            AutopilotConfigView.this.touchHoldUntil = tickCount+2;
                        }
                        Util.playClick();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Clears only the repeat matching the side that was pressed; a middle
                        // press left neither set.
                        if( pressDirection > 0 ) {
                            AutopilotConfigView.this.rightPressRow = -1;
                        } else if( pressDirection < 0 ) {
                            AutopilotConfigView.this.leftPressRow = -1;
                        }
                        break;
                }
                return true;
            }
        });

        TextView plus = vStatusField.findViewById(R.id.txtRight);
        plus.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        setSelected(index);
                        incrementRow(index);
                        AutopilotConfigView.this.touchHoldUntil = tickCount+2;
                        Util.playClick();
                        break;
                    case MotionEvent.ACTION_UP:
                        AutopilotConfigView.this.rightPressRow = -1;
                        break;
                }
                return true;
            }
        });
        return vStatusField;
    }

    /**
     * Raises the row's value: field rows through the autopilot, the timer by one second with no
     * upper bound, the button row by requesting start. It stores the row in rightPressRow so
     * pollState can repeat it, then refreshes the primary view's text.
     */
    private void incrementRow(int index) {
        if(!primary) {
            rightPressRow = index;

            View row = rows.get(index);
            // The tag is a boxed Integer, so the cast unboxes it to 2, 3 or 4.
            switch ((int)row.getTag()) {
                case 2:
                    // Field rows route plus to incrementField and minus to decrementField for
                    // the row index; the change itself happens in the autopilot.
                    autopilot.incrementField(index);
                    StatusItem item = autopilot.getStatusFields()[index];

                    TextView txtDesc = row.findViewById(R.id.txtDesc);
                    txtDesc.setText(item.getLabel() + ": "  + item.getText());
                    break;
                case 3:

                    item = timerParam;
                    // One second more, e.g. 5 becomes 6.
                    int delay = (int) item.getValue()+1;
                    timerParam.setSeconds(delay);
                    txtDesc = row.findViewById(R.id.txtDesc);
                    txtDesc.setText(item.getLabel() + ": "  + item.getText());
                    break;
                case 4:
                    startRequested = true;
                    break;
            }

            // Keeps a mirroring primary view's text in step with this edit.
            if( AutopilotConfigView.primaryView != null) {
                AutopilotConfigView.primaryView.refreshAllRows();
            }
        }
    }

    /**
     * Counterpart of incrementRow: the timer goes down one second but not below 0, and the button
     * row requests cancel.
     */
    private void decrementRow(int index) {
        if(!primary) {
            leftPressRow = index;

            View row = rows.get(index);
            switch ((int)row.getTag()) {
                case 2:
                    autopilot.decrementField(index);
                    StatusItem item = autopilot.getStatusFields()[index];

                    TextView txtDesc = row.findViewById(R.id.txtDesc);
                    txtDesc.setText(item.getLabel() + ": " + item.getText());
                    break;
                case 3:
                    item = timerParam;
                    int delay = (int) item.getValue();
                    // Floor at 0: a delay of 0 stays 0.
                    if( delay > 0) {
                        delay = delay -1;
                    }
                    timerParam.setSeconds(delay);
                    txtDesc = row.findViewById(R.id.txtDesc);
                    txtDesc.setText(item.getLabel() + ": "  + item.getText());
                    break;
                case 4:
                    cancelRequested = true;
                    break;
            }

            if( AutopilotConfigView.primaryView != null) {
                AutopilotConfigView.primaryView.refreshAllRows();
            }
        }
    }

    /**
     * Rewrites one row's text 10 ms later; button rows match no case, and exceptions are reported
     * instead of being thrown from the posted task.
     */
    private void refreshRowDelayed( int index) {

        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {


                    View row = rows.get(index);

                    StatusItem item;
                    TextView txtDesc = row.findViewById(R.id.txtDesc);

                    switch ((int) row.getTag()) {
                        case 2:
                            item = autopilot.getStatusFields()[index];
                            txtDesc.setText(item.getLabel() + ": " + item.getText());
                            break;
                        case 3:
                            item = timerParam;
                            txtDesc.setText(item.getLabel() + ": " + item.getText());
                            break;
                    }
                } catch (Exception e) {
                    ErrorLogger.reportError(e);
                }
            }
        }, 10);
    }

    /**
     * Rewrites the text of every field and timer row from current values; valueAt(i) equals key i
     * here because keys run 0..n without gaps and SparseArray keeps them in ascending order.
     */
    private void refreshAllRows() {
        for( int i = 0 ; i < rows.size() ; i++ ) {
            View row = rows.valueAt(i);

            StatusItem item;
            TextView txtDesc;
            switch ((int) row.getTag()) {
                case 2:
                    item =  autopilot.getStatusFields()[i];
                    txtDesc = row.findViewById(R.id.txtDesc);
                    txtDesc.setText(item.getLabel() + ": "  + item.getText());
                    break;
                case 3:
                    item =  timerParam;
                    txtDesc = row.findViewById(R.id.txtDesc);
                    txtDesc.setText(item.getLabel() + ": "  + item.getText());
                    break;
            }

        }
    }

    /**
     * Clears the old highlight before setting the new one, forwards the same index to the primary
     * view (the forwarding stops there because primaryView equals this), then scrolls the row into
     * view.
     */
    private void setSelected( int index) {
        rows.get(selectedIndex).setSelected(false);
        selectedIndex = index;
        rows.get(selectedIndex).setSelected(true);

        if(primaryView != null && primaryView != this) {
            primaryView.setSelected(index);
        }

        AutopilotConfigView.scrollToView(scroller, rows.get(selectedIndex));
    }

    /**
     * Called once per input tick.
     */
    public void pollState() {
        tickCount++;

        if( !primary) {
            StickControl stickControl = controller.currentState();
            if (stickControl != null) {
                if (stickControl.hasPitch()) {
                    if (stickReleased) {
                        // Negative pitch moves down the list to a higher index, any other pitch
                        // moves up; both stop at the ends.
                        if (stickControl.getPitch() < 0) {
                            if (selectedIndex < rows.size() - 1) {
                                setSelected(selectedIndex + 1);
                            }
                        } else if (selectedIndex > 0) {
                            setSelected((selectedIndex - 1));
                        }
                        stickReleased = false;
                    }
                } else {
                    if (!stickReleased) {
                        stickReleased = true;
                    }
                }

                // The first roll tick edits the selected row at once; with roll held, repeats
                // start once tickCount passes holdUntilTick, e.g. a press at tick 10 sets 12 and
                // repeats run from tick 13 on the row kept in leftPressRow or rightPressRow.
                if (stickControl.hasRoll()) {
                    if (autoActive) {
                        if (stickControl.getRoll() > 0) {
                            incrementRow(selectedIndex);
                        } else {
                            decrementRow(selectedIndex);
                        }
                        autoActive = false;
                        holdUntilTick = tickCount + 2;
                    } else if (tickCount > holdUntilTick) {
                        if (this.leftPressRow == -1) {
                            if (this.rightPressRow != -1) {
                                incrementRow(rightPressRow);
                            }
                        } else {
                            decrementRow(leftPressRow);
                        }
                    }
                } else {
                    // On roll release the repeat state is reset, then a pending cancel is carried
                    // out in preference to a pending start.
                    if (!autoActive) {
                        autoActive = true;
                        holdUntilTick = Long.MAX_VALUE;
                        rightPressRow = -1;
                        leftPressRow = -1;
                        if( cancelRequested) {
                            autopilot.deactivate(0);
                        } else if( startRequested ) {
                            autopilot.setTimerDelay( (int) timerParam.getValue());
                            autopilot.advanceState();
                            AppPrefs.setInt(AppPrefs.PrefKey.AP_TIMER, (int)timerParam.getValue());
                        }
                    } else {
                        // With roll released, a held touch repeats its row each tick once
                        // touchHoldUntil has passed, until ACTION_UP clears the press row.
                        if (tickCount > touchHoldUntil) {
                            if (this.leftPressRow == -1) {
                                if (this.rightPressRow != -1) {
                                    incrementRow(rightPressRow);
                                }
                            } else {
                                decrementRow(leftPressRow);
                            }
                        }
                    }
                }
            }
        }

        // Reapplies the highlight to every row (fields, optional timer, button row) so that only
        // selectedIndex shows as selected; the primary view runs this too.
        int size = autopilot.getStatusFields().length;
        if( autopilot.hasTimer()) {
            size++;
        }
        size+=1; // button row
        for ( int i = 0 ; i < size ; i++) {
            rows.get(i).setSelected(i==selectedIndex);
        }

        // Refreshes the first row's text.
        refreshRowDelayed( 0);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        return true;
    }
}
