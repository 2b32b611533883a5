/*
 * Feeds a RecyclerView whose rows are StickAxis mappings, ButtonBinding mappings or plain String
 * headings, all held in one untyped list. Clicking a row while connected highlights it and records
 * it as the stick or button awaiting input, which callers read through getStickPosition and
 * getButtonPosition. Clicking the same row again within about 0.6 seconds clears that row's
 * mapping instead. The toggle on stick rows sets the StickAxis inverted flag directly, and
 * setItems, clear and setConnected(false) drop the highlight and any awaiting target.
 */
package com.aldero.tellofpv.settings;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.aldero.tellofpv.R;
import com.aldero.tellofpv.controller.ButtonBinding;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.controller.StickAxis;
import com.aldero.tellofpv.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MappingConfigAdapter extends RecyclerView.Adapter {

    /**
     * A mixed list of StickAxis, ButtonBinding and String entries; bindRow picks what to show from
     * each entry's type.
     */
    private List items;
    /**
     * These three fields hold the highlighted row, the button row awaiting input and the stick row
     * awaiting input, with -1 meaning none; a click sets at most one of buttonPosition and
     * stickPosition.
     */
    int selectedPosition = -1;
    int buttonPosition = -1;
    int stickPosition = -1;
    /**
     * Clicks only start or clear a mapping while this is true; otherwise they show a not-connected
     * toast.
     */
    boolean connected = false;


    public MappingConfigAdapter(List inputItems) {
        items = inputItems;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((ViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateRow(parent, viewType);
    }

    public ViewHolder inflateRow(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from( parent.getContext()).inflate(
                R.layout.settings_mapping_row_view, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Rows are recycled, so each branch sets the visibility of inputName and reverseToggle itself
     * instead of relying on an earlier bind.
     */
    public void bindRow(ViewHolder holder, int position) {
        Object item = getItem(position);
        if (item instanceof StickAxis) {
            StickAxis stickAxis = (StickAxis) item;
            holder.actionName.setText(stickAxis.getAxis().getLabelRes());
            holder.inputName.setText(Controller.axisName(stickAxis.getIndex()));
            holder.reverseToggle.setChecked(stickAxis.isInverted());
            holder.inputName.setVisibility(View.VISIBLE);
            holder.reverseToggle.setVisibility(View.VISIBLE);
        } else if (item instanceof ButtonBinding) {
            ButtonBinding buttonBinding = (ButtonBinding) item;
            holder.actionName.setText(buttonBinding.getCommand().getLabelRes());
            String buttonName = Controller.buttonName(buttonBinding.getCode());
            // Long-press bindings get that suffix; otherwise a stick-control command bound to a
            // real code (not -1) is marked as a push, and an unbound one gets no suffix.
            if (buttonBinding.isSecondary())
                buttonName += " (long press)";
            else if (buttonBinding.getCommand().isStickControl() && buttonBinding.getCode() != -1)
                buttonName += " (push)";
            holder.inputName.setText(buttonName);
            holder.inputName.setVisibility(View.VISIBLE);
            holder.reverseToggle.setVisibility(View.GONE);
        } else if (item instanceof String) {
            holder.actionName.setText((String) item);
            holder.inputName.setVisibility(View.GONE);
            holder.reverseToggle.setVisibility(View.GONE);
        } else {
            Log.w("MappingConfigAdapter", "Neither ButtonConfig nor AxisConfig " + item);
        }
        // The highlight follows selectedPosition, which is why click handling notifies both the
        // old and the new selected row.
        holder.itemView.setSelected(selectedPosition == position);
    }

    public void setItems(List items) {
        this.items = items;
        selectedPosition = -1;
        stickPosition = -1;
        buttonPosition = -1;
        notifyDataSetChanged();
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (!this.connected) {
            // Losing the connection drops any pending binding target, and the rows are redrawn.
            reset();
            notifyDataSetChanged();
        }
    }

    public int getButtonPosition() {
        return buttonPosition;
    }

    public int getStickPosition() {
        return stickPosition;
    }

    /**
     * Negative positions, such as the -1 getAdapterPosition returns for a row no longer in the
     * adapter, give null so every instanceof check fails; positions past the end still throw.
     */
    public Object getItem(int pos) {
        return pos >= 0 ? items.get(pos) : null;
    }

    public void clear() {
        setItems(new ArrayList());
    }

    /**
     * Only clears the positions; the caller must notify the adapter for highlights to redraw, as
     * setConnected does.
     */
    public void reset() {
        stickPosition = -1;
        buttonPosition = -1;
        selectedPosition = -1;
    }


    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView actionName;
        public TextView inputName;
        public ToggleButton reverseToggle;

        View.OnClickListener rowClickListener = new View.OnClickListener() {

            // The last clicked item is remembered per ViewHolder for about 0.6 seconds to detect a
            // second click, and is compared by reference, not equals.
            private Object pendingValue = null;

            @Override
            public void onClick(View v) {
                if (connected) {
                    Object item = getItem(getAdapterPosition());
                    // A second click on the same row clears its mapping
                    if (item == pendingValue) {
                        if (item instanceof StickAxis) {
                            ((StickAxis) item).setIndex(-1);
                        } else if (item instanceof ButtonBinding) {
                            ButtonBinding buttonBinding = (ButtonBinding) item;
                            if (buttonBinding.isEnabled())
                                buttonBinding.setCode(-1);
                        }
                        // The old selection is notified before it moves and the new one after, so
                        // both rows rebind with the right highlight.
                        MappingConfigAdapter.this.notifyItemChanged(selectedPosition);
                        selectedPosition = getAdapterPosition();
                        MappingConfigAdapter.this.notifyItemChanged(selectedPosition);
                    } else {
                        if (item instanceof StickAxis) {
                            Util.showMessage(Util.formatResource(R.string.set_mapp_stick, new Object[]{actionName.getText()}));
                            MappingConfigAdapter.this.notifyItemChanged(selectedPosition);
                            selectedPosition = getAdapterPosition();
                            MappingConfigAdapter.this.notifyItemChanged(selectedPosition);
                            buttonPosition = -1;
                            stickPosition = selectedPosition;
                        } else if (item instanceof ButtonBinding) {
                            // A disabled binding is refused with a toast and leaves the selection
                            // unchanged, although pendingValue is still set below.
                            if (!((ButtonBinding)item).isEnabled()) {
                                Util.toastResource(R.string.set_mapp_fail_onscreen);
                            } else {
                                Util.showMessage(Util.formatResource(R.string.set_mapp_button, new Object[]{actionName.getText()}));
                                MappingConfigAdapter.this.notifyItemChanged(selectedPosition);
                                selectedPosition = getAdapterPosition();
                                MappingConfigAdapter.this.notifyItemChanged(selectedPosition);
                                buttonPosition = selectedPosition;
                                stickPosition = -1;
                            }
                        }
                        pendingValue = item;
                        // The task captures this click's item, sleeps 600 ms, then clears
                        // pendingValue only if no later click has replaced it, so a newer pending
                        // value is kept.
                        Util.runInBackground(new Runnable() {
                            final Object value = item;
                            @Override
                            public void run() {
                                try {
                                    // Remove value if nothing happens in 0.6 seconds
                                    Thread.sleep(600);
                                    if (value == pendingValue)
                                        pendingValue = null;
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        });
                    }
                } else {
                    Util.toastResource(R.string.set_mapp_fail_notconnected);
                }
            }
        };

        CompoundButton.OnCheckedChangeListener toggleListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Object item = getItem(getAdapterPosition());
                if (item instanceof StickAxis) {
                    ((StickAxis) item).setInverted(b);
                }
            }
        };

        public ViewHolder(View itemView) {
            super(itemView);
            actionName = itemView.findViewById(R.id.txtActionName);
            inputName = itemView.findViewById(R.id.txtInputName);
            reverseToggle = itemView.findViewById(R.id.toggleReverse);
            // The same listener is attached to both text views and to the row itself, so a click
            // anywhere on the row reaches it.
            actionName.setOnClickListener(rowClickListener);
            inputName.setOnClickListener(rowClickListener);
            itemView.setOnClickListener(rowClickListener);
            reverseToggle.setOnCheckedChangeListener(toggleListener);
        }
    }
}
