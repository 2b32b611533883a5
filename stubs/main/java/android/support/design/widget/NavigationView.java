// Stand-in for the design library's NavigationView: a scrolling list of the visible items of the menu that
// its XML names (app:menu). A click calls the OnNavigationItemSelectedListener; the list is read again after
// each click and whenever the view is shown, so visibility changes made through getMenu() appear.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

public class NavigationView extends ScrollView {
    public interface OnNavigationItemSelectedListener {
        boolean onNavigationItemSelected(MenuItem item);
    }

    private final Menu menu;
    private final LinearLayout list;
    private OnNavigationItemSelectedListener listener;

    public NavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null)
            setBackgroundColor(0xFF263238);
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        addView(list);
        menu = new PopupMenu(context, this).getMenu();
        for (int i = 0; i < attrs.getAttributeCount(); i++)
            if ("menu".equals(attrs.getAttributeName(i)))
                new MenuInflater(context).inflate(attrs.getAttributeResourceValue(i, 0), menu);
        showItems();
    }

    public Menu getMenu() {
        return menu;
    }

    public void setNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE && list != null)
            showItems();
    }

    private void showItems() {
        list.removeAllViews();
        addItems(menu);
    }

    private void addItems(Menu items) {
        for (int i = 0; i < items.size(); i++) {
            final MenuItem item = items.getItem(i);
            if (!item.isVisible())
                continue;
            TextView row = new TextView(getContext());
            row.setText(item.getTitle());
            row.setTextColor(0xFFFFFFFF);
            row.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            row.setCompoundDrawablePadding(pad);
            row.setPadding(pad, pad / 2, pad, pad / 2);
            row.setMinHeight(3 * pad);
            row.setGravity(Gravity.CENTER_VERTICAL);
            list.addView(row);
            if (item.hasSubMenu()) {
                addItems(item.getSubMenu());
                continue;
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener's boolean is ignored and no row is ever shown as checked; in
                    // the library, returning true makes the item the selected one, and the view
                    // shows it as such.
                    if (listener != null)
                        listener.onNavigationItemSelected(item);
                    showItems();
                }
            });
        }
    }
}
