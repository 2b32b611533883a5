// Stand-in for the support library's ActionBar as returned by AppCompatActivity.g() (android.support.v7.app.a):
// hands on to the framework action bar that the installed Toolbar provides.
package android.support.v7.app;

public class a extends ActionBar {
    private final android.app.ActionBar bar;

    a(android.app.ActionBar bar) {
        this.bar = bar;
    }

    @Override
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
