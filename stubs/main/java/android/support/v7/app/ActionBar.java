// Stand-in for the support library's ActionBar (android.support.v7.app.ActionBar): a(boolean) = setDisplayHomeAsUpEnabled.
package android.support.v7.app;

public abstract class ActionBar {
    public abstract void a(boolean showHomeAsUp);
}
