// Stand-in for the support library's FragmentManager. It hosts fragments for real: attaches them to the
// activity, calls onCreate and onCreateView and puts the view into its container.
package android.support.v4.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity activity;
    private final List<Fragment> added = new ArrayList<>();

    FragmentManager(FragmentActivity activity) {
        this.activity = activity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = added.size() - 1; i >= 0; i--)
            if (added.get(i).containerId == id)
                return added.get(i);
        return null;
    }

    /** Attaches the fragment (onCreate once) and returns its view, creating it on first use. */
    View viewOf(Fragment fragment, ViewGroup container) {
        // Only onCreate and onCreateView are called; the library also runs onAttach,
        // onActivityCreated, onStart and onResume, and on replace at least onDestroyView, none of
        // which happen here.
        fragment.host = activity;
        if (!fragment.created) {
            fragment.created = true;
            fragment.onCreate(null);
        }
        if (fragment.view == null)
            fragment.view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        return fragment.view;
    }

    void add(int containerId, Fragment fragment) {
        ViewGroup container = activity.findViewById(containerId);
        fragment.containerId = containerId;
        added.add(fragment);
        View v = viewOf(fragment, container);
        if (v != null) {
            if (v.getParent() != null)
                ((ViewGroup) v.getParent()).removeView(v);
            container.addView(v);
        }
    }

    void replace(int containerId, Fragment fragment) {
        for (Fragment old : new ArrayList<>(added))
            if (old.containerId == containerId) {
                added.remove(old);
                if (old.view != null && old.view.getParent() != null)
                    ((ViewGroup) old.view.getParent()).removeView(old.view);
                old.view = null;
            }
        add(containerId, fragment);
    }

    View addFromLayout(Fragment fragment, int id, ViewGroup parent) {
        fragment.containerId = id;
        added.add(fragment);
        View v = viewOf(fragment, parent);
        if (v == null)
            v = new View(activity);
        if (v.getId() == View.NO_ID)
            v.setId(id);
        return v;
    }
}
