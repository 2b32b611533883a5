/*
 * Hosts the main flight screen: it inflates the main layout into itself, keeps references to its
 * children, and exposes setters that callers use to push telemetry text and state flags onto them.
 * Most text setters call setText only when the shown text differs. The home, POI and
 * phone-position indicators share geometry that setDirToHome computes and caches, so the POI and
 * phone indicators stay put until setDirToHome has run at a non-zero width. Settings pages and the
 * autopilot panel are overlays added and removed at runtime, and a non-null fragments array marks
 * settings as shown.
 */
package com.aldero.tellofpv.views;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.autopilot.BaseAutopilot;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.settings.PageLifecycle;
import com.aldero.tellofpv.settings.SettingsPagerAdapter;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.Util;
import com.aldero.tellofpv.video.VideoDecoderView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class MainView extends RelativeLayout {
	/**
	 * Width at which minX, maxX, center and indicatorHalfSize were last computed. While it is 0,
	 * setDirToPoi and setDirToPhonePos return without moving their indicators.
	 */
	int cachedWidth = 0;
	/**
	 * Last rotation animated onto homeIndicator: -90 when pinned left, 90 when pinned right, 0 in
	 * range. setDirToHome uses it to animate a rotation only when the zone changes.
	 */
	int homeRotation = 0;
	private int minX;
	private int maxX;
	private int center;
	int indicatorHalfSize = 0;

	View settingsView = null;
	private SettingsPagerAdapter mSettingsAdapter;
	private ViewPager mViewPager;
	private ViewGroup hostLayout;
	private ActionController flightController;

	private TextView notifyText, speedModeLabel, phoneBatteryText, controllerBatteryText, droneBatteryText, speedModeText,
			speedText, distanceText, heightText, timerText, wifiText, screenRecordText;

	private ImageView speedImage, headlessImage, homeIndicator, poiIndicator;
	private ImageView phonePosIndicator;
	private TextView activeControllerText, bitrateText, satellitesText, flightDataText, recordTimeText;
	private BirdyView birdyView;
	private ImageButton shutterButton, cameraModeButton, rthButton, panicButton, northButton, panoButton, terrainButton;
	private Button takeoffButton;
	private VideoDecoderView videoDecoder;
	private LinearLayout bitrateLayout;

	/**
	 * Angle that maps to half the view width. With 25, an angle of +25 puts the indicator's center
	 * at the right edge and -25 at the left edge.
	 */
	private int angleScale = 25;
	private Animation blinkAnimation;
	private int lastWidth, lastHeight;
	/**
	 * Pages of the settings currently shown. It is non-null exactly between showSettings and the
	 * next hideSettings, which is what isSettingsShown reports.
	 */
	private Fragment[] fragments = null;
	private AutopilotConfigView autopilotView;
	/**
	 * Last heading applied to northButton, so an unchanged heading does not reset the rotation.
	 */
	private double lastHeading = 0;
	private boolean useColorScheme = false;
	private static final DateFormat timeFormat = new SimpleDateFormat("mm:ss");

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	/**
	 * Removes any existing autopilot panel and closes settings, so neither overlay stays under the
	 * new one. It then adds a fresh panel, 350dp wide, centered and raised by elevation. Cancel
	 * only sets the input handler's autopilot mode to 0; it does not remove the panel itself.
	 */
	private void showAutopilot(BaseAutopilot autopilot) {
		hideAutopilot();
		hideSettings();

		autopilotView = new AutopilotConfigView(getContext());
		autopilotView.setAutopilot(autopilot);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.width = (int) Util.dpToPx(350f, getContext());
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		autopilotView.setElevation(20f);
		autopilotView.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Util.playClick();
				TelloApp.getInstance().getInputHandler().setAutopilotMode(0);
			}
		});

		addView(autopilotView, params);
		requestLayout();
	}

	/**
	 * Inflates view_main with attach set to true, so the children become part of this layout
	 * before the findViewById lookups. Every setter depends on these references, so this runs from
	 * the constructor.
	 */
	private void initViews() {
		LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inf.inflate(R.layout.view_main, this, true);

		speedModeText = findViewById(R.id.txtSpeedMode);
		speedText = findViewById(R.id.txtSpeed);
		distanceText = findViewById(R.id.txtDistance);
		heightText = findViewById(R.id.txtHeight);
		wifiText = findViewById(R.id.txtWifi);
		droneBatteryText = findViewById(R.id.txtBattDrone);
		controllerBatteryText = findViewById(R.id.txtBattController);
		phoneBatteryText = findViewById(R.id.txtBattPhone);
		speedModeLabel = findViewById(R.id.txtSpeedMode);
		notifyText = findViewById(R.id.txtNotify);
		activeControllerText = findViewById(R.id.txtActiveController);
		timerText = findViewById(R.id.txtTimer);
		hostLayout = findViewById(R.id.hostLayout);
		satellitesText = findViewById(R.id.txtSatellites);
		screenRecordText = findViewById(R.id.txtScreenRecord);
		speedImage = findViewById(R.id.imgSpeed);
		takeoffButton = findViewById(R.id.btnTakeoff);
		shutterButton = findViewById(R.id.btnShutter);
		headlessImage = findViewById(R.id.imgHeadless);
		panicButton = findViewById(R.id.btnPanic);
		flightDataText = findViewById(R.id.txtFlightData);
		recordTimeText = findViewById(R.id.txtRecordtime);
		bitrateText = findViewById(R.id.txtBitrate);
		bitrateLayout = findViewById(R.id.bitrateLayout);
		birdyView = findViewById(R.id.view_birdy);
		homeIndicator = findViewById(R.id.imgHomeIndicator);
		poiIndicator = findViewById(R.id.imgPoiIndicator);
		phonePosIndicator = findViewById(R.id.imgPhonePosIndicator);
		northButton = findViewById(R.id.btnNorth);
		cameraModeButton = findViewById(R.id.switchCameraMode);
		blinkAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
		videoDecoder = findViewById(R.id.videoDecoderView);
		rthButton = findViewById(R.id.btnRth);
		panoButton = findViewById(R.id.btnPano360);
		terrainButton = findViewById(R.id.btnTerrain);
		flightDataText.setVisibility(AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_SHOW_DEBUG) ? VISIBLE : GONE);

		// useColorScheme starts false, so a stored false is a no-op here and only true switches
		// the views' activated state.
		setUseColorScheme(AppPrefs.getNewColorscheme());

		flightController = TelloApp.getInstance().getDrone();

		// Touching the bitrate area asks the link for a key frame, but only when the link is
		// ready. Returning false leaves the touch unconsumed.
		bitrateLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (flightController.isLinkReady())
					flightController.getLink().requestKeyFrame();
				return false;
			}
		});
	}

	public void setAttitude(double roll, double pitch) {
		birdyView.setAttitude(roll, pitch);
	}

	/**
	 * The activated state marks a low battery, so the drawable state can change color. Unchanged
	 * text is not set again.
	 */
	public void setDroneBattery(String percentage, boolean low) {
		if (!percentage.equals(droneBatteryText.getText()))
			droneBatteryText.setText(percentage);
		droneBatteryText.setActivated(low);
	}

	/**
	 * In headless mode the image is shown and turned to the angle over 80ms. Otherwise it is
	 * hidden once, and its rotation is reset to 0 so it starts upright when shown again.
	 */
	public void setHomeHeading(boolean headless, double angleDeg) {
		if(headless){
			if (headlessImage.getVisibility()!=View.VISIBLE)
				headlessImage.setVisibility(View.VISIBLE);
			headlessImage.animate().rotation((float)angleDeg).setDuration(80).start();
		}else{
			if (headlessImage.getVisibility()!=View.GONE) {
				headlessImage.setVisibility(View.GONE);
				headlessImage.clearAnimation();
				headlessImage.setRotation(0);
			}
		}
	}

	public void setSatellites(boolean low, String s) {
		satellitesText.setActivated(!low);
		satellitesText.setText(s);
	}

	/**
	 * In video mode the shutter shows a stop or start icon, and the record-time text is visible
	 * only while recording. In photo mode the shutter icon and the text are always visible, and
	 * the activated state follows recording. The text always shows bytesFree, and the camera-mode
	 * button is activated by fileOpen.
	 */
	public void setRecordState(boolean video, boolean fileOpen, boolean recording, String bytesFree) {
		setCamMode(video);
		if (video) {
			if (recording) {
				shutterButton.setImageDrawable(shutterButton.getContext().getDrawable(R.drawable.ic_stoprec));
				shutterButton.setActivated(true);
				recordTimeText.setVisibility(View.VISIBLE);
			} else {
				shutterButton.setImageDrawable(shutterButton.getContext().getDrawable(R.drawable.ic_startrec));
				shutterButton.setActivated(false);
				recordTimeText.setVisibility(View.INVISIBLE);
			}
		} else {
			shutterButton.setImageDrawable(shutterButton.getContext().getDrawable(R.drawable.ic_shutter));
			recordTimeText.setVisibility(View.VISIBLE);
			if (recording)
				shutterButton.setActivated(true);
			else
				shutterButton.setActivated(false);
		}
		cameraModeButton.setActivated(fileOpen);
		recordTimeText.setText(bytesFree);
	}

	/**
	 * The letter is S for sport, else C for cine, else V, with sport taking precedence over cine.
	 * The suffix is L when limited, or B only when not limited and braking. For example, sport
	 * with both limited and brake gives "SL", and cine with only brake gives "CB".
	 */
	public void setSpeedMode(boolean sport, boolean cine, boolean limited, boolean brake) {
		String text;
		if (sport){
			text = "S";
			if (limited){
				text ="SL";
			}else
			if (brake)
				text = "SB";
		}else
			if (cine) {
				text = "C";
				if (limited){
					text ="CL";
				}else
				if (brake)
					text = "CB";
			}else {
				text = "V";
				if (limited){
					text ="VL";
				}else
				if (brake)
					text = "VB";
			}
		speedModeLabel.setText(text);
		speedModeText.setActivated(sport);
		speedModeText.setPressed(cine);
	}

	/**
	 * The first call inflates the settings layout and wires the adapter, pager and tabs once.
	 * Later calls reuse that view and first detach it through hideSettings, because an attached
	 * view cannot be added to hostLayout again.
	 */
	public void showSettings(Fragment[] pages, FragmentManager fm) {
		if (settingsView == null) {
			LayoutInflater inf = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			settingsView = inf.inflate(R.layout.settings, hostLayout, false);

			TabLayout tabLayout = settingsView.findViewById(R.id.tabs);
			mSettingsAdapter = new SettingsPagerAdapter(fm, tabLayout);
			mViewPager = settingsView.findViewById(R.id.container);
			mViewPager.setAdapter(mSettingsAdapter);
			// Returning true consumes all touches on the pager, so pages cannot be swiped. Page
			// changes come only through tab selection via the listener pair below.
			mViewPager.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
			tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
		} else {
			hideSettings();
		}
		hostLayout.addView(settingsView);
		fragments = pages;
		mSettingsAdapter.setPages(fragments);
		// Each page that implements PageLifecycle is told it is shown, matched by onHidden in
		// hideSettings.
		for (Fragment f : pages)
			if(f instanceof PageLifecycle)
				((PageLifecycle)f).onShown();

		hostLayout.setVisibility(VISIBLE);
	}

	/**
	 * Returns true only if settings were shown. Each page's onHidden call is caught separately, so
	 * one failing page does not stop the others or the removal of the view. Callers can use the
	 * result to tell whether anything was closed.
	 */
	public boolean hideSettings() {
		if (fragments != null) {
			for (Fragment f : fragments)
				try {
					if(f instanceof PageLifecycle)
						((PageLifecycle) f).onHidden();
				}catch (Exception e){
					ErrorLogger.reportError(e);
				}

			ViewGroup p = (ViewGroup) settingsView.getParent();
			p.removeView(settingsView);
			hostLayout.setVisibility(View.GONE);
			fragments = null;
			return true;
		}
		return false;
	}

	/**
	 * Safe to call repeatedly: after removal the field is null and later calls do nothing.
	 */
	public void hideAutopilot() {
		if (autopilotView != null) {
			ViewGroup p = (ViewGroup) autopilotView.getParent();
			p.removeView(autopilotView);
			autopilotView = null;
		}
	}

	public void setWifi(String strength, boolean low) {
		if (!strength.equals(wifiText.getText()))
			wifiText.setText(strength);
		wifiText.setActivated(low);
	}

	public void setPhoneBattery(String percentage, boolean low) {
		if (!percentage.equals(phoneBatteryText.getText()))
			phoneBatteryText.setText(percentage);
		phoneBatteryText.setActivated(low);
	}

	public boolean isSettingsShown() {
		return fragments != null;
	}

	public void setControllerBattery(String percentage, boolean low) {
		if (!percentage.equals(controllerBatteryText.getText()))
			controllerBatteryText.setText(percentage);
		controllerBatteryText.setActivated(low);
	}

	/**
	 * The video decoder is told the new container size only when width or height actually changes,
	 * not on every measure pass.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = View.MeasureSpec.getSize(widthMeasureSpec);
		int h = View.MeasureSpec.getSize(heightMeasureSpec);
		if (h != lastHeight || w != lastWidth) {
			videoDecoder.setContainerSize(w, h, 100, 100);
			lastHeight = h;
			lastWidth = w;
		}
	}

	public void setAltitude(String text) {
		if (!text.equals(heightText.getText()))
			heightText.setText(text);
	}

	/**
	 * Called repeatedly with the current autopilot. It hides the panel when there is none or it is
	 * not ready to run, and builds a new panel when the instance differs from the one shown.
	 * Otherwise it only refreshes the panel through pollState.
	 */
	public void setAutopilot(BaseAutopilot ap) {
		try {
			if (ap == null || !ap.isReadyToRun()) {
				if (autopilotView != null)
					hideAutopilot();
				return;
			}
			if (autopilotView == null || autopilotView.getAutopilot() != ap)
				showAutopilot(ap);
			if (autopilotView != null)
				autopilotView.pollState();
		}catch (Exception ignored){}
	}

	/**
	 * The bitrate area is shown only while the corruption-indicator preference is on. Otherwise it
	 * is hidden, and the text is left unchanged.
	 */
	public void setBitrate(String s) {
		if (AppPrefs.getShowCorruptionIndic()) {
			if (!s.equals(bitrateText.getText()))
				bitrateText.setText(s);
			bitrateLayout.setVisibility(VISIBLE);
		}else
			bitrateLayout.setVisibility(GONE);
	}

	public void setCamMode(boolean video) {
		cameraModeButton.setImageResource(
				video?R.drawable.ic_video:android.R.drawable.ic_menu_camera);
	}

	/**
	 * Posted to the main thread, so it may be called from any thread. true mirrors the speed image
	 * horizontally, and false leaves it as it is.
	 */
	public void setCo(boolean co) {
		if (co)
			Util.postMain(new Runnable() {
				@Override
				public void run() {
					speedImage.setScaleX(-1);
				}
			});
	}

	/**
	 * Geometry is recomputed only when the view width changes. Example: width 1000 with a 40x40
	 * indicator gives half size 20, center 500, minX 10 and maxX 1000-40-10=950. Angle 10 gives
	 * 500+500*0.4-20=680, which is in range, so the indicator stays upright. Angle -30 gives -120,
	 * so it is pinned at minX and rotated to -90. A zone change animates over 200ms, and a plain
	 * move over 100ms.
	 */
	public void setDirToHome(double angle) {
		if (cachedWidth != getWidth()) {
			indicatorHalfSize = (Math.max(homeIndicator.getHeight(), homeIndicator.getWidth())) / 2;
			cachedWidth = getWidth();
			center = cachedWidth / 2;
			minX = 10;
			maxX = cachedWidth - indicatorHalfSize * 2 - 10;
		}
		float rawXPos = center + center * ((float) angle / angleScale) - indicatorHalfSize;
		if (rawXPos < minX) {
			homeIndicator.setX(minX);
			if (homeRotation != -90) {
				homeIndicator.animate().x(minX).rotation(-90).setDuration(200).start();
				homeRotation = -90;
			} else
				homeIndicator.animate().x(minX).setDuration(100).start();
		} else if (rawXPos > maxX)
			if (homeRotation != 90) {
				homeIndicator.animate().x(maxX).rotation(90).setDuration(200).start();
				homeRotation = 90;
			} else
				homeIndicator.animate().x(maxX).setDuration(100).start();
		else {
			if (homeRotation != 0) {
				homeIndicator.animate().x(rawXPos).rotation(0).setDuration(200).start();
				homeRotation = 0;
			} else
				homeIndicator.animate().x(rawXPos).setDuration(100).start();
		}
	}

	/**
	 * NaN hides the indicator. It uses the geometry cached by setDirToHome with the same angle
	 * mapping. Unlike the home indicator, it is hidden rather than pinned when it falls outside
	 * minX..maxX.
	 */
	public void setDirToPhonePos(double angle) {
		if (Double.isNaN(angle)) {
			phonePosIndicator.setVisibility(View.GONE);
			return;
		}
		if (cachedWidth==0)
			return;

		float rawXPos = center + center * ((float) angle / angleScale) - indicatorHalfSize;
		if (rawXPos < minX || rawXPos > maxX){
			phonePosIndicator.setVisibility(View.GONE);
			return;
		}
		phonePosIndicator.setX(rawXPos);
		phonePosIndicator.setVisibility(View.VISIBLE);
	}

	/**
	 * Same mapping and hiding rules as setDirToPhonePos, applied to the POI indicator.
	 */
	public void setDirToPoi(double angle) {
		if (Double.isNaN(angle)) {
			poiIndicator.setVisibility(View.GONE);
			return;
		}
		if (cachedWidth==0)
			return;

		float rawXPos = center + center * ((float) angle / angleScale) - indicatorHalfSize;
		if (rawXPos < minX || rawXPos > maxX){
			poiIndicator.setVisibility(View.GONE);
			return;
		}
		poiIndicator.setX(rawXPos);
		poiIndicator.setVisibility(View.VISIBLE);
	}

	public void setDistance(String text) {
		if(!text.equals(distanceText.getText())) {
			distanceText.setText(text);
		}
	}

	/**
	 * null hides the debug text, and any other string shows it.
	 */
	public void setFlightData(String s) {
		if (s != null) {
			flightDataText.setVisibility(VISIBLE);
			flightDataText.setText(s);
		} else
			flightDataText.setVisibility(GONE);
	}

	/**
	 * While flying, the button reads land plus the flight time, or the cancel-landing label during
	 * a hand landing, where the time is omitted. On the ground it reads takeoff plus the time. The
	 * activated state follows isFlying.
	 */
	public void setFlightTime(String flightTime) {
		if (flightController.isFlying()) {
			if (flightController.isHandLanding())
				takeoffButton.setText(R.string.btn_takeoff_cancelland);
			else
				takeoffButton.setText(Util.getStringRes(R.string.btn_takeoff_land) + flightTime);
			takeoffButton.setActivated(true);
		} else {
			takeoffButton.setText(Util.getStringRes(R.string.btn_takeoff) + flightTime);
			takeoffButton.setActivated(false);
		}
	}

	public void setHeading(double heading) {
		if (heading != lastHeading) {
			if (heading == 0)
				northButton.setRotation(0);
			else
				northButton.setRotation((float) heading);
			lastHeading = heading;
		}
	}

	/**
	 * Repeating the current text returns early, so the blink does not restart on every update. New
	 * text resets and restarts the blink, and an empty string clears both the text and the
	 * animation.
	 */
	public void setNotification(String notification) {
		if (!"".equals(notification)) {
			if (notification.equals(notifyText.getText())) return;
			notifyText.setText(notification);
			blinkAnimation.reset();
			notifyText.setAnimation(blinkAnimation);
		} else {
			notifyText.setText("");
			notifyText.setAnimation(null);
		}
	}

	public void setPanic(boolean panic) {
		panicButton.setActivated(panic);
	}
	public void setRthActive(boolean isRth) {
		rthButton.setActivated(isRth);
	}

	public void setScreenRecording(boolean recording) {
		screenRecordText.setVisibility(recording?View.VISIBLE:View.GONE);
	}

	public void setShowGridlines(boolean g) {
		videoDecoder.setShowGridlines(g);
	}

	public void setSpeed(String text) {
		if (!text.equals(speedText.getText())) {
			speedText.setText(text);
		}
	}

	/**
	 * Shows "S" and the activated state when active, otherwise "M".
	 */
	public void setStudentActive(boolean active) {
		activeControllerText.setActivated(active);
		activeControllerText.setText(active ? "S" : "M");
	}

	public void setTerrain(boolean active) {
		terrainButton.setActivated(active);
	}

	/**
	 * Positive values show the count, and zero or negative values blank the timer.
	 */
	public void setTimer(int remains) {
		timerText.setText(remains>0 ? String.valueOf(remains):"");
	}

	/**
	 * Returns early when nothing changed. Otherwise it toggles the activated state of the overlay
	 * views so that state-based drawables switch scheme.
	 */
	public void setUseColorScheme(boolean colors){
		if (colors==useColorScheme)
			return;
		notifyText.setActivated(colors);
		birdyView.setActivated(colors);
		homeIndicator.setActivated(colors);
		poiIndicator.setActivated(colors);
		phonePosIndicator.setActivated(colors);
		timerText.setActivated(colors);
		headlessImage.setActivated(colors);
		screenRecordText.setActivated(colors);

		useColorScheme = colors;
	}
}
