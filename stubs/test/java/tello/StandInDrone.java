package tello;

import com.aldero.tellofpv.util.Checksum;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/**
 * Stand-in for the drone itself. The drone is a device, so this is not a rebuilt drone: it is a
 * small UDP server on a 127.0.0.x address, port 8889, that speaks the drone's framing (0xCC,
 * length, CRC-8, type, id, sequence, payload, CRC-16) closely enough for the app's link,
 * telemetry, photo and video code to run against it. It answers conn_req with conn_ack and
 * learns the app's video port; sends flight status ten times a second and log data with
 * position, velocity and attitude (leaning with the sticks); takes off, lands, hand-lands and flips on command and moves
 * by the stick packets (a plain integration); answers TAKE_PIC with a small JPEG made in code
 * through the file size / chunk / done exchange and its acks; streams H.264 NAL units in the
 * app's video framing (SPS 14 bytes, PPS 8 bytes with their start codes, then an IDR and P
 * frames), repeats SPS, PPS and IDR on REQ_IFRAME and drops a fragment when told to; answers
 * the SSID, password and region queries with what it was last set to.
 * <p>
 * Start: {@code new StandInDrone("127.0.0.1").start()}; the app finds it through its TELLO_IP
 * setting. {@link #setAnswering(boolean)} false makes it fall silent, like a lost link.
 */
public class StandInDrone {
    public static final int PORT = 8889;

