package com.aldero.tellofpv.connection;

import static com.aldero.tellofpv.StandInLink.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.StandInLink;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.ActionController;
import com.aldero.tellofpv.control.DroneState.Event;
import com.aldero.tellofpv.control.FrameListener;
import com.aldero.tellofpv.control.TelloAction;
import com.aldero.tellofpv.control.TelloCommand;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import tello.StandInDrone;

/**
 * The drone link through TelloApp's own ActionController and DroneController, against the
 * stand-in drone.
 */
@RunWith(RobolectricTestRunner.class)
public class DroneLinkTest {
    /**
     * A complete 11-byte packet used twice: the relay test sends it to the app, and the checksum
     * test checks its byte 3 and its last two bytes against Checksum.
     */
    private static final byte[] REQ_IFRAME = {(byte) 0xcc, 0x58, 0x00, 0x7c, 0x60, 0x25, 0x00, 0x00, 0x00, 0x6c, (byte) 0x95};
    /**
     * Assigned inside each test, so it is still null in tearDown if a test fails before
     * connecting.
     */
    private StandInDrone standIn;

    /**
     * Looked up on every call rather than cached, so each use sees whatever controller TelloApp
     * holds at that moment.
     */
    private static ActionController drone() {
        return TelloApp.getInstance().getDrone();
    }

    @After
    public void tearDown() {
        StandInLink.disconnect(standIn);
    }

    @Test
    public void connectsFiresConnectionAndReconnectsAfterALostLink() throws Exception {
        // A copy-on-write list, so entries added from the listener and size reads inside waitFor
        // need no locking between them.
        List<Event> events = new CopyOnWriteArrayList<>();
        drone().addStateListener(new ActionController.StateListener() {
            public void onStatusUpdate(ActionController c) {
            }

            public void onAttitudeUpdate(ActionController c) {
            }

            public void onPositionUpdate(ActionController c) {
            }

            // Only CONNECTION events are kept, so the count tracks link changes: 1 after
            // connecting, 2 after the drop, 3 after the reconnect.
            public void onModeChanged(ActionController c, Event event) {
                if (event == Event.CONNECTION) events.add(event);
            }
        });
        standIn = StandInLink.connect();
        waitFor("the CONNECTION event", () -> events.size() == 1);

        standIn.setAnswering(false);
        waitFor("the link to drop", () -> events.size() == 2);
        assertFalse(drone().isLinkReady());
        assertTrue(drone().getLink().getState() != ConnectionHandler.ConnectionState.CONNECTED);

        // Answering again must bring the link back with no new connect call from the test.
        standIn.setAnswering(true);
        waitFor("the reconnect", () -> events.size() == 3 && drone().isLinkReady());
    }

    @Test
    public void telemetryTakeOffAndLandingGoThroughTheStandIn() throws Exception {
        standIn = StandInLink.connect();
        waitFor("the battery", () -> drone().getBatteryPercent() == 87);

        // The same action toggles: the first use must take off and the second must land.
        drone().handleAction(TelloAction.TAKEOFF_LAND);
        waitFor("the take-off", () -> standIn.isFlying() && drone().isFlying());
        waitFor("a position fix with home", () -> drone().isPositionUsable());
        assertEquals(standIn.getHeight(), drone().getAltitude(), 0.3);

        drone().handleAction(TelloAction.TAKEOFF_LAND);
        waitFor("the landing", () -> !standIn.isFlying() && !drone().isFlying());
    }

    @Test
    public void videoNalUnitsReachAFrameListener() throws Exception {
        standIn = StandInLink.connect();
        // Keyed by NAL unit type, holding the size of the last unit of that type; a concurrent map
        // because frames arrive off the test thread.
        Map<Integer, Integer> sizes = new ConcurrentHashMap<>();
        drone().addFrameListener(new FrameListener() {
            public void onFrame(int type, ByteBuffer buffer) {
                sizes.put(type, buffer.remaining());
            }

            public void onEnd() {
            }
        });
        waitFor("SPS, PPS, IDR and P frames", () -> sizes.keySet().containsAll(List.of(7, 8, 5, 1)));
        // The SPS must be 14 bytes and the IDR frame 2500 bytes, as counted by the buffer's
        // remaining bytes.
        assertEquals(14, (int) sizes.get(7));
        assertEquals(2500, (int) sizes.get(5));
    }

