package com.solsalia.naudio;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native library libaudio-recorder (System.loadLibrary("audio-recorder")), which
 * the tree does not hold. Converter's native methods call it. It works in Java on the files the
 * recorder writes: WAV (PCM), raw AMR (AMR-NB, AMR-WB) and ADTS AAC. A job cuts the time range
 * [rangeStart, rangeEnd) in µs (negative = file start / end) and writes the target file's format
 * (by its extension) where the source's audio fits it unchanged: PCM to WAV (with the gain in dB),
 * AMR frames to AMR, AAC frames to AAC; a range past the end of the audio is cut to that end, one
 * that starts past it fails. Other formats and codec changes fail as the job's error.
 * Conf's voice-call set-up needs the device's audio system: its init reports it unavailable.
 */
public final class AudioRecorderLib {
    private static final String TAG = "AudioConv-Lib";
    private static final Map<Long, Job> jobs = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    private static final int[] AMR_NB_SIZES = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private static final int[] AMR_WB_SIZES = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};
    private static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000, 7350};

    private static final class Job {
        volatile long progress;
        volatile boolean stopped;
        final CountDownLatch done = new CountDownLatch(1);
    }

    private AudioRecorderLib() {
    }

    public static long confInit(int sdkLevel) {
        return 0;
    }

    public static long prepare() {
        long handle = nextHandle.getAndIncrement();
        jobs.put(handle, new Job());
        return handle;
    }

    /** Returns 0 when the target file is written, else -1. Actions: 2 cut, 3 convert. */
    public static int convert(long handle, int action, String src, String tgt, long rangeStart,
                              long rangeEnd, int gainDb) {
        Job job = jobs.get(handle);
        if (job == null)
            return -1;
        try {
            if (action != 2 && action != 3)
                throw new IOException("action " + action + " not supported");
            // The range comes in µs; the cutters work in ms.
            long start = rangeStart < 0 ? -1 : rangeStart / 1000;
            long end = rangeEnd < 0 ? -1 : rangeEnd / 1000;
            String ext = tgt.substring(tgt.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            long total = new java.io.File(src).length();
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(src)));
                 OutputStream out = new BufferedOutputStream(new FileOutputStream(tgt))) {
                byte[] magic = new byte[9];
                in.mark(16);
                in.readFully(magic);
                in.reset();
                String head = new String(magic, "ISO-8859-1");
                long written;
                if (head.startsWith("RIFF") && ext.equals("wav"))
                    written = cutWav(job, in, out, total, start, end, gainDb);
                else if (head.startsWith("#!AMR") && ext.equals("amr"))
                    written = cutAmr(job, in, out, total, start, end, head.startsWith("#!AMR-WB\n"));
                else if ((magic[0] & 0xFF) == 0xFF && (magic[1] & 0xF0) == 0xF0 && ext.equals("aac"))
                    written = cutAdts(job, in, out, total, start, end);
                else
                    throw new IOException("cannot write " + ext + " from " + src);
                // A range that starts past the end of the audio leaves nothing to cut
                if (written == 0)
                    throw new IOException("range past the end of " + src);
            }
            return job.stopped ? -1 : 0;
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "Failed to convert " + src, e);
            new java.io.File(tgt).delete();
            return -1;
        } finally {
            job.done.countDown();
        }
    }

    public static long getProgress(long handle) {
        Job job = jobs.get(handle);
        return job != null ? job.progress : 0;
    }

    public static int stop(long handle) {
        Job job = jobs.get(handle);
        if (job == null)
            return -1;
        job.stopped = true;
        return 0;
    }

    public static void waitforIt(long handle) {
        Job job = jobs.get(handle);
        if (job == null)
            return;
        try {
            job.done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void destroy(long handle) {
        jobs.remove(handle);
    }

    private static boolean inRange(long ms, long start, long end) {
        return (start < 0 || ms >= start) && (end < 0 || ms < end);
    }

    private static void report(Job job, long done, long total) throws IOException {
        if (job.stopped)
            throw new IOException("stopped");
        job.progress = total > 0 ? Math.min(100, done * 100 / total) : 100;
    }

    private static int readLE(DataInputStream in, int bytes) throws IOException {
        int v = 0;
        for (int i = 0; i < bytes; i++)
            v |= in.readUnsignedByte() << (8 * i);
        return v;
    }

    private static void writeLE(OutputStream out, int v, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++)
            out.write((v >> (8 * i)) & 0xFF);
    }

    private static long cutWav(Job job, DataInputStream in, OutputStream out, long total,
                               long start, long end, int gainDb) throws IOException {
        in.skipBytes(12);
        int format = 0, channels = 0, rate = 0, bits = 0;
        long dataSize = -1, pos = 12;
        while (dataSize < 0) {
            byte[] id = new byte[4];
            in.readFully(id);
            long size = readLE(in, 4) & 0xFFFFFFFFL;
            String chunk = new String(id, "ISO-8859-1");
            pos += 8;
            if (chunk.equals("fmt ")) {
                format = readLE(in, 2);
                channels = readLE(in, 2);
                rate = readLE(in, 4);
                in.skipBytes(6);
                bits = readLE(in, 2);
                in.skipBytes((int) (size - 16 + (size & 1)));
            } else if (chunk.equals("data")) {
                dataSize = size;
            } else {
                in.skipBytes((int) (size + (size & 1)));
            }
            if (dataSize < 0)
                pos += size + (size & 1);
        }
        if (format != 1 || (bits != 8 && bits != 16) || channels < 1 || rate < 1)
            throw new IOException("not PCM WAV");
        int frame = channels * bits / 8;
        // A file cut short holds less than its header tells
        long frames = Math.min(dataSize, total - pos) / frame;
        long first = start < 0 ? 0 : Math.min(frames, start * rate / 1000);
        long last = end < 0 ? frames : Math.min(frames, end * rate / 1000);
        double gain = Math.pow(10, gainDb / 20.0);
        long written = 0, count = Math.max(0, last - first) * frame;
        out.write("RIFF".getBytes("ISO-8859-1"));
        writeLE(out, (int) (36 + count), 4);
        out.write("WAVEfmt ".getBytes("ISO-8859-1"));
        writeLE(out, 16, 4);
        writeLE(out, 1, 2);
        writeLE(out, channels, 2);
        writeLE(out, rate, 4);
        writeLE(out, rate * frame, 4);
        writeLE(out, frame, 2);
        writeLE(out, bits, 2);
        out.write("data".getBytes("ISO-8859-1"));
        writeLE(out, (int) count, 4);
        in.skipBytes((int) (first * frame));
        byte[] buf = new byte[frame * 1024];
        while (written < count) {
            int n = (int) Math.min(buf.length, count - written);
            in.readFully(buf, 0, n);
            if (gainDb != 0)
                applyGain(buf, n, bits, gain);
            out.write(buf, 0, n);
            written += n;
            report(job, written, count);
        }
        return written;
    }

    private static void applyGain(byte[] buf, int n, int bits, double gain) {
        if (bits == 8) {
            for (int i = 0; i < n; i++) {
                int v = (int) Math.round(((buf[i] & 0xFF) - 128) * gain);
                buf[i] = (byte) (Math.max(-128, Math.min(127, v)) + 128);
            }
        } else {
            for (int i = 0; i + 1 < n; i += 2) {
                int v = (int) Math.round((short) ((buf[i] & 0xFF) | (buf[i + 1] << 8)) * gain);
                v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                buf[i] = (byte) v;
                buf[i + 1] = (byte) (v >> 8);
            }
        }
    }

    /** Raw AMR: a header line, then frames of 20 ms whose size the first byte's type gives. */
    private static long cutAmr(Job job, DataInputStream in, OutputStream out, long total,
                               long start, long end, boolean wideband) throws IOException {
        byte[] header = (wideband ? "#!AMR-WB\n" : "#!AMR\n").getBytes("ISO-8859-1");
        in.skipBytes(header.length);
        int[] sizes = wideband ? AMR_WB_SIZES : AMR_NB_SIZES;
        out.write(header);
        long pos = header.length, written = 0;
        byte[] frame = new byte[64];
        for (long ms = 0; ; ms += 20) {
            int toc;
            if ((toc = in.read()) < 0 || (end >= 0 && ms >= end))
                break;
            int size = sizes[(toc >> 3) & 0x0F];
            in.readFully(frame, 0, size);
            if (inRange(ms, start, end)) {
                out.write(toc);
                out.write(frame, 0, size);
                written++;
            }
            pos += 1 + size;
            report(job, pos, total);
        }
        return written;
    }

    /** ADTS AAC: frames of 1024 samples, each with a header giving its length and sample rate. */
    private static long cutAdts(Job job, DataInputStream in, OutputStream out, long total,
                                long start, long end) throws IOException {
        byte[] frame = new byte[8192];
        long pos = 0, samples = 0, written = 0;
        while (true) {
            try {
                in.readFully(frame, 0, 7);
            } catch (EOFException e) {
                break;
            }
            if ((frame[0] & 0xFF) != 0xFF || (frame[1] & 0xF0) != 0xF0)
                throw new IOException("lost ADTS sync");
            int rate = AAC_RATES[Math.min(12, (frame[2] >> 2) & 0x0F)];
            int length = ((frame[3] & 0x03) << 11) | ((frame[4] & 0xFF) << 3) | ((frame[5] & 0xE0) >> 5);
            if (length < 7)
                throw new IOException("bad ADTS frame");
            long ms = samples * 1000 / rate;
            if (end >= 0 && ms >= end)
                break;
            in.readFully(frame, 7, length - 7);
            if (inRange(ms, start, end)) {
                out.write(frame, 0, length);
                written++;
            }
            samples += 1024;
            pos += length;
            report(job, pos, total);
        }
        return written;
    }
}
