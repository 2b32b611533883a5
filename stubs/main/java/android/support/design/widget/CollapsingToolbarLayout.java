// Stand-in for the design library's CollapsingToolbarLayout: a FrameLayout whose setTitle goes to its Toolbar child.
package android.support.design.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.Toolbar;

public class CollapsingToolbarLayout extends FrameLayout {
    public CollapsingToolbarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(CharSequence title) {
        for (int i = 0; i < getChildCount(); i++)
            if (getChildAt(i) instanceof Toolbar)
                ((Toolbar) getChildAt(i)).setTitle(title);
    }
}
