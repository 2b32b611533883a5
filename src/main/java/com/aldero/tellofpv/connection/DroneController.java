/*
 * Handles the drone's control link: each incoming packet's header is parsed and its command id
 * picks a handler, which feeds flight status and log data to the telemetry parser, photo chunks to
 * the downloader, and reported values to the ActionController looked up from TelloApp. Log
 * headers, file sizes, file pieces and file completion are answered with acks, and time requests
 * with the phone's clock. On each connect the camera mode, exposure and stored preferences are
 * sent, then the name, password and region are queried; those replies come back through
 * onControlPacket. sendHeartbeat packs the current sticks into a SEND_STICK packet.
 */
package com.aldero.tellofpv.connection;

import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState;
import com.aldero.tellofpv.control.PositionTracker;
import com.aldero.tellofpv.control.StickControl;
import com.aldero.tellofpv.control.TelloCommand;
import com.aldero.tellofpv.controller.InputMuxer;
import com.aldero.tellofpv.util.PooledByteBuffer;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * The drone's protocol: dispatches the drone's messages to the telemetry parser, the photo
 * downloader and the drone state, and sends the drone's commands, the stored settings and the
 * sticks.
 */
public class DroneController extends ProtocolHandler {

    // Message ids the drone sends.
    private static final short WIFI_MSG = 0x1a;
    private static final short LIGHT_MSG = 0x35;
    private static final short FLIGHT_STATUS = 0x56;
    private static final short LOG_HEADER = 0x1050;
    private static final short LOG_DATA = 0x1051;
    private static final short FILE_SIZE = 0x62;
    private static final short FILE_DATA = 0x63;
    private static final short FILE_DONE = 0x64;
    private static final short TIME_REQUEST = 0x46;
    private static final short SSID_REPLY = 0x11;
    private static final short PASSWORD_REPLY = 0x13;
    private static final short REGION_REPLY = 0x15;

    /**
     * Used both to decode reply text and to encode outgoing SSID, password and region; characters
     * outside ASCII are replaced by the encoder's replacement byte.
     */
    private static final Charset ASCII = Charset.forName("ASCII");

    private final TelloDataParser parser = new TelloDataParser();
    private final PhotoDownloader photoDownloader = new PhotoDownloader();

    // TelloApp creates the drone after this object, so the drone is looked up on use.
    private ActionController drone() {
        return TelloApp.getInstance().getDrone();
    }

    @Override
    public void onControlPacket(Packet packet) {
        // Any exception, such as from a payload shorter than a case reads, is logged by the catch
        // below and the packet dropped.
        try {
            // Must run before packet.command is read; the cases treat index 0 of packet.buffer as
            // the first payload byte.
            packet.parseHeader();
            ByteBuffer b = packet.buffer;
            ActionController drone = drone();
            switch (packet.command) {
                case FLIGHT_STATUS:
                    parser.parseState(b);
                    break;
                case LOG_HEADER:
                    PooledByteBuffer ack = acquireSendData();
                    // The ack is a 0 byte followed by the two bytes at index 0 of the log header.
                    ack.buffer.put((byte) 0).putShort(b.getShort(0)).flip();
                    sendPooled(TelloCommand.ACK_LOG, ack);
                    break;
                case LOG_DATA:
                    parser.parseStream(b);
                    break;
                case WIFI_MSG:
                    drone.setWifiStrength(b.get(0));
                    drone.setWifiInterference(b.get(1) != 0);
                    break;
                case LIGHT_MSG:
                    drone.setLowLight(b.get(0) != 0);
                    break;
                case FILE_SIZE:
                    // The size is read from index 1, skipping the first byte, and the current
                    // roll, altitude, heading and position are captured now, so the photo is
                    // tagged with the pose at the moment its size arrives.
                    photoDownloader.startDownload(b.getInt(1), drone.getRollDeg(), drone.getAltitude(), drone.getHeadingDeg(),
                            PositionTracker.toLocation(drone.getCurrentPos().getPosition()));
                    // The drone gets its file-size ack only after the downloader has been started.
                    sendByte(TelloCommand.ACK_FILE_SIZE, (byte) 0);
                    break;
                case FILE_DATA:
                    // Relative reads advance the position past the id and the group, so onChunk
                    // gets the buffer positioned at the chunk's data.
                    short fileId = b.getShort();
                    int group = b.getInt();
                    photoDownloader.onChunk(fileId, group, b);
                    // A finished photo is handed off at once, so its last group counts as done.
                    if (photoDownloader.isGroupComplete(group) || photoDownloader.isDone()) {
                        PooledByteBuffer piece = acquireSendData();
                        // Ack layout: a 0 byte, the file id, then the group number.
                        piece.buffer.put((byte) 0).putShort(fileId).putInt(group).flip();
                        sendPooled(TelloCommand.ACK_FILE_PIECE, piece);
                    }
                    break;
                case FILE_DONE:
                    PooledByteBuffer done = acquireSendData();
                    // Echoes the file id and the int at index 2, with no leading 0 byte, unlike
                    // the other acks.
                    done.buffer.putShort(b.getShort(0)).putInt(b.getInt(2)).flip();
                    sendPooled(TelloCommand.ACK_FILE_DONE, done);
                    break;
                case TIME_REQUEST:
                    Calendar now = Calendar.getInstance();
                    PooledByteBuffer time = acquireSendData();
                    // Calendar.MONTH counts from 0, so March (2) is sent as 3; the payload is a 0
                    // byte and seven shorts, 15 bytes.
                    time.buffer.put((byte) 0).putShort((short) now.get(Calendar.YEAR))
                            .putShort((short) (now.get(Calendar.MONTH) + 1)).putShort((short) now.get(Calendar.DAY_OF_MONTH))
                            .putShort((short) now.get(Calendar.HOUR_OF_DAY)).putShort((short) now.get(Calendar.MINUTE))
                            .putShort((short) now.get(Calendar.SECOND)).putShort((short) now.get(Calendar.MILLISECOND)).flip();
                    sendPooled(TelloCommand.TIMESTAMP, time);
                    break;
                case SSID_REPLY:
                    drone.setDroneName(replyText(b));
                    break;
                case PASSWORD_REPLY:
                    drone.setWifiPassword(replyText(b));
                    break;
                case REGION_REPLY:
                    drone.setRegionCode(replyText(b));
                    break;
            }
        } catch (Exception ex) {
            Log.w("DroneController", "onControlPacket: " + ex);
        }
    }

