/*
 * Runs the main flight screen. It feeds the on-screen joysticks, bound buttons and volume keys
 * into one onscreen controller, and passes incoming video frames to the decoder view. It sends
 * drawer-menu and autopilot-menu choices to settings pages, popups, dialogs, other activities or
 * autopilot missions, and refuses most setup actions while the drone reports it is flying.
 * onCreate builds the views and listeners, then starts the numbered startup sequence in
 * advanceStartup. That sequence stops whenever it hands off to another activity or a permission
 * request, and onActivityResult or onRequestPermissionsResult picks it up again. onResume and
 * onPause attach and detach the frame listener and the HUD updates as a pair.
 */
package com.aldero.tellofpv;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.FrameListener;
import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.controller.ControllerManager;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.controller.OnscreenController;
import com.aldero.tellofpv.autopilot.BaseAutopilot;
import com.aldero.tellofpv.autopilot.DronieAutopilot;
import com.aldero.tellofpv.autopilot.OrbitAutopilot;
import com.aldero.tellofpv.autopilot.Pano360Autopilot;
import com.aldero.tellofpv.autopilot.Pano360VideoAutopilot;
import com.aldero.tellofpv.autopilot.PoiCircleAutopilot;
import com.aldero.tellofpv.autopilot.PoiLockAutopilot;
import com.aldero.tellofpv.popups.AboutPopup;
import com.aldero.tellofpv.popups.CamSettingsPopup;
import com.aldero.tellofpv.settings.CinematicSettingsFragment;
import com.aldero.tellofpv.settings.ControllerSettingsFragment;
import com.aldero.tellofpv.settings.ExpertTab1Fragment;
import com.aldero.tellofpv.settings.ExpertTab2Fragment;
import com.aldero.tellofpv.settings.MainSettingsFragment;
import com.aldero.tellofpv.settings.MappingFragment;
import com.aldero.tellofpv.settings.MiscSettingsFragment;
import com.aldero.tellofpv.settings.PhotoSettingsAdvancedFragment;
import com.aldero.tellofpv.settings.PhotoSettingsFragment;
import com.aldero.tellofpv.settings.RthSettingsFragment;
import com.aldero.tellofpv.settings.TuneSettingsFragment;
import com.aldero.tellofpv.settings.VideoSettingsFragment;
import com.aldero.tellofpv.flightlog.FlightLogActivity;
import com.aldero.tellofpv.util.BillingManager;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.LicenseManager;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.video.VideoDecoderView;
import com.aldero.tellofpv.views.JoystickView;
import com.aldero.tellofpv.views.MainView;
import com.aldero.tellofpv.views.PopupOverlayView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class MainActivity extends BaseActivity {
    /**
     * Permissions checked in startup step 2. Any that are already granted switch on their app
     * flags right away, and only the rest are requested, in this order.
     */
    private static final String[] permissionsAll = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH", "android.permission.RECORD_AUDIO", "android.permission.BLUETOOTH_ADMIN", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.INTERNET", "android.permission.CHANGE_WIFI_MULTICAST_STATE", "android.permission.ACCESS_WIFI_STATE"};
    private static final String[] permissionsStorage = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO", "android.permission.INTERNET", "android.permission.CHANGE_WIFI_MULTICAST_STATE", "android.permission.ACCESS_WIFI_STATE"};
    /**
     * Built in onCreate from both joystick views and registered with ControllerManager. It also
     * receives presses from every view passed to bindButton and from the two volume keys in
     * dispatchKeyEvent.
     */
    private OnscreenController joystickController;
    private JoystickView rightJoystick;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    private View frameLayout;
    private MainView mainView;
    private ViewGroup hostLayout;
    /**
     * Created first in onCreate and handed to the app as screen settings. It is also passed to the
     * about popup and Util.activate, read for its last check time in startup step 6, and asked to
     * create a checker in onResume.
     */
    private LicenseManager vgpsManager;
    /**
     * Registered with the app as recording state, passed to the about popup, and asked to restore
     * the "vgps" purchase on each resume.
     */
    private BillingManager analyticsTracker;
    /**
     * The app's input handler. Here it starts, stops and queries autopilot missions and switches
     * headless mode on and off.
     */
    private InputMuxer apController;
    private PopupMenu apMenu;
    private ImageView headlessIndicator;
    /**
     * Holds the popup currently on screen, or null. The dismiss listener set in showPopup clears
     * it, which is how dismissPopup and onBackPressed know whether a popup is open.
     */
    private PopupWindow popupWindow;
    /**
     * Track whether volume up and volume down are held. Repeated ACTION_DOWN events from key
     * repeat leave the flag set, and ACTION_UP clears it.
     */
    private boolean leftKeyDown;
    private boolean rightKeyDown;
    private VideoDecoderView videoDecoderView;
    private ImageView corruptionIndicator;
    /**
     * Set by the first back press and cleared by a background thread 800 ms later. A second press
     * inside that window leaves the app.
     */
    private boolean backPressedOnce = false;
    /**
     * Subscribed to drone state in onCreate. Its updates are started in onResume, stopped in
     * onPause and released in onDestroy.
     */
    private FlightHudPresenter mainViewHelper = null;
    /**
     * Added to the drone in onResume and removed in onPause, so frames reach the decoder only
     * while this screen is in the foreground. View changes inside it go through runOnUiThread so
     * they run on the UI thread whatever thread delivers the frame.
     */
    FrameListener videoListener = new FrameListener() {
        @Override
        public void onFrame(int type, ByteBuffer frame) {
            // Only the first frame after a resume hides the background view. onResume sets
            // firstFrame back to true and shows the background again, so every return to the
            // screen covers the video until real frames arrive. The flag is cleared right after
            // posting, so later frames skip this branch.
            if (MainActivity.this.firstFrame) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.findViewById(R.id.viewBackground).setVisibility(View.GONE);
                    }
                });
                MainActivity.this.firstFrame = false;
            }
            // Every frame, the first one included, goes to the decoder together with its type.
            MainActivity.this.videoDecoderView.decode(type, frame);
        }

        @Override
        public void onEnd() {
            // Flashes the corruption indicator at full opacity and fades it to transparent over
            // 600 ms. It does this only when showCorruption is on, which comes from the pref in
            // onCreate or from setShowCorruption.
            if (MainActivity.this.showCorruption) {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.corruptionIndicator.setAlpha(1.0f);
                        MainActivity.this.corruptionIndicator.animate().alpha(0.0f).setDuration(600L).start();
                    }
                });
            }
        }
    };
    private boolean showCorruption = false;
    private boolean firstFrame = true;
    /**
     * Index of the step advanceStartup runs next. onCreate resets it to 0 before starting the
     * sequence.
     */
    private int startupStep = 0;
    /**
     * Set through setVgpsPending. onResume creates a license checker only while this is true and
     * Util.isUnlocked returns false.
     */
    private boolean vgpsPending = false;
    private boolean pendingAction = false;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    /**
     * Page arrays filled lazily by the get...Fragments methods and then reused, so reopening a
     * settings section shows the same fragment instances.
     */
    private Fragment[] mainPages = null;
    private Fragment[] videoPages = null;
    private Fragment[] controllerPages = null;
    private Fragment[] expertPages = null;
    private Fragment[] tunePages = null;
    private String selectedRegion = null;
    /**
     * Whether the settings sub-items in the drawer are expanded. The mnuSettings item toggles it,
     * and the settings button resets it to false each time it opens the drawer.
     */
    private boolean settingsMenuOpen = false;
    /**
     * Handles drawer menu items. Each case either acts or shows a toast explaining why it can't,
     * and afterwards the drawer closes unless closeMenu was cleared, which only the settings
     * toggle does. Any exception is passed to ErrorLogger, and the item is always reported as
     * handled.
     */
    NavigationView.OnNavigationItemSelectedListener menuItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem menuItem) {
            try {
                boolean closeMenu = true;
                switch (menuItem.getItemId()) {
                    case R.id.mnuAbout:
                        MainActivity.this.showPopup(new AboutPopup(MainActivity.this, MainActivity.this.vgpsManager, MainActivity.this.analyticsTracker));
                        break;
                    case R.id.mnuController:
                        // Controller settings open only on the ground; while flying a toast says
                        // the menu is not available.
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            MainActivity.this.showFragments(MainActivity.this.getControllerFragments());
                            break;
                        } else {
                            Util.toastResource(R.string.menu_not_available);
                            break;
                        }
                    case R.id.mnuExit:
                        MainActivity.this.finish();
                        break;
                    case R.id.mnuExpert:
                        MainActivity.this.showFragments(MainActivity.this.getExpertFragments());
                        break;
                    case R.id.mnuFlightLog:
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            Intent intent = new Intent(MainActivity.this, FlightLogActivity.class);
                            // Request code 44 lands in onActivityResult's default branch, so
                            // nothing happens when the flight log returns.
                            MainActivity.this.startActivityForResult(intent, 44);
                            break;
                        } else {
                            Util.toastResource(R.string.menu_not_available);
                            break;
                        }
                    case R.id.mnuGravityCalibration:
                        // Gravity calibration is the reverse of the other guarded items: it is
                        // offered only while flying. calibrateGravity runs only from the confirm
                        // runnable of the dialog.
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            Util.toastResource(R.string.menu_only_inflight);
                            break;
                        } else {
                            Util.showConfirmRes(R.string.gravity_title, R.string.gravity_body, new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.this.getTelloApp().getDrone().calibrateGravity();
                                }
                            }, null);
                            break;
                        }
                    case R.id.mnuHelp:
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            Util.openManual();
                            break;
                        } else {
                            Util.toastResource(R.string.menu_not_available);
                            break;
                        }
                    case R.id.mnuMain:
                        MainActivity.this.showFragments(MainActivity.this.getMainFragments());
                        break;
                    case R.id.mnuRegion:
                        // Region and Wi-Fi setup both need the drone on the ground and a ready
                        // link; each failed check shows its own toast.
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            if (!MainActivity.this.getTelloApp().getDrone().isLinkReady()) {
                                Util.toastResource(R.string.not_connected);
                                break;
                            } else {
                                MainActivity.this.showRegionDialog();
                                break;
                            }
                        } else {
                            Util.toastResource(R.string.menu_not_available);
                            break;
                        }
                    case R.id.mnuScreen:
                        // A successful stopRecording means a recording was running, and the item
                        // does nothing else. Otherwise a new screen capture is requested, either
                        // directly or after a notice dialog when the pref asks for one. Accepting
                        // the notice switches it off for next time.
                        if (!MainActivity.this.getTelloApp().stopRecording()) {
                            if (!AppPrefs.getShowNotScreenrec()) {
                                MainActivity.this.requestScreenCapture();
                            } else {
                                Util.showDialogResCallback(R.string.mnu_screenrecording_start, R.string.screenrec_noti, new Runnable() {
                                    @Override
                                    public void run() {
                                        AppPrefs.setShowNotScreenrec(false);
                                        MainActivity.this.requestScreenCapture();
                                    }
                                });
                                break;
                            }
                        }
                        break;
                    case R.id.mnuSettings:
                        // Flips the expansion and shows or hides the settings sub-items to match.
                        // Expert and Region also need the EXPERT pref, so they stay hidden when
                        // expanded without it. closeMenu is cleared so the drawer stays open to
                        // show the change.
                        MainActivity.this.settingsMenuOpen = !MainActivity.this.settingsMenuOpen;
                        MainActivity.this.navigationView.getMenu().findItem(R.id.mnuMain).setVisible(MainActivity.this.settingsMenuOpen);
                        MainActivity.this.navigationView.getMenu().findItem(R.id.mnuVideo).setVisible(MainActivity.this.settingsMenuOpen);
                        MainActivity.this.navigationView.getMenu().findItem(R.id.mnuController).setVisible(MainActivity.this.settingsMenuOpen);
                        MainActivity.this.navigationView.getMenu().findItem(R.id.mnuTune).setVisible(MainActivity.this.settingsMenuOpen);
                        MainActivity.this.navigationView.getMenu().findItem(R.id.mnuWifi).setVisible(MainActivity.this.settingsMenuOpen);
                        MainActivity.this.navigationView.getMenu().findItem(R.id.mnuExpert).setVisible(MainActivity.this.settingsMenuOpen && AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPERT));
                        MainActivity.this.navigationView.getMenu().findItem(R.id.mnuRegion).setVisible(MainActivity.this.settingsMenuOpen && AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPERT));
                        closeMenu = false;
                        break;
                    case R.id.mnuTune:
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            MainActivity.this.showFragments(MainActivity.this.getTuneFragments());
                            break;
                        } else {
                            Util.toastResource(R.string.menu_not_available);
                            break;
                        }
                    case R.id.mnuVgps:
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            Intent intent2 = new Intent(MainActivity.this, PurchaseVgpsActivity.class);
                            // Request code 777 makes onActivityResult refresh the GPS controls
                            // when the purchase screen returns.
                            MainActivity.this.startActivityForResult(intent2, 777);
                            break;
                        } else {
                            Util.toastResource(R.string.menu_not_available);
                            break;
                        }
                    case R.id.mnuVideo:
                        MainActivity.this.showFragments(MainActivity.this.getVideoFragments());
                        break;
                    case R.id.mnuWifi:
                        if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                            if (!MainActivity.this.getTelloApp().getDrone().isLinkReady()) {
                                Util.toastResource(R.string.not_connected);
                                break;
                            } else {
                                MainActivity.this.showWifiConfigDialog();
                                break;
                            }
                        } else {
                            Util.toastResource(R.string.menu_not_available);
                            break;
                        }
                }
                // Every item except the settings toggle closes the drawer, including items that
                // only showed a toast.
                if (closeMenu) {
                    MainActivity.this.drawerLayout.closeDrawer(Gravity.START);
                }
            } catch (Exception ex) {
                ErrorLogger.reportError(ex);
            }
            return true;
        }
    };

    /**
     * Lists every ISO country code as "code - name", with the name in the default locale, and
     * preselects the drone's current region. A region of "FF" is swapped for Util.getCountryCode
     * in upper case first. Each tap stores the chosen code in selectedRegion, and OK asks for
     * confirmation before sending it over the link. For example, with region "DE" the title reads
     * "Region (DE)" and the row for "DE" is checked.
     */
    private void showRegionDialog() {
        final String[] countries = Locale.getISOCountries();
        final String[] names = new String[countries.length];
        String region = TelloApp.getInstance().getDrone().getRegionCode();
        if ("FF".equals(region)) {
            region = Util.getCountryCode().toUpperCase();
        }
        // Stays -1 when the region matches no ISO code, so the list opens with no row checked.
        int selectedRegionIndex = -1;
        for (int i = 0; i < countries.length; i++) {
            String code = countries[i];
            if (code.equals(region)) {
                selectedRegionIndex = i;
            }
            Locale locale = new Locale("", code);
            names[i] = code + " - " + locale.getDisplayCountry();
        }
        // Kept as a field because the click listeners run after this method returns. It starts at
        // the current region, so pressing OK without tapping resends that region.
        this.selectedRegion = region;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Region (" + region + ")");
        builder.setSingleChoiceItems(names, selectedRegionIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.selectedRegion = countries[which];
            }
        });
        // The cancel listener is empty; pressing the button only closes the dialog.
        builder.setNeutralButton(Util.getStringRes(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(Util.getStringRes(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Util.showConfirmRes(R.string.confirm, R.string.setRegionText, new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to "US" when selectedRegion is null. Otherwise it sends the
                        // last tapped code, or the starting region if nothing was tapped.
                        TelloApp.getInstance().getDrone().getLink().setRegion(MainActivity.this.selectedRegion == null ? "US" : MainActivity.this.selectedRegion, true);
                    }
                }, null);
            }
        });
        Util.showAlert(builder.create());
    }

    /**
     * Sets the drawer's left padding from the rounded-screen inset plus 20 when notch mode is on.
     * The notch 20 is added once inside the dp conversion and once more as raw pixels. For
     * example, inset 10 with notch on gives dpToPx(30) plus 20 pixels.
     */
    private void updateNavPadding() {
        int padSides = AppPrefs.getIntPref(AppPrefs.PrefKey.SCREEN_ROUNDED_INSET, 0);
        int notchPad = AppPrefs.getBooleanPref(AppPrefs.PrefKey.SCREEN_USE_NOTCH) ? 20 : 0;
        int pad = (int) Util.dpToPx(padSides + notchPad, this);
        this.navigationView.setPadding(pad + notchPad, 0, 0, 0);
    }

    private boolean dismissPopup() {
        // Copied to a local before dismissing, because the dismiss listener from showPopup sets
        // the field to null. Returns whether a popup was open, so onBackPressed can treat closing
        // it as the whole action.
        PopupWindow popupWindow = this.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Links a view to a button code of the onscreen controller, so touching the view counts as
     * that controller button.
     */
    private void bindButton(int viewId, int buttonId) {
        this.joystickController.bindButton(findViewById(viewId), buttonId);
    }

    /**
     * Shows the pages in mainView, then sets the back button in hostLayout to hide them with a
     * click sound. The listener is replaced on every call.
     */
    private void showFragments(Fragment[] fragments) {
        this.mainView.showSettings(fragments, getSupportFragmentManager());
        this.hostLayout.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Util.playClick();
                MainActivity.this.mainView.hideSettings();
            }
        });
    }

    /**
     * Chains up to three input dialogs: network name, password, then password again. The buffers
     * start with the drone's current name and password and receive what the user types. The same
     * filter on every field allows only letters, digits and hyphens.
     */
    private void showWifiConfigDialog() {
        final InputFilter inputFilter = new InputFilter() {
            private final Pattern pattern = Pattern.compile("[a-zA-Z0-9\\-]*");

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                Log.d("MainActivity", "filter: " + start + " " + end);
                CharSequence newVal = source.subSequence(start, end);
                CharSequence sub = dest.subSequence(dstart, dend);
                if (source == null || this.pattern.matcher(newVal).matches()) {
                    return null;
                }
                return sub;
            }
        };
        final StringBuffer ssidBuffer = new StringBuffer(TelloApp.getInstance().getDrone().getDroneName());
        final StringBuffer passwordBuffer = new StringBuffer(TelloApp.getInstance().getDrone().getWifiPassword());
        Util.showInputRes(R.string.title_config_wifi, R.string.text_ssid, ssidBuffer, inputFilter, new Runnable() {
            @Override
            public void run() {
                final String ssid = ssidBuffer.toString().trim();
                // The name is trimmed and must be 1 to 20 characters; anything else shows the
                // invalid-entry dialog and ends the chain.
                if (ssid.length() == 0 || ssid.length() > 20) {
                    Util.showDialogRes(R.string.title_config_wifi, R.string.invalid_entry);
                } else {
                    Util.showInputRes(R.string.title_config_wifi, R.string.text_wifi_pwd, passwordBuffer, inputFilter, new Runnable() {
                        @Override
                        public void run() {
                            final String password = passwordBuffer.toString().trim();
                            // An empty password skips the length check and the repeat prompt. The
                            // confirmation shows "-" in place of the password, and configureWifi
                            // receives the empty string.
                            if (password.length() == 0) {
                                Util.showConfirm(R.string.title_config_wifi, Util.formatResource(R.string.text_setwifi, ssid, "".equals(password) ? "-" : password), new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.getTelloApp().getDrone().getLink().configureWifi(ssid, password);
                                    }
                                }, null);
                            } else if (password.length() > 30 || password.length() < 8) {
                                Util.showDialogRes(R.string.title_config_wifi, R.string.invalid_entry);
                            } else {
                                // The buffer is cleared so the repeat prompt starts empty. The
                                // first entry is held in the final password, and the two must
                                // match exactly after trimming.
                                passwordBuffer.setLength(0);
                                Util.showInputRes(R.string.title_config_wifi, R.string.text_wifi_pwd_confirm, passwordBuffer, inputFilter, new Runnable() {
                                    @Override
                                    public void run() {
                                        if (password.equals(passwordBuffer.toString().trim())) {
                                            Util.showConfirm(R.string.title_config_wifi, Util.formatResource(R.string.text_setwifi, ssid, password), new Runnable() {
                                                @Override
                                                public void run() {
                                                    MainActivity.this.getTelloApp().getDrone().getLink().configureWifi(ssid, password);
                                                }
                                            }, null);
                                        } else {
                                            Util.showDialogRes(R.string.title_config_wifi, R.string.no_match);
                                        }
                                    }
                                }, null);
                            }
                        }
                    }, null);
                }
            }
        }, null);
    }

    /**
     * Hides settings pages and closes any open popup first, so at most one popup is shown. The new
     * popup wraps its content, is centred over the drawer layout, closes on a touch outside it,
     * and closes from its own back button if it has one. It is given its own window through
     * setPopupWindow.
     */
    public void showPopup(PopupOverlayView p) {
        this.mainView.hideSettings();
        dismissPopup();
        final ImageButton back = p.findViewById(R.id.btnBack);
        if (back != null) {
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.this.popupWindow.dismiss();
                }
            });
        }
        this.popupWindow = new PopupWindow(p, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setPopupWindow(this.popupWindow);
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                MainActivity.this.popupWindow = null;
            }
        });
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(getDrawable(R.drawable.popup));
        this.popupWindow.showAtLocation(this.drawerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Each step runs only if the ones before it did nothing: close the settings pages, else the
     * popup, else the drawer, else stop a mission that is ready to run, else start the
     * double-press exit. hideSettings and dismissPopup stop the chain only when they return true.
     */
    @Override
    public void onBackPressed() {
        if (!this.mainView.hideSettings() && !dismissPopup()) {
            if (this.drawerLayout.isDrawerOpen(Gravity.START)) {
                this.drawerLayout.closeDrawer(Gravity.START);
                return;
            } else if (this.apController.hasMission() && this.apController.getMission().isReadyToRun()) {
                this.apController.stopMission(0);
                return;
            } else if (this.backPressedOnce) {
                // A second press within 800 ms sends the task to the background and then lets the
                // default back handling run.
                moveTaskToBack(true);
                super.onBackPressed();
                return;
            } else {
                Util.toastResource(R.string.back_press_again);
                this.backPressedOnce = true;
                // A plain thread clears the flag after 800 ms. An interrupted sleep is ignored, so
                // the flag is still cleared.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(800L);
                        } catch (InterruptedException e) {
                        }
                        MainActivity.this.backPressedOnce = false;
                    }
                }).start();
                return;
            }
        }
    }

    /**
     * Changes whether onEnd flashes the corruption indicator. It takes effect from the next end
     * event.
     */
    public void setShowCorruption(boolean newValue) {
        this.showCorruption = newValue;
    }

    // Runs the startup sequence one step at a time; steps waiting for another activity or dialog return early
    public void advanceStartup(boolean fromPermissionResult) {
        // The step counter moves only when the call passes true. A call with false runs the
        // current step again: onCreate's first call runs step 0, and the storage-denied retry runs
        // step 2 again. For example, step 2 requests permissions and returns;
        // onRequestPermissionsResult then calls with true, which runs step 3.
        this.startupStep += fromPermissionResult ? 1 : 0;
        switch (this.startupStep) {
            // Steps that do not wait call advanceStartup(true) themselves, so a single call runs
            // through every following step until it reaches one that waits or step 8.
            case 0:
                this.mainView.setCo(Util.isAnalyticsReady(true));
                advanceStartup(true);
                return;
            case 1:
                // The EULA screen returns with request code 87. RESULT_OK carries on at step 2,
                // and any other result closes the app.
                if (AppPrefs.getShowEula()) {
                    Intent intent = new Intent(this, EulaActivity.class);
                    startActivityForResult(intent, 87);
                    return;
                }
                advanceStartup(true);
                return;
            case 2:
                List<String> permissions = new ArrayList<>();
                for (String perm : permissionsAll) {
                    // Granted permissions switch on their features at once, and only the missing
                    // ones are requested.
                    if (ActivityCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                        if ("android.permission.RECORD_AUDIO".equals(perm)) {
                            getTelloApp().setRecordAudioGranted(true);
                        } else if ("android.permission.ACCESS_FINE_LOCATION".equals(perm)) {
                            getTelloApp().setLocationGranted(true);
                        } else if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(perm)) {
                            getTelloApp().setStorageGranted(true);
                        }
                    } else {
                        permissions.add(perm);
                    }
                }
                // With nothing missing, no request is made and the sequence goes straight to step
                // 3. Request code 1 is not checked when the result comes back.
                if (permissions.isEmpty()) {
                    advanceStartup(true);
                    return;
                }
                // Copies the missing permissions into an array in their listed order for
                // requestPermissions.
                String[] perms = new String[permissions.size()];
                for (int i = 0; i < perms.length; i++) {
                    perms[i] = permissions.get(i);
                }
                ActivityCompat.requestPermissions(this, perms, 1);
                return;
            case 3:
                Util.checkRestrictedAction();
                advanceStartup(true);
                return;
            // Step 4 only moves on to step 5.
            case 4:
                advanceStartup(true);
                return;
            case 5:
                // When activate returns false the sequence stays at step 5, and a later
                // advanceStartup(true) call continues from step 6.
                if (!Util.activate(this.vgpsManager)) {
                    return;
                } else {
                    advanceStartup(true);
                    return;
                }
            case 6:
                // A last check time that lies in the future overrides expiry. Otherwise the stored
                // timestamp decides. If it is still ahead of now, the pending state is reset and
                // an active toast shown, and a value more than one trial period ahead is replaced
                // by -1. If it is positive but past, an expired dialog appears and -1 is stored.
                // Zero or negative does nothing. For example, with now+2h stored and a 1h trial,
                // the toast shows and the value becomes -1.
                Long checkTime = this.vgpsManager.getLastCheckTime();
                if (checkTime > 0 && checkTime > System.currentTimeMillis()) {
                    Util.overrideExpiry();
                } else {
                    long ts = AppPrefs.getVgpsTs();
                    if (ts > System.currentTimeMillis()) {
                        Util.resetPending();
                        Util.toastResource(R.string.vgps_test_active);
                        if (ts > System.currentTimeMillis() + Util.getTrialMillis()) {
                            AppPrefs.setVgpsTs(-1L);
                        }
                    } else if (ts != 0 && ts > 0) {
                        Util.showDialogRes(R.string.vgps, R.string.vgps_test_expired);
                        AppPrefs.setVgpsTs(-1L);
                    }
                }
                // The GPS controls are refreshed in every branch, after any change to the expiry
                // or pending state.
                refreshGpsUi();
                advanceStartup(true);
                return;
            case 7:
                // When isWithinWvLimit is true, the message is posted to show 2 seconds later.
                // setCo is then applied again with the same call used in step 0.
                if (Util.isWithinWvLimit()) {
                    Util.postBackgroundDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Util.showMessage("Update available!");
                        }
                    }, 2000L);
                }
                this.mainView.setCo(Util.isAnalyticsReady(true));
                advanceStartup(true);
                return;
            case 8:
                // Step 8 ends the sequence; any higher step value does nothing.
                Log.d("MainActivity", "showInfo: init finished");
                return;
            default:
                return;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!this.leftKeyDown) {
                        this.leftKeyDown = true;
                    }
                } else if (action == KeyEvent.ACTION_UP && this.leftKeyDown) {
                    this.leftKeyDown = false;
                }
                // Sent on every volume-up event, repeats included, so the controller always sees
                // the current held state.
                this.joystickController.setButtonPressed(2126, this.leftKeyDown);
                if (ControllerManager.findBinding(this.joystickController, 2126, Controller.ButtonEvent.PRESS) == null && ControllerManager.findBinding(this.joystickController, 2126, Controller.ButtonEvent.PRESS_LONG) == null) {
                    if (this.mainView.isSettingsShown()) {
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!this.rightKeyDown) {
                        this.rightKeyDown = true;
                    }
                } else if (action == KeyEvent.ACTION_UP && this.rightKeyDown) {
                    this.rightKeyDown = false;
                }
                // Volume down follows the same rules with its own flag and button code.
                this.joystickController.setButtonPressed(2127, this.rightKeyDown);
                if (ControllerManager.findBinding(this.joystickController, 2127, Controller.ButtonEvent.PRESS) == null && ControllerManager.findBinding(this.joystickController, 2127, Controller.ButtonEvent.PRESS_LONG) == null) {
                    if (this.mainView.isSettingsShown()) {
                        return true;
                    }
                    return super.dispatchKeyEvent(event);
                }
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Marks that a license check should run on the next resume, unless the app is already unlocked
     * by then.
     */
    public void setVgpsPending(boolean pending) {
        this.vgpsPending = pending;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.vgpsManager = new LicenseManager(this);
        getTelloApp().setScreenSettings(this.vgpsManager);
        this.analyticsTracker = new BillingManager();
        getTelloApp().setRecordingState(this.analyticsTracker);
        this.apController = getTelloApp().getInputHandler();
        final ActionController drone = getTelloApp().getDrone();
        drone.setIFramePeriod(AppPrefs.getIframePeriod());
        // Video mode is on when either the camera-mode pref or the auto-record pref is set.
        drone.setVideoMode(AppPrefs.getCamMode() || AppPrefs.getAutoRecord());
        setContentView(R.layout.activity_main);
        this.frameLayout = findViewById(R.id.frameLayout);
        this.drawerLayout = findViewById(R.id.drawer_layout);
        // Lock mode 1 is LOCK_MODE_LOCKED_CLOSED, so a swipe cannot open the drawer; it opens
        // through openDrawer in the settings button listener.
        this.drawerLayout.setDrawerLockMode(1);
        this.navigationView = findViewById(R.id.navigation_view);
        this.navigationView.setNavigationItemSelectedListener(this.menuItemListener);
        // When stopMission returns true, the click only stops the running mission. Otherwise the
        // autopilot menu appears. It is built once, anchored to the return button, and its
        // headless and flips check states are refreshed before each show.
        findViewById(R.id.btnApMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                if (!MainActivity.this.apController.stopMission(R.string.ap_user_input)) {
                    if (MainActivity.this.apMenu == null) {
                        final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(MainActivity.this, R.style.popupMenuStyle);
                        MainActivity.this.apMenu = new PopupMenu(themeWrapper, MainActivity.this.findViewById(R.id.btnRth));
                        MainActivity.this.apMenu.getMenuInflater().inflate(R.menu.ap_contextmenu, MainActivity.this.apMenu.getMenu());
                        MainActivity.this.apMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(final MenuItem menuItem) {
                                // Every mission item starts only while flying. The 360 panorama
                                // picks its video variant when the drone is in camera mode and the
                                // photo variant otherwise.
                                BaseAutopilot newMode;
                                int id = menuItem.getItemId();
                                switch (id) {
                                    case R.id.mnuAp360:
                                        if (drone.isFlying()) {
                                            if (drone.isCamMode()) {
                                                newMode = new Pano360VideoAutopilot();
                                            } else {
                                                newMode = new Pano360Autopilot();
                                            }
                                            MainActivity.this.apController.setMission(newMode);
                                            break;
                                        } else {
                                            Util.toastResource(R.string.menu_only_inflight);
                                            break;
                                        }
                                    case R.id.mnuApBoomerang:
                                        if (drone.isFlying()) {
                                            MainActivity.this.apController.setMission(new DronieAutopilot(true));
                                            break;
                                        } else {
                                            Util.toastResource(R.string.menu_only_inflight);
                                            break;
                                        }
                                    case R.id.mnuApCirclePoi:
                                        if (drone.isFlying()) {
                                            MainActivity.this.apController.setMission(new PoiCircleAutopilot());
                                            break;
                                        } else {
                                            Util.toastResource(R.string.menu_only_inflight);
                                            break;
                                        }
                                    case R.id.mnuApDronie:
                                        if (drone.isFlying()) {
                                            MainActivity.this.apController.setMission(new DronieAutopilot(false));
                                            break;
                                        } else {
                                            Util.toastResource(R.string.menu_only_inflight);
                                            break;
                                        }
                                    case R.id.mnuApLockPoi:
                                        if (drone.isFlying()) {
                                            MainActivity.this.apController.setMission(new PoiLockAutopilot());
                                            break;
                                        } else {
                                            Util.toastResource(R.string.menu_only_inflight);
                                            break;
                                        }
                                    case R.id.mnuApOrbit:
                                        if (drone.isFlying()) {
                                            MainActivity.this.apController.setMission(new OrbitAutopilot(false));
                                            break;
                                        } else {
                                            Util.toastResource(R.string.menu_only_inflight);
                                            break;
                                        }
                                    // Items that are not missions go through a second switch:
                                    // flips toggles the flip buttons on the ground or in the air,
                                    // while headless works only in flight.
                                    default:
                                        switch (id) {
                                            case R.id.mnuFlips:
                                                // The popup menu does not flip check marks by
                                                // itself, so the new state is set here and then read
                                                // back to drive all eight flip buttons.
                                                menuItem.setChecked(!menuItem.isChecked());
                                                boolean newState = menuItem.isChecked();
                                                MainActivity.this.findViewById(R.id.btnFlipBackL).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                MainActivity.this.findViewById(R.id.btnFlipBackR).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                MainActivity.this.findViewById(R.id.btnFlipFwdL).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                MainActivity.this.findViewById(R.id.btnFlipFwdR).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                MainActivity.this.findViewById(R.id.btnFlipBack).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                MainActivity.this.findViewById(R.id.btnFlipFwd).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                MainActivity.this.findViewById(R.id.btnFlipLeft).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                MainActivity.this.findViewById(R.id.btnFlipRight).setVisibility(newState ? View.VISIBLE : View.INVISIBLE);
                                                break;
                                            case R.id.mnuHeadless:
                                                if (drone.isFlying()) {
                                                    menuItem.setChecked(!menuItem.isChecked());
                                                    // Headless mode follows the item's check mark, which
                                                    // was just flipped.
                                                    MainActivity.this.apController.setHeadless(menuItem.isChecked());
                                                    break;
                                                } else {
                                                    Util.toastResource(R.string.menu_only_inflight);
                                                    break;
                                                }
                                        }
                                }
                                return true;
                            }
                        });
                    }
                    MainActivity.this.apMenu.getMenu().findItem(R.id.mnuHeadless).setChecked(MainActivity.this.apController.isHeadless());
                    // The flips item follows the visibility of one flip button; all eight buttons
                    // are shown or hidden together.
                    MainActivity.this.apMenu.getMenu().findItem(R.id.mnuFlips).setChecked(MainActivity.this.findViewById(R.id.btnFlipBackL).getVisibility() == View.VISIBLE);
                    MainActivity.this.apMenu.show();
                }
            }
        });
        View.OnClickListener wifiListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens the system Wi-Fi picker. Any failure, such as no activity handling the
                    // action, is ignored, and in that case no click sound plays.
                    WifiManager manager = (WifiManager) MainActivity.this.getApplicationContext().getSystemService("wifi");
                    MainActivity.this.startActivity(new Intent("android.net.wifi.PICK_WIFI_NETWORK"));
                    Util.playClick();
                } catch (Exception e) {
                }
            }
        };
        findViewById(R.id.txtWifi).setOnClickListener(wifiListener);
        findViewById(R.id.imgWifi).setOnClickListener(wifiListener);
        // Opens the controller pages from the status bar only on the ground. Unlike the drawer
        // item, it shows no toast while flying.
        View.OnClickListener controllerListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                if (!MainActivity.this.getTelloApp().getDrone().isFlying()) {
                    MainActivity.this.showFragments(MainActivity.this.getControllerFragments());
                }
            }
        };
        findViewById(R.id.txtBattController).setOnClickListener(controllerListener);
        findViewById(R.id.imgController).setOnClickListener(controllerListener);
        JoystickView leftJoystick = findViewById(R.id.joyL);
        this.rightJoystick = findViewById(R.id.joyR);
        // The onscreen controller takes both joysticks and the hide-joysticks pref. Every button
        // code below is delivered through it.
        this.joystickController = new OnscreenController(leftJoystick, this.rightJoystick, true, AppPrefs.getHideJoysticks());
        ControllerManager.registerOnscreen(this.joystickController);
        // Several views share a code: the three speed views use one code, and the panic button,
        // panic view and demo text use another, so any of them triggers the same action.
        bindButton(R.id.btnTakeoff, 2105);
        bindButton(R.id.btnRth, 2100);
        bindButton(R.id.btnShutter, 2103);
        bindButton(R.id.txtSpeedMode, 2106);
        bindButton(R.id.txtSpeed, 2106);
        bindButton(R.id.imgSpeed, 2106);
        bindButton(R.id.switchCameraMode, 2104);
        bindButton(R.id.btnPanic, 2102);
        bindButton(R.id.btnFlipBack, 2111);
        bindButton(R.id.btnFlipFwd, 2110);
        bindButton(R.id.btnFlipLeft, 2113);
        bindButton(R.id.btnFlipRight, 2114);
        bindButton(R.id.btnFlipFwdL, 2120);
        bindButton(R.id.btnFlipFwdR, 2123);
        bindButton(R.id.btnFlipBackL, 2121);
        bindButton(R.id.btnFlipBackR, 2124);
        bindButton(R.id.btnPano360, 2115);
        bindButton(R.id.btnSetPoi, 2116);
        bindButton(R.id.viewPanic, 2102);
        bindButton(R.id.txtDemo, 2102);
        bindButton(R.id.btnTerrain, 2125);
        // Makes this controller the app's control source.
        getTelloApp().setControllerSource(this.joystickController);
        this.showCorruption = AppPrefs.getShowCorruptionIndic();
        this.mainView = this.frameLayout.findViewById(R.id.mainView);
        this.hostLayout = this.mainView.findViewById(R.id.hostLayout);
        this.headlessIndicator = findViewById(R.id.imgHeadless);
        // The presenter is subscribed to drone state here; its periodic updates run only between
        // onResume and onPause.
        this.mainViewHelper = new FlightHudPresenter(this.mainView);
        drone.addStateListener(this.mainViewHelper);
        this.corruptionIndicator = findViewById(R.id.corruptionIndicator);
        this.videoDecoderView = findViewById(R.id.videoDecoderView);
        // If a settings page was open, the click only closes it. Otherwise the mission is stopped,
        // headless is switched off and VR starts with request code 42, whose result repeats the
        // stop and headless reset.
        findViewById(R.id.btnVr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                if (!MainActivity.this.mainView.hideSettings()) {
                    MainActivity.this.apController.stopMission(0);
                    MainActivity.this.apController.setHeadless(false);
                    Intent intent = new Intent(MainActivity.this, VrActivity.class);
                    MainActivity.this.startActivityForResult(intent, 42);
                }
            }
        });
        // Syncs north only while flying, with an accuracy under 20 and more than 5 from home. For
        // example, accuracy 25 shows the too-old toast, and accuracy 10 at a distance of 3 shows
        // the too-close message with 5 formatted as a distance. Request code 666 returns the
        // heading and location.
        findViewById(R.id.btnNorth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                if (drone.isFlying()) {
                    if (TelloApp.getInstance().getApiClient().getAccuracy() < 20.0f) {
                        if (drone.getDistanceToHome() > 5.0d) {
                            Intent intent = new Intent(MainActivity.this, CameraCompassActivity.class);
                            MainActivity.this.startActivityForResult(intent, 666);
                            return;
                        }
                        Util.showMessage(Util.formatResource(R.string.gps_pos_tooclose, Util.formatDistance(5.0d)));
                        return;
                    }
                    Util.toastResource(R.string.gps_pos_home_too_old);
                }
            }
        });
        // Collapses the settings sub-items before opening the drawer, so it always opens in the
        // collapsed form.
        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                MainActivity.this.settingsMenuOpen = false;
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuMain).setVisible(MainActivity.this.settingsMenuOpen);
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuVideo).setVisible(MainActivity.this.settingsMenuOpen);
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuController).setVisible(MainActivity.this.settingsMenuOpen);
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuTune).setVisible(MainActivity.this.settingsMenuOpen);
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuExpert).setVisible(MainActivity.this.settingsMenuOpen);
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuRegion).setVisible(MainActivity.this.settingsMenuOpen);
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuWifi).setVisible(MainActivity.this.settingsMenuOpen);
                MainActivity.this.drawerLayout.openDrawer(Gravity.START);
            }
        });
        findViewById(R.id.btnCamSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.playClick();
                MainActivity.this.showPopup(new CamSettingsPopup(MainActivity.this));
            }
        });
        // The camera-mode switch starts from the saved pref; spacers and gridlines are then sized
        // and set from their prefs.
        findViewById(R.id.switchCameraMode).setActivated(AppPrefs.getCamMode());
        updateSpacers();
        updateGridlines();
        this.apController.reload();
        // Logs the version. The startup event name swaps dots for underscores, so a version "x.y"
        // becomes "startup_x_y"; any failure there is only printed.
        getTelloApp().getAnalytics().logEvent("version", AppInfo.appVersion);
        try {
            String ver = AppInfo.appVersion.replace('.', '_');
            getTelloApp().getAnalytics().logEvent("startup_" + ver, Bundle.EMPTY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The headless indicator follows the right joystick: it is repositioned on every reset,
        // and on moves only while headless mode is on.
        this.rightJoystick.addListener(new JoystickView.JoystickListener() {
            @Override
            public void onReset(JoystickView joystickView) {
                MainActivity.this.updateHeadlessPosition();
            }

            @Override
            public void onMove(JoystickView joystickView, float x, float y) {
                if (MainActivity.this.apController.isHeadless()) {
                    MainActivity.this.updateHeadlessPosition();
                }
            }
        });
        // The first repositioning waits 100 ms and then runs on the UI thread, so the joystick's
        // position and size are first read after onCreate has returned.
        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.updateHeadlessPosition();
                    }
                });
            }
        }, 100L);
        this.startupStep = 0;
        updateNavPadding();
        Log.d("MainActivity", "showInfo: Network " + Util.isAutoTimeEnabled());
        // One second after start, shows a toast when pro mode is on but automatic network time is
        // off.
        Util.postBackgroundDelayed(new Runnable() {
            @Override
            public void run() {
                if (Util.isProMode() && !Util.isAutoTimeEnabled()) {
                    Util.toastResource(R.string.license_validated_no_perm);
                }
            }
        }, 1000L);
        // Called with false, so the sequence begins at step 0.
        advanceStartup(false);
    }

    @Override
    protected void onDestroy() {
        // Closes any open dialog and releases the HUD presenter before the activity is torn down.
        Util.dismissDialog();
        this.mainViewHelper.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume: frames stop reaching the decoder, the app's reset thread starts, HUD
        // updates stop and any dialog closes.
        getTelloApp().getDrone().removeFrameListener(this.videoListener);
        getTelloApp().startResetThread();
        this.mainViewHelper.stopUpdates();
        Util.dismissDialog();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        boolean storageGranted = true;
        for (int i = 0; i < permissions.length; i++) {
            if ("android.permission.RECORD_AUDIO".equals(permissions[i])) {
                getTelloApp().setRecordAudioGranted(results[i] == PackageManager.PERMISSION_GRANTED);
            } else if ("android.permission.ACCESS_FINE_LOCATION".equals(permissions[i])) {
                getTelloApp().setLocationGranted(results[i] == PackageManager.PERMISSION_GRANTED);
            } else if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permissions[i])) {
                storageGranted = results[i] == PackageManager.PERMISSION_GRANTED;
                getTelloApp().setStorageGranted(storageGranted);
            }
        }
        if (!storageGranted) {
            Util.showConfirmRes(R.string.lblPrivTitle, R.string.lblPrivilegesInfo, new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.advanceStartup(false);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.finish();
                }
            });
        } else {
            advanceStartup(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.firstFrame = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.findViewById(R.id.viewBackground).setVisibility(View.VISIBLE);
            }
        });
        getTelloApp().getDrone().addFrameListener(this.videoListener);
        getTelloApp().resetConnection();
        this.mainViewHelper.startUpdates();
        if (this.vgpsPending && !Util.isUnlocked()) {
            this.vgpsManager.createChecker();
        }
        this.analyticsTracker.restorePurchase("vgps");
        refreshGpsUi();
    }

    /**
     * Places the indicator as a square of side 2*rad centred on the right joystick's circle. For
     * example, joystick left 100, centre x 150 and radius 120 give a left margin of 130 and a size
     * of 240. The pivot at rad makes rotations turn about that centre. The params are computed on
     * the calling thread and applied on the UI thread.
     */
    public void updateHeadlessPosition() {
        Point center = this.rightJoystick.getCenter();
        final int rad = this.rightJoystick.getRadiusCircle();
        final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.headlessIndicator.getLayoutParams();
        params.leftMargin = (this.rightJoystick.getLeft() + center.x) - rad;
        params.height = rad * 2;
        params.width = rad * 2;
        params.topMargin = (this.rightJoystick.getTop() + center.y) - rad;
        params.rightMargin = -300;
        params.bottomMargin = -300;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.headlessIndicator.setLayoutParams(params);
                MainActivity.this.headlessIndicator.setPivotX(rad);
                MainActivity.this.headlessIndicator.setPivotY(rad);
            }
        });
    }

    public void updateVideoLayout() {
        // Asks the decoder view to lay out its video again.
        this.videoDecoderView.updateLayout();
    }

    /**
     * Sets both side spacers to the rounded-screen inset in pixels, after updating the drawer
     * padding with the same inset.
     */
    public void updateSpacers() {
        updateNavPadding();
        int pad = (int) Util.dpToPx(AppPrefs.getIntPref(AppPrefs.PrefKey.SCREEN_ROUNDED_INSET, 0), this);
        View spacer = findViewById(R.id.spacer_l1);
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        params.width = pad;
        spacer.setLayoutParams(params);
        View spacer2 = findViewById(R.id.spacer_r1);
        ViewGroup.LayoutParams params2 = spacer2.getLayoutParams();
        params2.width = pad;
        spacer2.setLayoutParams(params2);
    }

    /**
     * Applies the notch pref to the window, then recomputes the drawer padding, which also depends
     * on it.
     */
    public void updateNotch() {
        setNotchMode(AppPrefs.getBooleanPref(AppPrefs.PrefKey.SCREEN_USE_NOTCH));
        updateNavPadding();
    }

    /**
     * The capture result comes back with request code 98, and recording starts only if storage
     * access was granted.
     */
    public void requestScreenCapture() {
        Intent permissionIntent = getTelloApp().createScreenCaptureIntent();
        startActivityForResult(permissionIntent, 98);
    }

    public void refreshGpsUi() {
        // Runs on the UI thread, so any thread may call it. It also hides the drawer's purchase
        // item once expiry is overridden.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The GPS controls show only when pending state is on and isLocationGranted is true,
                // which is set from the fine-location grant.
                boolean show = Util.hasPendingState() && MainActivity.this.getTelloApp().isLocationGranted();
                MainActivity.this.findViewById(R.id.btnNorth).setVisibility(show ? View.VISIBLE : View.GONE);
                MainActivity.this.findViewById(R.id.btnCardinal).setVisibility(show ? View.VISIBLE : View.GONE);
                MainActivity.this.findViewById(R.id.txtSatellites).setVisibility(show ? View.VISIBLE : View.GONE);
                // Pending state without location permission leaves the GPS controls hidden and
                // shows a toast each time this runs.
                if (Util.hasPendingState() && !MainActivity.this.getTelloApp().isLocationGranted()) {
                    Util.toastResource(R.string.gps_no_permission);
                }
                MainActivity.this.navigationView.getMenu().findItem(R.id.mnuVgps).setVisible(!Util.isExpiryOverridden());
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MainActivity", "onActivityResult:  " + requestCode);
        try {
            switch (requestCode) {
                case 42:
                    // Back from VR, any mission is stopped and headless is switched off again.
                    this.apController.stopMission(0);
                    this.apController.setHeadless(false);
                    return;
                case 44:
                // The flight log result needs no handling and shares the default return.
                default:
                    return;
                case 87:
                    // Any EULA result other than RESULT_OK closes the app, because startup cannot
                    // go on without it.
                    if (resultCode == RESULT_OK) {
                        // Keeps showing the EULA at startup unless the result explicitly asks not
                        // to; the extra defaults to true.
                        AppPrefs.setShowEula(data.getBooleanExtra("showonstartup", true));
                        advanceStartup(true);
                        return;
                    } else {
                        finish();
                        return;
                    }
                case 98:
                    // A denied capture does nothing. A granted one records only when storage was
                    // granted, and otherwise shows a toast.
                    if (resultCode == RESULT_OK) {
                        if (!getTelloApp().isStorageGranted()) {
                            Util.toastResource(R.string.storage_no_permission);
                            return;
                        } else {
                            getTelloApp().startRecording(resultCode, data);
                            return;
                        }
                    }
                    return;
                case 666:
                    if (resultCode == RESULT_OK) {
                        // A heading of NaN marks a missing extra. The sync needs both a heading
                        // and a location, and any other outcome shows the not-synced toast.
                        float heading = data.getFloatExtra("heading", Float.NaN);
                        Location loc = data.getParcelableExtra("loc");
                        if (!Float.isNaN(heading) && loc != null) {
                            getTelloApp().getDrone().onLocationUpdate(loc, heading);
                            Util.toastResource(R.string.gps_sync);
                            return;
                        }
                        Util.toastResource(R.string.gps_not_sync);
                        return;
                    }
                    Util.toastResource(R.string.gps_not_sync);
                    return;
                case 777:
                    // Whatever the result, the GPS controls and purchase item are refreshed, so a
                    // purchase shows at once.
                    Log.d("MainActivity", "onActivityResult: check vgps" + resultCode);
                    refreshGpsUi();
                    return;
            }
        } catch (Exception ex) {
            ErrorLogger.reportError(ex);
        }
    }

    @Override
    public void finish() {
        super.finish();
        try {
            ControllerManager.saveAll();
        } catch (Exception e) {
        }
        TelloApp.getInstance().shutdown();
        try {
            Thread.sleep(200L);
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Throwable th) {
        }
    }

    public Fragment[] getMainFragments() {
        // Built on first use and reused afterwards; the other page getters follow the same rule.
        if (this.mainPages == null) {
            this.mainPages = new Fragment[]{new MainSettingsFragment(), new RthSettingsFragment(), new MiscSettingsFragment()};
        }
        return this.mainPages;
    }

    public Fragment[] getControllerFragments() {
        if (this.controllerPages == null) {
            this.controllerPages = new Fragment[]{new ControllerSettingsFragment(), new MappingFragment()};
        }
        return this.controllerPages;
    }

    public Fragment[] getExpertFragments() {
        if (this.expertPages == null) {
            this.expertPages = new Fragment[]{new ExpertTab1Fragment(), new ExpertTab2Fragment()};
        }
        return this.expertPages;
    }

    public Fragment[] getTuneFragments() {
        if (this.tunePages == null) {
            // Tune pages hold two TuneSettingsFragment instances, created with false and true,
            // followed by the cinematic page.
            this.tunePages = new Fragment[]{TuneSettingsFragment.newInstance(false), TuneSettingsFragment.newInstance(true), new CinematicSettingsFragment()};
        }
        return this.tunePages;
    }

    public Fragment[] getVideoFragments() {
        if (this.videoPages == null) {
            this.videoPages = new Fragment[]{new VideoSettingsFragment(), new PhotoSettingsFragment(), new PhotoSettingsAdvancedFragment()};
        }
        return this.videoPages;
    }

    public void updateGridlines() {
        // Shows or hides the grid lines over the view to match the current pref.
        this.mainView.setShowGridlines(AppPrefs.getShowGridline());
    }
}
