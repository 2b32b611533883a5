// Stand-in for the support library's PagerAdapter: the pages a ViewPager shows, one at a time.
package android.support.v4.view;

import android.view.ViewGroup;

public abstract class PagerAdapter {
    ViewPager pager;

    public abstract int getCount();

    /** Puts page {@code position} into the container and returns the object that stands for it. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    /** Takes the page out of the container. */
    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Called with the page that the pager now shows. */
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
    }

    /** The pager shows the current page again from the changed data. */
    public void notifyDataSetChanged() {
        // No getItemPosition check here, unlike the library.
        if (pager != null)
            pager.populate();
    }
}