    // A reply holds a result byte, then the text.
    private String replyText(ByteBuffer b) {
        // Reads the backing array directly, so the buffer must be array-backed; arrayOffset plus 1
        // skips the result byte, and trim drops trailing NULs and spaces. An empty payload gives a
        // length of -1 and throws.
        return new String(b.array(), b.arrayOffset() + 1, b.limit() - 1, ASCII).trim();
    }

    @Override
    protected void onStateChanged(ConnectionState cs) {
        ActionController drone = drone();
        // Before TelloApp has created the drone, state changes are ignored.
        if (drone == null) return;
        // Recording is requested only while connected and withdrawn on any other state.
        drone.setRecordRequested(cs == ConnectionState.CONNECTED);
        if (cs == ConnectionState.CONNECTED) {
            setVideoMode(drone.isCamMode());
            setBitrate(AppPrefs.getBitrate());
            setExposure(drone.getExposureLevel());
            setJpgQuality(AppPrefs.getJpgQuality());
            setMaxAltitude(AppPrefs.getAltLimit());
            setLowBatteryThreshold(AppPrefs.getLowBattThresh());
            setAttitude(AppPrefs.getMaxAttAngle());
            sendCommand(TelloCommand.QUERY_SSID);
            sendCommand(TelloCommand.QUERY_WIFIPWD);
            sendCommand(TelloCommand.QUERY_REGION);
        }
    }

    @Override
    void onIframeRequested() {
        sendCommand(TelloCommand.REQ_IFRAME);
    }

    /**
     * Four axes of 11 bits each (364..1684, centre 1024: roll, pitch, throttle, yaw) and the fast
     * flag in 6 bytes, then the time of day.
     */
    @Override
    void sendHeartbeat() {
        InputMuxer input = TelloApp.getInstance().getInputHandler();
        StickControl sticks = input == null ? null : input.getControls(false);
        long packed = 0;
        if (sticks != null) {
            // Roll takes bits 0 to 10, pitch 11 to 21, throttle 22 to 32, yaw 33 to 43 and the
            // flag bit 44. axis returns a long, so the shifts past bit 31 do not overflow.
            packed = axis(sticks.getRoll()) | axis(sticks.getPitch()) << 11 | axis(sticks.getThrottle()) << 22
                    | axis(sticks.getYaw()) << 33 | (sticks.isEnabled() ? 1L : 0L) << 44;
        } else {
            // Without sticks every axis is centred at 1024 and the flag bit is 0.
            packed = axis(0) | axis(0) << 11 | axis(0) << 22 | axis(0) << 33;
        }
        Calendar now = Calendar.getInstance();
        PooledByteBuffer pbb = acquireSendData();
        // The low 32 bits go out as an int and bits 32 to 47 as a short, 6 bytes; then hour,
        // minute and second as single bytes and the milliseconds as a short, 11 bytes in all.
        pbb.buffer.putInt((int) packed).putShort((short) (packed >> 32))
                .put((byte) now.get(Calendar.HOUR_OF_DAY)).put((byte) now.get(Calendar.MINUTE))
                .put((byte) now.get(Calendar.SECOND)).putShort((short) now.get(Calendar.MILLISECOND)).flip();
        sendPooled(TelloCommand.SEND_STICK, pbb);
    }

    private static long axis(float value) {
        // Clamps to -1..1 and scales by 660 around 1024: 0.5 gives 1354, -1 gives 364, and 2 is
        // clamped to 1684.
        return Math.round(1024 + 660 * Math.max(-1f, Math.min(1f, value)));
    }

