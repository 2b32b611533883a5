/*
 * Keeps the drone's state as decoded from telemetry: attitude from quaternions, VPS position
 * relative to a home fix, flight, recording and mode flags, battery and wifi values, and named
 * countdowns. Most setters compare against the stored value and call the abstract onStateChanged
 * only on a real change, so subclasses receive change events rather than one per packet. VPS is
 * switched on or off from the fly mode only while flying. Once it is on, a background check takes
 * the current position as home, and during the first seconds after that fix a fast-moving fix
 * moves home again. Countdown and home-fix threads write the same fields as the telemetry setters.
 */
package com.aldero.tellofpv.control;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.aldero.tellofpv.util.ByteUtils;
import com.aldero.tellofpv.util.Util;

public abstract class DroneState 
{
	/**
	 * Values serve both as state-change events passed to onStateChanged and as countdown timer
	 * ids, which pendingTimers keys by ordinal.
	 */
	public enum Event {
		CONNECTION,
		CAM_MODE,
		RECORDING,
		FLYING,
		WIFI_INTERFERENCE,
		LOW_LIGHT,
		FLYMODE,
		VPS_ACTIVE,
		NEW_HOMEPOS,
		TIMER_HANDLAND,
		TIMER_AP,
		TIMER_HANDSTART,
		TIMER_SELFIE,
		FOLLOW_TERRAIN,
		EM_STATE
	};

	private double rollRad;
	private double pitchRad;
	private double yawRad;
	private double yawDeg;
	private double rollDeg;
	private double pitchDeg;
	private float quatX;
	private float quatY;
	private float quatZ;
	private float quatW;

	/**
	 * Both trackers are the shared static instances from PositionTracker, so any other code using
	 * PositionTracker.drone or PositionTracker.home sees the same objects.
	 */
	private final PositionTracker currentPos = PositionTracker.drone;	//Current position relative to takeoff position, updated by VPS
	private final PositionTracker homePos = PositionTracker.home;	//Takeoff position relative to takeoff position (0)
	/**
	 * Remaining seconds per countdown, keyed by Event ordinal; a missing key means no countdown,
	 * which getTimerRemaining reports as -1.
	 */
	private SparseArray<Integer> pendingTimers = new SparseArray<Integer>();

	private int emState;
	private float ageAvg;
	public boolean sensorFlag1;
	public boolean sensorFlag2;
	public boolean sensorFlag3;
	private float homeAltitude;
	private float sensorAltitude;
	private float accel;
	private float avgAccel;
	private int altitudeRaw;
	private boolean vpsTrusted;
	private boolean vpsActive = false;
	/**
	 * Accumulates milliseconds spent flying with VPS off: hoverStart marks when VPS went off in
	 * flight, and the interval is added when VPS comes back on; a hoverStart of zero means no
	 * interval is open.
	 */
	private long flightTime = 0;
	private long hoverStart = 0;
	/**
	 * Doubles as the recording flag: any start time above zero means recording.
	 */
	private long recordStart = 0;

	private TelloCommand.SmartMode listener;

	private boolean recordRequested = false;
	private boolean camMode;
	private PositionTracker poi = null;		//Point of interest
	private boolean compromised = false;
	private int exposureLevel = 9;

	private String statusText = "";
	private String detailText = "";

	private String droneName = "";
	private float altitude;
	private long prevTime;
	private long lastTime;
	private double prevYaw;
	private float vSpeed;
	private float hSpeed;		// Absolute horizontal speed
	public boolean flagL;
	public byte imuState;
	public boolean flagM;
	public boolean flagN;
	public byte cameraState;
	private float velY;
	private float velX;
	public short rawAxisA;
	public short rawAxisB;
	public byte wifiSignal;
	public int counter;

	private short speedMode;
	private boolean sensorReady;
	private int height;
	private boolean hovering;
	private boolean obstacle;


	private short flyMode;
	private boolean followTerrain;
	private boolean flying;
	private boolean wifiInterference;
	private boolean lowLight;

	private int maxTilt = 90;

	private int flightTimeTenths;
	private int batteryPercent;
	private boolean batteryLow;
	private boolean batteryCritical;
	private int wifiStrength;
	private String wifiPassword = "";
	private String regionCode = "FF";

	DroneState()
	{

	}

