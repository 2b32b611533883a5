// Stand-in for the design library's TabLayout: a row of text tabs, the selected one marked.
// TabLayoutOnPageChangeListener selects the tab of the shown page; ViewPagerOnTabSelectedListener turns the
// pager. A pager adapter fills it with removeAllTabs / addTab.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TabLayout extends HorizontalScrollView {
    /**
     * The library's listener gets a Tab object and also has onTabUnselected and onTabReselected;
     * here only the new position is passed, and selecting the tab that is already selected calls
     * no listener.
     */
    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private final List<OnTabSelectedListener> listeners = new ArrayList<>();
    private final LinearLayout strip;
    private int selected = -1;

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        if (getBackground() == null)
            setBackgroundColor(0xFF263238);
        strip = new LinearLayout(context);
        addView(strip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void addOnTabSelectedListener(OnTabSelectedListener listener) {
        listeners.add(listener);
    }

    public void removeAllTabs() {
        strip.removeAllViews();
        selected = -1;
    }

    /** Adds a tab with this title; the first tab added is selected. */
    public void addTab(CharSequence title) {
        final int position = strip.getChildCount();
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        tab.setPadding(pad, pad, pad, pad);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select(position);
            }
        });
        strip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
        mark(tab, false);
        if (selected < 0)
            select(position);
    }

    private void mark(View tab, boolean on) {
        ((TextView) tab).setTextColor(on ? Color.WHITE : Color.LTGRAY);
        tab.setBackgroundColor(on ? 0xFF1565C0 : Color.TRANSPARENT);
        tab.setSelected(on);
    }

    private void select(int position) {
        if (position == selected || position >= strip.getChildCount())
            return;
        if (selected >= 0)
            mark(strip.getChildAt(selected), false);
        selected = position;
        mark(strip.getChildAt(position), true);
        for (OnTabSelectedListener listener : new ArrayList<>(listeners))
            listener.onTabSelected(position);
    }

    public static class TabLayoutOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private final TabLayout tabs;

        public TabLayoutOnPageChangeListener(TabLayout tabs) {
            this.tabs = tabs;
        }

        @Override
        public void onPageSelected(int position) {
            tabs.select(position);
        }
    }

    public static class ViewPagerOnTabSelectedListener implements OnTabSelectedListener {
        private final ViewPager pager;

        public ViewPagerOnTabSelectedListener(ViewPager pager) {
            this.pager = pager;
        }

        @Override
        public void onTabSelected(int position) {
            pager.setCurrentItem(position);
        }
    }
}
