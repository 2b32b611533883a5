// Stand-in for the support library's AppCompatActivity.
// The Toolbar becomes the framework action bar (the app's theme has none), so Up reaches onOptionsItemSelected.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        // Each call wraps the bar anew, so two calls give different objects, unlike the support
        // library, which returns the same one.
        return bar == null ? null : new ActionBar(bar);
    }
}