	/**
	 * Builds a multi-line debug summary: flag bits, mode and EM state, raw wifi, camera and IMU
	 * bytes, attitude, altitude and speeds, VPS, fix and age, then the home and current positions.
	 */
	public void appendStatus(StringBuffer line)
	{
		line.append("States:");
		appendFlags(line, isSensorReady(), sensorFlag1, sensorFlag2, sensorFlag3);
		line.append(Util.formatString(" Mode=%2d EM=%d", flyMode, getEmState()));
		line.append("\n");
		line.append(ByteUtils.toBinaryString(wifiSignal));
		line.append(" cam ");
		line.append(ByteUtils.toBitString(cameraState));
		line.append(" imu ");
		line.append(ByteUtils.toBitString(imuState));
		line.append("\n");
		line.append(Util.formatString("Pd=%.2f Rd=%.2f Yd=%.2f ", getPitchDeg(), getRollDeg(), getYawDeg()));
		line.append("\n");
		line.append(Util.formatString("A=%.1f Av1=%.1f AAG=%.1f Vs=%.1f Hs=%.1f", getAltitude(), getRelativeAltitude(), getAvgAccel(), getVSpeed(), getHSpeed()));
		line.append("\n");
		line.append("VPS: " + vpsActive);
		line.append(" Fix: " + !homePos.isOrigin());
		line.append(String.format(" Age: %.1f", getAge()));
		line.append("\n");
		line.append(homePos);
		line.append("\n");
		line.append(currentPos);
	}

	/**
	 * Writes one character per flag, e.g. (true, false, true) gives "101".
	 */
	void appendFlags(StringBuffer line, boolean... flags)
	{
		for(boolean flag : flags)
		{
			line.append(flag? "1":"0");
		}
	}

	public void setFlyMode(short flyMode) {
		if(this.flyMode != flyMode)
		{
			this.flyMode = flyMode;
			syncVpsWithMode();
			onStateChanged(Event.FLYMODE);
			// Entering mode 12, hand landing, cancels any pending hand-land countdown.
			if(this.flyMode == 12)
				clearTimer(Event.TIMER_HANDLAND);
		}
	}

	/**
	 * Acts only while flying: modes 6, 17, 31 and 12 turn VPS on, mode 1 turns it off, and any
	 * other mode leaves it as it is.
	 */
	private void syncVpsWithMode()
	{
		if(flying)
		{
			switch(this.flyMode)
			{
			case 6:
			case 17:
			case 31:
			case 12:	//Hand landing
				setVpsActive(true);
				break;
			case 1:
				setVpsActive(false);
				break;
			default:
				//No mode change
			}
		}
	}

	private void setVpsActive(final boolean active) {
		if(active != vpsActive)
		{
			vpsActive = active;
			if(vpsActive)
			{
				// Closes an open interval of flying without VPS and adds its length to flightTime.
				if(hoverStart != 0)
				{
					flightTime += System.currentTimeMillis() - hoverStart;
					hoverStart = 0;
				}
				if(homePos.isOrigin())
				{
					// With no home fix yet, polls five times at 500 ms (about 2.5 s) and sets home
					// from the current position the first time home is still unset while VPS is
					// active and flying; it resets home at most once.
					Util.runInBackground(new Runnable()
					{
						public void run()
						{
							//Check a few times for a valid fix after the VPS is activated
							//and take it as the home position.
							for(int i = 0; i < 5; i++)
							{
								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {

								}
								if(homePos.isOrigin() && vpsActive && flying)
								{
									resetHome();
									return;
								}
							}
						}
					});
				}
			}
			else
			{
				vpsActive = false;
				// Opens a new no-VPS interval only while flying and only if none is already open.
				if(hoverStart == 0 && isFlying())
					hoverStart = System.currentTimeMillis();
			}
			onStateChanged(Event.VPS_ACTIVE);
		}
	}

	public float getAltitude() {
		return altitude;
	}

	public float getVSpeed() {
		return vSpeed;
	}

	public float getHSpeed() {
		return hSpeed;
	}

	public float getVelY() {
		return velY;
	}

	public float getVelX() {
		return velX;
	}

	public short getSpeedMode() {
		return speedMode;
	}

	public boolean isFlying() {
		return flying;
	}

	public boolean isSensorReady() {
		return sensorReady;
	}