    @Override
    void onCopilotChanged(boolean hasCopilots) {
        // A new viewer's decoder starts with the next key frame.
        if (hasCopilots) requestKeyFrame();
    }

    /**
     * Starts at 0, so the first call of onVideoWithoutDecoder always requests a key frame.
     */
    private long lastDecoderRequest;

    /**
     * Video arrives while the decoder waits for SPS, PPS and a key frame: ask for one, once a
     * second at most.
     */
    public void onVideoWithoutDecoder() {
        // Calls within 1000 ms of the last request do nothing.
        if (System.currentTimeMillis() > lastDecoderRequest + 1000) {
            lastDecoderRequest = System.currentTimeMillis();
            requestKeyFrame();
        }
    }

    public void takeoff() {
        sendCommand(TelloCommand.TAKEOFF);
    }

    /**
     * The drone waits a few seconds to be thrown; the countdown shows that wait.
     */
    public void throwTakeoff() {
        sendCommand(TelloCommand.THROW_TAKEOFF);
        drone().startCountdown(DroneState.Event.TIMER_HANDSTART, 5, null);
    }

    /**
     * Lands.
     */
    public void land() {
        // The same LAND command serves cancelLanding: byte 0 lands, byte 1 cancels.
        sendByte(TelloCommand.LAND, (byte) 0);
    }

    /**
     * Cancels a landing in progress.
     */
    public void cancelLanding() {
        sendByte(TelloCommand.LAND, (byte) 1);
    }

    /**
     * Hand landing: the countdown runs until the drone reports the hand-landing mode.
     */
    public void handLand() {
        sendByte(TelloCommand.LAND_HAND, (byte) 0);
        drone().startCountdown(DroneState.Event.TIMER_HANDLAND, 5, null);
    }

    /**
     * Resets the drone.
     */
    public void reset() {
        sendCommand(TelloCommand.RESET);
    }

    public void flip(TelloCommand.FlipDirection direction) {
        sendByte(TelloCommand.FLIP, direction.code);
    }

    public void takePicture() {
        photoDownloader.restart();
        sendCommand(TelloCommand.TAKE_PIC);
    }

    public void setPhotoName(String name) {
        photoDownloader.setPendingName(name);
    }

    public boolean isPhotoBusy() {
        return photoDownloader.isActive();
    }

    public int getPhotoProgress() {
        return photoDownloader.getProgress();
    }

    /**
     * Cancels the download in progress; true when there was one.
     */
    public boolean cancelPhotoDownload() {
        return photoDownloader.cancelDownload();
    }

    public void setVideoMode(boolean video) {
        // 1 selects video, 0 photo; onStateChanged also calls this on each connect with the
        // drone's camera mode.
        sendByte(TelloCommand.SET_CAM_MODE_VIDEO, (byte) (video ? 1 : 0));
    }

    public void setRecording(boolean recording) {
        sendByte(TelloCommand.SET_RECORDING, (byte) (recording ? 1 : 0));
    }

    /**
     * @param level 0..18, 9 is auto
     */
    public void setExposure(int level) {
        sendByte(TelloCommand.SET_EV, (byte) level);
    }

    /**
     * @param level 0 (auto) .. 5
     */
    public void setBitrate(int level) {
        sendByte(TelloCommand.SET_BITRATE, (byte) level);
    }

    public void setJpgQuality(boolean high) {
        sendByte(TelloCommand.SET_JPG_QUAL, (byte) (high ? 1 : 0));
    }

    public void setAttitude(float degrees) {
        sendFloat(TelloCommand.SET_ATT, degrees);
    }

    public void setLowBatteryThreshold(int percent) {
        sendShort(TelloCommand.SET_LOWBATT, (short) percent);
    }

    /**
     * The altitude limit in metres.
     */
    public void setMaxAltitude(int meters) {
        sendShort(TelloCommand.SET_MAX_ALT, (short) meters);
    }

    public void checkActivation() {
        sendCommand(TelloCommand.QUERY_ACTIVATION_STATE);
    }

    public void calibrateGravity() {
        sendCommand(TelloCommand.CALIBRATION);
    }

    public void configureWifi(String ssid, String password) {
        sendText(TelloCommand.SET_SSID, ssid);
        sendText(TelloCommand.SET_WIFIPWD, password);
        // Reading both values back lets the SSID_REPLY and PASSWORD_REPLY handlers store what the
        // drone now holds.
        sendCommand(TelloCommand.QUERY_SSID);
        sendCommand(TelloCommand.QUERY_WIFIPWD);
    }

    /**
     * @param query whether to read the region back, so that the drone state follows
     */
    public void setRegion(String code, boolean query) {
        sendText(TelloCommand.SET_REGION, code);
        if (query) sendCommand(TelloCommand.QUERY_REGION);
    }

    private void sendText(TelloCommand cmd, String text) {
        PooledByteBuffer pbb = acquireSendData();
        // The text is sent with no length prefix or terminator; flip limits the payload to the
        // text's bytes, so an empty string sends an empty payload.
        pbb.buffer.put(text.getBytes(ASCII)).flip();
        sendPooled(cmd, pbb);
    }
}
