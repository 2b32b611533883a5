// Stand-in for the support library's FragmentActivity: its FragmentManager hosts the app's fragments, and it
// also hosts <fragment class="..." android:id="..."> tags of its layouts.
package android.support.v4.app;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class FragmentActivity extends Activity {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private FragmentManager fragments;

    public FragmentManager getSupportFragmentManager() {
        if (fragments == null)
            fragments = new FragmentManager(this);
        return fragments;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name))
            return super.onCreateView(parent, name, context, attrs);
        String className = attrs.getAttributeValue(null, "class");
        if (className == null)
            className = attrs.getAttributeValue(ANDROID_NS, "name");
        try {
            Fragment fragment = (Fragment) Class.forName(className, true, getClassLoader()).getDeclaredConstructor().newInstance();
            // A fragment tag without android:id is hosted under View.NO_ID here, where the library
            // throws unless it has an android:tag or its parent has an id.
            int id = attrs.getAttributeResourceValue(ANDROID_NS, "id", View.NO_ID);
            return getSupportFragmentManager().addFromLayout(fragment, id, parent instanceof ViewGroup ? (ViewGroup) parent : null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create fragment " + className, e);
        }
    }
}