	public int getHeight() {
		return height;
	}

	public boolean isHovering() {
		return hovering;
	}

	public boolean isObstacle() {
		return obstacle;
	}

	public int getEmState() {
		return emState;
	}

	public int getMaxTilt() {
		return maxTilt;
	}

	public PositionTracker getPoi() {
		return poi;
	}

	/**
	 * Zero whenever the position is not usable: not flying, VPS off, no home fix, or a stale fix.
	 */
	public double getDistanceToHome() {
		return isPositionUsable() ? currentPos.distanceTo(homePos) : 0;
	}

	public double getYawDeg() {
		return yawDeg;
	}

	public double getRollDeg() {
		return rollDeg;
	}

	public double getPitchDeg() {
		return pitchDeg;
	}

	public boolean isWifiInterference() {
		return wifiInterference;
	}

	public boolean isLowLight() {
		return lowLight;
	}

	public float getAvgAccel() {
		return avgAccel;
	}

	public boolean isPositionFresh() {
		// Fresh means the last VPS position is less than 3000 ms old.
		return System.currentTimeMillis() - currentPos.getTimestamp() < 3000;
	}

	/**
	 * Example: a home set when sensorAltitude was 5 and altitude was 1 stores homeAltitude 6, so a
	 * later sensorAltitude of 3 returns 3.
	 */
	public float getRelativeAltitude() {
		// Current altitude relative to takeoff
		return homeAltitude - sensorAltitude;
	}

	public double getBearingError() {
		// Signed angle from the current yaw to the bearing toward home, folded into -180..180: a
		// raw difference of 350 becomes -10. At a distance of 0.1 or less it returns 0.
		if(getDistanceToHome() > 0.1)
		{
			double diff = currentPos.bearingTo(homePos) - getYawDeg();
			double correction = 0;
			if(diff > 180)
				correction = -360;
			else if(diff < -180)
				correction = 360;
			return diff + correction;
		}
		return 0;
	}

	public double getPoiBearing() {
		return getBearingDiffTo(poi);
	}

	public boolean isCamMode() {
		return camMode;
	}

	public double predictYaw(long now)
	{
		// Extrapolates only when the last two quaternion samples are more than 40 ms apart and the
		// latest is under 1 s old. Example: yaw 10 then 20 over 100 ms gives 0.1 per ms, so 50 ms
		// later it predicts 25. Otherwise it returns the last yaw.
		if(lastTime - prevTime > 40 && System.currentTimeMillis() - lastTime < 1000)
		{
			//Extrapolate from last and previous yaw.
			double yawVelocity = ((yawDeg - prevYaw) / (lastTime - prevTime));
			return yawDeg + yawVelocity * (now - lastTime);
		}
		else
			return yawDeg;
	}

	public void setEmState(byte emState) {
		// Masking reads the byte as unsigned, so byte -1 is stored as 255.
		int state = emState & 0xFF;
		if(this.emState != state)
		{
			this.emState = state;
			onStateChanged(Event.EM_STATE);
		}
	}

	public void setAccel(float v) {
		this.accel = v;
	}

	public void setVelocity(float x, float y, float z) {
		velX = x;
		velY = y;
		// z is ignored; horizontal speed is the length of (x, y), so 3 and 4 give 5.
		this.hSpeed = (float) Math.hypot(velX, velY);
	}

	public void setQuaternion(float w, float x, float y, float z)
	{
		quatX = x;
		quatY = y;
		quatZ = z;
		quatW = w;
		double test = w * x + y * z;
		double s = y * y + x * x + z * z + w * w;

		// When test exceeds 0.499 of the squared norm, the general formulas become unstable near
		// the pole, so fixed pitch and yaw values are used instead.
		if (test > 0.499 * s)
		{
			// singularity at north pole
			rollRad = 2 * Math.atan2(y, w);
			pitchRad = 0;
			yawRad = Math.PI / 2.0;
		}
		else if (test < -0.499 * s) 
		{
			// singularity at south pole
			rollRad = -2 * Math.atan2(y, w);
			pitchRad = 0;
			yawRad = -Math.PI / 2.0;
		}
		else
		{
			rollRad = Math.atan2(2.0 * (w * z - x * y), 1.0 - 2.0 * (z * z + x * x));
			pitchRad = Math.asin(2 * test / s);
			yawRad = Math.atan2(2.0 * (w * y - x * z), 1.0 - 2.0 * (y * y + x * x));
		}

		// The previous yaw and its time are saved before the new yaw is written, which gives
		// predictYaw its two samples.
		prevYaw = yawDeg;
		prevTime = lastTime;
		lastTime = System.currentTimeMillis();

		// Converts radians to degrees; onQuaternionChanged runs only after all three angle fields
		// are written.
		yawDeg = rollRad * 57.29579143313326;
		rollDeg = pitchRad * 57.29579143313326;
		pitchDeg = yawRad * 57.29579143313326;
		onQuaternionChanged();
	}

