// Stand-in for the support library's ViewPager: shows only the current page of its adapter.
// No swiping: pages change through setCurrentItem (the tabs).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {
    /**
     * The library's listener also has onPageScrolled and onPageScrollStateChanged; here
     * onPageSelected is the only callback.
     */
    public interface OnPageChangeListener {
        void onPageSelected(int position);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private PagerAdapter adapter;
    private int current;
    private Object shown;
    private int shownPosition;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.pager = null;
            hideShown();
        }
        this.adapter = adapter;
        current = 0;
        if (adapter != null) {
            adapter.pager = this;
            populate();
        }
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    public void setCurrentItem(int item) {
        if (item == current)
            return;
        current = item;
        populate();
        for (OnPageChangeListener listener : new ArrayList<>(listeners))
            listener.onPageSelected(current);
    }

    private void hideShown() {
        if (shown != null)
            adapter.destroyItem(this, shownPosition, shown);
        shown = null;
    }

    void populate() {
        if (adapter == null)
            return;
        int count = adapter.getCount();
        if (count == 0) {
            hideShown();
            return;
        }
        current = Math.max(0, Math.min(current, count - 1));
        // The library also instantiates the neighbouring pages, one on each side by default; here
        // only the current page ever exists.
        Object next = adapter.instantiateItem(this, current);
        if (next != shown)
            hideShown();
        shown = next;
        shownPosition = current;
        adapter.setPrimaryItem(this, current, next);
    }
}
