// Stand-in for the support library's ActionBar (android.support.v7.app.ActionBar), as returned by
// AppCompatActivity.getSupportActionBar(): hands on to the framework action bar that the installed Toolbar provides.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