	protected abstract void onQuaternionChanged();

	public void setHeight(int height) {
		this.height = height;
	}

	public void setFollowTerrain(boolean followTerrain)
	{
		if(followTerrain != this.followTerrain)
		{
			this.followTerrain = followTerrain;
			onStateChanged(Event.FOLLOW_TERRAIN);
		}
	}

	public boolean isFollowTerrain() {
		return followTerrain;
	}

	public void setMaxTilt(int maxTilt) {
		this.maxTilt = maxTilt;
	}

	public void setSensorReady(boolean sensorReady) {
		this.sensorReady = sensorReady;
	}

	public void setExposureLevel(int exposureLevel)
	{
		this.exposureLevel = exposureLevel;
	}

	public void onVpsUpdate(float pxa, float pxb, float altSensor, float avgAccel, boolean accurate, boolean trusted) {
		// Samples not marked accurate are ignored entirely.
		if(accurate)
		{
			// Exponential average of the gap between fixes, weighting the old value 3 to 1 and
			// capping each gap at 3000 ms. Example: an average of 200 and a 1000 ms gap give 400.
			ageAvg = (3 * ageAvg + Math.min(System.currentTimeMillis() - currentPos.getTimestamp(), 3000)) / 4;
			// The position is stored with the altitude from setAltitudeRaw, not with altSensor.
			currentPos.update(pxa, pxb, altitude);
			this.avgAccel = avgAccel;
			sensorAltitude = altSensor;

			// While VPS is off, each accurate fix rechecks the fly mode so that VPS can switch on.
			if(!vpsActive)
			{
				syncVpsWithMode();
			}
			else if(!homePos.isOrigin())
			{
				// Within 5000 ms of the home fix, a speed above 10 is treated as a bad home and
				// home is moved to the current position. After that, a speed above 15 only marks
				// the state compromised until home is reset or the drone lands.
				if(System.currentTimeMillis() < homePos.getTimestamp() + 5000)
				{
					if(currentPos.getSpeed() > 10)
					{
						Log.d("TelloState", "setPosVps: Resetting homepos during homefix time: " + currentPos);
						resetHome();
					}
				}
				else if(currentPos.getSpeed() > 15)
				{
					Log.d("TelloState", "setPosVps Compromised: speed " + currentPos.getSpeed() + " current " + currentPos);
					compromised = true;
				}
			}

			onVpsTick();
		}
	}

	protected abstract void onVpsTick();

	public void onAxisUpdate(short rawAxis1, short rawAxis2)
	{

	}

	public void setRawVelocity(short x, short y, short z)
	{
		vSpeed = z / -1000f;
	}

	public void setSpeedMode(short speedMode) {
		this.speedMode = speedMode;
	}

	public void setVpsTrusted(boolean trusted)
	{
		this.vpsTrusted = trusted;
	}

	public void onLocationUpdate(Location location, float smoothHeading)
	{
		//Update the heading offset
		headingOffset = smoothHeading - homePos.bearingTo(currentPos);
		headingOffset %= 360;
		PositionTracker.setReference(homePos, location, headingOffset);
	}

	public void setHovering(boolean hovering) {
		this.hovering = hovering;
	}

	public void setObstacle(boolean obstacle) {
		this.obstacle = obstacle;
	}

	public void setWifiInterference(boolean wifiInterference) {
		if(this.wifiInterference != wifiInterference)
		{
			this.wifiInterference = wifiInterference;
			onStateChanged(Event.WIFI_INTERFERENCE);
		}
	}

	public void setLowLight(boolean lowLight) {
		if(this.lowLight != lowLight)
		{
			this.lowLight = lowLight;
			onStateChanged(Event.LOW_LIGHT);
		}
	}

