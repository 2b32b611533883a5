// Stand-in for the support library's DrawerLayout: the content child fills it; the child with
// android:layout_gravity="start" is the drawer, shown over the content only while open. The app opens it
// from code only (lock mode 1 = locked closed still lets openDrawer open it); a tap beside an open drawer closes it.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    private int lockMode;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++)
            if (isDrawer(getChildAt(i), Gravity.START))
                getChildAt(i).setVisibility(GONE);
    }

    private boolean isDrawer(View child, int gravity) {
        int childGravity = ((LayoutParams) child.getLayoutParams()).gravity;
        if (childGravity == LayoutParams.UNSPECIFIED_GRAVITY)
            return false;
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return (Gravity.getAbsoluteGravity(childGravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK) == side;
    }

    private View findDrawer(int gravity) {
        for (int i = 0; i < getChildCount(); i++)
            if (isDrawer(getChildAt(i), gravity))
                return getChildAt(i);
        return null;
    }

    /** 0 = unlocked, 1 = locked closed, 2 = locked open. */
    public void setDrawerLockMode(int lockMode) {
        // Only stored; the library also opens or closes the drawer to match.
        this.lockMode = lockMode;
    }

    public void openDrawer(int gravity) {
        // No drawer gives a NullPointerException here; the library throws
        // IllegalArgumentException.
        View drawer = findDrawer(gravity);
        drawer.setVisibility(VISIBLE);
        drawer.bringToFront();
    }

    public void closeDrawer(int gravity) {
        findDrawer(gravity).setVisibility(GONE);
    }

    public boolean isDrawerOpen(int gravity) {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = findDrawer(Gravity.START);
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && lockMode != 2 && drawer != null
                && drawer.getVisibility() == VISIBLE && ev.getX() > drawer.getRight()) {
            closeDrawer(Gravity.START);
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
