/*
 * Abstract RelativeLayout base for overlay content; subclasses receive their hosting PopupWindow
 * through setPopupWindow and keep it in popupWindow.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

public abstract class PopupOverlayView extends RelativeLayout {

    protected PopupWindow popupWindow;

    public PopupOverlayView(Context context) {
        super(context);
    }

    public void setPopupWindow( PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }
}
