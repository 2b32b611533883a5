/*
 * Rebuilds a photo that the drone sends in numbered chunks and hands the finished photo to
 * PhotoConverter. startDownload builds a PhotoData whose groups and chunks are sized in advance
 * from the announced file size. onChunk then reads each chunk header, stores the bytes in the slot
 * chosen by group and chunk number, and counts bytes for progress. A deadline renewed by each
 * start and each chunk lets isActive and checkTimeout drop a stalled download. cancelDownload
 * blocks further chunks until restart is called, and the pending name, date and shot counter name
 * and number the photos of a series.
 */
package com.aldero.tellofpv.connection;

import android.location.Location;
import android.util.Log;

import com.aldero.tellofpv.AppInfo;
import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoDownloader {

    /**
     * The chunk buffer is sized on creation, e.g. 1024 bytes, or the final 784 bytes of a
     * 10000-byte photo, and a received packet must match that length exactly.
     */
    class Chunk {
        /* A piece of the photo of at most 1024 bytes. */
        private boolean complete = false; // set once the data has been received
        private byte[] data;

        public Chunk(int remaining) {
            data = new byte[Math.min(remaining, 1024)];
        }

        public int getLength() {
            return data == null ? 0 : data.length;
        }

        public void writeTo(OutputStream out) throws IOException {
            out.write(data);
        }

        public void putInto(ByteBuffer b) {
            b.put(data);
        }

        /**
         * Stores the received data into this chunk, only once and only if the length matches.
         */
        public boolean setData(ByteBuffer b, int len) {
            // A repeat delivery of a completed chunk is ignored and returns false, so the caller
            // counts its bytes only once. A length mismatch leaves the buffer position untouched.
            if (!complete) {
                if (len == data.length) {
                    b.get(data);
                    complete = true;
                    return true;
                }
                Log.w("PhotoDownloader", "setData: data doesn't match expected expected: " + data.length + " delivered " + b.remaining() + " and len " + len);
            }
            return false;
        }

        /**
         * Test if this chunk has completed.
         */
        public boolean isComplete() {
            return complete;
        }
    }

    class ChunkGroup {
        /*
       A group of up to 8 consecutive chunks.
    */
        List<Chunk> chunks = new ArrayList<>();
        private int size = 0;
        private boolean complete = false;

        public ChunkGroup(int remaining) {
            // Chunks are added until the group holds 8 or the bytes run out. For 10000 bytes, the
            // first group gets eight 1024-byte chunks (8192 bytes) and the second gets 1024 and
            // 784.
            while(chunks.size()<8 && remaining-size > 0){
                Chunk chunk = new Chunk(remaining - size);
                this.size += chunk.getLength();
                chunks.add(chunk);
            }
        }

        public void writeTo(OutputStream out) throws IOException {
            for (Chunk chunk : chunks) {
                chunk.writeTo(out);
            }
        }

        public void putInto(ByteBuffer b) {
            for (Chunk chunk : chunks) {
                chunk.putInto(b);
            }
        }

        /**
         * The result is cached once true, so later calls skip the scan. Until then, every call
         * rechecks the chunks and stops at the first incomplete one.
         */
        public boolean checkComplete() {
            if (!complete) {
                complete = true;
                for (Chunk chunk : chunks) {
                    complete &= chunk.isComplete();
                    if (!complete) break;
                }
            }
            return complete;
        }

        public boolean setChunkData(ByteBuffer b, int len, int chunkNum) {
            /* Set the received data into the chunk chunkNum % 8 of this group. */
            int index = chunkNum % 8;
            if (index < 0 || index >= chunks.size()) {
                Log.w("PhotoDownloader", "setChunkData: chunk " + chunkNum + " outside of group with " + chunks.size() + " chunks");
                return false;
            }
            Chunk chunk = chunks.get(index);
            return chunk.setData(b, len);
        }

        public int getSize() {
            return size;
        }
    }

    class PhotoData {
        List<ChunkGroup> groups = new ArrayList<>();
        /**
         * Cached result of isComplete; it only ever changes from false to true.
         */
        private boolean complete;
        private int totalSize;
        private String fileName;
        /**
         * Position within a named series, taken from the downloader's shot counter.
         */
        private int sequence;
        private Date date;
        private double tilt;
        private float altitude;
        private Location location;
        private double bearing;

        public PhotoData(int size, double tilt, float altitude, double bearing, Location location) {
            complete = false;
            // The creation time names the file unless setMetadata replaces it with the series
            // date.
            date = new Date();
            totalSize = size;
            // This assigns the enclosing downloader's byte counter, so progress restarts from zero
            // for each new photo.
            bytesReceived = 0;
            this.tilt = tilt;
            this.altitude = altitude;
            this.bearing = bearing;
            this.location = location;
            int offset = 0;
            // A size of zero creates no groups, which makes isComplete true at once.
            while (totalSize -offset > 0) {
                ChunkGroup group = new ChunkGroup(totalSize - offset);
                offset += group.getSize();
                groups.add(group);
            }
        }

        /**
         * Named photos go into a sub-folder named after the series and its start time, with a
         * separate " level" folder for level copies, and are numbered by sequence. Unnamed photos
         * are named by timestamp, directly in the output folder, with "_level" added for level
         * copies. The sub-folder is created here.
         */
        public File buildFile(File outputDir, boolean squarePhoto, boolean debugData) {
            String ext = debugData ? ".png" : ".jpg";
            if(fileName != null) {
                File subFolder = new File(outputDir, fileName + " " + AppInfo.timestampFormat.format(date)
                        + (squarePhoto ? " level" : ""));
                subFolder.mkdirs();
                outputDir = subFolder;

                return new File(outputDir, fileName + " " + sequence
                        + (squarePhoto ? "_level" : "")
                        + ext);
            } else {
                return new File(outputDir, AppInfo.timestampFormat.format(date)
                        + (squarePhoto ? "_level" : "")
                        + ext);
            }
        }

        /**
         * Writes the downloaded photo data to the stream.
         */
        public void writeTo(OutputStream out) throws IOException {
            for (ChunkGroup group : groups) {
                group.writeTo(out);
            }
        }

        public void setMetadata(String pendingName, Date pendingDate, int shotCount) {
            fileName = pendingName;
            date = pendingDate;
            sequence = shotCount;
        }

        /**
         * Test if all chunk groups have completed.
        */
        public boolean isComplete() {
            if (!complete) {
                complete = true;
                // Groups are checked from the last one backwards, so an unfinished tail ends the
                // scan after a single check.
                for (int i = groups.size()-1;i>=0;i--) {
                    complete &= groups.get(i).checkComplete();
                    if (!complete) break;
                }
            }
            return complete;
        }

        /**
         * Test if a specific group has completed.
         * @param group group index
         */
        public boolean isGroupComplete(int group) {
            if (group < 0 || group >= groups.size()) {
                return false;
            }
            return groups.get(group).checkComplete();
        }

        public boolean setChunkData(ByteBuffer b, int len, int groupNum, int chunkNum) {
            /* Set the received data into the right chunk of the right group.
        :param b: received data set.
        :param len: the length of the chunk
        :param groupNum: the # of the group, 0-n.
        :param chunkNum: the # of the chunk, absolute.
        */
            if (groupNum < 0 || groupNum >= groups.size()) {
                Log.w("PhotoDownloader", "setChunkData: group " + groupNum + " outside of photo with " + groups.size() + " groups");
                return false;
            }
            ChunkGroup group = groups.get(groupNum);
            return group.setChunkData(b, len, chunkNum);
        }

        public InputStream openStream() {
            // flip turns the filled buffer's position into its limit and resets the position to
            // zero, so reading starts at the first byte; the duplicate keeps its own position.
            class ByteBufferStream extends InputStream {
                ByteBuffer buffer;
                public ByteBufferStream(ByteBuffer buffer){
                    buffer.flip();
                    this.buffer = buffer.duplicate();
                }

                @Override
                public int read() {
                    if (!buffer.hasRemaining()) {
                        return -1;
                    } else {
                        return buffer.get() & 0xff; // mask sign bit extended when converting to int
                    }
                }

                @Override
                public int read(byte[] bytes, int off, int len)
                {
                    if (!buffer.hasRemaining()) {
                        return -1;
                    } else {
                        // Returns at most what is left, so the final read may return fewer bytes
                        // than asked, and the next read returns -1.
                        int remainingOrLen = Math.min(len, buffer.remaining());
                        buffer.get(bytes, off, remainingOrLen);
                        return remainingOrLen;
                    }
                }
            }
            return new ByteBufferStream(toBuffer());
        }

        public int getSize() {
            return totalSize;
        }

        /**
         * Copies every chunk in order into a new buffer of exactly the total size. The position is
         * left at the end, so callers must flip it or read the backing array, as PhotoConverter
         * does.
         */
        public ByteBuffer toBuffer() {
            ByteBuffer photoBuf = ByteBuffer.allocate(totalSize);
            for (ChunkGroup group : groups) {
                group.putInto(photoBuf);
            }
            return photoBuf;
        }

        public double getTilt() {
            return tilt;
        }

        public float getAltitude() {
            return altitude;
        }

        public String getFileName() {
            return fileName;
        }

        public Location getLocation() {
            return location;
        }

        public double getBearing() {
            return bearing;
        }
    }

    private PhotoData currentDownload;
    /**
     * Zero means no download is active; isActive and checkTimeout rely on this.
     */
    private long downloadStart;
    /* Start timestamp for the download of the current image */
    private long deadline;
    /**
     * Bytes accepted for the current photo; used only for the progress percentage.
     */
    private int bytesReceived = 0;
    /* Time allowed between chunks before the download fails. */
    private long timeoutMs = 5000;
    private String pendingName;
    private Date pendingDate;
    /**
     * Next sequence number in a named series: set to 1 by setPendingName and raised after each
     * completed photo.
     */
    private int shotCount;
    /**
     * Set by cancelDownload. While it is true, onChunk ignores every chunk, and only restart
     * clears it.
     */
    private boolean cancelled = false;

    /**
     * Percentage of bytes received, e.g. 51200 of 102400 gives 50. Calling it can also trigger the
     * timeout through isActive.
     */
    public int getProgress() {
        return isActive()
                && currentDownload != null && currentDownload.getSize() > 0
                ? bytesReceived * 100 / currentDownload.getSize()
                : 0;
    }

    public void startDownload(int fileSize, double tilt, float altitude, double bearing, Location location){
        // Any photo still being assembled is replaced without notice.
        currentDownload = new PhotoData(fileSize, tilt, altitude, bearing, location);

        if(pendingName != null) {
            currentDownload.setMetadata(pendingName, pendingDate, shotCount);
        }

        if (downloadStart == 0) { // Keep the start time of a download already in progress
            downloadStart = System.currentTimeMillis();
        }
        deadline = System.currentTimeMillis() + timeoutMs;
        TelloApp.getInstance().getDrone().notifyShot();
    }

    /**
     * A null name ends the series but keeps the counter and date; a new name restarts numbering at
     * 1 with the current time.
     */
    public void setPendingName(String pendingName) {
        if (pendingName != null) {
            this.pendingName = pendingName;
            this.shotCount = 1;
            pendingDate = new Date();
        } else {
            this.pendingName = null;
        }
    }

    public void onChunk(short fileId, int group, ByteBuffer b) {
        if (!cancelled) {
            // Each chunk starts with a 4-byte chunk number and a 2-byte length, read in the
            // buffer's byte order, followed by the data.
            int chunkNum = b.getInt();
            short chunkLen = b.getShort();
            // The deadline is renewed before the chunk is checked, so even a rejected chunk keeps
            // the download from timing out.
            deadline = System.currentTimeMillis() + timeoutMs;
            if(b.remaining() < chunkLen) {
                Log.i("PhotoDownloader", "Received chunk with " + b.remaining() + " bytes but expected " + chunkLen);
                return;
            }
            if (currentDownload == null || currentDownload.isComplete()) {
                Log.i("PhotoDownloader", "No file download in progress but received chunk " + group + "-" + chunkNum + " size " + chunkLen);
                return;
            }
            // Only accepted chunks count, so duplicates and wrong lengths do not inflate progress.
            if (currentDownload.setChunkData(b, chunkLen, group, chunkNum)) {
                bytesReceived += chunkLen;
            }
            if (currentDownload.isComplete()) {
                // On completion the start time is cleared, the sequence number rises for the next
                // shot, and the photo goes to a background converter. A level copy is requested
                // only for a named series with the level preference on.
                downloadStart = 0;
                shotCount++;
                Util.postBackground(new PhotoConverter(currentDownload, pendingName != null && AppPrefs.getPhotoLevel()));
                currentDownload = null;
                TelloApp.getInstance().getDrone().notifyPhotoReceived();
            } else {
                TelloApp.getInstance().getDrone().notifyProgress(getProgress());
            }
        }
    }

    /**
     * Returns {@code true} if this chunk group is complete and otherwise {@code false}.
     * @param group group index
     * @return true if this group is completely downloaded
     */
    public boolean isGroupComplete(int group) {
        return currentDownload != null && currentDownload.isGroupComplete(group);
    }

    /**
     * Check if currently a download is in progress.
     * @return true if download is active, otherwise false.
     */
    public boolean isActive() {
        checkTimeout();
        return downloadStart != 0;
    }

    /**
     * Handle case where a picture didn't finish download before timeout.
     */
    public void checkTimeout() {
        // Only an active download can time out. When it does, the partial data is dropped and the
        // drone is told the photo failed.
        if(downloadStart != 0 && System.currentTimeMillis() > deadline) {
            currentDownload = null;
            downloadStart = 0;
            Util.showMessage("Photo download failed");
            TelloApp.getInstance().getDrone().notifyPhotoFailed();
        }
    }

    /**
     * Starts a fresh timing window and lifts a cancel, so chunks are accepted again once
     * startDownload supplies a new photo.
     */
    public void restart() {
        currentDownload = null; // Abandon current data
        cancelled = false; // Reset cancelled to allow new requests to be started
        downloadStart = System.currentTimeMillis();
        deadline = System.currentTimeMillis() + timeoutMs;
    }

    /**
     * Returns true if no download is pending or the current one is complete.
     */
    public boolean isDone() {
        return currentDownload == null || currentDownload.isComplete();
    }

    /**
     * Returns the expected size of the current download, or 0 if there is none.
     */
    public int getExpectedSize() {
        return currentDownload == null ? 0 : currentDownload.getSize();
    }

    /**
     * Returns false when nothing is active, including a download that timed out during the
     * isActive call.
     */
    public boolean cancelDownload() {
        if(isActive()) {
            cancelled = true;
            currentDownload = null;
            downloadStart = 0;
            TelloApp.getInstance().getDrone().notifyPhotoFailed();
            return true;
        }
        return false;
    }
}
