// Writes the UI placeholder PNGs and font.bin into src/main/resources/ (the classpath root).
// Run from the repo root:  java tools/MakeArt.java
// Needs a CJK font: apt-get install -y fonts-wqy-microhei (any other CJK .ttc/.ttf under
// /usr/share/fonts, e.g. fonts-noto-cjk, is used as a fallback). Output is deterministic:
// no anti-aliasing, no timestamps, files written in a fixed order.
import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;
import javax.imageio.ImageIO;

/**
 * main draws every image in memory through img, which registers it, while box and label record
 * each label text; only at the end are the PNGs written and writeFontBin run, so font.bin covers
 * every label plus the source literals.
 */
public class MakeArt {
    static final String FONT_PATH = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";
    /**
     * Relative paths; SRC is only read, to collect the string and char literals whose characters
     * font.bin must hold.
     */
    static final Path OUT = Paths.get("src/main/resources"), SRC = Paths.get("src/main/java");
    /**
     * Also the width of a full glyph cell; characters below 127 get half of it.
     */
    static final int FONT_H = 16; // font.bin glyph height (FontRenderer style 0)

    // Colours are 0xAARRGGBB.
    static final int NONE = 0, WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, DARK_T = 0xFF302000,
        ITEM = 0xFF4A5878, ITEM_B = 0xFF8E9AB8,   // normal item: grey-blue, white text
        SEL = 0xFFFFD040, SEL_B = 0xFFFFFFFF,     // selected item: yellow, dark text
        PANEL = 0xFF202838, PANEL_B = 0xFFC0C8E0, // dialog panels
        BTN = 0xFF3C6EB4, BTN_B = 0xFFB8D0F0, PRESSED = 0xFF981818, PRESSED_B = 0xFFFF8080,
        DIM = 0xFFD8DCE8, ORANGE = 0xFFFF8C1A;

    // Shapes: 'B' box, 'R' rounded box, 'O' oval, 'T' full box with the label at the top.
    // {name, width, height, fill, border, label, text colour, shape}
    static final Object[][] ROWS = {
        {"mainmenu", 480, 320, 0xFF10204A, 0xFF4060A0, "横版过关", 0xFFFFE060, 'T'},
        {"gamebackground", 480, 320, 0xFF283040, 0xFF405068, "", WHITE, 'B'},
        {"bg", 480, 320, 0xFF103820, 0xFF40805A, "排行榜", 0xFFE0FFE0, 'T'},
        {"soundon", 136, 28, ITEM, ITEM_B, "设置 音效:开", WHITE, 'R'},
        {"pause4", 160, 30, ITEM, ITEM_B, "音效:关", WHITE, 'R'},
        {"pause4s", 160, 30, SEL, SEL_B, "音效:关", DARK_T, 'R'},
        {"dlg", 480, 60, 0xE0182030, PANEL_B, "", WHITE, 'B'},
        {"dlg2", 300, 160, PANEL, PANEL_B, "", WHITE, 'R'},
        {"exitImage", 300, 160, PANEL, PANEL_B, "确定退出游戏吗?", WHITE, 'R'},
        {"moreGame", 80, 30, BTN, BTN_B, "更多", WHITE, 'R'},
        {"Ok_2", 70, 30, 0xFF2E8B46, 0xFFA0E0B0, "确定", WHITE, 'R'},
        {"Back_2", 70, 30, BTN, BTN_B, "返回", WHITE, 'R'},
        {"WinChallenge3", 60, 30, BTN, BTN_B, "返回", WHITE, 'R'},
        {"choose", 40, 30, BTN, BTN_B, "选择", WHITE, 'R'},
        {"button1", 50, 50, BTN, BTN_B, "攻击", WHITE, 'O'},
        {"button4", 50, 50, PRESSED, PRESSED_B, "攻击", WHITE, 'O'},
        {"scoremap6", 50, 40, 0xA0000000, 0xC0FFFFFF, "锁", WHITE, 'B'},
    };
    /**
     * Index i gives images menu<i> and menu<i>s; for index 2 the selected image carries a
     * different label than the normal one.
     */
    static final String[] MENU = {"新游戏", "继续游戏", "设置", "帮助", "关于", "退出", "排行榜"};
    /**
     * Only menu indices 0 to 3 also produce pause<i> images; pause4 and pause4s come from ROWS
     * instead.
     */
    static final String[] PAUSE = {"继续游戏", "音效:开", "帮助", "返回主菜单"};
    /**
     * LEVEL and MIDBG are indexed 0..5 by the level loop in main, giving scoremap<i> and
     * midbg<i+1>, so both need six entries.
     */
    static final int[] LEVEL = {0xFF3A7D44, 0xFF2E6A9E, 0xFF8A5A2B, 0xFF7A3E8E, 0xFF9E3A3A, 0xFF3A8A8A};
    static final int[] MIDBG = {0xFF4E5E4A, 0xFF4A5468, 0xFF66584A, 0xFF5A4A5E, 0xFF4A6262, 0xFF5E5E5E};

