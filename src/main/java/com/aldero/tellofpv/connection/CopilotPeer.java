/*
 * Describes one copilot device that receives forwarded drone traffic. Control datagrams go back to
 * the address it registered from, and video frames go to the same IP on the port it announced. A
 * peer counts as timed out once more than one second has passed since its creation or its last
 * touch().
 */
package com.aldero.tellofpv.connection;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

public class CopilotPeer {
    public CopilotPeer(DatagramChannel controlChannelSource, DatagramChannel videoChannelSource, InetSocketAddress peerAddressSource, short videoPortSource) throws UnknownHostException {
        controlChannel = controlChannelSource;
        videoChannel = videoChannelSource;
        // The peer's host string is resolved again to get its raw address bytes, which
        // describeCopilots uses for display.
        ipBytes = InetAddress.getByName(peerAddressSource.getHostString()).getAddress();
        peerAddress = peerAddressSource;
        videoAddress = new InetSocketAddress(peerAddress.getAddress(), videoPortSource);
        lastSeen = System.currentTimeMillis();
    }

    public DatagramChannel controlChannel, videoChannel;
    private InetSocketAddress peerAddress, videoAddress;
    private byte[] ipBytes;
    private long lastSeen = 0;

    public void sendToVideo(ByteBuffer frame) {
        try {
            ((Buffer) frame).rewind();
            // Send failures are swallowed, so one unreachable copilot does not affect the others.
            videoChannel.send(frame, videoAddress);
        } catch (Exception ex) {
            // nop
        }
    }


    public boolean isTimedOut() {
        return System.currentTimeMillis() > lastSeen + 1000;
    }

    public void touch()  {
        lastSeen = System.currentTimeMillis();
    }

    public void sendToControl(ByteBuffer buffer) {
        try {
            // Unlike sendToVideo, this does not rewind the buffer; forwardToCopilots rewinds it
            // after each send.
            controlChannel.send(buffer, peerAddress);
        } catch (Exception ex) {
            // nop
        }

    }

    public byte[] getIpBytes() {
        return ipBytes;
    }
}
