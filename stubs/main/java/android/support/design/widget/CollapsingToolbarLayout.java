// Stand-in for the design library's CollapsingToolbarLayout: a FrameLayout whose setTitle goes to its Toolbar child.
// As the library's title is its own, it is put back on the Toolbar once the window is shown, after the
// activity has given the action bar its window title.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toolbar;

public class CollapsingToolbarLayout extends FrameLayout {
    private CharSequence title;

    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Unlike the library, the Toolbar child shows this title.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof Toolbar)
                ((Toolbar) getChildAt(i)).setTitle(title);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (title != null)
            setTitle(title);
    }
}
