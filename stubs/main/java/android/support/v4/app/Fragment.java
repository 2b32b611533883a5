// Stand-in for the support library's Fragment (android.support.v4.app.Fragment), spelled as the app calls it:
// a() = getString, g(Bundle) = setArguments, k() = getContext, e(boolean) = the user-visible hint.
// Hosted by the stand-in FragmentManager k, which attaches it to its activity and creates its view.
package android.support.v4.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    g host;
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

    public g getActivity() {
        return host;
    }

    public android.content.Context k() {
        return host;
    }

    public void g(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    public String getString(int resId) {
        return host.getString(resId);
    }

    public String a(int resId) {
        return getString(resId);
    }

    /** The framework delivers the result to the host activity's onRequestPermissionsResult. */
    public void requestPermissions(String[] permissions, int requestCode) {
        host.requestPermissions(permissions, requestCode);
    }

    /** The pager calls this one; it hands on to e(), so an override of either spelling sees each call once. */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        e(isVisibleToUser);
    }

    public void e(boolean isVisibleToUser) {
    }
}