    @Test
    public void cameraActionsReachTheStandIn() throws Exception {
        standIn = StandInLink.connect();
        drone().handleAction(TelloAction.CAM_MODE_VIDEO);
        // The first payload byte of SET_CAM_MODE_VIDEO: 1 after the video-mode action, 0 after the
        // photo-mode action.
        waitFor("video mode", () -> received(TelloCommand.SET_CAM_MODE_VIDEO) == 1);
        drone().handleAction(TelloAction.CAM_MODE_PHOTO);
        waitFor("photo mode", () -> received(TelloCommand.SET_CAM_MODE_VIDEO) == 0);

        drone().handleAction(TelloAction.INC_EXPOSURE);
        waitFor("exposure +1", () -> received(TelloCommand.SET_EV) == 10);
        // The bitrate is read before the action, so the check is relative: whatever the stored
        // value, one step down must arrive as that value minus 1.
        int bitrate = AppPrefs.getBitrate();
        drone().handleAction(TelloAction.DEC_BITRATE);
        waitFor("bitrate -1", () -> received(TelloCommand.SET_BITRATE) == bitrate - 1);

        // A delay of 1 keeps the wait for the self-timer's photo short.
        AppPrefs.setSelfTimerDelay(1);
        drone().handleAction(TelloAction.SELF_TIMER);
        // Both the served photo and the end of the progress display are needed, so the timer must
        // have run to completion.
        waitFor("the self-timer's photo", () -> standIn.getPhotosServed() == 1 && !drone().isProgressActive());

        drone().handleAction(TelloAction.TOGGLE_CAM_CONTINUOUS);
        waitFor("continuous shooting", () -> standIn.count(TelloCommand.TAKE_PIC.commandId) == 2);
        // The second toggle has to stop continuous shooting at once; the flag is checked without
        // waiting.
        drone().handleAction(TelloAction.TOGGLE_CAM_CONTINUOUS);
        assertFalse(drone().isContinuousActive());
    }

    @Test
    public void aCopilotGetsTheControlAndVideoDatagramsRelayed() throws Exception {
        standIn = StandInLink.connect();
        // Both sockets bind to this loopback address; the video socket takes fixed port 7777, the
        // control socket any free port.
        InetAddress peerIp = InetAddress.getByName("127.0.0.250");
        try (DatagramSocket control = new DatagramSocket(new InetSocketAddress(peerIp, 0));
             DatagramSocket video = new DatagramSocket(new InetSocketAddress(peerIp, 7777))) {
            // Only 100 ms on control, so a poll with no reply throws, returns false and lets
            // waitFor send the request again; video gets 3 s for its one datagram.
            control.setSoTimeout(100);
            video.setSoTimeout(3000);
            // The nine ASCII bytes of "conn_req:" plus the video port as a little-endian short
            // fill all 11 bytes.
            ByteBuffer req = ByteBuffer.allocate(11).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            req.put("conn_req:".getBytes(StandardCharsets.US_ASCII)).putShort((short) video.getLocalPort());
            InetSocketAddress app = new InetSocketAddress(StandInLink.phoneIp(), 8889);
            byte[] buf = new byte[2048];
            DatagramPacket in = new DatagramPacket(buf, buf.length);
            // Each poll sends the request again and succeeds once the first 8 bytes of a reply
            // read "conn_ack".
            waitFor("conn_ack from the app's port 8889", () -> {
                try {
                    control.send(new DatagramPacket(req.array(), 11, app));
                    control.receive(in);
                    return new String(buf, 0, 8, StandardCharsets.US_ASCII).equals("conn_ack");
                } catch (Exception e) {
                    return false;
                }
            });
            control.send(new DatagramPacket(REQ_IFRAME, REQ_IFRAME.length, app));

            // buf and in are reused: the next control datagram must start with 0xcc, and then a
            // datagram longer than 2 bytes must arrive on the video socket.
            control.receive(in);
            assertEquals((byte) 0xcc, buf[0]);
            video.receive(in);
            assertTrue(in.getLength() > 2);
        }
    }

    @Test
    public void checksumsMatchTheDronesPackets() {
        // A second sample packet with the same 11-byte layout as REQ_IFRAME.
        byte[] takeoff = {(byte) 0xcc, 0x58, 0x00, 0x7c, 0x68, 0x54, 0x00, (byte) 0xe4, 0x01, (byte) 0xc2, 0x16};
        for (byte[] p : new byte[][]{REQ_IFRAME, takeoff}) {
            ByteBuffer b = ByteBuffer.wrap(p).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            // With the position at 3, crc8 must return exactly byte 3 of the packet.
            b.position(3);
            assertEquals(p[3], com.aldero.tellofpv.util.Checksum.crc8(b));
            b.position(9);
            // crc16 must equal the little-endian short in bytes 9 and 10, and must leave the
            // buffer's position at 9 and its limit at 11.
            assertEquals(b.getShort(9), com.aldero.tellofpv.util.Checksum.crc16(b));
            assertEquals(9, b.position());
            assertEquals(11, b.limit());

            // After flip, parseHeader must take the command from byte 5 of the raw packet.
            Packet packet = new Packet();
            packet.buffer.put(p).flip();
            packet.parseHeader();
            assertEquals(p[5], packet.command);
        }
    }

    private int received(TelloCommand command) {
        byte[] payload = standIn.received(command.commandId);
        return payload == null ? -1 : payload[0];
    }
}