    /**
     * Set by loadFonts, which must run before any box or label call; cjk draws labels, glyphFace
     * renders font.bin.
     */
    static Font cjk, glyphFace;
    /**
     * Keyed by image name, so PNGs are written in name order; a second img call with the same name
     * replaces the earlier image.
     */
    static final Map<String, BufferedImage> images = new TreeMap<>();
    /**
     * Every non-empty label text drawn; writeFontBin starts its text list from these.
     */
    static final Set<String> labels = new TreeSet<>();

    /** A 0.2 s, 8 kHz, 8-bit mono sine tone with short fades: res/raw/sound<id>.wav for SoundManager. */
    static void tone(int id, int hz) throws Exception {
        // 1600 one-byte samples = 0.2 s at 8000 Hz.
        int n = 1600;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF size 36 + n, a 16-byte fmt chunk (PCM 1, mono 1, 8000 Hz, byte rate 8000 for one
        // channel of one byte, block align 1, 8 bits), then a data chunk of n bytes.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) {
            // Ramps the amplitude over the first and last 160 samples (20 ms): sample 80 gets 0.5,
            // middle samples 1.
            double fade = Math.min(1, Math.min(i, n - 1 - i) / 160.0);
            // 8-bit WAV samples are unsigned with silence at 128, so an amplitude of at most 90
            // keeps them within 38..218.
            b.put((byte) (128 + Math.round(90 * fade * Math.sin(2 * Math.PI * hz * i / 8000.0))));
        }
        // Sounds go under src/main/res/raw, outside OUT.
        Files.createDirectories(Path.of("src/main/res/raw"));
        Files.write(Path.of("src/main/res/raw/sound" + id + ".wav"), b.array());
    }

