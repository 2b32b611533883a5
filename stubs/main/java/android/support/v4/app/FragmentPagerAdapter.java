// Stand-in for the support library's FragmentPagerAdapter: pages are fragments hosted by the FragmentManager.
// A fragment (and its view) is kept under getItemId(position), so an adapter whose page set changes returns
// ids unique per fragment. The shown page's fragment gets setUserVisibleHint(true), the one hidden false.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager manager;
    private final Map<Long, Fragment> fragments = new HashMap<>();
    private Fragment primary;

    public FragmentPagerAdapter(FragmentManager manager) {
        this.manager = manager;
    }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id = getItemId(position);
        Fragment fragment = fragments.get(id);
        if (fragment == null) {
            fragment = getItem(position);
            fragments.put(id, fragment);
        }
        View view = manager.viewOf(fragment, container);
        if (view != null && view.getParent() != container) {
            if (view.getParent() != null)
                ((ViewGroup) view.getParent()).removeView(view);
            container.addView(view);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // The fragment keeps its view; the library detaches it, destroying the view.
        if (fragment.view != null)
            container.removeView(fragment.view);
        if (fragment == primary) {
            primary = null;
            fragment.setUserVisibleHint(false);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        if (object == primary)
            return;
        primary = (Fragment) object;
        primary.setUserVisibleHint(true);
    }
}
