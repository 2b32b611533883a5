// Stand-in for the support library's AppCompatActivity: a(Toolbar) = setSupportActionBar, g() = getSupportActionBar.
// The Toolbar becomes the framework action bar (the app's theme has none), so Up reaches onOptionsItemSelected.
package android.support.v7.app;

import android.support.v4.app.g;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends g {
    public void a(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    public a g() {
        android.app.ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }
}