    public static void main(String[] args) throws Exception {
        // Headless mode lets AWT draw into BufferedImages without a display.
        System.setProperty("java.awt.headless", "true");
        loadFonts();
        Files.createDirectories(OUT);
        int[][] tones = {{7, 440}, {8, 554}, {9, 659}, {14, 784}, {15, 988}}; // sound id, Hz
        for (int[] t : tones) tone(t[0], t[1]);
        // Each ROWS entry fills a whole image of its own size; the casts follow the column order,
        // so a row holding a wrong type throws ClassCastException.
        for (Object[] r : ROWS)
            box(img((String) r[0], (int) r[1], (int) r[2]), 0, 0, (int) r[1], (int) r[2], (int) r[3], (int) r[4], (String) r[5], (int) r[6], (char) r[7]);
        for (int i = 0; i < MENU.length; i++) { // normal = grey-blue, selected ("s") = yellow
            box(img("menu" + i, 136, 28), 0, 0, 136, 28, ITEM, ITEM_B, MENU[i], WHITE, 'R');
            box(img("menu" + i + "s", 136, 28), 0, 0, 136, 28, SEL, SEL_B, i == 2 ? "设置 音效:关" : MENU[i], DARK_T, 'R');
            // MENU is longer than PAUSE, so indices 4 to 6 make only menu images.
            if (i >= PAUSE.length) continue;
            box(img("pause" + i, 160, 30), 0, 0, 160, 30, ITEM, ITEM_B, PAUSE[i], WHITE, 'R');
            box(img("pause" + i + "s", 160, 30), 0, 0, 160, 30, SEL, SEL_B, PAUSE[i], DARK_T, 'R');
        }
        for (int i = 0; i < 6; i++) {
            box(img("scoremap" + i, 50, 40), 0, 0, 50, 40, LEVEL[i], WHITE, "第" + (i + 1) + "关", WHITE, 'B');
            Graphics2D g = img("midbg" + (i + 1), 480, 64); // hills/buildings silhouette, clear above
            g.setColor(new Color(MIDBG[i], true));
            g.fillRect(0, 40, 480, 24);
            for (int x = 0; x < 480; x += 24) {
                // Top edge between 8 and 37, varied by column and level: x = 24, i = 0 gives 8 +
                // 168 % 30 = 26.
                int top = 8 + (x * 7 + i * 29) % 30;
                // Even levels get 20-px rectangles; odd levels get 48-px ovals centred on x + 12
                // and twice the remaining height tall, so only their upper half lies inside the
                // 64-px image.
                if (i % 2 == 0) g.fillRect(x, top, 20, 64 - top); else g.fillOval(x - 12, top, 48, 2 * (64 - top));
            }
        }
        // A translucent full-screen dim and a smaller centred panel, both in one image.
        Graphics2D g = img("pausebg", 480, 320);
        box(g, 0, 0, 480, 320, 0xA0000000, NONE, "", WHITE, 'B');
        box(g, 140, 60, 200, 200, 0x60304060, PANEL_B, "", WHITE, 'R');
        g = img("ask", 160, 70); // Game draws only the region x 6..141, y 31..56
        box(g, 0, 0, 160, 70, PANEL, PANEL_B, "", WHITE, 'R');
        box(g, 6, 31, 136, 26, 0xFF34405A, NONE, "确定开始新游戏?", WHITE, 'B');
        g = img("modeSelect", 300, 160);
        box(g, 0, 0, 300, 160, PANEL, PANEL_B, "", WHITE, 'R');
        label(g, "选择难度", 0, 6, 300, 36, 0xFFFFE060);
        box(g, 10, 50, 135, 100, 0xFF2E8B46, 0xFFA0E0B0, "简单", WHITE, 'R');
        box(g, 155, 50, 135, 100, 0xFF9E3030, 0xFFF0A0A0, "困难", WHITE, 'R');
        // Two boxes side by side make one 120-by-40 image.
        g = img("tubiao", 120, 40);
        box(g, 0, 0, 60, 40, 0xFF2E6A9E, WHITE, "横版", WHITE, 'R');
        box(g, 60, 0, 60, 40, 0xFFB04020, WHITE, "过关", WHITE, 'R');
        g = img("option", 120, 70); // regions drawn by the settings screen, see comments
        box(g, 0, 0, 80, 20, PANEL, PANEL_B, "音效设置", WHITE, 'B');      // (0,0,80,20) title
        box(g, 0, 40, 20, 17, 0xFF34405A, NONE, "开", DIM, 'B');          // (0,40,20,17) "on", not chosen
        box(g, 34, 40, 16, 17, 0xFF34405A, NONE, "关", DIM, 'B');         // (20,40,30,17) "off", not chosen
        g.setColor(new Color(SEL, true)); g.fillRect(0, 58, 34, 12);      // (0,40,40,30) "on" chosen: "on" + yellow bar
        box(g, 80, 0, 40, 30, SEL, SEL_B, "关", DARK_T, 'R');              // (80,0,40,30) "off" chosen
        g = img("medals", 75, 25); int[] medal = {0xFFFFD700, 0xFFC8CCD4, 0xFFCD7F32}; // gold, silver, bronze
        for (int i = 0; i < 3; i++) box(g, i * 25, 0, 25, 25, medal[i], 0xFF604010, "" + (i + 1), BLACK, 'O');
        g = img("scorenumber", 120, 12);
        for (int i = 0; i < 6; i++) box(g, i * 20, 0, 20, 12, 0xFF303848, NONE, "" + (i + 1), WHITE, 'B');
        g = img("font", 80, 16);
        // Digits 0..9 in 8-px cells, so digit d starts at x = 8 * d.
        for (int i = 0; i < 10; i++) label(g, "" + i, i * 8, 0, 8, 16, 0xFFFFF0A0);
        g = img("shizi", 20, 20); // a cross
        // A dark cross 6 px thick with a white 2-px cross centred on it.
        g.setColor(new Color(0xFF303030));
        g.fillRect(7, 0, 6, 20); g.fillRect(0, 7, 20, 6);
        g.setColor(Color.WHITE);
        g.fillRect(9, 2, 2, 16); g.fillRect(2, 9, 16, 2);
        g = img("arrow_btn", 100, 100); // grey d-pad, arms 34 wide
        box(g, 33, 0, 34, 100, 0xC0707880, 0xFFD0D4DC, "", WHITE, 'R');
        box(g, 0, 33, 100, 34, 0xC0707880, 0xFFD0D4DC, "", WHITE, 'R');
        g.setColor(new Color(0xC0707880, true));
        // Repaints the central square where the two arms overlap.
        g.fillRect(35, 35, 30, 30);
        String[] dirs = {"up", "right", "down", "left"};
        for (int d = 0; d < 4; d++) {
            // off 36 pushes each arrow out toward its arm's tip on the pad; the single buttons use
            // off 0, so the arrow sits at their centre.
            arrow(g, 50, 50, d, 36, 0xFFE8E8F0);
            Graphics2D a = img("arrow_btn_" + dirs[d], 34, 34);
            box(a, 0, 0, 34, 34, 0xE0404850, 0xFFD0D4DC, "", WHITE, 'R');
            arrow(a, 17, 17, d, 0, ORANGE);
        }
        for (var e : images.entrySet()) ImageIO.write(e.getValue(), "png", OUT.resolve(e.getKey() + ".png").toFile());
        // writeFontBin runs inside this expression, after the PNGs, once labels is complete.
        System.out.println("wrote " + images.size() + " PNGs and font.bin (" + writeFontBin() + " glyphs) to " + OUT);
    }

