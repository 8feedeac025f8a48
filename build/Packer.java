import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs the readable sources (every *.txt in the source folder) into the group files 0..3 that
 * MenuScreen.loadResources reads: 117 resources in groups of 12, 41, 55 and 9, each record
 * varint(len) + type byte + payload, len = 1 + payload length, in index order.
 *
 * Usage: java build/Packer.java src/main/packs target/classes
 *
 * A source file holds records. "@N kind args" starts resource N; the lines up to the next "@"
 * are its body. A line whose first non-blank character is '#' is a comment; in every kind but
 * "strings" a '#' also starts a comment at the end of a line. Resources no file names become
 * the dummy raw record 01 00. The kinds are described in src/main/packs/README.md.
 */
public class Packer {
    static final int[] GROUP_SIZES = {12, 41, 55, 9};
    static final int COUNT = 117;

    static final Map<Integer, String[]> heads = new TreeMap<>();
    static final Map<Integer, List<String>> bodies = new TreeMap<>();
    static final byte[][] built = new byte[COUNT][];

    public static void main(String[] args) throws IOException {
        Path src = Path.of(args[0]), out = Path.of(args[1]);
        List<Path> files;
        try (Stream<Path> s = Files.list(src)) {
            files = s.filter(p -> p.toString().endsWith(".txt")).sorted().toList();
        }
        for (Path f : files) {
            List<String> body = null;
            int n = 0;
            for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
                n++;
                if (line.strip().startsWith("#")) continue;
                if (line.startsWith("@")) {
                    String[] h = uncomment(line.substring(1)).trim().split("\\s+");
                    int id = Integer.parseInt(h[0]);
                    if (id < 0 || id >= COUNT || heads.containsKey(id)) {
                        throw new IllegalArgumentException(f + ":" + n + ": bad or repeated id " + id);
                    }
                    heads.put(id, h);
                    bodies.put(id, body = new ArrayList<>());
                } else if (body != null) {
                    body.add(line);
                } else if (!line.isBlank()) {
                    throw new IllegalArgumentException(f + ":" + n + ": text before the first @");
                }
            }
        }
        Files.createDirectories(out);
        int first = 0;
        for (int g = 0; g < 4; g++) {
            ByteArrayOutputStream file = new ByteArrayOutputStream();
            for (int id = first; id < first + GROUP_SIZES[g]; id++) {
                byte[] rec = record(id);
                varint(file, rec.length);
                file.write(rec);
            }
            first += GROUP_SIZES[g];
            Files.write(out.resolve(String.valueOf(g)), file.toByteArray());
        }
    }

    /** The record of one resource without its length: the type byte, then the payload. */
    static byte[] record(int id) {
        if (built[id] != null) return built[id];
        String[] h = heads.getOrDefault(id, new String[] {"" + id, "raw"});
        List<String> body = bodies.getOrDefault(id, List.of());
        Out o = new Out();
        try {
            switch (h[1]) {
                case "raw" -> o.b(0);
                case "copy" -> o.bytes(record(Integer.parseInt(h[2])));
                case "strings" -> strings(o, body);
                case "png", "png-raw" -> png(o, h);
                case "data" -> { o.b(0); data(o, body); }
                case "kinds" -> { o.b(0); kinds(o, Integer.parseInt(h[2]), body); }
                case "sprite" -> { o.b(0); sprite(o, body); }
                case "layout" -> { o.b(0); layout(o, h, body); }
                case "break" -> { o.b(0); breakScript(o, body); }
                case "sine" -> {
                    o.b(0);
                    for (int n = 0; n <= 64; n++) o.i((int) Math.round(16384 * Math.sin(2 * Math.PI * n / 256)));
                }
                case "sqrt" -> {
                    o.b(0);
                    for (int n = 0; n < 256; n++) o.i((int) Math.floor(Math.sqrt(256.0 * n) + 1e-9));
                }
                default -> throw new IllegalArgumentException("unknown kind " + h[1]);
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("resource " + id + ": " + e.getMessage(), e);
        }
        return built[id] = o.toByteArray();
    }

    /** Type 3: varint count, then varint byte length + UTF-8 for each entry. Lines "N: text". */
    static void strings(Out o, List<String> body) {
        List<String> texts = new ArrayList<>();
        for (String line : body) {
            if (line.isBlank()) continue;
            int colon = line.indexOf(':');
            int n = Integer.parseInt(line.substring(0, colon).trim());
            if (n != texts.size()) throw new IllegalArgumentException("entry " + n + " out of order");
            String t = line.substring(colon + 1);
            if (t.startsWith(" ")) t = t.substring(1);
            // Quotes keep leading or trailing blanks: "Round " is the text Round plus a space.
            if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1);
            texts.add(t);
        }
        o.b(3);
        varint(o, texts.size());
        for (String t : texts) {
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            varint(o, b.length);
            o.bytes(b);
        }
    }

    /** A flat one-colour 8-bit palette PNG (one palette entry, PLTE right after IHDR). */
    static void png(Out o, String[] h) {
        String[] wh = h[2].split("x");
        int w = Integer.parseInt(wh[0]), ht = Integer.parseInt(wh[1]);
        int rgb = number(h[3]);
        boolean raw = h[1].equals("png-raw");
        byte[] rows = new byte[ht * (w + 1)]; // filter byte 0 and palette index 0 everywhere
        Out z = new Out();
        if (raw) {
            // The form MenuScreen.flipPng edits in place: zlib header 78 01, one stored
            // deflate block, the rows, then the Adler-32.
            if (rows.length > 65535) throw new IllegalArgumentException("too big for one stored block");
            z.b(0x78).b(0x01).b(1).b(rows.length).b(rows.length >> 8).b(~rows.length).b(~rows.length >> 8);
            z.bytes(rows);
            Adler32 adler = new Adler32();
            adler.update(rows);
            z.i((int) adler.getValue());
        } else {
            Deflater d = new Deflater(9);
            d.setInput(rows);
            d.finish();
            byte[] buf = new byte[rows.length + 64];
            z.write(buf, 0, d.deflate(buf));
            d.end();
        }
        o.b(raw ? 0 : 4);
        o.bytes(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new Out().i(w).i(ht).b(8).b(3).b(0).b(0).b(0).toByteArray());
        chunk(o, "PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        chunk(o, "IDAT", z.toByteArray());
        chunk(o, "IEND", new byte[0]);
    }

    static void chunk(Out o, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        o.i(data.length).bytes(t).bytes(data).i((int) crc.getValue());
    }

    /**
     * Numbers: "i" switches to big-endian int32 (the default), "s" to int16, "b" to one byte.
     * A number may be decimal, negative, 0x hex, or T/e for the string id (T << 16) | e, and
     * may end in *n to repeat it n times.
     */
    static void data(Out o, List<String> body) {
        int width = 4;
        for (String line : body) {
            for (String tok : words(line)) {
                switch (tok) {
                    case "i" -> width = 4;
                    case "s" -> width = 2;
                    case "b" -> width = 1;
                    default -> {
                        int times = 1, star = tok.indexOf('*');
                        if (star > 0) {
                            times = Integer.parseInt(tok.substring(star + 1));
                            tok = tok.substring(0, star);
                        }
                        int v = number(tok);
                        for (int k = 0; k < times; k++) o.n(width, v);
                    }
                }
            }
        }
    }

    /** Resource 11: rows of int32 +0 (sprite definition), int32 +4 (image), byte flags. */
    static void kinds(Out o, int rows, List<String> body) {
        int[][] r = new int[rows][];
        for (String line : body) {
            String[] w = words(line);
            if (w.length == 0) continue;
            int row = number(w[0]);
            if (r[row] != null) throw new IllegalArgumentException("kind row " + row + " twice");
            r[row] = new int[] {number(w[1]), number(w[2]), w.length > 3 ? number(w[3]) : 0};
        }
        for (int[] row : r) {
            if (row == null) row = new int[] {-1, -1, 0};
            o.i(row[0]).i(row[1]).b(row[2]);
        }
    }

    /**
     * A sprite definition: big-endian shorts frameCount, frameCount x (sx sy w h ox oy),
     * animCount, then for each animation stepCount and the (frameId, duration) pairs.
     * Lines "frame sx sy w h ox oy" ("frame*n" repeats it) and "anim f d f d ...".
     */
    static void sprite(Out o, List<String> body) {
        List<int[]> frames = new ArrayList<>(), anims = new ArrayList<>();
        for (String line : body) {
            String[] w = words(line);
            if (w.length == 0) continue;
            int[] v = new int[w.length - 1];
            for (int k = 1; k < w.length; k++) v[k - 1] = number(w[k]);
            if (w[0].startsWith("frame")) {
                if (v.length != 6) throw new IllegalArgumentException("a frame needs 6 numbers");
                int times = w[0].startsWith("frame*") ? Integer.parseInt(w[0].substring(6)) : 1;
                for (int k = 0; k < times; k++) frames.add(v);
            } else if (w[0].equals("anim")) {
                if (v.length % 2 != 0) throw new IllegalArgumentException("an anim needs frame,duration pairs");
                anims.add(v);
            } else {
                throw new IllegalArgumentException("unknown sprite line " + w[0]);
            }
        }
        o.s(frames.size());
        for (int[] f : frames) for (int v : f) o.s(v);
        o.s(anims.size());
        for (int[] a : anims) {
            for (int k = 0; k < a.length; k += 2) {
                if (a[k] < 0 || a[k] >= frames.size()) throw new IllegalArgumentException("anim frame " + a[k] + " missing");
            }
            o.s(a.length / 2);
            for (int v : a) o.s(v);
        }
    }

    /**
     * A table layout: one line "kind x y animation extra..." per record, stored column by
     * column: count, extra lengths, animations, kinds, x low, x high, y low, y high, then the
     * extra bytes of every record. "xstore=-3" stores x - 3 (loadLevel adds 3 for 108/109).
     */
    static void layout(Out o, String[] h, List<String> body) {
        int shift = 0;
        for (int k = 2; k < h.length; k++) {
            if (h[k].startsWith("xstore=")) shift = Integer.parseInt(h[k].substring(7));
        }
        List<int[]> recs = new ArrayList<>();
        for (String line : body) {
            String[] w = words(line);
            if (w.length == 0) continue;
            int[] v = new int[w.length];
            for (int k = 0; k < w.length; k++) v[k] = number(w[k]);
            if (v.length < 4) throw new IllegalArgumentException("a layout line needs kind x y animation");
            v[1] += shift;
            if (v[1] < 0 || v[1] > 65535 || v[2] < 0 || v[2] > 65535) throw new IllegalArgumentException("coordinate out of range");
            recs.add(v);
        }
        int n = recs.size();
        if (n > 255) throw new IllegalArgumentException("more than 255 records");
        o.b(n);
        for (int[] r : recs) o.b(r.length - 4);
        for (int[] r : recs) o.b(r[3]);
        for (int[] r : recs) o.b(r[0]);
        for (int[] r : recs) o.b(r[1]);
        for (int[] r : recs) o.b(r[1] >> 8);
        for (int[] r : recs) o.b(r[2]);
        for (int[] r : recs) o.b(r[2] >> 8);
        for (int[] r : recs) for (int k = 4; k < r.length; k++) o.b(r[k]);
    }

    /**
     * A break replay (read by MenuScreen.loadBreakScript): "head power spinX spinY
     * flags" gives the four ints, then two pad bytes and two unused ints follow; "start" gives 16
     * x,y pairs (signed bytes) for actors 0..15; each "frame" line ("frame*n" repeats it) is one
     * frame of ops ended by E0: "a:dx,dy" moves actor a by dx,dy (-8..7 each), "r:a" sets its
     * rolling frame, "p:a" starts its pot animation. "pad n" adds n spare E0 bytes.
     */
    static void breakScript(Out o, List<String> body) {
        Out script = new Out();
        int[] head = null, start = null;
        for (String line : body) {
            String[] w = words(line);
            if (w.length == 0) continue;
            if (w[0].equals("head") || w[0].equals("start")) {
                int[] v = new int[w.length - 1];
                for (int k = 1; k < w.length; k++) v[k - 1] = number(w[k]);
                if (w[0].equals("head")) head = v; else start = v;
            } else if (w[0].equals("pad")) {
                for (int k = number(w[1]); k > 0; k--) script.b(0xE0);
            } else if (w[0].startsWith("frame")) {
                int times = w[0].startsWith("frame*") ? Integer.parseInt(w[0].substring(6)) : 1;
                Out f = new Out();
                for (int k = 1; k < w.length; k++) {
                    String t = w[k];
                    if (t.startsWith("r:")) f.b(0x10 | actor(t.substring(2)));
                    else if (t.startsWith("p:")) f.b(0x20 | actor(t.substring(2)));
                    else {
                        String[] m = t.split("[:,]");
                        int dx = number(m[1]), dy = number(m[2]);
                        if (dx < -8 || dx > 7 || dy < -8 || dy > 7) throw new IllegalArgumentException("move out of range: " + t);
                        f.b(actor(m[0])).b((dx & 15) << 4 | (dy & 15));
                    }
                }
                f.b(0xE0);
                for (int k = 0; k < times; k++) script.bytes(f.toByteArray());
            } else {
                throw new IllegalArgumentException("unknown break line " + w[0]);
            }
        }
        if (head == null || head.length != 4 || start == null || start.length != 32) {
            throw new IllegalArgumentException("a break needs head (4 numbers) and start (32 numbers)");
        }
        for (int v : head) o.i(v);
        o.b(0).b(0).i(0).i(0);
        for (int v : start) {
            if (v < -128 || v > 127) throw new IllegalArgumentException("start value out of range: " + v);
            o.b(v);
        }
        o.bytes(script.toByteArray());
    }

    static int actor(String s) {
        int a = number(s);
        if (a < 0 || a > 15) throw new IllegalArgumentException("actor " + a + " not in 0..15");
        return a;
    }

    static int number(String t) {
        int slash = t.indexOf('/');
        if (slash > 0) return number(t.substring(0, slash)) << 16 | number(t.substring(slash + 1));
        if (t.startsWith("0x")) return (int) Long.parseLong(t.substring(2), 16);
        if (t.startsWith("-0x")) return -(int) Long.parseLong(t.substring(3), 16);
        return Integer.parseInt(t);
    }

    static String uncomment(String line) {
        int hash = line.indexOf('#');
        return hash < 0 ? line : line.substring(0, hash);
    }

    static String[] words(String line) {
        String s = uncomment(line).trim();
        return s.isEmpty() ? new String[0] : s.split("\\s+");
    }

    /** Big-endian base 128, the high bit set on every byte but the last (300 is 82 2C). */
    static void varint(ByteArrayOutputStream o, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) shift -= 7;
        for (; shift > 0; shift -= 7) o.write(0x80 | (v >>> shift) & 0x7F);
        o.write(v & 0x7F);
    }

    static final class Out extends ByteArrayOutputStream {
        Out b(int v) { write(v); return this; }
        Out s(int v) { return b(v >> 8).b(v); }
        Out i(int v) { return s(v >> 16).s(v); }
        Out n(int width, int v) { return width == 4 ? i(v) : width == 2 ? s(v) : b(v); }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
    }
}
