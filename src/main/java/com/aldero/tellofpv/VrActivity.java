/*
 * Side-by-side VR view that shows the drone video in two EyeView panes, eye 0 and eye 1. An
 * EyeViewsBinder, registered as a drone state listener, drives updates to both panes. onResume
 * subscribes both eyes to frames, calls resetConnection and starts the binder's updates; onPause
 * undoes each of these and calls startResetThread. Toasts are drawn inside both eyes for one
 * second instead of as system toasts. A back press first tries to stop a mission, then closes the
 * settings popup, and otherwise needs a second press within 800 ms to leave.
 */
package com.aldero.tellofpv;

import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.aldero.tellofpv.popups.VrSettingsPopup;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.views.EyeView;

public class VrActivity extends BaseActivity {
    private View rootView;
    private EyeView eyeLeft, eyeRight;
    private EyeViewsBinder eyeRenderer;
    /**
     * Non-null only while the settings popup is showing. onBackPressed relies on this to decide
     * whether to dismiss it.
     */
    private PopupWindow settingsPopup;
    private boolean backPressedOnce =false;
    /**
     * Timer that clears the in-eye toast. It is separate from the shutdown timer in TelloApp.
     */
    private Thread resetThread=null;


    /**
     * Builds a new popup on every call. Both eyes show a red border while it is open, and the
     * dismiss listener removes the borders and clears settingsPopup.
     */
    private void showSettingsPopup() {
        VrSettingsPopup vrSettingsPopup = new VrSettingsPopup(this);
        vrSettingsPopup.setEyeViews(eyeLeft,eyeRight);
        settingsPopup = new PopupWindow(vrSettingsPopup, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        vrSettingsPopup.setPopupWindow(settingsPopup);

        // The back button is optional in the popup layout, hence the null check. When present, it
        // only dismisses the popup.
        ImageButton btn = vrSettingsPopup.findViewById(R.id.btnBack);
        if (btn != null) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (settingsPopup != null)
                        settingsPopup.dismiss();

                }
            });
        }
        eyeLeft.setShowRedBorder(true);
        eyeRight.setShowRedBorder(true);
        settingsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                eyeLeft.setShowRedBorder(false);
                eyeRight.setShowRedBorder(false);
                settingsPopup = null;
            }
        });
        // Lets taps outside the popup dismiss it, which runs the same dismiss listener.
        settingsPopup.setOutsideTouchable(true);
        settingsPopup.setBackgroundDrawable(getDrawable(R.drawable.popup));
        settingsPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void showToast(final String text) {
        // Interrupting the previous timer makes its sleep throw, and the empty catch then skips
        // the clear. Without this, an older timer would wipe a newer message early.
        if(resetThread!=null){
            resetThread.interrupt();
            resetThread=null;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                eyeLeft.setToast(text);
                eyeRight.setToast(text);
            }
        });
        // A null text has already cleared both eyes above, so no timer is started.
        if (text != null) {
            resetThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                eyeLeft.setToast(null);
                                eyeRight.setToast(null);
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            });
            resetThread.setPriority(Thread.MIN_PRIORITY);
            resetThread.start();
        }

    }

    @Override
    public void onBackPressed() {
        // When stopMission(0) returns true, the press ends there: no popup handling and no exit.
        if (!getTelloApp().getInputHandler().stopMission(0)) {
            if (settingsPopup != null) {
                settingsPopup.dismiss();
            } else {
                if (backPressedOnce)
                    super.onBackPressed();
                else {
                    Util.toastResource(R.string.back_press_again_vr);
                    backPressedOnce=true;
                    // The flag is reset after 800 ms. A press at 0 shows the hint, a press at 500
                    // leaves the activity, and a press at 900 would only show the hint again.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(800);
                            } catch (InterruptedException e) {
                            }
                            backPressedOnce=false;
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("VrActivity", "onCreate: super ");
        super.onCreate(savedInstanceState);
        Log.d("VrActivity", "onCreate: content view");
        setContentView(R.layout.activity_vr);
        rootView = findViewById(R.id.vr_view);
        Log.d("VrActivity", "onCreate: done");
        eyeLeft = findViewById(R.id.eyeL);
        // The index passed to setEye tells each pane which eye it draws: 0 for the left, 1 for the
        // right.
        eyeLeft.setEye(0);
        eyeRight = findViewById(R.id.eyeR);
        eyeRight.setEye(1);
        eyeRenderer = new EyeViewsBinder(eyeLeft, eyeRight);
        // The binder is registered here once and released in onDestroy. The eye views themselves
        // are added and removed in onResume/onPause.
        getTelloApp().getDrone().addStateListener(eyeRenderer);
        findViewById(R.id.btnVrSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.playClick();
                showSettingsPopup();
            }
        });
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getTelloApp().getInputHandler().stopMission(0);
                Util.playClick();
                VrActivity.this.finish();

            }
        });


        // The colour-scheme preference is passed to both eyes as their activated state.
        eyeLeft.setActivated(AppPrefs.getNewColorscheme());
        eyeRight.setActivated(AppPrefs.getNewColorscheme());
        eyeLeft.updateLayout();
        eyeRight.updateLayout();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Unsubscribing stops frames from being delivered to the hidden eyes. startResetThread
        // then gives other activities 3 s to call resetConnection before the app shuts the link
        // down.
        getTelloApp().getDrone().removeFrameListener(eyeLeft);
        getTelloApp().getDrone().removeFrameListener(eyeRight);
        getTelloApp().startResetThread();
        eyeRenderer.stopUpdates();
    }

    @Override
    protected void onDestroy() {
        // Releases the binder before super.onDestroy, which removes BaseActivity's link listener.
        eyeRenderer.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getTelloApp().getDrone().addFrameListener(eyeLeft);
        getTelloApp().getDrone().addFrameListener(eyeRight);
        // Marks the link as wanted and asks for a key frame, restarting the link if a pause had
        // shut it down.
        getTelloApp().resetConnection();
        eyeRenderer.startUpdates();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This override does not call super, so BaseActivity's focus-based applyImmersiveMode does
        // not run here; the visibility listener set up in onCreate still does. The layout is
        // updated now and again after 500 ms, and the delayed pass prints any exception instead of
        // throwing it.
        if (hasFocus) {
            Log.d("VrActivity", "onWindowFocusChanged: ");
            eyeLeft.updateLayout();
            eyeRight.updateLayout();
            eyeLeft.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        eyeLeft.updateLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
            eyeRight.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        eyeRight.updateLayout();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }
}
