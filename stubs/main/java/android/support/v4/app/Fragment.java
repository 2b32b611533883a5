// Stand-in for the support library's Fragment (android.support.v4.app.Fragment).
// Hosted by the stand-in FragmentManager, which attaches it to its activity and creates its view.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity host;
    int containerId;
    boolean created;
    View view;
    private Bundle arguments;

    public Fragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public FragmentActivity getActivity() {
        return host;
    }

    public android.content.Context getContext() {
        return host;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public String getString(int resId) {
        return host.getString(resId);
    }

    /** The framework delivers the result to the host activity's onRequestPermissionsResult. */
    public void requestPermissions(String[] permissions, int requestCode) {
        // The library hands the result on to this fragment; this stub does not.
        host.requestPermissions(permissions, requestCode);
    }

    /** The pager calls this with true for the page it shows and false for the one it hides. */
    public void setUserVisibleHint(boolean isVisibleToUser) {
    }
}
