/*
 * Stands in for the radio stations' streaming servers, the on-demand (podcast/catch-up) file hosts and the
 * advert audio and tracking hosts, all on HOST. Everything is generated: 16-bit mono PCM at 8 kHz, a quiet tone,
 * which ExoPlayer plays without native decoders.
 *   /live/NAME.wav          endless live stream (WAV); with the request header "Icy-MetaData: 1" it answers
 *                           "icy-metaint" and puts a StreamTitle block after every METAINT audio bytes, the title
 *                           changing every TITLE_BLOCKS blocks ("NAME - Track N")
 *   /live/NAME.m3u8         live HLS with a 62 x 10 s window (time-shift), fMP4 segments holding PCM ('sowt'):
 *                           /live/NAME/init.mp4 and /live/NAME/N.m4s, segment N covering seconds [10N, 10N+10)
 *                           of the epoch, so the window follows the clock
 *   /ondemand/NAME.wav      a file of ?secs=N seconds (default 120), seekable with Range requests
 *   /adverts/NAME.wav       advert audio, a file of ?secs=N seconds (default 8)
 *   /track/...              advert tracking calls: answered 200 and recorded (trackingCalls())
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StreamBackend {

    public static final String HOST = "stream.listen.example";
    public static final int SAMPLE_RATE = 8000;
    public static final int METAINT = 8000;
    public static final int TITLE_BLOCKS = 4;
    static final int SEGMENT_SECS = 10;
    static final int WINDOW_SEGMENTS = 62;

    private static final List<String> TRACKING = Collections.synchronizedList(new ArrayList<>());
    private static final List<String> LIVE = Collections.synchronizedList(new ArrayList<>());

    private StreamBackend() {
    }

    public static void register(LocalServer server) {
        server.route(HOST, "/live/", StreamBackend::live);
        server.route(HOST, "/ondemand/", ex -> file(ex, 120));
        server.route(HOST, "/adverts/", ex -> file(ex, 8));
        server.route(HOST, "/track/", ex -> {
            TRACKING.add(ex.getRequestURI().toString());
            LocalServer.respond(ex, 200, "text/plain", "");
        });
    }

    /** The advert tracking calls received so far (path and query), oldest first. */
    public static List<String> trackingCalls() {
        synchronized (TRACKING) {
            return new ArrayList<>(TRACKING);
        }
    }

    /** The live stream requests received so far (path and query), oldest first. */
    public static List<String> liveRequests() {
        synchronized (LIVE) {
            return new ArrayList<>(LIVE);
        }
    }

    /** The StreamTitle text sent in ICY block number {@code block} (0-based) of stream {@code name}. */
    public static String titleFor(String name, long block) {
        return name + " - Track " + (block / TITLE_BLOCKS + 1);
    }

    // ---- live ----------------------------------------------------------------------------------------------

    private static void live(HttpExchange ex) throws IOException {
        LIVE.add(ex.getRequestURI().toString());
        String path = ex.getRequestURI().getPath().substring("/live/".length());
        if (path.endsWith(".wav")) {
            liveWav(ex, path.substring(0, path.length() - 4));
        } else if (path.endsWith(".m3u8")) {
            LocalServer.respond(ex, 200, "application/vnd.apple.mpegurl", playlist(path.substring(0, path.length() - 5)));
        } else if (path.endsWith("/init.mp4")) {
            LocalServer.respond(ex, 200, "video/mp4", Fmp4.init());
        } else if (path.endsWith(".m4s")) {
            long sequence = Long.parseLong(path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
            LocalServer.respond(ex, 200, "video/iso.segment", Fmp4.segment(sequence, SEGMENT_SECS * SAMPLE_RATE));
        } else {
            LocalServer.respond(ex, 404, "text/plain", "no stream " + path);
        }
    }

    private static void liveWav(HttpExchange ex, String name) throws IOException {
        boolean icy = "1".equals(ex.getRequestHeaders().getFirst("Icy-MetaData"));
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", name);
        if (icy) {
            ex.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        }
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        byte[] audio = new byte[METAINT];
        long sample = 0;
        boolean header = true;
        try {
            for (long block = 0; ; block++) {
                int from = 0;
                if (header) {
                    byte[] h = wavHeader(0xFFFFFFFFL);
                    System.arraycopy(h, 0, audio, 0, h.length);
                    from = h.length;
                    header = false;
                }
                sample = tone(audio, from, sample);
                out.write(audio);
                if (icy) {
                    out.write(icyBlock("StreamTitle='" + titleFor(name, block) + "';StreamUrl='';"));
                }
                out.flush();
            }
        } catch (IOException closed) {
            // the player went away
        }
    }

    static byte[] icyBlock(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        int blocks = (bytes.length + 15) / 16;
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(bytes, 0, block, 1, bytes.length);
        return block;
    }

    private static String playlist(String name) {
        long last = System.currentTimeMillis() / 1000 / SEGMENT_SECS - 1;
        long first = last - WINDOW_SEGMENTS + 1;
        StringBuilder m3u8 = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-TARGETDURATION:" + SEGMENT_SECS + "\n");
        m3u8.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append("\n#EXT-X-MAP:URI=\"").append(name).append("/init.mp4\"\n");
        for (long n = first; n <= last; n++) {
            m3u8.append("#EXTINF:").append(SEGMENT_SECS).append(".0,\n").append(name).append('/').append(n).append(".m4s\n");
        }
        return m3u8.toString();
    }

    // ---- files ---------------------------------------------------------------------------------------------

    private static void file(HttpExchange ex, int defaultSecs) throws IOException {
        String query = ex.getRequestURI().getQuery();
        int secs = query != null && query.startsWith("secs=") ? Integer.parseInt(query.substring(5)) : defaultSecs;
        int length = 44 + secs * SAMPLE_RATE * 2;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            LocalServer.respond(ex, 200, "audio/wav", fileBytes(length, 0, length - 1));
            return;
        }
        String[] fromTo = range.substring(6).split("-", 2);
        int from = Integer.parseInt(fromTo[0]);
        int to = fromTo.length > 1 && !fromTo[1].isEmpty() ? Math.min(Integer.parseInt(fromTo[1]), length - 1) : length - 1;
        if (from >= length) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
            LocalServer.respond(ex, 416, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        LocalServer.respond(ex, 206, "audio/wav", fileBytes(length, from, to));
    }

    /** Bytes {@code from}..{@code to} of a WAV file of {@code length} bytes. */
    private static byte[] fileBytes(int length, int from, int to) {
        byte[] header = wavHeader(length - 44);
        int start = from - from % 2;
        byte[] samples = new byte[Math.max(0, to + 1 - Math.max(start, 44))];
        tone(samples, 0, Math.max(start - 44, 0) / 2);
        byte[] part = new byte[to - from + 1];
        for (int i = from; i <= to; i++) {
            part[i - from] = i < 44 ? header[i] : samples[i - Math.max(start, 44)];
        }
        return part;
    }

    // ---- audio ---------------------------------------------------------------------------------------------

    /** A 44-byte header of a mono 16-bit PCM WAV file holding {@code dataSize} bytes (0xFFFFFFFF: endless). */
    static byte[] wavHeader(long dataSize) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) Math.min(dataSize + 36, 0xFFFFFFFFL));
        b.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1);
        b.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataSize);
        return b.array();
    }

    /** Fills {@code out} from {@code offset} with 16-bit little-endian samples of a quiet 440 Hz tone. */
    static long tone(byte[] out, int offset, long sample) {
        for (int i = offset; i + 1 < out.length; i += 2, sample++) {
            short v = (short) (2000 * Math.sin(2 * Math.PI * 440 * sample / SAMPLE_RATE));
            out[i] = (byte) v;
            out[i + 1] = (byte) (v >> 8);
        }
        return sample;
    }

    /** Fragmented MP4 (ISO BMFF) pieces for the HLS stream: one PCM ('sowt') audio track. */
    static final class Fmp4 {

        private Fmp4() {
        }

        static byte[] init() {
            byte[] sowt = box("sowt", cat(new byte[6], u16(1), new byte[8], u16(1), u16(16), u16(0), u16(0), u32((long) SAMPLE_RATE << 16)));
            byte[] stbl = box("stbl", box("stsd", cat(u32(0), u32(1), sowt)), box("stts", cat(u32(0), u32(0))),
                    box("stsc", cat(u32(0), u32(0))), box("stsz", cat(u32(0), u32(0), u32(0))), box("stco", cat(u32(0), u32(0))));
            byte[] minf = box("minf", box("smhd", cat(u32(0), u32(0))),
                    box("dinf", box("dref", cat(u32(0), u32(1), box("url ", u32(1))))), stbl);
            byte[] mdia = box("mdia", box("mdhd", cat(u32(0), u32(0), u32(0), u32(SAMPLE_RATE), u32(0), u16(0x55c4), u16(0))),
                    box("hdlr", cat(u32(0), u32(0), "soun".getBytes(StandardCharsets.US_ASCII), new byte[12], new byte[]{0})), minf);
            byte[] tkhd = box("tkhd", cat(u32(7), u32(0), u32(0), u32(1), u32(0), u32(0), new byte[8], u16(0), u16(0), u16(0x0100), u16(0),
                    matrix(), u32(0), u32(0)));
            byte[] mvhd = box("mvhd", cat(u32(0), u32(0), u32(0), u32(1000), u32(0), u32(0x00010000), u16(0x0100), new byte[10],
                    matrix(), new byte[24], u32(2)));
            byte[] mvex = box("mvex", box("trex", cat(u32(0), u32(1), u32(1), u32(0), u32(0), u32(0))));
            return cat(box("ftyp", cat("iso6".getBytes(StandardCharsets.US_ASCII), u32(0), "iso6".getBytes(StandardCharsets.US_ASCII))),
                    box("moov", mvhd, box("trak", tkhd, mdia), mvex));
        }

        /** Segment {@code sequence}: {@code samples} samples starting at sample {@code sequence * samples}, in 100 ms chunks. */
        static byte[] segment(long sequence, int samples) {
            int chunk = SAMPLE_RATE / 10;
            int count = samples / chunk;
            byte[] audio = new byte[samples * 2];
            tone(audio, 0, sequence * samples);
            byte[] tfhd = box("tfhd", cat(u32(0x020018), u32(1), u32(chunk), u32(chunk * 2)));
            byte[] tfdt = box("tfdt", cat(u32(0x01000000), u32((sequence * samples) >>> 32), u32(sequence * samples)));
            int moofSize = 8 + 16 + 8 + tfhd.length + tfdt.length + 20;
            byte[] trun = box("trun", cat(u32(1), u32(count), u32(moofSize + 8)));
            byte[] moof = box("moof", box("mfhd", cat(u32(0), u32(sequence + 1))), box("traf", tfhd, tfdt, trun));
            return cat(moof, box("mdat", audio));
        }

        private static byte[] matrix() {
            return cat(u32(0x00010000), u32(0), u32(0), u32(0), u32(0x00010000), u32(0), u32(0), u32(0), u32(0x40000000));
        }

        private static byte[] box(String type, byte[]... content) {
            byte[] body = cat(content);
            return cat(u32(8 + body.length), type.getBytes(StandardCharsets.US_ASCII), body);
        }

        private static byte[] u32(long v) {
            return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
        }

        private static byte[] u16(int v) {
            return new byte[]{(byte) (v >> 8), (byte) v};
        }

        private static byte[] cat(byte[]... parts) {
            int n = 0;
            for (byte[] p : parts) {
                n += p.length;
            }
            byte[] all = new byte[n];
            int at = 0;
            for (byte[] p : parts) {
                System.arraycopy(p, 0, all, at, p.length);
                at += p.length;
            }
            return all;
        }
    }
}