    // message ids the drone sends
    private static final int WIFI = 0x1a, LIGHT = 0x35, STATUS = 0x56, LOG_HEADER = 0x1050, LOG_DATA = 0x1051,
            FILE_SIZE = 0x62, FILE_DATA = 0x63, FILE_DONE = 0x64;
    // commands the app sends
    private static final int REQ_IFRAME = 0x25, STICK = 0x50, TAKEOFF = 0x54, LAND = 0x55, THROW_TAKEOFF = 0x5d,
            LAND_HAND = 0x5e, FLIP = 0x5c, TAKE_PIC = 0x30, QUERY_SSID = 0x11, SET_SSID = 0x12, QUERY_PWD = 0x13,
            SET_PWD = 0x14, QUERY_REGION = 0x15, SET_REGION = 0x16;

    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0x80, 0x1e, (byte) 0x95, (byte) 0xa0, 0x50, 0x05, (byte) 0xba, 0x10};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};

    private final InetSocketAddress address;
    private DatagramSocket socket;
    private volatile boolean running;
    private volatile boolean answering = true;
    private volatile InetSocketAddress app;
    private volatile InetSocketAddress video;

    // flight state, in metres, degrees and seconds; x is forward at start, y to the right
    private float x, y, height, yaw, vx, vy, vz;
    private boolean flying, landing;
    private int flyMode = 1, battery = 87, flightTenths, climbTicks;
    private final float[] sticks = new float[4];

    private final Map<Integer, byte[]> received = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> counts = new ConcurrentHashMap<>();
    private final BlockingQueue<int[]> fileAcks = new LinkedBlockingQueue<>();
    private volatile String ssid = "TELLO-STANDIN", password = "", region = "EU";
    private volatile int photosServed;
    private volatile boolean photoBusy, keyFrameWanted = true, dropFragment;
    private int seq, videoSeq, tick, fileId;

    public StandInDrone(String ip) {
        address = new InetSocketAddress(ip, PORT);
    }

    public void start() throws Exception {
        socket = new DatagramSocket(address);
        socket.setSoTimeout(100);
        running = true;
        Thread receiver = new Thread(this::receiveLoop, "StandInDrone-receive");
        receiver.setDaemon(true);
        receiver.start();
        Thread ticker = new Thread(() -> {
            while (running) {
                sleep(100);
                if (answering && app != null) tick();
            }
        }, "StandInDrone-tick");
        ticker.setDaemon(true);
        ticker.start();
    }

    public void stop() {
        running = false;
        socket.close();
    }

    /** false: the drone neither answers nor sends, like a lost link. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The next video frame sent in several fragments loses its second one, as on a poor link. */
    public void dropVideoFragment() {
        dropFragment = true;
    }

    public synchronized void setBattery(int percent) {
        battery = percent;
    }

    public boolean isLinked() {
        return app != null;
    }

    public synchronized float getX() {
        return x;
    }

    public synchronized float getY() {
        return y;
    }

    public synchronized float getHeight() {
        return height;
    }

    public synchronized float getYaw() {
        return yaw;
    }

    public synchronized boolean isFlying() {
        return flying;
    }

    public synchronized int getFlyMode() {
        return flyMode;
    }

    /** The flight mode it reports from now on; in the air 1 means no VPS, 6 hovering with VPS. */
    public synchronized void setFlyMode(int mode) {
        flyMode = mode;
    }

    /** The last sticks received, -1..1: roll, pitch, throttle, yaw. */
    public synchronized float[] getSticks() {
        return sticks.clone();
    }

    public int getPhotosServed() {
        return photosServed;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getRegion() {
        return region;
    }

    /** The payload of the last packet with this command id, or null. */
    public byte[] received(int command) {
        return received.get(command);
    }

    public int count(int command) {
        return counts.getOrDefault(command, 0);
    }

    private void receiveLoop() {
        byte[] buf = new byte[2048];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                if (answering) onDatagram(Arrays.copyOf(p.getData(), p.getLength()), (InetSocketAddress) p.getSocketAddress());
            } catch (SocketTimeoutException ignored) {
            } catch (Exception ex) {
                if (running) ex.printStackTrace();
            }
        }
    }

    private void onDatagram(byte[] d, InetSocketAddress from) throws Exception {
        String text = new String(d, StandardCharsets.US_ASCII);
        if (text.startsWith("conn_req:") && d.length >= 11) {
            app = from;
            video = new InetSocketAddress(from.getAddress(), (d[9] & 0xff) | (d[10] & 0xff) << 8);
            keyFrameWanted = true;
            send(Arrays.copyOf("conn_ack:xx".getBytes(StandardCharsets.US_ASCII), 11), from);
            send(packet(0x88, LOG_HEADER, new byte[]{1, 0, 0}), from);
            return;
        }
        if (d.length < 11 || (d[0] & 0xff) != 0xcc) return;
        int cmd = (d[5] & 0xff) | (d[6] & 0xff) << 8;
        byte[] payload = Arrays.copyOfRange(d, 9, d.length - 2);
        received.put(cmd, payload);
        counts.merge(cmd, 1, Integer::sum);
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        synchronized (this) {
            switch (cmd) {
                case STICK:
                    long packed = (b.getInt(0) & 0xffffffffL) | (long) (b.getShort(4) & 0xffff) << 32;
                    for (int i = 0; i < 4; i++) sticks[i] = (((packed >> (11 * i)) & 0x7ff) - 1024) / 660f;
                    break;
                case TAKEOFF:
                case THROW_TAKEOFF:
                    if (!flying) {
                        flying = true;
                        flyMode = 11;
                        climbTicks = 10;
                        flightTenths = 0;
                    }
                    break;
                case LAND:
                    landing = flying && payload[0] == 0;
                    flyMode = landing ? 12 : flying ? 6 : 1;
                    break;
                case LAND_HAND:
                    landing = flying;
                    if (flying) flyMode = 12;
                    break;
            }
        }
        switch (cmd) {
            case REQ_IFRAME:
                keyFrameWanted = true;
                break;
            case TAKE_PIC:
                if (!photoBusy) {
                    photoBusy = true;
                    Thread t = new Thread(this::servePhoto, "StandInDrone-photo");
                    t.setDaemon(true);
                    t.start();
                }
                break;
            case FILE_SIZE:
            case FILE_DATA:
            case FILE_DONE:
                fileAcks.add(new int[]{cmd, payload.length >= 7 ? b.getInt(3) : -1});
                break;
            case SET_SSID:
                ssid = new String(payload, StandardCharsets.US_ASCII);
                break;
            case SET_PWD:
                password = new String(payload, StandardCharsets.US_ASCII);
                break;
            case SET_REGION:
                region = new String(payload, StandardCharsets.US_ASCII);
                break;
            case QUERY_SSID:
                reply(QUERY_SSID, ssid);
                break;
            case QUERY_PWD:
                reply(QUERY_PWD, password);
                break;
            case QUERY_REGION:
                reply(QUERY_REGION, region);
                break;
        }
    }

    private void reply(int cmd, String text) throws Exception {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        byte[] p = new byte[t.length + 1];
        System.arraycopy(t, 0, p, 1, t.length);
        send(packet(0x88, cmd, p), app);
    }

    private void tick() {
        try {
            ByteBuffer status = le(24);
            ByteBuffer log = le(1 + 87 + 98);
            synchronized (this) {
                integrate(0.1f);
                status.putShort((short) (height * 10)).putShort((short) 0).putShort((short) 0)
                        .putShort((short) (Math.hypot(vx, vy) * 10)).putShort((short) flightTenths)
                        .put((byte) 0).put((byte) 0).put((byte) battery).putShort((short) 0).putShort((short) 0)
                        .put((byte) ((flying ? 1 : 0) | (battery <= 20 ? 2 : 0) | (flying && flyMode == 6 ? 4 : 0)))
                        .put((byte) flyMode);
                // position record, then attitude and velocity record; counter byte 0: no XOR
                log.put((byte) 0).put((byte) 0x55).putShort((short) 87).put((byte) 0).putShort((short) 0x1d).putInt(0);
                int rec = log.position();
                log.putShort(rec + 6, (short) (-vz * 1000)).putFloat(rec + 8, x).putFloat(rec + 12, y)
                        .putFloat(rec + 16, -height).putFloat(rec + 68, -height).put(rec + 76, (byte) 0x70);
                log.position(rec + 77).put((byte) 0x55).putShort((short) 98).put((byte) 0).putShort((short) 0x800).putInt(0);
                rec = log.position();
                // attitude quaternion w, x (roll), y (pitch), z (yaw): flying, it leans 10 degrees at full stick
                double r = Math.toRadians(flying ? sticks[0] * 10 : 0) / 2, p = Math.toRadians(flying ? -sticks[1] * 10 : 0) / 2,
                        h = Math.toRadians(yaw) / 2, cr = Math.cos(r), sr = Math.sin(r), cp = Math.cos(p), sp = Math.sin(p),
                        ch = Math.cos(h), sh = Math.sin(h);
                log.putFloat(rec + 48, (float) (cr * cp * ch + sr * sp * sh)).putFloat(rec + 52, (float) (sr * cp * ch - cr * sp * sh))
                        .putFloat(rec + 56, (float) (cr * sp * ch + sr * cp * sh)).putFloat(rec + 60, (float) (cr * cp * sh - sr * sp * ch))
                        .putFloat(rec + 76, vx).putFloat(rec + 80, vy).putFloat(rec + 84, vz);
            }
            send(packet(0x88, STATUS, status.array()), app);
            send(packet(0x50, LOG_DATA, log.array()), app);
            if (tick++ % 10 == 0) {
                send(packet(0x88, WIFI, new byte[]{90, 0}), app);
                send(packet(0x88, LIGHT, new byte[]{0}), app);
                keyFrameWanted = true;
            }
            if (keyFrameWanted) {
                keyFrameWanted = false;
                sendNal(SPS);
                sendNal(PPS);
                sendNal(frame(0x65, 2500));
            } else {
                sendNal(frame(0x41, 300));
            }
        } catch (Exception ex) {
            if (running) ex.printStackTrace();
        }
    }

    private void integrate(float dt) {
        if (!flying) {
            vx = vy = vz = 0;
            return;
        }
        flightTenths++;
        if (climbTicks > 0) {
            height += 0.1f;
            if (--climbTicks == 0) flyMode = 6;
            return;
        }
        if (landing) {
            vx = vy = 0;
            vz = -0.5f;
            height = Math.max(0, height + vz * dt);
            if (height == 0) {
                flying = landing = false;
                flyMode = 1;
                vz = 0;
            }
            return;
        }
        yaw = (yaw + sticks[3] * 90 * dt + 360) % 360;
        double h = Math.toRadians(yaw);
        float forward = sticks[1] * 2, right = sticks[0] * 2;
        vx = (float) (forward * Math.cos(h) - right * Math.sin(h));
        vy = (float) (forward * Math.sin(h) + right * Math.cos(h));
        vz = sticks[2];
        x += vx * dt;
        y += vy * dt;
        height = Math.max(0.2f, height + vz * dt);
    }

    private void servePhoto() {
        try {
            BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
            Random random = new Random(photosServed);
            // noise over a plain grey band at the bottom, where the app may caption it
            for (int i = 0; i < 160; i++)
                for (int j = 0; j < 120; j++) img.setRGB(i, j, j < 96 ? random.nextInt() : 0x808080);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            byte[] jpeg = out.toByteArray();
            int id = ++fileId;
            fileAcks.clear();
            if (!exchange(FILE_SIZE, -1, le(7).put((byte) 1).putInt(jpeg.length).putShort((short) id).array())) return;
            int chunks = (jpeg.length + 1023) / 1024;
            for (int group = 0; group * 8 < chunks; group++) {
                ByteBuffer[] data = new ByteBuffer[Math.min(8, chunks - group * 8)];
                for (int c = 0; c < data.length; c++) {
                    int n = group * 8 + c, len = Math.min(1024, jpeg.length - n * 1024);
                    data[c] = le(12 + len).putShort((short) id).putInt(group).putInt(n).putShort((short) len).put(jpeg, n * 1024, len);
                }
                if (!exchange(FILE_DATA, group, data)) return;
            }
            if (exchange(FILE_DONE, -1, le(6).putShort((short) id).putInt(jpeg.length).array())) photosServed++;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            photoBusy = false;
        }
    }

    // sends the message (resending up to 5 times) until the app acks it
    private boolean exchange(int cmd, int group, Object payload) throws Exception {
        for (int attempt = 0; attempt < 5 && running; attempt++) {
            if (payload instanceof byte[]) send(packet(0x50, cmd, (byte[]) payload), app);
            else for (ByteBuffer chunk : (ByteBuffer[]) payload) send(packet(0x50, cmd, chunk.array()), app);
            int[] ack;
            while ((ack = fileAcks.poll(1, TimeUnit.SECONDS)) != null) {
                if (ack[0] == cmd && (group < 0 || ack[1] == group)) return true;
            }
        }
        return false;
    }

    private byte[] frame(int header, int size) {
        byte[] f = new byte[size];
        f[3] = 1;
        f[4] = (byte) header;
        for (int i = 5; i < size; i++) f[i] = (byte) (i * 7 + tick);
        return f;
    }

    // one NAL unit, in fragments of at most 1000 bytes behind a sequence and an index byte
    private void sendNal(byte[] nal) throws Exception {
        videoSeq = (videoSeq + 1) & 0xff;
        int parts = (nal.length + 999) / 1000;
        for (int i = 0; i < parts; i++) {
            int len = Math.min(1000, nal.length - i * 1000);
            byte[] d = new byte[len + 2];
            d[0] = (byte) videoSeq;
            d[1] = (byte) (i | (i == parts - 1 ? 0x80 : 0));
            System.arraycopy(nal, i * 1000, d, 2, len);
            if (i == 1 && dropFragment) dropFragment = false;
            else send(d, video);
        }
    }

    private synchronized byte[] packet(int type, int cmd, byte[] payload) {
        ByteBuffer b = le(11 + payload.length);
        b.put((byte) 0xcc).putShort((short) ((11 + payload.length) << 3));
        b.put(Checksum.crc8(b)).put((byte) type).putShort((short) cmd).putShort((short) seq++).put(payload);
        b.putShort(Checksum.crc16(b));
        return b.array();
    }

    private void send(byte[] data, SocketAddress to) throws Exception {
        if (answering && to != null) socket.send(new DatagramPacket(data, data.length, to));
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
