// Stand-in for the support library's FragmentTransaction: commit() runs its adds and replaces at once.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<Integer> containers = new ArrayList<>();
    private final List<Boolean> replaces = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    private FragmentTransaction op(int containerId, Fragment fragment, boolean replace) {
        containers.add(containerId);
        fragments.add(fragment);
        replaces.add(replace);
        return this;
    }

    public FragmentTransaction replace(int containerId, Fragment fragment) {
        return op(containerId, fragment, true);
    }

    public FragmentTransaction add(int containerId, Fragment fragment) {
        return op(containerId, fragment, false);
    }

    public int commit() {
        // The library only schedules these operations on the main thread; here each runs before
        // commit returns, in the order it was added.
        for (int i = 0; i < fragments.size(); i++) {
            if (replaces.get(i))
                manager.replace(containers.get(i), fragments.get(i));
            else
                manager.add(containers.get(i), fragments.get(i));
        }
        return -1;
    }
}
