/*
 * Keeps a UDP link to the drone alive as a watchdog task that repeats about once a second, and
 * shares that link with copilot devices on the same network. Each run restarts any dead or flooded
 * worker threads and drops copilots that have gone quiet. It then moves the connection state
 * along: it checks the Wi-Fi subnet, binds the video and control ports, sends a connect request
 * with the video port, and switches to CONNECTED once "conn_ack" comes back. While connected, a
 * heartbeat thread sends every 50 ms, and control packets and video frames are passed to subclass
 * callbacks and copied to registered copilots.
 */
package com.aldero.tellofpv.connection;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.os.Process;
import android.util.Log;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.R;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.WatchDogThread;
import com.aldero.tellofpv.control.TelloCommand;
import com.aldero.tellofpv.util.ByteUtils;
import com.aldero.tellofpv.util.ErrorLogger;
import com.aldero.tellofpv.util.ObjectPool;
import com.aldero.tellofpv.util.PooledByteBuffer;
import com.aldero.tellofpv.util.Util;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract public class ConnectionHandler implements WatchDogThread.WatchDogTask {
    /**
     * remoteAddress is the resolved drone address; localAddress is this device's Wi-Fi address,
     * used for every local bind.
     */
    private InetAddress remoteAddress,localAddress;
    /**
     * Destination of sendControl: the drone address on port 8889, rebuilt whenever remoteAddress
     * changes.
     */
    private InetSocketAddress controlAddress;
    private short controlPort = 6525;
    /**
     * Read once at construction; decides whether dispatchFrame queues frames on asyncFrameThread
     * or calls onVideoData on the caller's thread.
     */
    private boolean asyncVideo = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_ASYNC);
    private VideoHandlerThread asyncFrameThread;
    private SendHandlerThread sendThread;
    public DatagramChannel videoChannel;

    /**
     * Set by requestKeyFrame; copilot keyframe requests that arrive within 500 ms of it are
     * dropped.
     */
    private long lastIframeRequest = 0;


    /**
     * The same bytes are the reply expected from the drone and the reply sent to a newly
     * registered copilot.
     */
    private static final byte CONN_ACK_BYTES[] = "conn_ack".getBytes(Charset.forName("ASCII"));
    /**
     * A connect request is this 9-byte prefix followed by a 2-byte port, 11 bytes in all.
     */
    private static final byte CONN_REQ_PREFIX[] = "conn_req:".getBytes(Charset.forName("ASCII"));

    private WifiManager wifiManager;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Consumes bytes from the buffer's current position, so on a match the position sits just past
     * the signature and the caller can read the next field. A buffer shorter than the signature
     * underflows and yields false.
     */
    private boolean startsWith(ByteBuffer bb, byte[] signature) {
        try {
            for (byte b : signature) {
                if (b != bb.get()) {
                    return false;
                }
            }
            return true;
        } catch (BufferUnderflowException ex) {
            // nop
        }
        return false;
    }

    /**
     * shutdown and cleanup handler threads
     */
    private void shutdown() {
        // Each resource is closed in its own try, so a null field or a failing close does not stop
        // the rest. Nulled fields make the start methods build fresh ones on a later run.
        try { sendThread.quit(); } catch (Exception ex) { }
        sendThread = null;

        try { asyncControlThread.quit(); } catch (Exception ex) { }
        asyncControlThread = null;

        try { asyncFrameThread.quit(); } catch (Exception ex) { }
        asyncFrameThread = null;

        try { videoReceiver.stopReceiving(); } catch (Exception ex) { }
        videoReceiver = null;

        // The lock object itself is kept; run() acquires it again when it is not held.
        try { multicastLock.release(); } catch (Exception ex) { }

        try {
            controlChannel.close();
            controlChannel.socket().close();
        } catch (Exception ex) { }
        controlChannel = null;

        // copilots
        try {
            copilotChannel.close();
            copilotChannel.socket().close();
        } catch (Exception ex) { }
        copilotChannel = null;

        try {
            copilotSendChannel.close();
            copilotSendChannel.socket().close();
        } catch (Exception ex) { }
        copilotSendChannel = null;

        copilots.clear();

        try {
            videoChannel.close();
            videoChannel.socket().close();
        } catch (Exception ex) { }
        videoChannel = null;

    }

    private Thread heartbeatThread;
    /**
     * Only one heartbeat thread is kept. It runs while the state is CONNECTED and stop() has not
     * been called, and any exception other than an interrupt ends it; the next watchdog pass
     * restarts it while the link is alive.
     */
    private void startHeartbeat() {
        if (heartbeatThread == null || !heartbeatThread.isAlive()) {
            heartbeatThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean stop = false;
                    while (!stop && state == ConnectionState.CONNECTED && !stopped) {
                        try {
                            sendHeartbeat();
                            // Bitrate and frame rate are folded in about once a second, so the
                            // receiver counters cover roughly one second of video each time.
                            if (System.currentTimeMillis() - lastBitrateUpdate > 1000L) {
                                updateBitrate();
                                lastBitrateUpdate = System.currentTimeMillis();
                            }
                            Thread.sleep(50);
                        } catch (InterruptedException iex) {
                        } catch (Exception ex) {
                            stop = true;
                        }
                    }
                    Log.w ("ConnectionHandler", "HeartbeatThread died");
                }
            });
            heartbeatThread.setName("HeartbeatThread");
            heartbeatThread.setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_HEARTBEAT));
            heartbeatThread.start();
        }
    }

    private long debugCheckTime = 0;
    private ApplicationInfo appInfo = null;
    // kills the app when it is debuggable or a debugger is attached, 25 s after the first check
    private void checkDebugger() {
        // The first call only records the time and loads the package info; later calls do the
        // check once 25 s have passed since then.
        if (debugCheckTime == 0) {
            debugCheckTime = System.currentTimeMillis();
            try {
                PackageManager packageManager = TelloApp.getInstance().getPackageManager();
                appInfo = packageManager.getApplicationInfo(TelloApp.getInstance().getPackageName(), 0);
            } catch (Exception ex) {
            }
            return;
        }
        if (System.currentTimeMillis() - debugCheckTime > 25000) {
            try {
                if ((appInfo != null && (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) || Debug.isDebuggerConnected()) {
                        Process.killProcess(Process.myPid());
                }
            } catch (Exception ex) {
            }

        }
    }

    /**
     * Runs off the calling thread through Util.runInBackground with a 200 ms timeout; its only
     * effect is the flag that isReachable returns.
     */
    Runnable reachabilityCheck = new Runnable() {
        @Override
        public void run() {
            if (remoteAddress != null) {
                try {
                    reachable = remoteAddress.isReachable(200);
                } catch (Exception ex) {
                    reachable = false;
                }
            }
        }
    };

    private void scheduleReachability() {
        Util.runInBackground(reachabilityCheck);
    }

    private int retryCount = 2;
    private short videoPort = 7777;
    /**
     * Tries ports from 7777 upward until a bind succeeds; if 7777 and 7778 are busy it returns
     * 7779. It throws once the port reaches 7878, so 101 ports are tried, and errors other than
     * BindException propagate at once.
     */
    private short bindVideoPort() throws IOException {
        videoChannel = DatagramChannel.open();
        videoChannel.configureBlocking(true);
        short port = 7777;
        boolean fail;
        do {
            fail = false;
            try {
                videoChannel.socket().bind(new InetSocketAddress(localAddress, port));
            } catch (BindException ex) {
                fail = true;
                port++;
            }
            if (port - 7777 > 100)
                throw new BindException("Failed to allocate video port");
        } while (fail);
        videoChannel.socket().setSoTimeout(200);

        return port;
    }

    /**
     * Resolves the address string kept in preferences; run() compares its first three bytes with
     * the device's own address.
     */
    private InetAddress resolveTelloAddress() throws UnknownHostException {
        return InetAddress.getByName(AppPrefs.getTelloIp());
    }

    /**
     * Called by forwardToCopilots after the copies have gone to copilots, either on the control
     * receiver thread or through the async control queue.
     */
    abstract public void onControlPacket(Packet packet);

    private VideoReceiver videoReceiver;

    /**
     * handles received control packets asynchronously
     */
    private ReceiveHandlerThread asyncControlThread;
    private Thread controlReceiverThread;
    private boolean asyncControl = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_ASYNC_CONTROL);
    /**
     * Volatile because every worker loop polls it from its own thread; stop() sets it and resume()
     * clears it.
     */
    private volatile boolean stopped = false;

    /**
     * Same search as bindVideoPort over 6525 to 6725 (201 ports); it throws when the port reaches
     * 6726.
     */
    protected short bindControlPort() throws IOException {
        controlChannel = DatagramChannel.open();
        controlChannel.configureBlocking(true);
        short port = 6525;
        boolean fail;
        do {
            fail = false;
            try {
                controlChannel.socket().bind(new InetSocketAddress(localAddress, port));
            } catch (BindException ex) {
                fail = true;
                port++;
            }
            if (port - 6525 > 200)
                throw new BindException("Failed to allocate control port");
        } while (fail);
        controlChannel.socket().setSoTimeout(200);

        return port;
    }

    protected synchronized void startSendThread() {
        // Synchronized so concurrent callers cannot start two threads; a new thread replaces one
        // that is missing, dead or reported flooded.
        if (sendThread == null || !sendThread.isAlive() || sendThread.isFlooded()) {
            sendThread = new SendHandlerThread(this);
            sendThread.start();
        }
    }
    /**
     * Lists the last address byte of this device and of each copilot; for example, own .2 with one
     * copilot at .3 gives "Me: #2 CP: #3". Returns an empty string when there are no copilots or
     * no local address yet.
     */
    public String describeCopilots() {
        if ((copilots.size() > 0) && localAddress != null) {
            StringBuffer sb = new StringBuffer();
            byte[] ip = localAddress.getAddress();
            sb.append("Me: #");
            sb.append(ip[3]);
            sb.append(" CP:");
            for (CopilotPeer peer : copilots.values()) {
                sb.append(" #");
                sb.append(peer.getIpBytes()[3]);
            }
            return sb.toString();
        }
        return "";
    }

    private DatagramChannel controlChannel;

    /**
     * Starts the optional async control thread and the single receiver thread, each only when it
     * is missing or dead (or flooded, for the async one).
     */
    protected synchronized void startControlReceiver() {
        if (asyncControl) {
            if (asyncControlThread == null || !asyncControlThread.isAlive() || asyncControlThread.isFlooded()) {
                asyncControlThread = new ReceiveHandlerThread(this);
                asyncControlThread.start();
            }
        }

        if (controlReceiverThread == null || !controlReceiverThread.isAlive()) {
            Runnable controlReceiver = new Runnable() {
                @Override
                public void run() {
                    // Each datagram is received into a pooled holder; the holder goes back to the
                    // pool after handling unless it was handed to the async queue.
                    ObjectPool packetPool = ObjectPool.create();
                    boolean stop = false;
                    while (!stop && !stopped) {
                        // Before run() has bound the control port, or after shutdown, the loop
                        // polls every 100 ms instead of failing.
                        if (controlChannel == null || !controlChannel.isOpen()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                // nop
                            }
                            continue;
                        }

                        try {
                            ObjectPool ph = packetPool.obtain();
                            ByteBuffer bb = ph.item.buffer;
                            // If run() closes the channel to rebind it, the blocked receive ends
                            // with AsynchronousCloseException; that is ignored, and the loop waits
                            // for the new channel.
                            controlChannel.receive(bb);
                            ((Buffer) bb).flip();
                            if (bb.remaining() > 0) {
                                switch (state) {
                                    case CONNECTING:
                                        // Only the first 8 bytes are compared, so "conn_ack"
                                        // followed by extra bytes still matches, while a shorter
                                        // datagram gives a shorter array that can never be equal.
                                        byte checkArray[] = new byte[Math.min(bb.remaining(), CONN_ACK_BYTES.length)];
                                        bb.get(checkArray, 0, checkArray.length);
                                        if (Arrays.equals(checkArray, CONN_ACK_BYTES)) {
                                            markActivity();
                                            setState(ConnectionState.CONNECTED);
                                        }
                                        break;
                                    case CONNECTED:
                                        // Every datagram received while connected refreshes
                                        // lastReceiveTime; this is what keeps isLinkAlive true.
                                        markActivity();
                                        if (asyncControl) {
                                            // the queued holder is not released here
                                            asyncControlThread.enqueue(ph);
                                            // The continue skips the release below, because the
                                            // async thread now owns the holder.
                                            continue;
                                        }
                                        // Without async control, copilot forwarding and
                                        // onControlPacket both run on this receiver thread.
                                        forwardToCopilots(ph.item);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            ph.release();
                        } catch (SocketTimeoutException | AsynchronousCloseException ignored) {
                            // nop
                        } catch (Exception ex) {
                            ErrorLogger.reportError(ex);
                            // Any other failure is reported and ends the thread; the next watchdog
                            // pass starts a new one because this one is no longer alive.
                            stop = true;
                        }
                    }
                    Log.w ("ConnectionHandler", "Control receiver thread died");
                }
            };

            controlReceiverThread = new Thread(controlReceiver);
            controlReceiverThread.setName("ControlReceiver");
            controlReceiverThread.setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_CONTROL_RECEIVER));
            controlReceiverThread.start();
        }
    }

    private int connectCount = 0;
    public DatagramChannel copilotChannel, copilotSendChannel;
    /**
     * Set by setState(DISCONNECTED) to end the copilot loop; it is cleared again when a receiver
     * starts and when one exits.
     */
    private boolean copilotStopRequested = false;

    private Thread copilotThread;
    /**
     * Runs only while the drone link is alive and the local address is known. It listens on local
     * port 8889 for copilots and opens a non-blocking channel for sending video to them, so a send
     * with no buffer room returns instead of waiting.
     */
    protected synchronized void startCopilotReceiver() {
        if (isLinkAlive() && localAddress != null) {
            if (copilotChannel == null ) {
                try {
                    copilotChannel = DatagramChannel.open();
                    copilotChannel.configureBlocking(true);
                    copilotChannel.socket().bind(new InetSocketAddress(localAddress, 8889));
                    copilotChannel.socket().setSoTimeout(200);

                    copilotSendChannel = DatagramChannel.open();
                    copilotSendChannel.configureBlocking(false);

                } catch (BindException ex) {
                    Log.w("ConnectionHandler", "start CopiloteReceiver: slave port 8889 already in use", ex);
                    try { copilotChannel.close(); } catch (IOException ignored) { }
                    copilotChannel = null;
                } catch (IOException ex) {
                    ex.printStackTrace();
                    // the half-made channel is closed; the next watchdog cycle tries again
                    try { copilotChannel.close(); } catch (Exception ignored) { }
                    copilotChannel = null;
                }
            }

            // without a channel no receiver starts; the next watchdog cycle tries again
            if (copilotChannel != null && (copilotThread == null || !copilotThread.isAlive())) {
                copilotStopRequested = false;
                Runnable copilotReceiver = new Runnable() {

                    @Override
                    public void run() {
                        // Wraps CONN_ACK_BYTES directly; the clear/put/flip below copies the array
                        // onto itself, so the reply content never changes.
                        ByteBuffer signaturePacket = ByteBuffer.wrap(CONN_ACK_BYTES);
                        // One packet object is reused for every datagram and reset before each
                        // receive.
                        Packet activityPacket = new Packet();
                        boolean stop = false;
                        while (!stop && !stopped && !copilotStopRequested) {
                            try {
                                activityPacket.reset();
                                InetSocketAddress peer = (InetSocketAddress) copilotChannel.receive(activityPacket.buffer);
                                ((Buffer) activityPacket.buffer).flip();
                                if (peer != null) {
                                    CopilotPeer copilot = copilots.get(peer);
                                    if (copilot == null) {
                                        // new copilot - register if there is room
                                        if ((copilots.size() < AppPrefs.getMaxCopilots())
                                                && activityPacket.buffer.remaining() == CONN_REQ_PREFIX.length + 2 // 2 bytes for port
                                                && startsWith(activityPacket.buffer, CONN_REQ_PREFIX)) {
                                            // startsWith has left the position after the prefix,
                                            // so this reads the copilot's video port.
                                            short peerPort = activityPacket.buffer.getShort();
                                            // The copilot gets the listening channel for control
                                            // replies and the non-blocking channel for video.
                                            copilot = new CopilotPeer(copilotChannel, copilotSendChannel, peer, peerPort);
                                            copilots.put(peer, copilot);
                                            // Copilot listeners hear only the 0-to-1 change here;
                                            // run() reports the change back to none when timeouts
                                            // empty the map.
                                            if (copilots.size() == 1) {
                                                // only notify for the first copilot
                                                onCopilotChanged(true);
                                            }

                                            // send confirmation signature
                                            ((Buffer) signaturePacket).clear();
                                            signaturePacket.put(CONN_ACK_BYTES);
                                            ((Buffer) signaturePacket).flip();
                                            copilotChannel.send(signaturePacket, peer);
                                            Util.toastResource(R.string.copilot_connected);
                                        }
                                    } else {
                                        // verify header
                                        try {
                                            // For a known peer the datagram is parsed; a malformed
                                            // header is ignored, and the command checks below use
                                            // whatever value parsing left.
                                            activityPacket.parseHeader();
                                        } catch (IllegalArgumentException iae) {
                                            // malformed headers are ignored
                                        }
                                        if (activityPacket.command == TelloCommand.REQ_IFRAME.commandId) {
                                           // Keyframe requests are rate-limited: with the last
                                           // request at t=1000 ms, a copilot request at 1300 is
                                           // dropped and one at 1501 goes through.
                                           if (System.currentTimeMillis() > lastIframeRequest + 500)
                                                requestKeyFrame();
                                        } else if (activityPacket.command <= 0) {
                                            // Commands of zero or less skip touch(), so such
                                            // datagrams do not keep the copilot from timing out.
                                            continue;
                                        }
                                        copilot.touch();

                                    }
                                }
                            } catch (SocketTimeoutException ignored) {
                            } catch (AsynchronousCloseException ignored) {
                                // Closing the channel, as setState(DISCONNECTED) does, wakes the
                                // blocked receive with this exception and ends the thread.
                                stop = true;
                            } catch (Exception ex) {
                                ErrorLogger.reportError(ex);
                                stop = true;
                            }
                        }
                        Log.w ("ConnectionHandler", "CopilotReceiver thread died");
                        copilotStopRequested = false;
                    }
                };
                copilotThread = new Thread(copilotReceiver);
                copilotThread.setName("CopilotReceiver");
                copilotThread.setPriority(AppPrefs.getIntWithDefault(AppPrefs.PrefKey.EXPT_COPILOT_RECEIVER));
                copilotThread.start();
            }
        }
    }
    /**
     * Like the other start methods, this only replaces threads that are missing or dead, or
     * flooded for the async frame thread.
     */
    protected synchronized void startWorkers() {
        if (asyncVideo) {
            if (asyncFrameThread == null || !asyncFrameThread.isAlive() || asyncFrameThread.isFlooded()) {
                asyncFrameThread = new VideoHandlerThread(this);
                asyncFrameThread.start();
            }
        }
        if (videoReceiver == null || !videoReceiver.isAlive()) {
            videoReceiver = new VideoReceiver(this);
            videoReceiver.start();
        }
    }

    public int getBitrateKbps() {
        // bitrateBytes is a smoothed byte count per second; 131072 bytes gives 131072 * 8 / 1024 =
        // 1024 kbps.
        return bitrateBytes * 8 / 1024;
    }

    public int getFrameRate() {
        return frameRate;
    }

    private int bitrateBytes;
    private int frameRate;

    private long lastBitrateUpdate, lastReceiveTime;

    public int getCorruptFrameCount() {
       return videoReceiver == null ? 0 : videoReceiver.corruptFrameCount;
    }
    /**
     * Needs both the CONNECTED state and a datagram within the last second, so a silent link reads
     * as not connected before the watchdog changes the state.
     */
    public boolean isConnected() { return state == ConnectionState.CONNECTED && isLinkAlive(); }

    public void stop() {
        // The flag is set before shutdown so worker loops exit; resume() only clears it, and the
        // next watchdog pass rebuilds the threads.
        stopped = true;
        shutdown();
    }

    public void resume() {
        stopped = false;
    }

    protected void markActivity() {
        lastReceiveTime = System.currentTimeMillis();
    }

    private boolean isLinkAlive() {
        // Besides received control datagrams, run() marks activity right after a connect request.
        // A request with no ack therefore leaves CONNECTING for DISCONNECTED on the next pass,
        // about a second later.
        return System.currentTimeMillis() - lastReceiveTime < 1000L;
    }

    // averages the receiver counters of the last second into the displayed values
    private void updateBitrate() {
        if (videoReceiver != null) {
            // Each update averages the old value with the latest count: a previous 30 fps and 20
            // new frames give 25. The counters are then zeroed for the next second.
            frameRate = (frameRate + videoReceiver.frameCount) / 2;
            bitrateBytes = (bitrateBytes + videoReceiver.bytesReceived) / 2;
            videoReceiver.bytesReceived = 0;
            videoReceiver.frameCount = 0;
        }
    }

    public boolean hasCopilots() {
        return copilots.size() > 0;
    }

    /**
     * UNKNOWN is the initial state. NO_TELLO_WIFI means Wi-Fi is off or on another subnet.
     * DISCONNECTED follows a lost link or a connect attempt that got no reply.
     */
    public enum ConnectionState {
        UNKNOWN,
        NO_TELLO_WIFI,
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    private volatile ConnectionState state = ConnectionState.UNKNOWN;
    /**
     * Called after the new state is stored, on whichever thread changed it.
     */
    protected abstract void onStateChanged(ConnectionState cs);

    public ConnectionState getState() {
        return state;
    }
    private boolean reachable = false;
    public boolean isReachable() {
        return reachable;
    }

    @SuppressLint("WifiManagerLeak")
    @Override
    public void run() {
        try {
            startWorkers();
            startControlReceiver();
            startSendThread();
            startCopilotReceiver();

            // clean up expired copilots
            if (!copilots.isEmpty()) {
                // The map is a ConcurrentHashMap, so removing entries while iterating its keys is
                // allowed.
                for (InetSocketAddress key : copilots.keySet()) {
                    CopilotPeer p = copilots.get(key);
                    if (p.isTimedOut()) {
                        copilots.remove(key);
                        Util.toastResource(R.string.copilot_disconnected);
                    }
                }
                if (copilots.isEmpty()) {
                    onCopilotChanged(false);
                }
            }
            Thread.yield();

            // CONNECTED with a live link keeps the heartbeat running; a silent link drops to
            // DISCONNECTED. Any state other than CONNECTED or CONNECTING starts a new connection
            // attempt below.
            if (state == ConnectionState.CONNECTED) {
                if (isLinkAlive()) {
                    startHeartbeat();
                } else {
                    setState(ConnectionState.DISCONNECTED);
                }
            } else if (state == ConnectionState.CONNECTING) {
                if (!isLinkAlive()) {
                    setState(ConnectionState.DISCONNECTED);
                }
            } else {

        if (wifiManager == null) {
            wifiManager = (WifiManager)TelloApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        if (!wifiManager.isWifiEnabled()) {
            setState(ConnectionState.NO_TELLO_WIFI);
        } else {
        InetAddress newAddress = resolveTelloAddress();
        byte[] addressBytes = newAddress.getAddress();
        // The device's own IPv4 address comes from the current Wi-Fi connection as an int and is
        // turned into 4 bytes by ByteUtils.writeInt for the subnet check.
        WifiInfo info = wifiManager.getConnectionInfo();
        int ip = info.getIpAddress();
        byte[] ipBytes = new byte[4];
        ByteUtils.writeInt(ipBytes, 0, ip);

        // Tello address and own address must share the first three bytes
        if (addressBytes[0] != ipBytes[0] || addressBytes[1] != ipBytes[1] || addressBytes[2] != ipBytes[2]) {
            // wrong Wifi
            setState(ConnectionState.NO_TELLO_WIFI);
        } else {

        // ok, we are connected to the right wifi!
        if (multicastLock == null) {
            multicastLock = wifiManager.createMulticastLock("make broadcast work");
            // The lock is reference-counted but acquired only when not already held, so one
            // acquire stays outstanding until shutdown releases it.
            multicastLock.setReferenceCounted(true);
        }
        if (multicastLock != null && !multicastLock.isHeld()) {
            multicastLock.acquire();
        }
        localAddress = InetAddress.getByAddress(ipBytes);


        // The video port is bound once and kept across reconnects; its number goes out in every
        // connect request.
        if (videoChannel == null || !videoChannel.isOpen()) {
            videoPort = bindVideoPort();
        }

        // The control port is rebound only when the drone address changes or the channel is gone.
        // The old channel is closed first, which frees its port and wakes the control receiver.
        if (!newAddress.equals(remoteAddress) || controlChannel == null || !controlChannel.isOpen()) {
            remoteAddress = newAddress;

            if (controlChannel != null && controlChannel.isOpen()) {
                controlChannel.close();
            }
            controlAddress = new InetSocketAddress(remoteAddress, 8889);
            controlPort = bindControlPort();
        }

        scheduleReachability();
        // The state must be CONNECTING before the request, because sendControl drops sends in any
        // other state; markActivity then gives the ack about one second.
        setState(ConnectionState.CONNECTING);
        sendConnectRequest(videoPort);
        markActivity();
        }
        }
            }

            checkDebugger();
        } catch (Exception ex) {
            ErrorLogger.reportError(ex);
        }
    }

    /**
     * Buffers are dropped when no send thread exists yet.
     */
    void enqueueSend(PooledByteBuffer buffer) {
        if (sendThread != null) {
            sendThread.enqueue(buffer);
        }
    }
    /**
     * dispatchFrame passes the pooled buffer's capacityLimit field as the nalType argument.
     */
    abstract void onVideoData(int nalType, ByteBuffer data);

    protected void dumpPacket(String source, ByteBuffer bb, boolean log) {
        // len is taken before the rewind, so the dump starts at index 0 for the original remaining
        // count. With position 4 and limit 10, it prints length 10 and bytes 0 to 5, leaving the
        // position moved.
        int len = bb.remaining();

        ((Buffer) bb).rewind();
        StringBuffer sb = new StringBuffer();
        sb.append("Received ");
        sb.append(source);
        sb.append(" Len: ");
        sb.append(bb.remaining());
        sb.append(" Data: ");
        for (int i = 0; bb.hasRemaining() && i < len; i++) {
            byte b = bb.get();
            sb.append(i);
            sb.append(": " + b + " (" + ByteUtils.toBinaryString(b) + ") ");
        }
        if (log)
            Log.d("ConnectionHandler", sb.toString());
    }

    @Override
    public long getDelay() {
        // The watchdog waits this many milliseconds between calls to run().
        return 1000;
    }

    public void setState(ConnectionState state) {
        // Setting the current state again does nothing. For DISCONNECTED, a null copilot channel
        // throws into the empty catch and skips the later steps. For CONNECTED, sendThread must
        // already exist; run() starts it before any ack can be handled.
        if (this.state != state) {
            switch (state) {
                case DISCONNECTED:
                    try {
                        copilotStopRequested = true;
                        copilots.clear();
                        copilotSendChannel.close();
                        copilotSendChannel = null;
                        copilotChannel.close();
                        copilotChannel = null;
                    } catch (Exception ex) {
                    }
                    break;
                case CONNECTED:
                    sendThread.cancelPending();
                    startHeartbeat();
                    connectCount++;
                    break;
            }
            this.state = state;
            // The listener runs only after the side effects above and after the new state is
            // stored.
            onStateChanged(state);
        }
    }
    private Map<InetSocketAddress,CopilotPeer> copilots = new ConcurrentHashMap<>();

    public void forwardToCopilots(Packet packet) {
        // Timed-out peers are skipped but stay in the map until run() removes them.
        for (CopilotPeer copilot : copilots.values()) {
            if (!copilot.isTimedOut()) {
                copilot.sendToControl(packet.buffer);
                ((Buffer) packet.buffer).rewind();
            }
        }
        onControlPacket(packet);
    }

    public void dispatchFrame(PooledByteBuffer buffer) {
        if (asyncVideo) {
            // In async mode the frame thread takes ownership of the buffer; otherwise it is
            // released here once onVideoData returns.
            asyncFrameThread.enqueue(buffer);
        } else {
            onVideoData(buffer.capacityLimit, buffer.buffer);
            buffer.release();
        }
    }
    public final void requestKeyFrame() {
        // Records the time used by the copilot receiver's 500 ms throttle before the subclass
        // sends the request.
        lastIframeRequest = System.currentTimeMillis();
        onIframeRequested();
    }
    abstract void onIframeRequested();

    // send buffer to the Tello control address
    protected void sendControl(ByteBuffer buffer) {
        // Sends are dropped unless a connection is being made or is up. Socket errors are only
        // printed, while other failures go to ErrorLogger.
        if (state != ConnectionState.CONNECTING && state != ConnectionState.CONNECTED) {
            Log.w("ConnectionHandler", "sendBuffer ignored in state " + state);
            return;
        }
        try {
            controlChannel.send(buffer, controlAddress);
        } catch (SocketException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ErrorLogger.reportError(ex);
        }
    }

    abstract void onReset();

    abstract void sendHeartbeat();

    protected void sendConnectRequest(short port) {
        // The buffer holds the prefix and the port, little-endian. Port 7777 (0x1E61) becomes
        // bytes 0x61 0x1E, and flip limits the datagram to 11 bytes, which matches what copilots
        // must send.
        ByteBuffer connectBuffer = ByteBuffer.allocate(50).order(ByteOrder.LITTLE_ENDIAN);

        connectBuffer.put(CONN_REQ_PREFIX).putShort(port);
        ((Buffer) connectBuffer).flip();
        sendControl(connectBuffer);
    }

    public void broadcastToCopilots(ByteBuffer frame) {
        for (CopilotPeer copilot : copilots.values()) {
            Thread.yield();
            if (!copilot.isTimedOut()) {
                // sendToVideo rewinds the frame first, so each copilot receives it from the start.
                copilot.sendToVideo(frame);
            }
        }
    }

    abstract void onCopilotChanged(boolean hasCopilots);

    public void setIFramePeriod(int value) {
            // Ignored when no video receiver exists yet.
            if (videoReceiver != null) {
                videoReceiver.setIFramePeriod(value);
            }
    }

}
