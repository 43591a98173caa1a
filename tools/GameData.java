import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the splash and match data files the game loads, into the directory given as the only
 * argument (the jar root, normally src/main/resources):
 *
 *     java tools/GameData.java src/main/resources
 *
 * Art is placeholder: flat blocks of colour. Tables (sine, arctangent, formations, action table)
 * are written as AppMidlet reads them. Not part of the game jar.
 */
public class GameData {

    static File dir;

    public static void main(String[] args) throws IOException {
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        logos();
        sine();
        arctan();
        pitch();
        players();
        sprites();
        actions();
        forms();
        font();
        sounds();
    }

    // ---------------------------------------------------------------- output helpers

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }

    static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            b[i] = (byte) v[i];
        }
        return b;
    }

    /**
     * A PNG chunk is a big-endian length, a 4-byte type, the data, then a CRC-32 over the type and
     * data but not the length.
     */
    static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        int n = data.length;
        out.write(n >>> 24);
        out.write(n >>> 16);
        out.write(n >>> 8);
        out.write(n);
        byte[] t = type.getBytes();
        // type must be four ASCII letters, since only the first four bytes are written.
        out.write(t, 0, 4);
        out.write(data, 0, n);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long c = crc.getValue();
        out.write((int) (c >>> 24));
        out.write((int) (c >>> 16));
        out.write((int) (c >>> 8));
        out.write((int) c);
    }

    /**
     * Gives the same CRC that chunk() writes, for chunk bodies patched in later.
     */
    static long crc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        return crc.getValue();
    }

    /**
     * A palette PNG (colour type 3): chunks IHDR, PLTE, [tRNS], IDAT, IEND only, so PLTE sits at
     * byte 33 where createTintedImage and decodeImage patch it. Bit depth 4 for up to 16
     * colours, else 8. pix holds one palette index per pixel, row by row.
     */
    static byte[] png(int w, int h, int[] rgb, byte[] trns, byte[] pix) {
        // Four bits hold indices 0-15, so 16 colours is the largest palette at depth 4.
        int depth = rgb.length <= 16 ? 4 : 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(bytes(0x89, 'P', 'N', 'G', 13, 10, 26, 10), 0, 8);
        // IHDR holds width and height big-endian, then the depth, colour type 3, and compression,
        // filter and interlace 0. With the 8-byte signature, 8 + 25 bytes puts PLTE at 33.
        chunk(out, "IHDR", bytes(w >>> 24, w >>> 16, w >>> 8, w, h >>> 24, h >>> 16, h >>> 8, h,
                depth, 3, 0, 0, 0));
        byte[] pl = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) {
            pl[3 * i] = (byte) (rgb[i] >> 16);
            pl[3 * i + 1] = (byte) (rgb[i] >> 8);
            pl[3 * i + 2] = (byte) rgb[i];
        }
        chunk(out, "PLTE", pl);
        if (trns != null) {
            chunk(out, "tRNS", trns);
        }
        // At depth 4 two pixels share a byte and odd widths round up; w = 5 gives 3 bytes.
        int stride = depth == 4 ? (w + 1) / 2 : w;
        // Each row starts with a filter byte, left at 0 (no filter).
        byte[] raw = new byte[(stride + 1) * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int v = pix[y * w + x] & 0xFF;
                // o skips the row's filter byte.
                int o = y * (stride + 1) + 1;
                if (depth == 4) {
                    // The left pixel takes the high nibble. Indices must fit in 4 bits here, or
                    // they spill into the other pixel or are cut off.
                    raw[o + x / 2] |= (byte) ((x & 1) == 0 ? v << 4 : v);
                } else {
                    raw[o + x] = (byte) v;
                }
            }
        }
        // Deflater's default zlib wrapping is the form IDAT needs.
        Deflater d = new Deflater(9);
        d.setInput(raw);
        d.finish();
        // A single deflate call must take all the output; raw size plus 1024 covers deflate's
        // growth on incompressible data at these sizes.
        byte[] buf = new byte[raw.length + 1024];
        int n = d.deflate(buf);
        d.end();
        byte[] z = new byte[n];
        System.arraycopy(buf, 0, z, 0, n);
        chunk(out, "IDAT", z);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    /** Indexed canvas for drawing placeholders. */
    static class Pic {
        final int w, h;
        final byte[] p;

        Pic(int w, int h, int fill) {
            this.w = w;
            this.h = h;
            p = new byte[w * h];
            java.util.Arrays.fill(p, (byte) fill);
        }

        void set(int x, int y, int c) {
            // Writes off the canvas are dropped, so text and lines may run over the edge.
            if (x >= 0 && y >= 0 && x < w && y < h) {
                p[y * w + x] = (byte) c;
            }
        }

        void rect(int x, int y, int rw, int rh, int c) {
            for (int j = 0; j < rh; j++) {
                for (int i = 0; i < rw; i++) {
                    set(x + i, y + j, c);
                }
            }
        }

        /** Text in the 3x5 font below, 4 px per character. */
        void text(String s, int x, int y, int c) {
            for (char ch : s.toCharArray()) {
                String g = GLYPHS.get(ch);
                if (g != null) {
                    // 15 = 3 x 5: column k % 3, row k / 3.
                    for (int k = 0; k < 15; k++) {
                        if (g.charAt(k) == '#') {
                            set(x + k % 3, y + k / 3, c);
                        }
                    }
                }
                // A character with no glyph still takes its 4 px.
                x += 4;
            }
        }
    }

    // ---------------------------------------------------------------- splash

    static void logos() throws IOException {
        int[] bg = {0xFFFFFF, 0xFFFFFF, 0x000000, 0xFFFFFF};
        for (int i = 0; i < 4; i++) {
            int w = i == 3 ? 40 : 80;
            int h = i == 3 ? 16 : 40;
            Pic pic = new Pic(w, h, 0);
            pic.rect(1, 1, w - 2, h - 2, 1);
            String label = i == 3 ? "LOGO" : "LOGO " + i;
            // Text is 4n - 1 px wide, so "LOGO 0" in 80 px starts at (80 - 24 + 1) / 2 = 28.
            pic.text(label, (w - 4 * label.length() + 1) / 2, h / 2 - 2, 2);
            // The palette follows the drawing: 0 background, 1 block, 2 text.
            write("logo" + i + ".png", png(w, h, new int[] {bg[i], 0x2050A0, 0xFFFFFF}, null, pic.p));
        }
    }

    // ---------------------------------------------------------------- mathematics

    /** 64 little-endian values round(65536 sin(2 pi k / 256)), k = 0..63. */
    static void sine() throws IOException {
        byte[] b = new byte[128];
        for (int k = 0; k < 64; k++) {
            // A quarter turn is 64 steps. k = 64 would give 65536, which needs 17 bits; k = 63
            // gives 65516, which two bytes hold only as unsigned.
            int v = (int) Math.round(65536 * Math.sin(2 * Math.PI * k / 256));
            b[2 * k] = (byte) v;
            b[2 * k + 1] = (byte) (v >> 8);
        }
        write("sin.bin", b);
    }

    /**
     * Eight (start, step) pairs, a shared 64-bit step bitmap and the four diagonal angles.
     * Entry k of a block is A(k) = round(atan(k / 64) * 128 / pi) turned to the block's octant;
     * angles run 0..255 per turn with 0 = +y and 64 = +x (sinTable[a] is the x velocity).
     */
    static void arctan() throws IOException {
        byte[] b = new byte[32];
        int[] pairs = {0x00, 1, 0x40, -1, 0x80, -1, 0x40, 1, 0x00, -1, 0xC0, 1, 0x80, 1, 0xC0, -1};
        for (int i = 0; i < 16; i++) {
            b[i] = (byte) pairs[i];
        }
        // Bit j, MSB first from byte 16, is set where A rises from k = j to j + 1. A(0) = 0, A(1)
        // = 1 and A(2) = 1, so bit 0 is set and bit 1 is clear.
        for (int j = 0; j < 63; j++) {
            int step = atan64(j + 1) - atan64(j);
            if (step != 0) {
                b[16 + j / 8] |= (byte) (0x80 >> (j % 8));
            }
        }
        // Exact diagonals, by block bits (dx < 0, dy < 0): 32, 96, 224, 160.
        b[24] = 32;
        b[26] = 96;
        b[28] = (byte) 224;
        b[30] = (byte) 160;
        write("ab", b);
    }

    static int atan64(int k) {
        return (int) Math.round(Math.atan(k / 64.0) * 128 / Math.PI);
    }

    // ---------------------------------------------------------------- pitch

    static final int SURROUND = 0, GRASS = 1, LINE = 2;

    /**
     * The 1152x288 pitch picture (pitch point (x, y), x 0..96 and y 0..160, sits at pixel
     * X = 4(x + y) + 64, Y = x - y + 176), cut into 8x8 tiles: /pch holds the distinct tiles
     * column-major (tile t at 8(t / 16), 8(t % 16)), /pm the 144x36 tile numbers.
     */
    static void pitch() throws IOException {
        Pic m = new Pic(1152, 288, SURROUND);
        for (int Y = 0; Y < 288; Y++) {
            for (int X = 0; X < 1152; X++) {
                // Inverts X = 4(x + y) + 64, Y = x - y + 176. The pitch corners land at (64, 176),
                // (448, 272), (1088, 112) and (704, 16), all inside 1152 x 288.
                double s = (X - 64) / 4.0, d = Y - 176;
                double x = (s + d) / 2, y = (s - d) / 2;
                if (x >= 0 && x <= 96 && y >= 0 && y <= 160) {
                    m.set(X, Y, GRASS);
                }
            }
        }
        line(m, 0, 0, 96, 0);
        line(m, 0, 160, 96, 160);
        line(m, 0, 0, 0, 160);
        line(m, 96, 0, 96, 160);
        // The halfway line is at y = 80, the middle of 0..160.
        line(m, 0, 80, 96, 80);
        circle(m, 48, 80, 13, 0, 360);
        for (int end = 0; end < 2; end++) {
            // g is the goal line and s the direction into the pitch.
            int g = end == 0 ? 0 : 160, s = end == 0 ? 1 : -1;
            // box draws the two sides and the front, since the goal line is already drawn.
            box(m, 23, 73, g, g + 26 * s);
            box(m, 32, 64, g, g + 8 * s);
            spot(m, 48, g + 17 * s);
            // Arc outside the penalty box, radius 13 around the spot.
            double a = Math.toDegrees(Math.acos(9 / 13.0));
            if (end == 0) {
                // End 0 arcs around 90 degrees, toward +y into the pitch; end 1 arcs around 270.
                circle(m, 48, 17, 13, 90 - a, 90 + a);
            } else {
                circle(m, 48, 143, 13, 270 - a, 270 + a);
            }
        }
        spot(m, 48, 80);

        List<String> tiles = new ArrayList<>();
        Map<String, Integer> index = new HashMap<>();
        byte[] map = new byte[144 * 36];
        for (int ty = 0; ty < 36; ty++) {
            for (int tx = 0; tx < 144; tx++) {
                StringBuilder key = new StringBuilder();
                for (int j = 0; j < 8; j++) {
                    for (int i = 0; i < 8; i++) {
                        // A tile's key is its 64 colour indices as digits, so equal tiles share a
                        // number.
                        key.append((char) ('0' + m.p[(ty * 8 + j) * 1152 + tx * 8 + i]));
                    }
                }
                String k = key.toString();
                Integer t = index.get(k);
                if (t == null) {
                    t = tiles.size();
                    tiles.add(k);
                    index.put(k, t);
                }
                // Numbers 128-255 keep their low 8 bits, which are negative as Java bytes.
                map[ty * 144 + tx] = (byte) (int) t;
            }
        }
        // Tile numbers must fit in one byte of /pm.
        if (tiles.size() > 256) {
            throw new IllegalStateException("too many tiles: " + tiles.size());
        }
        // Sixteen tiles fill each 128-px column, with the column count rounded up.
        int cols = (tiles.size() + 15) / 16;
        Pic sheet = new Pic(cols * 8, 128, SURROUND);
        for (int t = 0; t < tiles.size(); t++) {
            for (int k = 0; k < 64; k++) {
                // Tile 17, for example, sits at (8, 8).
                sheet.set(8 * (t / 16) + k % 8, 8 * (t % 16) + k / 8, tiles.get(t).charAt(k) - '0');
            }
        }
        // Palette order follows SURROUND, GRASS, LINE.
        write("pch", png(sheet.w, 128, new int[] {0x186018, 0x309030, 0xF0F0F0}, null, sheet.p));
        write("pm", map);
    }

    static int px(double x, double y) {
        return (int) Math.round(4 * (x + y) + 64);
    }

    static int py(double x, double y) {
        return (int) Math.round(x - y + 176);
    }

    /** A 1-px line between two pitch points, Bresenham in map pixels. */
    static void line(Pic m, double x0, double y0, double x1, double y1) {
        int ax = px(x0, y0), ay = py(x0, y0), bx = px(x1, y1), by = py(x1, y1);
        // dy is kept negative so one loop serves all octants: err steps x when e2 >= dy and y when
        // e2 <= dx.
        int dx = Math.abs(bx - ax), dy = -Math.abs(by - ay);
        int sx = ax < bx ? 1 : -1, sy = ay < by ? 1 : -1, err = dx + dy;
        while (true) {
            m.set(ax, ay, LINE);
            // Integer steps always reach the end point exactly, so the loop ends there.
            if (ax == bx && ay == by) {
                return;
            }
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                ax += sx;
            }
            if (e2 <= dx) {
                err += dx;
                ay += sy;
            }
        }
    }

    static void box(Pic m, int x0, int x1, int y0, int y1) {
        line(m, x0, y0, x0, y1);
        line(m, x1, y0, x1, y1);
        line(m, x0, y1, x1, y1);
    }

    static void spot(Pic m, int x, int y) {
        int X = px(x, y), Y = py(x, y);
        m.set(X, Y, LINE);
        m.set(X + 1, Y, LINE);
    }

    /** Arc from degree a0 to a1, angle measured from +x toward +y. */
    static void circle(Pic m, double cx, double cy, double r, double a0, double a1) {
        double step = 5;
        // Segments are 5 degrees, the last cut short at a1; the 1e-9 keeps rounding from adding an
        // empty segment.
        for (double a = a0; a < a1 - 1e-9; a += step) {
            double b = Math.min(a + step, a1);
            line(m, cx + r * Math.cos(Math.toRadians(a)), cy + r * Math.sin(Math.toRadians(a)),
                    cx + r * Math.cos(Math.toRadians(b)), cy + r * Math.sin(Math.toRadians(b)));
        }
    }

    // ---------------------------------------------------------------- players and colours

    /** 16 kit colours and their clash classes; entries 16..64 repeat them. */
    static final int[] KIT = {0xFFFFFF, 0x202020, 0xD01010, 0x801020, 0x1040D0, 0x182060, 0x60A8E8,
        0x10A040, 0x106030, 0xF0D810, 0xF07810, 0x7020A0, 0x909090, 0xD0D0D0, 0x701040, 0x805030};
    /**
     * Equal classes clash. White and light grey share class 0, and the reds at 2, 3 and 14 share
     * class 2.
     */
    static final int[] KIT_CLASS = {0, 1, 2, 2, 3, 3, 4, 5, 5, 6, 7, 8, 9, 0, 2, 10};

    /**
     * /tcol.bin: 65 colours as B, G, R, 0 (read as little-endian 0x00RRGGBB), then 65 class
     * bytes; equal classes clash. /p: an 80x80 sheet of 40 cells 10x16 whose palette entries
     * 0..2 (shirt) and 3..5 (shorts) the game overwrites with the kit; 6 is transparent, 7 skin.
     * /pb: 40 records w, h, sx, sy, ax, ay with the anchor at the feet.
     */
    static void players() throws IOException {
        // 65 colours x 4 bytes = 260, then 65 class bytes, for 325.
        byte[] t = new byte[325];
        for (int i = 0; i < 65; i++) {
            int c = KIT[i % 16];
            t[4 * i] = (byte) c;
            t[4 * i + 1] = (byte) (c >> 8);
            // Byte 3 of each colour stays 0.
            t[4 * i + 2] = (byte) (c >> 16);
            t[260 + i] = (byte) KIT_CLASS[i % 16];
        }
        write("tcol.bin", t);

        Pic p = new Pic(80, 80, 6);
        byte[] pb = new byte[240];
        for (int k = 0; k < 40; k++) {
            // Cells are 10 x 16, eight to a row, so cell k sits at (10(k % 8), 16(k / 8)).
            int cx = 10 * (k % 8), cy = 16 * (k / 8);
            if (k == 4 || k == 5) {
                // Lying: the figure on its side.
                p.rect(cx + 0, cy + 11, 2, 3, 7);
                p.rect(cx + 2, cy + 10, 4, 5, 1);
                p.rect(cx + 2, cy + 10, 4, 1, 0);
                p.rect(cx + 6, cy + 10, 2, 5, 4);
                p.rect(cx + 8, cy + 11, 2, 3, 7);
            } else {
                // step (k % 3) makes a walk: 1 moves the left leg out a pixel, 2 the right leg.
                int step = k % 3;
                p.rect(cx + 4, cy + 1, 2, 3, 7);
                p.rect(cx + 2, cy + 4, 6, 6, 1);
                p.rect(cx + 2, cy + 4, 6, 1, 0);
                p.rect(cx + 7, cy + 5, 1, 5, 2);
                p.rect(cx + 3, cy + 10, 4, 2, 4);
                p.rect(cx + 3, cy + 10, 4, 1, 3);
                p.rect(cx + 6, cy + 11, 1, 1, 5);
                p.rect(cx + 3 - (step == 1 ? 1 : 0), cy + 12, 1, 4, 7);
                p.rect(cx + 6 + (step == 2 ? 1 : 0), cy + 12, 1, 4, 7);
            }
            // Every record is the full cell with its anchor at (5, 15), the bottom middle.
            byte[] r = bytes(10, 16, cx, cy, 5, 15);
            System.arraycopy(r, 0, pb, 6 * k, 6);
        }
        int[] pal = {0xE0E0E0, 0xC0C0C0, 0xA0A0A0, 0x808080, 0x606060, 0x404040, 0xFF00FF, 0xE8B888};
        // tRNS covers entries 0-6: 0-5 are opaque and 6 is clear. Entry 7, skin, lies past it and
        // so is opaque under PNG rules.
        byte[] img = png(80, 80, pal, bytes(255, 255, 255, 255, 255, 255, 0), p.p);
        if (img.length > 2702) {
            throw new IllegalStateException("/p too big");
        }
        write("p", img);
        write("pb", pb);
    }

    // ---------------------------------------------------------------- other sprites

    static void sprites() throws IOException {
        // A one-entry tRNS makes palette 0 clear and leaves the rest opaque.
        byte[] tr0 = bytes(0);
        // /m: 12 arrows 7x7 (bases 0, 4, 8; directions down, left, up, right), anchored at the tip.
        Pic m = new Pic(28, 21, 0);
        byte[] mb = new byte[72];
        // The tip for each direction: down (3, 6), left (0, 3), up (3, 0), right (6, 3).
        int[][] anchor = {{3, 6}, {0, 3}, {3, 0}, {6, 3}};
        for (int k = 0; k < 12; k++) {
            // Each base uses one colour, 1, 2 or 3, and gets one row of four arrows.
            int cx = 7 * (k % 4), cy = 7 * (k / 4), dir = k % 4, c = 1 + k / 4;
            for (int j = 0; j < 7; j++) {
                for (int i = 0; i < 7; i++) {
                    int along, across;
                    switch (dir) {
                        case 0: along = j; across = i; break;
                        case 1: along = 6 - i; across = j; break;
                        case 2: along = 6 - j; across = i; break;
                        default: along = i; across = j; break;
                    }
                    // Rows 0 and 1 stay empty. A triangle runs from full width at along 2 and 3 to
                    // one pixel, the tip, at along 6.
                    if (along >= 2 && Math.abs(across - 3) <= 6 - along) {
                        m.set(cx + i, cy + j, c);
                    }
                }
            }
            System.arraycopy(bytes(7, 7, cx, cy, anchor[dir][0], anchor[dir][1]), 0, mb, 6 * k, 6);
        }
        write("m", png(28, 21, new int[] {0, 0xFFF000, 0x00E0FF, 0xFF8040}, tr0, m.p));
        write("mb", mb);

        // /g: goal pieces. 0 net 16x8, 1 post 2x18, 2 post cap 4x4, 3 crossbar 16x6.
        Pic g = new Pic(22, 18, 0);
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 16; i++) {
                // Every third diagonal is drawn, making the mesh.
                if ((i + j) % 3 == 0) {
                    g.set(i, j, 2);
                }
            }
        }
        g.rect(16, 0, 2, 18, 1);
        g.rect(18, 0, 4, 4, 1);
        for (int i = 0; i < 16; i++) {
            // The crossbar is two rows thick and rises one row every 4 px, the 1-in-4 slope of the
            // pitch axes on the map.
            g.set(i, 8 + 4 - i / 4, 1);
            g.set(i, 8 + 5 - i / 4, 1);
        }
        write("g", png(22, 18, new int[] {0, 0xFFFFFF, 0xC8C8C8}, tr0, g.p));
        // Four records of w, h, sx, sy: net, post, cap, and the crossbar (16 x 6 from row 8).
        write("gb", bytes(16, 8, 0, 0, 2, 18, 16, 0, 4, 4, 18, 0, 16, 6, 0, 8));

        // /b: the ball, 5x5.
        Pic b = new Pic(5, 5, 1);
        b.set(0, 0, 0);
        b.set(4, 0, 0);
        b.set(0, 4, 0);
        b.set(4, 4, 0);
        b.set(2, 2, 2);
        write("b", png(5, 5, new int[] {0, 0xFFFFFF, 0x202020}, tr0, b.p));

        // /tp: the banner shown at the goal, 72x24.
        Pic tp = new Pic(72, 24, 1);
        tp.rect(0, 0, 72, 1, 2);
        tp.rect(0, 23, 72, 1, 2);
        // GOAL is 15 px wide, so (72 - 15) / 2 rounds down to 28.
        tp.text("GOAL", 28, 10, 2);
        write("tp", png(72, 24, new int[] {0, 0xF0D810, 0x202020}, null, tp.p));

        // /penalties.png: shoot-out marks 5x5: not taken, missed, scored (3 spares repeat).
        Pic pen = new Pic(30, 5, 0);
        int[] cols = {1, 2, 3, 1, 2, 3};
        byte[] pbin = new byte[24];
        for (int k = 0; k < 6; k++) {
            // Two overlapping rects make a 5 x 5 blob with the corners clear.
            pen.rect(5 * k + 1, 0, 3, 5, cols[k]);
            pen.rect(5 * k, 1, 5, 3, cols[k]);
            // Each mark gets four bytes: w, h, sx, sy.
            System.arraycopy(bytes(5, 5, 5 * k, 0), 0, pbin, 4 * k, 4);
        }
        write("penalties.png", png(30, 5, new int[] {0, 0x909090, 0xE02020, 0x20D040}, tr0, pen.p));
        write("penalties.bin", pbin);
    }

    // ---------------------------------------------------------------- behaviour

    /**
     * /pstate.bin: 50 actions of [anim, busy, next, flags]. anim picks the sprite frames, busy 0
     * free / 1 locked / 2 engaged, next follows when the move ends; flags 01 aim at target,
     * 02 stop, 04 count as in place, 08 face across, 10 face the attacking end, 20 stun, 40 bonus.
     */
    static void actions() throws IOException {
        int[][] rows = new int[50][];
        for (int i = 0; i < 50; i++) {
            // Rows not set below keep this default.
            rows[i] = new int[] {0x1E, 0, 4, 2};
        }
        rows[0] = new int[] {6, 1, 1, 0};
        rows[1] = new int[] {6, 1, 4, 0};
        rows[2] = new int[] {0x20, 1, 4, 2};
        rows[4] = new int[] {0x1E, 0, 4, 4};
        rows[5] = new int[] {6, 0, 4, 1};
        rows[9] = new int[] {0x1E, 2, 0x14, 2};
        rows[10] = new int[] {6, 1, 4, 0};
        rows[12] = new int[] {6, 2, 0x0C, 0};
        rows[13] = new int[] {0x1E, 2, 0x0C, 2};
        rows[14] = new int[] {6, 1, 0x0F, 1};
        rows[15] = new int[] {0x20, 1, 4, 0x0E};
        rows[16] = new int[] {6, 1, 0x11, 1};
        // Flags 0x16 = 10 + 04 + 02: face the attacking end, count as in place, stop.
        rows[17] = new int[] {0x20, 1, 4, 0x16};
        rows[18] = new int[] {6, 1, 0x13, 0};
        rows[19] = new int[] {0x20, 1, 4, 2};
        rows[20] = new int[] {6, 2, 0x14, 0};
        rows[21] = new int[] {6, 2, 0x15, 0};
        rows[23] = new int[] {0x1E, 2, 4, 0x22};
        rows[24] = new int[] {6, 1, 4, 1};
        rows[25] = new int[] {6, 1, 0x1A, 1};
        rows[26] = new int[] {0x20, 1, 4, 0x0E};
        rows[27] = new int[] {6, 1, 0x1C, 1};
        rows[28] = new int[] {0x20, 1, 4, 0x16};
        rows[29] = new int[] {6, 1, 0x1E, 1};
        rows[30] = new int[] {0x20, 1, 4, 0x16};
        rows[31] = new int[] {6, 1, 0x20, 1};
        rows[32] = new int[] {0x20, 1, 4, 0x16};
        rows[33] = new int[] {4, 2, 4, 0};
        rows[34] = new int[] {4, 2, 4, 0x22};
        rows[35] = new int[] {6, 1, 0x24, 1};
        rows[36] = new int[] {0x1E, 2, 4, 0x16};
        // These are the keeper dives ShootOut watches for: 39 runs on to 41 and 40 to 42, then
        // both go to 43 and on to 4.
        rows[39] = new int[] {0, 1, 0x29, 0};
        rows[40] = new int[] {0, 1, 0x2A, 0};
        rows[41] = new int[] {0, 1, 0x2B, 0x22};
        rows[42] = new int[] {0, 1, 0x2B, 0x22};
        rows[43] = new int[] {0x1E, 1, 4, 2};
        rows[44] = new int[] {6, 2, 9, 0};
        rows[45] = new int[] {6, 2, 0x14, 0};
        rows[47] = new int[] {6, 1, 4, 2};
        rows[48] = new int[] {6, 1, 4, 2};
        rows[49] = new int[] {0, 1, 4, 0x22};
        // Each action takes 4 bytes, 50 x 4 = 200.
        byte[] b = new byte[200];
        for (int i = 0; i < 50; i++) {
            for (int j = 0; j < 4; j++) {
                b[4 * i + j] = (byte) rows[i][j];
            }
        }
        write("pstate.bin", b);
    }

    /**
     * /forms.bin: 7 formations x 5 rows (defence to attack) x 11 bytes: a count, then that many
     * (slot, role) pairs. Slot 1 is the keeper and is not listed; slots 10 and 11 kick off.
     * Roles: 1-3 defence, 4-6 midfield, 7 attacking midfield, 8-10 attack; listed high to low.
     * Order: 4-4-2, 4-3-3, 3-5-2, 5-3-2, 4-5-1, 3-4-3, 5-4-1.
     */
    static final int[][][] FORMS = {
        {{5, 3, 4, 2, 3, 2, 2, 1}, {}, {9, 6, 8, 5, 7, 5, 6, 4}, {}, {11, 9, 10, 8}},
        {{5, 3, 4, 2, 3, 2, 2, 1}, {}, {8, 6, 7, 5, 6, 4}, {}, {9, 9, 11, 8, 10, 8}},
        {{4, 3, 3, 2, 2, 1}, {}, {9, 6, 8, 5, 7, 5, 6, 5, 5, 4}, {}, {11, 9, 10, 8}},
        {{6, 3, 5, 2, 4, 2, 3, 2, 2, 1}, {}, {9, 6, 8, 5, 7, 4}, {}, {11, 9, 10, 8}},
        {{5, 3, 4, 2, 3, 2, 2, 1}, {}, {9, 6, 8, 5, 7, 5, 6, 4}, {10, 7}, {11, 9}},
        {{4, 3, 3, 2, 2, 1}, {}, {8, 6, 7, 5, 6, 5, 5, 4}, {}, {9, 9, 11, 8, 10, 8}},
        {{6, 3, 5, 2, 4, 2, 3, 2, 2, 1}, {}, {9, 6, 10, 5, 8, 5, 7, 4}, {}, {11, 9}},
    };

    static void forms() throws IOException {
        byte[] b = new byte[385];
        for (int f = 0; f < 7; f++) {
            for (int r = 0; r < 5; r++) {
                int[] row = FORMS[f][r];
                // The block for formation f and row r; 7 x 5 x 11 = 385.
                int o = (5 * f + r) * 11;
                // The count of pairs. Eleven bytes hold the count and at most five pairs, as in
                // the 5-3-2 defence.
                b[o] = (byte) (row.length / 2);
                for (int i = 0; i < row.length; i++) {
                    b[o + 1 + i] = (byte) row[i];
                }
            }
        }
        write("forms.bin", b);
    }

    // ---------------------------------------------------------------- font

    /** 3x5 glyphs, row by row, '#' = ink. */
    static final Map<Character, String> GLYPHS = new HashMap<>();
    static final String FONT_CHARS =
            " 0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-.,:!?'/()+%&\"#*=<>";
    static final String[] FONT_ROWS = {
        "...............",
        "####.##.##.####", ".#.##..#..#.###", "##...#.#.#..###", "##...#.##..###.",
        "#.##.####..#..#", "####..##...###.", ".###..####.#.#.", "###..#.#..#..#.",
        "####.#####.####", "####.####..###.",
        ".#.#.#####.##.#", "##.#.###.#.###.", ".###..#..#...##", "##.#.##.##.###.",
        "####..####..###", "####..####..#..", ".###..#.##.#.##", "#.##.#####.##.#",
        "###.#..#..#.###", "..#..#..#.#.##.", "#.##.###.#.##.#", "#..#..#..#..###",
        "#.#####.##.##.#", "##.#.##.##.##.#", ".#.#.##.##.#.#.", "##.#.###.#..#..",
        ".#.#.##.##.#.##", "##.#.###.#.##.#", ".###...#...###.", "###.#..#..#..#.",
        "#.##.##.##.####", "#.##.##.##.#.#.", "#.##.##.#####.#", "#.##.#.#.#.##.#",
        "#.##.#.#..#..#.", "###..#.#.#..###",
        "......###......", ".............#.", "...........#.#.", "....#.....#....",
        ".#..#..#.....#.", "##...#.#.....#.", ".#..#..........", "..#..#.#.#..#..",
        ".#.#..#..#...#.", ".#...#..#..#.#.", "....#.###.#....", "#.#..#..#..#..#",
        ".#.#.#.#.#.#.##", "#.##.#.........", "#.#####.#####.#", "...#.#.#.#.#...",
        "...###...###...", "..#.#.#...#...#", "#...#...#.#.#..",
    };

    static {
        for (int i = 0; i < FONT_CHARS.length(); i++) {
            // FONT_CHARS and FONT_ROWS must be the same length (56); an extra character fails here
            // when the class loads.
            GLYPHS.put(FONT_CHARS.charAt(i), FONT_ROWS[i]);
        }
    }

    /**
     * /font.bin: 256 bytes mapping a character to a glyph (255 none), then 69 records
     * [w, h, sx, sy, 0, top]; glyphs 64..68 are the accents. /font.png: 80x25 sheet of 5x5
     * cells, 8-entry palette (ink index 1). /fontpal.bin: offset 41 and length 28 (LE16 at 0 and
     * 4), then three PLTE bodies each followed by its chunk CRC, copied over the PNG's PLTE.
     */
    static void font() throws IOException {
        // 256 map bytes + 69 records x 6 = 670.
        byte[] fb = new byte[670];
        java.util.Arrays.fill(fb, 0, 256, (byte) 255);
        Pic sheet = new Pic(80, 25, 0);
        for (int g = 0; g < FONT_CHARS.length(); g++) {
            char c = FONT_CHARS.charAt(g);
            // The glyph number is the index in FONT_CHARS: space 0, digits 1-10, A-Z 11-36.
            fb[c] = (byte) g;
            if (Character.isUpperCase(c)) {
                // Lower case shares the upper-case glyph.
                fb[Character.toLowerCase(c)] = (byte) g;
            }
            // Each row holds 16 cells of 5 px. The 56 glyphs fill rows 0-3, leaving y 20 for the
            // accents.
            sheet.text(String.valueOf(c), 5 * (g % 16), 5 * (g / 16), 1);
        }
        // '_' draws as '-' (37) and ';' draws as ',' (39).
        fb['_'] = 37;
        fb[';'] = 39;
        for (int g = 0; g < 69; g++) {
            int o = 256 + 6 * g;
            if (g < 64) {
                // Widths include the 1-px gap after a 3-px glyph; space gets 3.
                System.arraycopy(bytes(g == 0 ? 3 : 4, 5, 5 * (g % 16), 5 * (g / 16), 0, 5), 0, fb, o, 6);
            } else {
                int a = g - 64;
                // Accents are 4 x 2, starting at row y 20.
                System.arraycopy(bytes(4, 2, 5 * a, 20, 0, 7), 0, fb, o, 6);
            }
        }
        // Accents in the order of /accents.bin: grave, acute, circumflex, tilde, diaeresis (2 rows
        // each) at cells 64..68.
        String[] acc = {"#...#.", "..#.#.", ".#.#.#", ".####.", "#.#..."};
        for (int a = 0; a < 5; a++) {
            for (int k = 0; k < 6; k++) {
                if (acc[a].charAt(k) == '#') {
                    // Each accent is 3 x 2, read row by row.
                    sheet.set(5 * a + k % 3, 20 + k / 3, 1);
                }
            }
        }
        write("font.bin", fb);

        // The three palettes differ only in ink, entry 1.
        int[][] frames = {
            {0, 0x000000, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080},
            {0, 0xFFEA00, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080},
            {0, 0xFFFFFF, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080, 0x808080},
        };
        byte[] fp = new byte[92];
        // 41 = 33 (PLTE's length field) + 4 + 4, the first body byte; 28 = 24 body bytes + 4 CRC.
        fp[0] = 41;
        fp[4] = 28;
        for (int f = 0; f < 3; f++) {
            byte[] pl = new byte[24];
            for (int i = 0; i < 8; i++) {
                pl[3 * i] = (byte) (frames[f][i] >> 16);
                pl[3 * i + 1] = (byte) (frames[f][i] >> 8);
                pl[3 * i + 2] = (byte) frames[f][i];
            }
            long c = crc("PLTE", pl);
            // Each 28-byte block holds a body and its CRC: 8 + 3 x 28 = 92.
            System.arraycopy(pl, 0, fp, 8 + 28 * f, 24);
            System.arraycopy(bytes((int) (c >>> 24), (int) (c >>> 16), (int) (c >>> 8), (int) c), 0,
                    fp, 8 + 28 * f + 24, 4);
        }
        write("fontpal.bin", fp);
        // Built with the third palette, so its PLTE equals block 2. tRNS follows PLTE and leaves
        // offset 41 unchanged.
        byte[] img = png(80, 25, frames[2], bytes(0), sheet.p);
        if (img.length > 601) {
            throw new IllegalStateException("/font.png too big: " + img.length);
        }
        write("font.png", img);
    }

    // ---------------------------------------------------------------- sounds

    /**
     * Nokia Sound type 1 (FORMAT_TONE) takes a Smart Messaging ringing tone: command length 2,
     * ringing-tone programming, sound, basic song with no title and one pattern of tempo, scale
     * and notes, then the command end.
     */
    static void sounds() throws IOException {
        // Notes: {note 1..12 (C..B), duration 0 full .. 5 1/32, scale 0..3}.
        write("whistle1.bin", tone(new int[][] {{10, 2, 2}, {10, 3, 2}}));
        // Note 0 between the blasts is a rest.
        write("whistle2.bin", tone(new int[][] {{10, 2, 2}, {0, 3, 2}, {10, 2, 2}, {0, 3, 2}, {10, 1, 2}}));
        write("cheer.bin", tone(new int[][] {{1, 3, 1}, {5, 3, 1}, {8, 3, 1}, {1, 1, 2}}));
    }

    static byte[] tone(int[][] notes) {
        Bits b = new Bits();
        b.put(2, 8);            // command length
        b.put(0x25, 7);         // ringing-tone programming
        b.put(0, 1);            // filler
        b.put(0x1D, 7);         // sound
        b.put(1, 3);            // basic song type
        b.put(0, 4);            // title length 0
        b.put(1, 8);            // one pattern
        // The count is 2 for tempo and style, plus one per scale change and one per note; whistle1
        // has 2 + 1 + 2 = 5.
        int count = 2;
        int scale = -1;
        for (int[] n : notes) {
            if (n[2] != scale) {
                count++;
                scale = n[2];
            }
            count++;
        }
        b.put(0, 3);            // pattern header
        b.put(0, 2);            // pattern A
        b.put(0, 4);            // no loop
        b.put(count, 8);        // instructions in the pattern
        b.put(4, 3);            // tempo
        b.put(14, 5);           // tempo index 14, 125 bpm
        b.put(3, 3);            // style
        b.put(0, 2);            // natural
        scale = -1;
        for (int[] n : notes) {
            if (n[2] != scale) {
                // A scale instruction is id 2, then a 2-bit scale.
                b.put(2, 3);
                b.put(n[2], 2);
                scale = n[2];
            }
            // A note instruction is id 1, a 4-bit note, a 3-bit duration, then a 2-bit specifier
            // of 0.
            b.put(1, 3);
            b.put(n[0], 4);
            b.put(n[1], 3);
            b.put(0, 2);
        }
        // Pads to a whole byte before the command end.
        b.align();
        b.put(0, 8);            // command end
        return b.out.toByteArray();
    }

    static class Bits {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, n;

        void put(int v, int bits) {
            for (int i = bits - 1; i >= 0; i--) {
                // Bits go in MSB first. A partial byte stays in acc until 8 bits are in, so
                // align() must run before the output is read.
                acc = acc << 1 | (v >> i & 1);
                if (++n == 8) {
                    out.write(acc);
                    acc = 0;
                    n = 0;
                }
            }
        }

        void align() {
            while (n != 0) {
                put(0, 1);
            }
        }
    }
}