    /**
     * Creates and registers a transparent ARGB image and returns a Graphics2D with anti-aliasing
     * and fractional metrics off, so shapes and text get hard pixel edges.
     */
    static Graphics2D img(String name, int w, int h) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        images.put(name, im);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }
    /** Solid shape with a 2-px border (none if border is 0) and the label centred in it. */
    static void box(Graphics2D g, int x, int y, int w, int h, int fill, int border, String text, int textCol, char shape) {
        // The shape is inset by 1 px so the 2-px stroke, centred on the outline, stays inside w by
        // h; 'B' and 'T' both use a plain rectangle, and corner radii are min(12, h/2), e.g. 8 for
        // a 17-px box.
        Shape s = shape == 'O' ? new Ellipse2D.Float(x + 1, y + 1, w - 2, h - 2)
                : shape == 'R' ? new RoundRectangle2D.Float(x + 1, y + 1, w - 2, h - 2, Math.min(12, h / 2), Math.min(12, h / 2))
                : new Rectangle2D.Float(x + 1, y + 1, w - 2, h - 2);
        g.setColor(new Color(fill, true)); g.fill(s);
        if (border != NONE) { g.setStroke(new BasicStroke(2)); g.setColor(new Color(border, true)); g.draw(s); }
        // Ovals use w/7 (7 for a 50-px button); bordered shapes use the larger of 3 and an eighth
        // of the shorter side (3 for 136 by 28); borderless ones use 0.
        int in = shape == 'O' ? w / 7 : border != NONE ? Math.max(3, Math.min(w, h) / 8) : 0; // keep the label off the border
        // 'T' puts the label in a 40-px band at the top of the image, ignoring x and y.
        if (shape == 'T') label(g, text, 0, 2, w, 40, textCol);
        else label(g, text, x + in, y + in, w - 2 * in, h - 2 * in, textCol);
    }
    /** Draws text centred in the region at the largest size (up to 44 px) that fits it. */
    static void label(Graphics2D g, String text, int x, int y, int w, int h, int col) {
        // Empty texts are neither drawn nor recorded in labels.
        if (text.isEmpty()) return;
        labels.add(text);
        // Start size is the height itself below 24 px, else 80% of it, capped at 44: h = 28 gives
        // 22.4.
        float size = Math.min(44, h < 24 ? h : h * 0.8f);
        Font f; Rectangle2D b;
        // size-- derives at the current size, then lowers it; the loop stops once the bounds fit
        // w-2 by h-2, or once the next size would drop below 8, keeping the last one tried even if
        // too big (from 22.4 the smallest tried is 8.4).
        do { f = cjk.deriveFont(size--); b = f.createGlyphVector(g.getFontRenderContext(), text).getVisualBounds(); }
        while ((b.getWidth() > w - 2 || b.getHeight() > h - 2) && size >= 8);
        g.setFont(f); g.setColor(new Color(col, true));
        // Centres the ink, not the advance box: b.getX() and b.getY() are the bounds' offsets from
        // the drawing origin (getY negative above the baseline), so subtracting them moves the ink
        // to the middle.
        g.drawString(text, Math.round(x + (w - b.getWidth()) / 2 - b.getX()), Math.round(y + (h - b.getHeight()) / 2 - b.getY()));
    }
    /** Triangle centred at (cx, cy) pointing up/right/down/left (d = 0..3), pushed out by off. */
    static void arrow(Graphics2D g, int cx, int cy, int d, int off, int col) {
        // Tip at y = -9 - off, base at 5 - off, so a larger off moves the whole triangle further
        // from the centre before rotating.
        int[][] p = {{0, -9 - off}, {-9, 5 - off}, {9, 5 - off}}; // points up
        Polygon poly = new Polygon();
        for (int[] q : p) {
            // (x, y) becomes (-y, x), a quarter turn clockwise in y-down coordinates: for d = 1
            // the tip (0, -9) becomes (9, 0), pointing right.
            for (int k = 0; k < d; k++) q = new int[] {-q[1], q[0]}; // rotate 90 degrees clockwise
            poly.addPoint(cx + q[0], cy + q[1]);
        }
        g.setColor(new Color(col, true)); g.fillPolygon(poly);
    }
    /**
     * Takes FONT_PATH when it is a file, else the best match under /usr/share/fonts, and throws
     * FileNotFoundException when nothing matches.
     */
    static void loadFonts() throws Exception {
        File file = new File(FONT_PATH);
        if (!file.isFile()) { // fallback: first CJK collection/font found under /usr/share/fonts
            try (Stream<Path> s = Files.walk(Paths.get("/usr/share/fonts"))) {
                // Score 0 for Sans without Bold, 1 for neither, 2 for Sans Bold, 3 for Bold only;
                // ties go by path, so the choice never depends on walk order.
                file = s.map(Path::toString).filter(n -> n.matches("(?i).*(wqy|cjk|droidsansfallback).*\\.(ttc|ttf|otf)"))
                        .sorted(Comparator.comparingInt((String n) -> (n.contains("Sans") ? 0 : 1) + (n.contains("Bold") ? 2 : 0))
                        .thenComparing(n -> n)).findFirst().map(File::new)
                        .orElseThrow(() -> new FileNotFoundException("no CJK font: apt-get install -y fonts-wqy-microhei"));
            }
        }
        // A .ttc collection yields all its faces and a single font file one, which then serves
        // both roles.
        Font[] faces = Font.createFonts(file);
        cjk = pick(faces, false);
        glyphFace = pick(faces, true); // a Mono face has half-width ASCII, as font.bin wants
        System.out.println("font: " + file + " (labels: " + cjk.getFontName() + ", font.bin: " + glyphFace.getFontName() + ")");
    }
    /** The face whose name has (mono) or lacks "Mono", preferring Simplified Chinese faces. */
    static Font pick(Font[] faces, boolean mono) {
        // A face with the wrong Mono status scores at least 2 and an SC name saves 1, so matching
        // Mono outweighs an SC name.
        return Arrays.stream(faces).min(Comparator.comparingInt(f -> (f.getFontName().contains("Mono") == mono ? 0 : 2)
                + (f.getFontName().contains(" SC") ? 0 : 1))).get();
    }
    /** font.bin: height byte, short count, count char codes (ascending as signed shorts), bitmaps. */
    static int writeFontBin() throws IOException {
        // Printable ASCII 32..126 is always included, whatever the texts contain.
        Set<Character> chars = new HashSet<>();
        for (char c = 32; c < 127; c++) chars.add(c);
        // Label texts first, then the literals of every .java file under SRC in sorted path order.
        java.util.List<String> texts = new ArrayList<>(labels);
        try (Stream<Path> s = Files.walk(SRC)) {
            for (Path p : s.filter(f -> f.toString().endsWith(".java")).sorted().toList()) literals(Files.readString(p), texts);
        }
        // Keeps only characters the glyph face can draw, skipping control codes, 127..159 and
        // surrogate halves, so characters beyond the BMP are never encoded.
        for (String t : texts) for (char c : t.toCharArray())
            if (c >= 32 && (c < 127 || c >= 160) && !Character.isSurrogate(c) && glyphFace.canDisplay(c)) chars.add(c);
        // Sorted as signed shorts: a char at 0x8000 or above turns negative and comes before the
        // ASCII codes.
        int[] sorted = chars.stream().mapToInt(c -> (short) (char) c).sorted().toArray(); // signed order for findIndex
        // bpr = (16 + 7) / 8 = 2 bytes per bitmap row.
        int bpr = (FONT_H + 7) / 8; Font f = glyphFace.deriveFont((float) FONT_H);
        // One scratch cell, reused for every glyph and cleared to black before each.
        BufferedImage im = new BufferedImage(FONT_H, FONT_H, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        g.setFont(f);
        // The visual bounds of one reference character fix a single baseline that centres it
        // vertically in the cell; every glyph uses that baseline, so all of them line up.
        Rectangle2D ref = f.createGlyphVector(g.getFontRenderContext(), "国").getVisualBounds();
        int baseline = (int) Math.round((FONT_H - ref.getHeight()) / 2 - ref.getY());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(OUT.resolve("font.bin"))))) {
            out.writeByte(FONT_H); out.writeShort(sorted.length);
            for (int c : sorted) out.writeShort(c);
            for (int c : sorted) {
                // Each glyph is centred horizontally in its cell by its advance width.
                char ch = (char) c; int cellW = ch < 127 ? FONT_H / 2 : FONT_H; // below 127: half a cell
                g.setColor(Color.BLACK); g.fillRect(0, 0, FONT_H, FONT_H); g.setColor(Color.WHITE);
                g.drawString(String.valueOf(ch), (cellW - g.getFontMetrics().charWidth(ch)) / 2, baseline);
                // Every glyph takes FONT_H rows of bpr bytes (32 bytes at 16 px) whatever its cell
                // width; a pixel is set where its blue channel exceeds 127, most significant bit
                // leftmost, e.g. column 9 sets 0x40 in byte 1.
                for (int row = 0; row < FONT_H; row++) {
                    byte[] bits = new byte[bpr];
                    for (int col = 0; col < cellW; col++)
                        if ((im.getRGB(col, row) & 0xFF) > 127) bits[col >> 3] |= (byte) (0x80 >> (col & 7));
                    out.write(bits);
                }
            }
        }
        return sorted.length;
    }
    /** Adds the string and char literals of Java source s (comments skipped) to out, unescaped. */
    static void literals(String s, java.util.List<String> out) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A line comment jumps to its newline and a block comment to the '/' of its closing
            // mark, and the loop's i++ steps past; an unclosed one ends the scan.
            if (s.startsWith("//", i)) { int e = s.indexOf('\n', i); i = e < 0 ? s.length() : e; }
            else if (s.startsWith("/*", i)) { int e = s.indexOf("*/", i + 2); i = e < 0 ? s.length() : e + 1; }
            else if (c == '"' || c == '\'') {
                // Stops at the matching quote, a newline or the end; a backslash skips the next
                // char, so an escaped quote does not end the literal, and the other quote kind
                // inside is kept as text.
                int j = i + 1; while (j < s.length() && s.charAt(j) != c && s.charAt(j) != '\n') j += s.charAt(j) == '\\' ? 2 : 1;
                // Math.min guards j, which a trailing backslash can push one past the end; i lands
                // on the closing quote and the loop's i++ moves past it.
                out.add(unescape(s.substring(i + 1, Math.min(j, s.length())))); i = j;
            }
        }
    }
    /**
     * Backslash-u escapes with any number of u's become their char, other escapes the escaped char
     * itself (so a backslash-n yields 'n'); the result only feeds the set of characters to render.
     */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int j = i + 1;
            while (c == '\\' && j < s.length() && s.charAt(j) == 'u') j++; // unicode escape, any number of u
            // Needs four characters after the u's: a backslash-u0041 gives char 0x41 and i moves
            // to the last hex digit; with fewer left, the chars are kept as they stand.
            if (j > i + 1 && j + 4 <= s.length()) { b.append((char) Integer.parseInt(s.substring(j, j + 4), 16)); i = j + 3; }
            else if (c == '\\' && j < s.length()) b.append(s.charAt(++i)); // other escapes: keep the escaped char
            else b.append(c);
        }
        return b.toString();
    }
}