	public void setPoi(PositionTracker poi) {
		// Stores a new tracker built from the argument, or null to clear the point of interest.
		this.poi = (poi == null) ? null : new PositionTracker("POI", poi, false);	//Clone
	}

	public double getHeadingDeg() {
		if(PositionTracker.hasReference())
		{
			// Examples: -370 gives 350 and 725 gives 5.
			double heading = getYawDeg() + headingOffset;
			// Negative headings wrap into 0..360 however far below 0 they are. Other headings are
			// reduced modulo 360.
			if(heading < 0)
				heading = (360 + heading % 360) % 360;
			else
				heading = heading % 360;
			return heading;
		}
		else
			return 0;
	}

	public void setRecordRequested(boolean recording)
	{
		if(recording != recordRequested)
		{
			recordRequested = recording;
			onRecordRequest(recording);
			// Withdrawing the request also ends recording; making the request only notifies the
			// subclass.
			if(!recordRequested)
			{
				setRecording(false);
			}
		}
	}

	void setCamMode(boolean camMode)
	{
		if(this.camMode != camMode)
		{
			this.camMode = camMode;
			onStateChanged(Event.CAM_MODE);
		}
	}

	abstract void onRecordRequest(boolean request);

	public PositionTracker getCurrentPos() {
		return currentPos;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public String getDetailText()
	{
		return detailText;
	}

	public PositionTracker getHomePos() {
		return homePos;
	}

	public String getDroneName()
	{
		return droneName;
	}

	public void setListener(TelloCommand.SmartMode listener) {
		this.listener = listener;
	}

	public long getFlightTimeMs() {
		return flightTime;
	}

	/**
	 * The flight time the drone reports, in tenths of a second.
	 */
	public int getFlightTime() {
		return flightTimeTenths;
	}

	public void setFlightTime(short tenths) {
		flightTimeTenths = tenths;
	}

	public int getBatteryPercent() {
		return batteryPercent;
	}

	public void setBatteryRaw(byte percent) {
		batteryPercent = percent & 0xFF;
	}

	public boolean isBatteryLow() {
		return batteryLow;
	}

	public void setBatteryLow(boolean low) {
		batteryLow = low;
	}

	public boolean isBatteryCritical() {
		return batteryCritical;
	}

	/**
	 * Bit 6 of the status flags, the drone's second battery warning.
	 */
	public void setBatteryCritical(boolean critical) {
		batteryCritical = critical;
	}

	public void setCalibrating(boolean calibrating)
	{

	}

	public int getWifiStrength() {
		return wifiStrength;
	}

	public void setWifiStrength(int strength) {
		wifiStrength = strength;
	}

	public boolean isVpsActive() {
		return vpsActive;
	}

	public String getWifiPassword() {
		return wifiPassword;
	}

	public void setWifiPassword(String password) {
		wifiPassword = password;
	}

	/**
	 * "FF" means no region is set.
	 */
	public String getRegionCode() {
		return regionCode;
	}

	public void setRegionCode(String code) {
		regionCode = code;
	}

	public boolean isRecording()
	{
		return recordStart > 0;
	}

	public long getRecordStart() {
		return recordStart;
	}

	public void setDroneName(String droneName)
	{
		this.droneName = droneName;

	}

	public void setRecording(boolean recording) {
		// Fires RECORDING only on a real change; a repeated call with the same value returns
		// early.
		if(recording && !isRecording())
			recordStart = System.currentTimeMillis();
		else if(isRecording() && !recording)
			recordStart = 0;
		else
			return;
		onStateChanged(Event.RECORDING);
	}

	public void setFlying(boolean flying) {
		// Landing resets the compromised flag, VPS, any open no-VPS interval, terrain following
		// and the POI. Home is cleared only after listeners have received the FLYING event.
		if(this.flying && !flying)
		{
			//Landed
			compromised = false;
			vpsActive = false;
			hoverStart = 0;
			this.flying = flying;
			setFollowTerrain(false);
			onStateChanged(Event.FLYING);
			setPoi(null);
			homePos.clearToOrigin();
		}
		else if(!this.flying && flying)
		{
			//Take off
			clearTimer(Event.TIMER_HANDSTART);
			flightTime = 0;
			syncVpsWithMode();
			this.flying = flying;
			onStateChanged(Event.FLYING);
			resetHeadingOffset();
		}
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public void setDetailText(String detailText) {
		this.detailText = detailText;
	}

	void resetHome() {
		homePos.updateFrom(currentPos);
		compromised = false;
		// Stores the sum so that getRelativeAltitude can later subtract new sensor readings from
		// it.
		homeAltitude = sensorAltitude + altitude;
		onStateChanged(Event.NEW_HOMEPOS);
	}

	public float getAge() {
		// Same weighting as ageAvg, but uses the current, uncapped age of the position, so the
		// value keeps growing while fixes stop arriving.
		return (3 * ageAvg + (System.currentTimeMillis() - currentPos.getTimestamp())) / 4;
	}

	public double getDistanceTo(PositionTracker other)
	{
		return currentPos.distanceTo(other);
	}

	public int getExposureLevel()
	{
		return exposureLevel;
	}

	public boolean hasPoi() {
		return poi != null;
	}

	public boolean isHandLanding() {
		return this.flyMode == 12;
	}

	public boolean isTakingOff() {
		// Any running hand-start countdown, including the moment it shows 0, counts as taking off;
		// only -1 (none) does not.
		return this.flyMode == 11 || this.flyMode == 41 || getTimerRemaining(DroneState.Event.TIMER_HANDSTART) != -1;
	}

	public boolean isPositionUsable()
	{
		// All four conditions gate the distance to home and, through it, the bearing error.
		return flying && vpsActive && !homePos.isOrigin() && isPositionFresh();
	}

	public boolean isCompromised() {
		return compromised;
	}

	public void onRawSample(short value)
	{

	}

	private double headingOffset;

	public void resetHeadingOffset() {
		headingOffset = 0;
		PositionTracker.clearReference();
	}

	public double getBearingDiffTo(PositionTracker other)
	{
		double correction = 0;
		// Uses the same folding as getBearingError; a null target or one within 0.1 gives 0.
		if(other != null && getDistanceTo(other) > 0.1)
		{
			double diff = currentPos.bearingTo(other) - getYawDeg();
			if(diff > 180)
				correction = -360;
			else if(diff < -180)
				correction = 360;
			return diff + correction;
		}
		return 0;
	}

	public int getTimerRemaining(Event timer) {
		Integer ret = pendingTimers.get(timer.ordinal());
		// -1 means no countdown for that timer; 0 shows briefly when one finishes.
		return ret == null ? -1 : ret;
	}
	
	public void clearTimer(Event timer)
	{
		// Removing the entry also cancels a running countdown; the worker notices it after its
		// current one-second sleep.
		pendingTimers.remove(timer.ordinal());
		onStateChanged(timer);
	}

	/**
	 * On a background thread, publishes seconds, seconds-1, down to 1, with an event each,
	 * sleeping one second between them. If the timer is cleared it stops without running step;
	 * otherwise it publishes 0, starts step on another background thread and clears the timer.
	 * With seconds of zero or less, step runs only if an entry for this timer already exists.
	 */
	public void startCountdown(final Event timer, final int seconds, final Runnable step)
	{
		Util.runInBackground(new Runnable() {

			public void run()
			{
				for(int i = seconds; i > 0; i--)
				{
					pendingTimers.put(timer.ordinal(), i);
					onStateChanged(timer);
					try {
						Thread.sleep(1000);
					} catch (Exception e) {
					}
					if(pendingTimers.get(timer.ordinal()) == null)
						return;	//Cancelled
				}
				if(pendingTimers.get(timer.ordinal()) != null)
				{
					pendingTimers.put(timer.ordinal(), 0);	//Show 0 for a moment
					onStateChanged(timer);
					if(step != null)
						Util.runInBackground(step);
					clearTimer(timer);
				}
			}
		});
	}

	/**
	 * Called from setters, countdown threads and the home-fix thread, so implementations may run
	 * on a background thread.
	 */
	abstract void onStateChanged(Event stateChange);

	public boolean setAltitudeRaw(short value)
	{
		if(altitudeRaw != value)
		{
			altitudeRaw = value;
			// The raw value is in tenths, so 123 gives 12.3; returns true only when the raw value
			// changed.
			altitude = value / 10f;
			return true;	//Changed
		}
		return false;
	}
}
