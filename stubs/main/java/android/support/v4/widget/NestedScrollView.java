// Stand-in for the support library's NestedScrollView: a ScrollView.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Nested scrolling with the views inside it is absent here; the support library's NestedScrollView
 * supports it.
 */
public class NestedScrollView extends ScrollView {
    public NestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
