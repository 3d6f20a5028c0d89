import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Writes every run-time data file of the game, in the layouts that GameCore and GameWorld read.
 * Usage, from the project root: java src/main/resources/DataGen.java [outdir] [-font] [-pack dir]
 * (outdir defaults to src/main/resources). The bitmap font is rendered from the logical Java font
 * SansSerif only when EC-Font.png or ECFont.font is missing, or with -font. -pack also writes
 * expansion1.pack/.txt for the pack server stand-in.
 */
public class DataGen {

    // ------------------------------------------------------------------ byte writers

    static final class Buf {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Buf u8(int v) { bo.write(v & 255); return this; }
        Buf u16(int v) { return u8(v >> 8).u8(v); }
        Buf i32(int v) { return u16(v >> 16).u16(v); }
        Buf le16(int v) { return u8(v).u8(v >> 8); }                  // little-endian, for WAV headers
        Buf le32(int v) { return le16(v).le16(v >> 16); }
        Buf bytes(byte[] b) { bo.write(b, 0, b.length); return this; }
        Buf utf(String s) {
            try { new DataOutputStream(bo).writeUTF(s); } catch (IOException e) { throw new RuntimeException(e); }
            return this;
        }
        byte[] get() { return bo.toByteArray(); }
    }

    /** Bundle container: first index 0, count, shift 16, absolute offsets, payloads. */
    static byte[] bundle(List<byte[]> entries) {
        Buf b = new Buf().i32(0).i32(entries.size()).i32(16);
        int off = 12 + 4 * entries.size();
        for (byte[] e : entries) { b.i32(off); off += e.length; }
        for (byte[] e : entries) b.bytes(e);
        return b.get();
    }

    /** A bundle whose ids start at first (pack extensions, B.1). */
    static byte[] bundle(int first, List<byte[]> entries) {
        byte[] b = bundle(entries);
        b[0] = (byte) (first >> 24); b[1] = (byte) (first >> 16); b[2] = (byte) (first >> 8); b[3] = (byte) first;
        return b;
    }

    /** Entries 0..n-1 from a sparse map, missing ids filled with a default. */
    static List<byte[]> dense(Map<Integer, byte[]> m, int n, byte[] fill) {
        List<byte[]> l = new ArrayList<byte[]>();
        for (int i = 0; i < n; i++) l.add(m.containsKey(i) ? m.get(i) : fill);
        return l;
    }

    static File outDir;

    static void write(String name, byte[] data) throws IOException {
        FileOutputStream f = new FileOutputStream(new File(outDir, name));
        f.write(data);
        f.close();
        System.out.println(name + ": " + data.length + " bytes");
    }

    // ------------------------------------------------------------------ texts (testres.trz)

    static final TreeMap<Integer, String> TEXT = new TreeMap<Integer, String>();
    static int nextText = 700;

    static int text(int id, String s) { TEXT.put(id, s); return id; }

    static int text(String s) {
        while (TEXT.containsKey(nextText)) nextText++;
        TEXT.put(nextText, s);
        return nextText++;
    }

    static final String ITEM_NAME = "\u0001\u0001";   // text code 1: name of the last item received

    // ------------------------------------------------------------------ images (i_inf.dat, i_img.bin, i_pal.bin)

    static final int IMAGE_COUNT = 1600;
    static final int[] imgSprite = new int[IMAGE_COUNT];
    static final int[] imgPal = new int[IMAGE_COUNT];
    static final int[] imgFlip = new int[IMAGE_COUNT];
    static final List<byte[]> SPRITES = new ArrayList<byte[]>();
    static final List<byte[]> PALETTES = new ArrayList<byte[]>();
    static final Map<String, Integer> spriteKey = new HashMap<String, Integer>();
    static final Map<String, Integer> palKey = new HashMap<String, Integer>();

    /** Palette: index 0 transparent (black), index 1 the colour. */
    static int palette(int rgb) {
        String k = Integer.toHexString(rgb);
        if (!palKey.containsKey(k)) {
            palKey.put(k, PALETTES.size());
            PALETTES.add(new Buf().u8(2).u8(0).u8(0).u8(0).u8(rgb >> 16).u8(rgb >> 8).u8(rgb).get());
        }
        return palKey.get(k);
    }

    /** Sprite in format 0 (one byte per pixel); rows use '#' for colour, anything else transparent. */
    static int sprite(int w, int h, String[] rows) {
        Buf b = new Buf().u8(0).u16(w).u16(h);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                b.u8(rows == null ? 1 : (y < rows.length && x < rows[y].length() && rows[y].charAt(x) == '#') ? 1 : 0);
        byte[] e = b.get();
        String k = java.util.Arrays.toString(e);
        if (!spriteKey.containsKey(k)) { spriteKey.put(k, SPRITES.size()); SPRITES.add(e); }
        return spriteKey.get(k);
    }

    /** A plain block of one colour for ids from..to. */
    static void img(int from, int to, int w, int h, int rgb) {
        for (int id = from; id <= to; id++) img(id, w, h, rgb, null);
    }

    static void img(int id, int w, int h, int rgb, String[] rows) {
        imgSprite[id] = sprite(w, h, rows);
        imgPal[id] = palette(rgb);
    }

    /** Image id drawn from the sprite of another id through a transform code (1 mirror, 2 flip, 3 180, 4 cw, 7 ccw). */
    static void img(int id, int source, int flip) {
        imgSprite[id] = imgSprite[source];
        imgPal[id] = imgPal[source];
        imgFlip[id] = flip;
    }

    static final String[][] DIGITS = {
        {".###.", "#...#", "#..##", "#.#.#", "##..#", "#...#", ".###."},
        {"..#..", ".##..", "..#..", "..#..", "..#..", "..#..", ".###."},
        {".###.", "#...#", "....#", "...#.", "..#..", ".#...", "#####"},
        {"####.", "....#", "....#", ".###.", "....#", "....#", "####."},
        {"...#.", "..##.", ".#.#.", "#..#.", "#####", "...#.", "...#."},
        {"#####", "#....", "####.", "....#", "....#", "#...#", ".###."},
        {".###.", "#....", "#....", "####.", "#...#", "#...#", ".###."},
        {"#####", "....#", "...#.", "..#..", ".#...", ".#...", ".#..."},
        {".###.", "#...#", "#...#", ".###.", "#...#", "#...#", ".###."},
        {".###.", "#...#", "#...#", ".####", "....#", "....#", ".###."}};

    // image ids chosen for data-driven art (the ids the code fixes are used by number)
    static final int TILE = 100;         // 100..107 map tiles 16x16
    static final int NPC = 140;          // 140..144 map NPCs 16x24
    static final int PORTRAIT = 60;      // 60..64 NPC portraits 32x32
    static final int ICON = 200;         // 200..212 item icons 12x12
    static final int SPELL_ICON = 220;   // 220..224 spell icons 12x12
    static final int ENEMY_IMG = 300;    // 300..309 enemy battle sprites 24x32 (id, id+1 flipped/defeated)
    static final int DIGIT = 400;        // 400..409 damage digits, 410..419 heal digits, 6x8
    static final int EFFECT = 420;       // 420..425 battle effects 16x16

    static void images() {
        img(0, IMAGE_COUNT - 1, 8, 8, 0x808080);          // every id exists: small grey block
        img(5, 5, 24, 32, 0x3070e0);                       // hero A battle sprite
        img(6, 6, 24, 32, 0x183870);                       // hero A defeated / flipped
        String[] hero = new String[24];                    // walking hero facing up; the other directions turn it
        for (int y = 0; y < 24; y++) hero[y] = y < 8 ? "..........####.........." : "######################..";
        for (int f = 0; f < 3; f++) {
            img(7 + f, 24, 24, 0x3070e0, hero);
            img(10 + f, 7, 4);                             // right: rotated clockwise
            img(13 + f, 7, 3);                             // down: rotated 180
            img(16 + f, 7, 7);                             // left: rotated anticlockwise
        }
        img(23, 23, 24, 32, 0xe04060);                     // hero B battle sprite
        img(24, 24, 24, 32, 0x702030);                     // hero B defeated / flipped
        img(37, 37, 16, 16, 0xd03030);                     // battle command attack
        img(38, 38, 16, 16, 0x8040d0);                     // spell
        img(39, 39, 16, 16, 0x30a040);                     // item
        img(40, 40, 16, 16, 0xd0c030);                     // flee
        for (int id : new int[] {41, 43, 44, 45}) img(id, id, 8, 8, 0x49cdf1);   // frame corners
        img(46, 8, 5, 0xffffff, new String[] {"#######", ".#####.", "..###..", "...#...", "......."}); // down
        img(48, 46, 2);                                    // up: down flipped
        img(47, 5, 8, 0xffffff, new String[] {"#....", "##...", "###..", "####.", "###..", "##...", "#....", "....."}); // next
        img(49, 47, 1);                                    // previous: next mirrored
        img(52, 52, 32, 32, 0x3070e0);                     // portrait hero A
        img(50, 51, 32, 32, 0xe04060);                     // portrait hero B (status, battle)
        int[] portrait = {0xc08040, 0xa0a0a0, 0x40a080, 0x806020, 0xd0a060};
        for (int i = 0; i < portrait.length; i++) img(PORTRAIT + i, PORTRAIT + i, 32, 32, portrait[i]);
        int[] tile = {0x707070, 0x1e5a1e, 0x2050c0, 0xc8b070, 0x8a5a30, 0x4a2a10, 0x9050c0, 0x5a4a3a};
        for (int i = 0; i < tile.length; i++) img(TILE + i, TILE + i, 16, 16, tile[i]);
        int[] npc = {0xc08040, 0xa0a0a0, 0x40a080, 0x806020, 0xd0a060};
        for (int i = 0; i < npc.length; i++) img(NPC + i, NPC + i, 16, 24, npc[i]);
        int[] icon = {0x808080, 0xe03030, 0x3060e0, 0xe0c020, 0xc0c0d0, 0x906030, 0xe0e040,
                      0xa07040, 0x6040a0, 0x40c040, 0xd08020, 0x60d0d0, 0xd060d0};
        for (int i = 0; i < icon.length; i++) img(ICON + i, ICON + i, 12, 12, icon[i]);
        int[] spellIcon = {0xff6020, 0x60c0ff, 0x60ff60, 0xffff60, 0xc060ff};
        for (int i = 0; i < spellIcon.length; i++) img(SPELL_ICON + i, SPELL_ICON + i, 12, 12, spellIcon[i]);
        int[] enemy = {0x40c040, 0x204020, 0x805090, 0x402848, 0x60a030, 0x304818, 0x907060, 0x483830, 0x80e0ff, 0x407080};
        for (int i = 0; i < enemy.length; i++) img(ENEMY_IMG + i, ENEMY_IMG + i, 24, 32, enemy[i]);
        for (int d = 0; d < 10; d++) {
            img(DIGIT + d, 6, 8, 0xffffff, DIGITS[d]);
            img(DIGIT + 10 + d, 6, 8, 0x60ff60, DIGITS[d]);
        }
        int[] effect = {0xffff80, 0xff6020, 0x80e0ff, 0x60ff60, 0x909090, 0xffd040};
        for (int i = 0; i < effect.length; i++) img(EFFECT + i, EFFECT + i, 16, 16, effect[i]);
        img(1324, 1335, 24, 24, 0x40c040);                 // world enemies by difficulty 0..3
        img(1336, 1347, 24, 24, 0xd0d040);
        img(1348, 1359, 24, 24, 0xe08030);
        img(1360, 1371, 24, 24, 0xe03030);
        img(1372, 1372, 16, 16, 0xffd040);                 // pickup
        img(1374, 1375, 8, 8, 0xffff40);                   // target cursors
        img(1376, 1376, 10, 10, 0xc0c0d0);                 // weapon slot
        img(1377, 1377, 10, 10, 0x906030);                 // armour slot
        img(1379, 1379, 10, 10, 0xe0e040);                 // accessory slot
        int[] element = {0xff6020, 0x60c0ff, 0xffff60, 0xa06030, 0x60ff60, 0xc060ff};
        for (int i = 0; i < 6; i++) img(1380 + i, 1380 + i, 8, 8, element[i]);
        img(1519, 1519, 8, 8, 0xffffff);                   // talk marker
        img(1520, 1520, 160, 44, 0xe0b030);                // title logo
        img(1521, 1521, 120, 60, 0xffffff);                // first splash
        img(1587, 1587, 12, 10, 0x3070e0);                 // HUD hero A
        img(1588, 1588, 12, 10, 0xe04060);                 // HUD hero B
        img(1589, 1589, 14, 16, 0x203060);                 // HUD panel / soft-key button
        img(1590, 1599, 8, 8, 0xc0c0c0);                   // battle status icons
        img(1596, 1596, 8, 8, 0x40e040);
        img(1597, 1597, 8, 8, 0xe04040);
    }

    static byte[] imageTable() {
        Buf b = new Buf().u16(0).u16(IMAGE_COUNT);
        for (int id = 0; id < IMAGE_COUNT; id++) b.i32(imgSprite[id] << 18 | imgPal[id] << 4 | imgFlip[id]);
        return b.get();
    }

    // ------------------------------------------------------------------ font (EC-Font.png + ECFont.font)

    static void font() throws IOException {
        Font f = new Font("SansSerif", Font.PLAIN, 10);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int lineHeight = 12, baseline = 9;
        int[] codes = new int[225];
        int[] width = new int[256], offset = new int[256];
        int x = 0, n = 0;
        for (int c = 32; c < 256; c++) {
            boolean shown = f.canDisplay((char) c) && !Character.isISOControl((char) c);
            width[c] = (shown ? fm.charWidth((char) c) : 4) + 1;   // the game advances width - 1
            offset[c] = x;
            x += width[c];
            codes[n++] = c;
        }
        codes[n++] = 27;                                          // glyph 146 copies glyph 27: make it "'"
        width[27] = width['\''];
        offset[27] = offset['\''];
        BufferedImage strip = new BufferedImage(x, lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        for (int c = 33; c < 256; c++) {
            if (!f.canDisplay((char) c) || Character.isISOControl((char) c)) continue;
            String s = String.valueOf((char) c);
            g.setColor(Color.BLACK);
            g.drawString(s, offset[c] + 1, baseline + 1);       // 1-pixel shadow
            g.setColor(Color.WHITE);
            g.drawString(s, offset[c], baseline);
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(strip, "png", png);
        write("EC-Font.png", png.toByteArray());
        Buf b = new Buf().u8(0).u8(n).u8(lineHeight).u8(width[' '] - 1);
        for (int i = 0; i < n; i++) b.u8(codes[i]).u8(width[codes[i]]).u16(offset[codes[i]]);
        write("ECFont.font", b.get());
    }

    static final int[] GLYPH = new int[256];

    /** Reads the glyph widths back from ECFont.font, so that texts can be wrapped as the game measures them. */
    static void loadMetrics() throws IOException {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(new File(outDir, "ECFont.font")));
        in.readByte();
        int n = in.readUnsignedByte();
        in.readByte();
        GLYPH[' '] = in.readByte();
        for (int i = 0; i < n; i++) { int c = in.readUnsignedByte(); GLYPH[c] = in.readUnsignedByte(); in.readShort(); }
        in.close();
    }

    /**
     * Breaks a text into lines of at most maxWidth pixels with '\n'. The game's own wrapper
     * (GameCore.getTextPage) cuts lines inside words, so texts shown in dialogs and text boxes are
     * wrapped here at word boundaries.
     */
    static String wrap(String text, int maxWidth) {
        StringBuilder out = new StringBuilder();
        String[] paras = text.split("\n", -1);
        for (int p = 0; p < paras.length; p++) {
            String para = paras[p];
            if (p > 0) out.append('\n');
            int width = 0;
            for (String word : para.split(" ")) {
                int w = 0;
                for (char c : word.toCharArray()) w += GLYPH[c] - 1;
                if (width > 0 && width + GLYPH[' '] + w > maxWidth) { out.append('\n'); width = 0; }
                else if (width > 0) { out.append(' '); width += GLYPH[' ']; }
                out.append(word);
                width += w;
            }
        }
        return out.toString();
    }

    static final int DIALOG_WIDTH = 122, BOX_WIDTH = 138;   // dialog with portrait: 132 px; text boxes: 148

    /** A dialog text (op 146, 277, 353, 647), wrapped for the dialog box. */
    static int dialog(String s) { return text(wrap(s, DIALOG_WIDTH)); }

    static byte[] plainPng(int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(im, "png", png);
        return png.toByteArray();
    }

    // ------------------------------------------------------------------ scripts (scripts.bin)

    static final Map<Integer, byte[]> SCRIPTS = new TreeMap<Integer, byte[]>();

    /**
     * Script assembler. Each instruction is {op, a, b, c}; imm16A = a | b << 8, imm16B = b | c << 8.
     * Jumps (14 always, 15 when reg0 == 1) continue at imm16A - 1, so a label at instruction k is
     * encoded as k + 1.
     */
    static final class Sc {
        final int id;
        final List<int[]> ins = new ArrayList<int[]>();
        final Map<String, Integer> labels = new HashMap<String, Integer>();
        final Map<Integer, String> jumps = new HashMap<Integer, String>();

        Sc(int id) { this.id = id; }

        Sc op(int op, int a, int b, int c) { ins.add(new int[] {op, a, b, c}); return this; }
        Sc op(int op) { return op(op, 0, 0, 0); }
        Sc op(int op, int a) { return op(op, a, 0, 0); }
        Sc op(int op, int a, int b) { return op(op, a, b, 0); }
        Sc opA(int op, int v, int c) { return op(op, v & 255, v >> 8 & 255, c); }
        Sc opB(int op, int a, int v) { return op(op, a, v & 255, v >> 8 & 255); }
        Sc L(String l) { labels.put(l, ins.size()); return this; }
        Sc jmp(String l) { jumps.put(ins.size(), l); return op(14); }
        Sc jif(String l) { jumps.put(ins.size(), l); return op(15); }      // jump when reg0 == 1

        Sc block() { return op(24); }                                      // run until a wait or the end
        Sc end() { return op(23); }
        Sc set(int r, int v) { return opB(8, r, v); }
        Sc gset(int g, int v) { return opB(10, g, v); }
        Sc gget(int r, int g) { return op(13, r, g, 0); }
        Sc eq(int r, int v) { return opB(16, r, v); }                      // reg0 = reg[r] == v
        Sc gt(int r, int v) { return opB(17, r, v); }                      // reg0 = reg[r] > v
        Sc wait(int n) { return opA(27, n, 0); }
        Sc run(int script) { return opA(76, script, 0); }

        /** Creates menus[n] at (x,y,w,h) with one column; it becomes the active menu. */
        Sc menu(int n, int x, int y, int w, int h) {
            return set(10, x).set(11, y).set(12, w).set(13, h).set(14, 1).set(25, 1).op(32, n);
        }
        /** Adds an entry: text, script run when chosen, value (gameVars[100] on choice), script run on highlight. */
        Sc entry(int menu, int text, int action, int value, int onSelect) {
            return set(20, text).set(21, action).set(22, 1).set(23, 1).set(24, value).set(26, onSelect).op(48, menu);
        }
        Sc entry(int menu, int text, int action) { return entry(menu, text, action, 0, -1); }
        Sc focus(int n) { return op(36, n); }
        Sc hide(int n) { return op(33, n); }
        Sc show(int n) { return op(34, n); }
        /** Fills menus[menu] from a list (0 inventory/spells, 1 shop) filtered by type (0-2 slot, 3 items, 4 spells, 6 all). */
        Sc list(int menu, int source, int type, int action, boolean counted, int onSelect) {
            return set(14, 1).set(21, action).set(22, 1).set(23, counted ? 0 : 1).set(26, onSelect)
                    .op(49, menu, source, type);
        }
        Sc softKey(int side, int text, int script) { return opB(91, side, text).set(9, script).op(92, side, 9); }
        Sc clearSoftKeys() { return softKey(0, -1, -1).softKey(1, -1, -1); }

        Sc talkZone() { return op(145, 16, 16, 1); }                      // wait for fire next to the trigger
        Sc stepZone() { return op(145, 16, 16, 0); }                      // wait for the player to step on it
        Sc portrait(int image) { return opA(147, image, 0); }
        Sc say(int text) { return opA(146, text, 0); }                     // paged dialog, waits for the last page
        Sc walk() { return op(148); }                                      // world state 0 again
        Sc hasQuest(int q) { return opA(173, q, 0).eq(31, 1); }            // reg0 = quest q is active
        Sc questDone(int q) { return set(1, q).opA(175, 1, 0).eq(31, 1); } // reg0 = objective of q met

        byte[] build() {
            Buf b = new Buf().u16(ins.size() * 4);
            for (int i = 0; i < ins.size(); i++) {
                int[] in = ins.get(i);
                if (jumps.containsKey(i)) {
                    Integer target = labels.get(jumps.get(i));
                    if (target == null) throw new IllegalStateException("script " + id + ": no label " + jumps.get(i));
                    in = new int[] {in[0], target + 1 & 255, target + 1 >> 8 & 255, 0};
                }
                b.u8(in[0]).u8(in[1]).u8(in[2]).u8(in[3]);
            }
            return b.get();
        }
    }

    static Sc sc(int id) { return new Sc(id); }

    static void add(Sc s) {
        if (SCRIPTS.containsKey(s.id)) throw new IllegalStateException("script " + s.id + " twice");
        SCRIPTS.put(s.id, s.build());
    }

    // ------------------------------------------------------------------ ids of content

    // maps
    static final int MAP_TOWN = 1, MAP_FIELD = 2, MAP_BATTLE = 3, MAP_INN = 22, MAP_CAVE = 47,
            MAP_VALLEY = 79, MAP_TOWER = 116, MAP_HOME = 136, MAP_COUNT = 137;
    // items
    static final int IT_POTION = 1, IT_ETHER = 2, IT_ELIXIR = 3, IT_HERB = 5, IT_IRON_SWORD = 11,
            IT_IRON_ARMOUR = 12, IT_LIFE_RING = 13, IT_VITAL_RING = 20, IT_MAGIC_CHARM = 21,
            IT_FIRE_RING = 22, IT_STEEL_STAFF = 30, IT_MAGE_ROBE = 31, IT_OAK_STAFF = 43, IT_BRONZE_SWORD = 75,
            IT_LEATHER = 80, IT_CLOTH_ROBE = 98, ITEM_COUNT = 121;
    // spells
    static final int SP_STRIKE = 1, SP_BITE = 2, SP_SLASH = 3, SP_FIRE = 4, SP_BLAZE = 5, SP_SPARK = 6,
            SP_MEND = 7, SP_POISON = 8, SP_POTION = 10, SP_ETHER = 11, SP_ELIXIR = 12, SP_SLEEP = 13,
            SP_RAISE = 14, SP_HEAL = 25, SP_HEAL_ALL = 26, SP_ICE = 45, SP_RETURN = 68, SPELL_COUNT = 69;
    // quests
    static final int Q_ELDER = 43, Q_SLIMES = 44, Q_HERBS = 45, Q_CAVE = 46, Q_HUNT = 47, QUEST_COUNT = 48;
    // scripts started by the code are used by number; these are the data's own
    static final int S_NEW = 240, S_CONTINUE = 241, S_SOUND = 242, S_SWAP = 243, S_PACKS = 244,
            S_PACKS_SERVER = 245, S_PACKS_INSTALLED = 246, S_BACK_TO_MAIN = 247, S_BACK_TO_PACKS = 248,
            S_HELP = 249, S_CREDITS = 250, S_EXIT = 251,
            S_ST_PARTY = 252, S_ST_ITEMS = 253, S_ST_EQUIP = 254, S_ST_SPELLS = 255, S_ST_QUESTS = 256,
            S_ST_SAVE = 257, S_EQ_WEAPON = 258, S_EQ_ARMOUR = 259, S_EQ_ACCESSORY = 260, S_EQ_ENTER = 261,
            S_PREVIEW_ITEM = 262, S_PREVIEW_SPELL = 263, S_USE_ITEM_ON = 264, S_CAST_ON = 265,
            S_ST_USE = 266, S_SHOP_BUY = 267, S_SHOP_SELL = 268, S_SHOP_LEAVE = 269, S_SHOP_PREVIEW = 270,
            S_MOTHER = 271, S_ELDER = 272, S_SHOPKEEPER = 273, S_HUNTER = 274, S_DOOR_TO_INN = 275,
            S_DOOR_TO_TOWN = 276, S_WARP_STONE = 277, S_REWARD_SLIMES = 278, S_REWARD_HERBS = 279,
            S_REWARD_CAVE = 280, S_INNKEEPER = 281, S_FX_HIT = 284, S_FX_FIRE = 285, S_RETURN_POINT = 286,
            S_FX_ICE = 287, S_FX_HEAL = 288, S_GOLEM = 289, SCRIPT_COUNT = 290;

    // text ids below 128: op 46 relabels a menu entry with a signed-byte text id
    static final int T_NEW = 60, T_CONTINUE = 61, T_SOUND_ON = 62, T_SOUND_OFF = 63, T_KEYS_NORMAL = 64,
            T_KEYS_SWAPPED = 65, T_PACKS = 66, T_EXIT = 67, T_HELP = 68, T_CREDITS = 69, T_PACKS_SERVER = 70,
            T_PACKS_INSTALLED = 71, T_BACK = 72, T_HELP_TEXT = 73, T_CREDITS_TEXT = 74, T_PACK_MISSING = 75,
            T_ST_PARTY = 80, T_ST_ITEMS = 81, T_ST_EQUIP = 82, T_ST_SPELLS = 83, T_ST_QUESTS = 84,
            T_ST_SAVE = 85, T_WEAPON = 86, T_ARMOUR = 87, T_ACCESSORY = 88, T_SAVED = 89, T_BUY = 90,
            T_SELL = 91, T_LEAVE = 92, T_NO_GOLD = 93, T_ST_USE = 94;

    // ------------------------------------------------------------------ fixed texts

    static void texts() {
        text(18, "Map");
        text(20, "Hero A");
        text(21, "Hero B");
        text(35, "Select");
        text(36, "Back");
        text(37, "none");
        text(38, "some");
        text(39, "Miss!");
        text(41, "Loading");
        text(121, "Special");
        text(125, "Menu");
        text(277, "Received " + ITEM_NAME + "!");   // short: item names are inserted at run time
        text(353, "You found " + ITEM_NAME + "!");
        text(526, "Def ");
        text(527, "Atk ");
        text(528, "none");
        text(529, "Lv");
        text(530, "HP");
        text(531, "MP");
        text(532, "Exp");
        // 532 + spell type names the effect in previews; 532 doubles as the label above
        String[] kinds = {"", "Fire", "Ice", "Bolt", "Earth", "Wind", "Light", "Dark", "Heals HP", "Restores MP",
            "Drains", "Absorbs", "Silences", "Blinds", "Poisons", "Sleep", "Cures", "Atk up", "Def up",
            "Atk down", "Def down", "Speed up", "Speed down", "Revives", "Focus", "Fury", "Escape",
            "Shield", "Reflect", "Special", "Special", "Return warp", "Barrier"};
        for (int type = 1; type < kinds.length; type++) text(532 + type, kinds[type]);
        text(536, "Lv ");                                  // separator before the levels in the save summary
        text(537, "Town");
        text(538, "Inn");
        text(539, "Cave");
        text(540, "Valley");
        text(541, "Tower");
        text(542, "Cancel");
        text(556, wrap("Could not reach the pack server.", BOX_WIDTH));
        text(557, wrap("No packs available.", BOX_WIDTH));
        text(565, "Costs HP");
        text(566, "Done!");
        text(567, "All targets");                         // after a spell that hits all, and a finished kill quest's description
        text(568, "Report back");
        // item previews: 570/571 for effects 2-7 on a weapon / other gear, 572 + effect - 8 for the rest;
        // codes 26/28 name an element, 27 gives the value, 29 the percent above 100
        text(570, "\u0001\u001a weapon");
        text(571, "\u0001\u001a damage -\u0001\u001b");
        for (int i = 572; i <= 593; i++) text(i, "Effect");
        text(572, "Atk +\u0001\u001d%");
        text(573, "Def +\u0001\u001d%");
        text(575, "Immune to \u0001\u001c");
        text(586, "Max HP +\u0001\u001d%");
        text(587, "Max MP +\u0001\u001d%");
        text(591, "Immune to all elements");
        text(595, "Melee");                                // elements 0..5, as spell types 0..5
        text(596, "Fire");
        text(597, "Ice");
        text(598, "Bolt");
        text(599, "Earth");
        text(600, "Wind");
        text(601, "MP");
        text(602, "G");                                    // short: the stat comparison starts 34 px in
        text(603, "Equipped");
        text(604, "Def");                                  // the preview labels the defence change with 604
        text(605, "Atk");                                  // and the attack change with 605
        text(640, "Items received:");
        text(641, "Press a key");
        text(642, "New spell");                            // results: marks a hero who learned a spell
        text(645, "(empty)");
        text(647, wrap("Quest objective done! Report back.", DIALOG_WIDTH));

        text(T_NEW, "New game");
        text(T_CONTINUE, "Continue");
        text(T_SOUND_ON, "Sound: on");
        text(T_SOUND_OFF, "Sound: off");
        text(T_KEYS_NORMAL, "Soft keys: normal");
        text(T_KEYS_SWAPPED, "Soft keys: swapped");
        text(T_PACKS, "Expansion packs");
        text(T_EXIT, "Exit");
        text(T_HELP, "Help");
        text(T_CREDITS, "Credits");
        text(T_PACKS_SERVER, "Download packs");
        text(T_PACKS_INSTALLED, "Installed packs");
        text(T_BACK, "Back");
        text(T_HELP_TEXT, wrap("HELP\n\nUp/Down (2/8): move.\nFire (5): choose.\nLeft soft key in the world: "
                + "status menu. Right soft key: area map.\nWalk into the town east of home, talk to people "
                + "with Fire.\n\nUp on the first page or the Back soft key: return.", BOX_WIDTH));
        text(T_CREDITS_TEXT, "CREDITS\n\nPlaceholder data\nwritten by DataGen.\n\nArt: plain blocks.\n"
                + "Font: SansSerif.\n\nThanks for playing!");
        text(T_PACK_MISSING, wrap("This save needs an expansion pack that is not installed.", BOX_WIDTH));
        text(T_ST_PARTY, "Status");
        text(T_ST_ITEMS, "Items");
        text(T_ST_EQUIP, "Equip");
        text(T_ST_SPELLS, "Spells");
        text(T_ST_QUESTS, "Quests");
        text(T_ST_SAVE, "Save");
        text(T_ST_USE, "Use");
        text(T_WEAPON, "Weapon");
        text(T_ARMOUR, "Armour");
        text(T_ACCESSORY, "Accessory");
        text(T_SAVED, "Game saved.");
        text(T_BUY, "Buy");
        text(T_SELL, "Sell");
        text(T_LEAVE, "Leave");
        text(T_NO_GOLD, "Not enough gold.");
    }

    // ------------------------------------------------------------------ items (items.bin)

    static byte[] item(int name, int desc, int price, int effect, int value, int owner, int slot, int atk, int def, int icon) {
        return new Buf().u16(name).u16(desc).u16(price).u8(effect).u8(value).u8(owner).u8(slot)
                .u16(atk).u16(def).u16(icon).get();
    }

    static byte[] items() {
        Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
        // consumables (slot 3, effect 1 casts the spell in d4), owner 3 = both heroes
        m.put(IT_POTION, item(text("Potion"), text("Restores 50 HP."), 20, 1, SP_POTION, 3, 3, 0, 0, ICON + 1));
        m.put(IT_ETHER, item(text("Ether"), text("Restores 30 MP."), 40, 1, SP_ETHER, 3, 3, 0, 0, ICON + 2));
        m.put(IT_ELIXIR, item(text("Elixir"), text("Restores all HP."), 200, 1, SP_ELIXIR, 3, 3, 0, 0, ICON + 3));
        m.put(IT_HERB, item(text("Herb"), text("A healing herb. Mother wants three."), 5, 0, 0, 3, 4, 0, 0, ICON + 9));
        // equipment: slot 0 weapon, 1 armour, 2 accessory; owner 1 hero A, 2 hero B, 3 both
        int sword = text("Bronze Sword");
        m.put(IT_BRONZE_SWORD, item(sword, text("A plain sword. Atk +5."), 50, 0, 0, 1, 0, 5, 0, ICON + 4));
        m.put(IT_IRON_SWORD, item(text("Iron Sword"), text("A sharp sword. Atk +12."), 150, 0, 0, 1, 0, 12, 0, ICON + 4));
        m.put(IT_LEATHER, item(text("Leather Armour"), text("Light armour. Def +3."), 40, 0, 0, 1, 1, 0, 3, ICON + 5));
        m.put(IT_IRON_ARMOUR, item(text("Iron Armour"), text("Heavy armour. Def +10."), 160, 0, 0, 1, 1, 0, 10, ICON + 5));
        m.put(IT_OAK_STAFF, item(text("Oak Staff"), text("A simple staff. Atk +3."), 40, 0, 0, 2, 0, 3, 0, ICON + 7));
        m.put(IT_STEEL_STAFF, item(text("Steel Staff"), text("A heavy staff. Atk +10."), 140, 0, 0, 2, 0, 10, 0, ICON + 7));
        m.put(IT_CLOTH_ROBE, item(text("Cloth Robe"), text("A thin robe. Def +2."), 30, 0, 0, 2, 1, 0, 2, ICON + 8));
        m.put(IT_MAGE_ROBE, item(text("Mage Robe"), text("A warded robe. Def +7."), 120, 0, 0, 2, 1, 0, 7, ICON + 8));
        m.put(IT_VITAL_RING, item(text("Vital Ring"), text("Max HP +10%."), 100, 22, 110, 3, 2, 0, 0, ICON + 6));
        m.put(IT_MAGIC_CHARM, item(text("Magic Charm"), text("Max MP +10%."), 100, 23, 110, 3, 2, 0, 0, ICON + 6));
        m.put(IT_FIRE_RING, item(text("Fire Ring"), text("Fire damage -20."), 120, 3, 20, 3, 2, 0, 1, ICON + 10));
        m.put(IT_LIFE_RING, item(text("Life Ring"), text("Heals 10% HP each turn in battle."), 150, 24, 10, 3, 2, 0, 0, ICON + 6));
        // items the code names: 117-119 special drops on map 5, 120 needed in battle mode 1
        m.put(117, item(text("Mouse Tail"), text("A quest trophy."), 1, 0, 0, 3, 4, 0, 0, ICON + 11));
        m.put(118, item(text("Mouse Ear"), text("A quest trophy."), 1, 0, 0, 3, 4, 0, 0, ICON + 11));
        m.put(119, item(text("Mouse Whisker"), text("A quest trophy."), 1, 0, 0, 3, 4, 0, 0, ICON + 11));
        m.put(120, item(text("Training Token"), text("Lets you train."), 1, 0, 0, 3, 4, 0, 0, ICON + 12));
        byte[] pebble = item(text("Pebble"), text("Worthless."), 1, 0, 0, 3, 4, 0, 0, ICON);
        return bundle(dense(m, ITEM_COUNT, pebble));
    }

    // ------------------------------------------------------------------ spells (spells.bin)

    static byte[] spell(int script, int name, int desc, int cost, int side, int all, int type, int power, int icon) {
        return new Buf().u16(script).u16(name).u16(desc).u8(cost).u8(side).u8(all).u8(0).u8(type)
                .u16(power).u16(icon).get();
    }

    static byte[] spells() {
        Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
        // side 1 = the caster's foes, 0 = own party; all 1 = every target; type 0-7 damage (element), 8 heal, 9 MP,
        // 14 poison (power % of max HP a turn), 15 sleep (power turns), 23 revive (power % of max HP), 31 return
        m.put(SP_STRIKE, spell(S_FX_HIT, text("Strike"), text("A plain hit."), 0, 1, 0, 0, 10, -1));
        m.put(SP_BITE, spell(S_FX_HIT, text("Bite"), text("A nasty bite."), 0, 1, 0, 0, 14, -1));
        m.put(SP_SLASH, spell(S_FX_HIT, text("Slash"), text("A heavy slash."), 3, 1, 0, 0, 22, -1));
        m.put(SP_FIRE, spell(S_FX_FIRE, text("Fire"), text("Burns one foe."), 4, 1, 0, 1, 30, SPELL_ICON));
        m.put(SP_BLAZE, spell(S_FX_FIRE, text("Blaze"), text("Burns all foes."), 8, 1, 1, 1, 25, SPELL_ICON));
        m.put(SP_SPARK, spell(S_FX_HIT, text("Spark"), text("A small bolt."), 2, 1, 0, 3, 15, SPELL_ICON + 3));
        m.put(SP_MEND, spell(S_FX_HEAL, text("Mend"), text("Heals an ally."), 3, 0, 0, 8, 20, SPELL_ICON + 2));
        m.put(SP_POISON, spell(S_FX_HIT, text("Poison"), text("Poisons a foe."), 2, 1, 0, 14, 5, SPELL_ICON + 4));
        m.put(SP_SLEEP, spell(S_FX_HIT, text("Sleep"), text("Puts a foe to sleep."), 3, 1, 0, 15, 2, SPELL_ICON + 4));
        m.put(SP_RAISE, spell(S_FX_HEAL, text("Raise"), text("Revives a fallen ally."), 10, 0, 0, 23, 50, SPELL_ICON + 2));
        m.put(SP_POTION, spell(S_FX_HEAL, text("Potion"), text("Restores 50 HP."), 0, 0, 0, 8, 50, ICON + 1));
        m.put(SP_ETHER, spell(S_FX_HEAL, text("Ether"), text("Restores 30 MP."), 0, 0, 0, 9, 30, ICON + 2));
        m.put(SP_ELIXIR, spell(S_FX_HEAL, text("Elixir"), text("Restores all HP."), 0, 0, 0, 8, -1, ICON + 3));
        m.put(SP_HEAL, spell(S_FX_HEAL, text("Heal"), text("Heals one ally."), 5, 0, 0, 8, 40, SPELL_ICON + 2));
        m.put(SP_HEAL_ALL, spell(S_FX_HEAL, text("Heal All"), text("Heals the party."), 10, 0, 1, 8, 30, SPELL_ICON + 2));
        m.put(SP_ICE, spell(S_FX_ICE, text("Ice"), text("Freezes one foe."), 4, 1, 0, 2, 28, SPELL_ICON + 1));
        m.put(SP_RETURN, spell(S_FX_HEAL, text("Return"), text("Warps to town and back."), 6, 0, 0, 31, 0, SPELL_ICON + 4));
        byte[] filler = spell(S_FX_HIT, text("Jab"), text("A weak hit."), 1, 1, 0, 0, 8, -1);
        return bundle(dense(m, SPELL_COUNT, filler));
    }

    // ------------------------------------------------------------------ enemies (enemies.bin)

    static byte[] enemy(int image, String name, int family, int boss, int level, int agility, int hp, int mp,
                        int atk, int def, int gold, int exp, int[] drops, int[] spells) {
        Buf b = new Buf().u16(image).u16(text(name)).u16(family).u8(boss).u8(level).u8(agility).u8(0)
                .u16(hp).u16(mp).u16(atk).u16(def).u16(gold).u16(exp);
        for (int i = 0; i < 8; i++) b.u16(100);                         // resistances: 100 = normal
        b.u8(drops.length / 2);
        for (int i = 0; i < drops.length; i += 2) b.u16(drops[i]).u8(drops[i + 1]);
        b.u8(spells.length);
        for (int s : spells) b.u16(s);
        return b.get();
    }

    static byte[] enemies() {
        List<byte[]> l = new ArrayList<byte[]>();
        // ids 0..7 (the battle falls back to a random id below 8). Scaled by level: hp = lvl*d6*10,
        // attack = lvl*100+d8 (about lvl*4 damage), d9 = % of damage taken (100 normal),
        // gold = lvl*(d10+10), exp = lvl*d11*10
        l.add(enemy(ENEMY_IMG, "Slime", 0, 0, 1, 5, 1, 1, 5, 100, 5, 6, new int[] {IT_POTION, 20, IT_HERB, 30}, new int[] {SP_STRIKE}));
        l.add(enemy(ENEMY_IMG + 2, "Bat", 1, 0, 2, 12, 1, 2, 8, 110, 6, 8, new int[] {IT_HERB, 40}, new int[] {SP_STRIKE, SP_BITE, SP_SLEEP}));
        l.add(enemy(ENEMY_IMG + 4, "Goblin", 2, 0, 3, 8, 1, 6, 10, 90, 10, 10, new int[] {IT_ETHER, 15, IT_POTION, 25}, new int[] {SP_STRIKE, SP_SLASH, SP_POISON}));
        l.add(enemy(ENEMY_IMG + 6, "Golem", 3, 1, 5, 3, 4, 10, 20, 70, 50, 30, new int[] {IT_ELIXIR, 100, IT_LIFE_RING, 100}, new int[] {SP_STRIKE, SP_SLASH}));
        l.add(enemy(ENEMY_IMG + 8, "Wisp", 4, 0, 2, 10, 1, 10, 4, 100, 8, 8, new int[] {IT_ETHER, 30}, new int[] {SP_STRIKE, SP_SPARK, SP_MEND}));
        l.add(enemy(ENEMY_IMG, "Big Slime", 0, 0, 3, 4, 1, 1, 8, 90, 8, 9, new int[] {IT_POTION, 40}, new int[] {SP_STRIKE}));
        l.add(enemy(ENEMY_IMG + 2, "Vampire Bat", 1, 0, 4, 14, 1, 4, 12, 100, 10, 12, new int[] {IT_HERB, 50}, new int[] {SP_BITE}));
        l.add(enemy(ENEMY_IMG + 4, "Goblin Chief", 2, 0, 5, 9, 2, 8, 14, 80, 20, 16, new int[] {IT_IRON_SWORD, 10}, new int[] {SP_STRIKE, SP_SLASH}));
        return bundle(l);
    }

    // ------------------------------------------------------------------ quests (quests.bin)

    static byte[] quest(int name, int desc, int next, int reward, int start, int type, int arg0, int arg1, int area, int[] box) {
        return new Buf().u16(name).u16(desc).u16(next).u16(reward).u16(start).u8(type).u16(arg0).u16(arg1)
                .u8(area).u16(box[0]).u16(box[1]).u16(box[2]).u16(box[3]).get();
    }

    static final int NONE = 65535;
    static final int[] BOX_TOWN = {3, 1, 7, 4}, BOX_FIELD = {3, 4, 7, 8}, BOX_CAVE = {4, 8, 7, 10};

    static byte[] quests() {
        Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
        // type 0 kill (family of enemy arg0, arg1 times, in area), 2 collect item arg0 x arg1, 3 reach box, 4 explicit
        m.put(Q_ELDER, quest(text("Meet the elder"), text("Walk east to the town and talk to the elder."),
                NONE, NONE, NONE, 4, 0, 0, 0, BOX_TOWN));
        m.put(Q_SLIMES, quest(text("Slime hunt"), text("Defeat 3 slimes in the field south of town."),
                Q_CAVE, S_REWARD_SLIMES, NONE, 0, 0, 3, 0, BOX_FIELD));
        m.put(Q_HERBS, quest(text("Herbs for mother"), text("Bring 3 herbs home to mother."),
                NONE, S_REWARD_HERBS, NONE, 2, IT_HERB, 3, 0, BOX_FIELD));
        m.put(Q_CAVE, quest(text("The cave"), text("Find the cave south of the field."),
                NONE, S_REWARD_CAVE, NONE, 3, 0, 0, 0, BOX_CAVE));
        m.put(Q_HUNT, quest(text("Hunting job"), text("Defeat the monsters the hunter named, then report."),
                NONE, S_REWARD_HERBS, NONE, 0, 0, 3, 0, BOX_FIELD));
        byte[] filler = quest(text("Old rumour"), text("Nothing to do."), NONE, NONE, NONE, 4, 0, 0, 250, new int[] {0, 0, 1, 1});
        return bundle(dense(m, QUEST_COUNT, filler));
    }

    // ------------------------------------------------------------------ maps: tiles, chunks, layouts

    // spriteset image list (index -> image id), shared by every spriteset
    static final int[] SET_IMAGES = {TILE, TILE + 1, TILE + 2, TILE + 3, TILE + 4, TILE + 5, TILE + 6, TILE + 7,
        NPC, NPC + 1, NPC + 2, NPC + 3, NPC + 4};
    static final int SP_WALL = 0, SP_TREE = 1, SP_WATER = 2, SP_PATH = 3, SP_HOUSE = 4, SP_DOOR = 5, SP_STONE = 6,
            SP_ROCK = 7, SP_NPC = 8;

    /** One tile kind of the ASCII maps: sprite index (-1 none), layer, blocked, trigger script (-1 none). */
    static final class Tile {
        final int sprite, layer, script; final boolean blocked;
        Tile(int sprite, int layer, boolean blocked, int script) {
            this.sprite = sprite; this.layer = layer; this.blocked = blocked; this.script = script;
        }
    }

    static final Map<Character, Tile> LEGEND = new HashMap<Character, Tile>();
    static {
        LEGEND.put('.', new Tile(-1, 0, false, -1));
        LEGEND.put('#', new Tile(SP_WALL, 0, true, -1));
        LEGEND.put('T', new Tile(SP_TREE, 0, true, -1));
        LEGEND.put('~', new Tile(SP_WATER, 0, true, -1));
        LEGEND.put(',', new Tile(SP_PATH, 0, false, -1));
        LEGEND.put('H', new Tile(SP_HOUSE, 0, true, -1));
        LEGEND.put('O', new Tile(SP_ROCK, 0, true, -1));
        LEGEND.put('W', new Tile(SP_STONE, 0, false, S_WARP_STONE));
        LEGEND.put('M', new Tile(SP_NPC, 2, true, S_MOTHER));
        LEGEND.put('E', new Tile(SP_NPC + 1, 2, true, S_ELDER));
        LEGEND.put('S', new Tile(SP_NPC + 2, 2, true, S_SHOPKEEPER));
        LEGEND.put('U', new Tile(SP_NPC + 3, 2, true, S_HUNTER));
        LEGEND.put('I', new Tile(SP_NPC + 4, 2, true, S_INNKEEPER));
        LEGEND.put('R', new Tile(-1, 0, false, S_RETURN_POINT));
        LEGEND.put('G', new Tile(SP_ROCK, 2, true, S_GOLEM));
        LEGEND.put('D', new Tile(SP_DOOR, 0, false, S_DOOR_TO_INN));
        LEGEND.put('d', new Tile(SP_DOOR, 0, false, S_DOOR_TO_TOWN));
    }

    /** A 6x6 chunk variant. Random-layout sprite positions are stored +3. */
    static final class Chunk {
        final List<int[]>[] layers;
        final boolean[] blocked = new boolean[36], enemy = new boolean[36], pickup = new boolean[36];
        final List<int[]> triggers = new ArrayList<int[]>();
        @SuppressWarnings("unchecked")
        Chunk() { layers = new List[4]; for (int i = 0; i < 4; i++) layers[i] = new ArrayList<int[]>(); }
        int spriteCount() { int n = 0; for (List<int[]> l : layers) n += l.size(); return n; }

        void write(Buf b, boolean fixed) {
            for (List<int[]> l : layers) {
                b.u8(l.size());
                for (int[] s : l) b.u8(s[0] << 4 | s[1]).u8(s[2]);
            }
            bits(b, blocked);
            if (!fixed) { bits(b, enemy); bits(b, pickup); }
            b.u8(triggers.size());
            for (int[] t : triggers) b.u8(t[0]).u8(t[1]).i32(t[2]);
            b.u8(0).u8(0).u8(0).u8(0);            // edge ids: one shared id, so every edge matches
        }

        static void bits(Buf b, boolean[] cells) {
            for (int i = 0; i < 5; i++) {
                int v = 0;
                for (int bit = 0; bit < 8; bit++) if (i * 8 + bit < 36 && cells[i * 8 + bit]) v |= 1 << bit;
                b.u8(v);
            }
        }
    }

    /** Megatile record: 14 chunk types, each a list of variants. */
    static byte[] layout(boolean fixed, int widthTiles, int heightTiles, List<List<Chunk>> types) {
        int variants = 0, sprites = 0, triggers = 0;
        for (List<Chunk> t : types) for (Chunk c : t) { variants++; sprites += c.spriteCount(); triggers += c.triggers.size(); }
        Buf b = new Buf().u8(fixed ? 1 : 0).u8(0).i32(variants).i32(sprites).i32(triggers).u16(widthTiles).u16(heightTiles);
        for (List<Chunk> t : types) {
            b.i32(t.size());
            for (Chunk c : t) c.write(b, fixed);
        }
        return b.get();
    }

    /** Fixed layout from an ASCII map: chunks are type-0 variants in row-major order. */
    static byte[] fixedLayout(String[] rows) {
        int w = rows[0].length(), h = rows.length;
        if (w % 6 != 0 || h % 6 != 0) throw new IllegalStateException("map size not a multiple of 6");
        List<List<Chunk>> types = new ArrayList<List<Chunk>>();
        List<Chunk> type0 = new ArrayList<Chunk>();
        int triggers = 0;
        for (int cy = 0; cy < h / 6; cy++)
            for (int cx = 0; cx < w / 6; cx++) {
                Chunk c = new Chunk();
                for (int y = 0; y < 6; y++)
                    for (int x = 0; x < 6; x++) {
                        char ch = rows[cy * 6 + y].charAt(cx * 6 + x);
                        Tile t = LEGEND.get(ch);
                        if (t == null) throw new IllegalStateException("unknown tile " + ch);
                        if (t.sprite >= 0) c.layers[t.layer].add(new int[] {x, y, t.sprite});
                        c.blocked[y * 6 + x] = t.blocked;
                        if (t.script >= 0) { c.triggers.add(new int[] {x, y, t.script}); triggers++; }
                    }
                type0.add(c);
            }
        if (triggers > 16) throw new IllegalStateException("more than 16 triggers");
        types.add(type0);
        for (int t = 1; t < 14; t++) types.add(new ArrayList<Chunk>());
        return layout(true, w, h, types);
    }

    /**
     * Random layout: chunk type t has path corners MASK[t] (1 top-left, 2 top-right, 4 bottom-left,
     * 8 bottom-right, as generateLayout computes them). The 3x3 quadrant at a path corner is open,
     * the rest is forest. Enemies spawn near the centre of the first open quadrant, pickups in the
     * outer cell of the last one.
     */
    static final int[] MASK = {12, 5, 3, 10, 4, 8, 1, 2, 13, 14, 7, 11, 15, 0};

    static byte[] randomLayout(int widthTiles, int heightTiles) {
        List<List<Chunk>> types = new ArrayList<List<Chunk>>();
        for (int t = 0; t < 14; t++) {
            Chunk c = new Chunk();
            int first = -1, last = -1;
            for (int q = 0; q < 4; q++) if ((MASK[t] & 1 << q) != 0) { if (first < 0) first = q; last = q; }
            for (int y = 0; y < 6; y++)
                for (int x = 0; x < 6; x++) {
                    int q = (y < 3 ? 0 : 2) + (x < 3 ? 0 : 1);
                    boolean open = (MASK[t] & 1 << q) != 0;
                    c.blocked[y * 6 + x] = !open;
                    if (!open) c.layers[0].add(new int[] {x + 3, y + 3, SP_TREE});
                }
            if (first >= 0) {
                c.enemy[((first & 2) != 0 ? 3 : 2) * 6 + ((first & 1) != 0 ? 3 : 2)] = true;
                c.pickup[((last & 2) != 0 ? 4 : 1) * 6 + ((last & 1) != 0 ? 4 : 1)] = true;
            }
            List<Chunk> l = new ArrayList<Chunk>();
            l.add(c);
            types.add(l);
        }
        return layout(false, widthTiles, heightTiles, types);
    }

    static final String[] HOME = {
        "TTTTTTTTTTTTTTTTTT",
        "T................T",
        "T..HHHHHH........T",
        "T..HHHHHH........T",
        "T..HHHHHH........T",
        "T................T",
        "T.......M........T",
        "T................T",
        "T.......,,,,,,,,,,",
        "T.......,.........",
        "T.......,.........",
        "T................T",
        "T...W............T",
        "T................T",
        "T.....~~~~.......T",
        "T.....~~~~.......T",
        "T................T",
        "TTTTTTTTTTTTTTTTTT"};

    static final String[] TOWN = {
        "########################",
        "#......................#",
        "#.HHHHH.......HHHHHH...#",
        "#.HHHHH.......HHHHHH...#",
        "#.HHDHH.......HHHHHH...#",
        "#.............S........#",
        "#......................#",
        "#...E..................#",
        ".......,,,,,,,,,,......#",
        ".......,..............U#",
        ".......,...............#",
        "#......,...............#",
        "#......,,,,,,,,,,,.....#",
        "#...........,..........#",
        "#...~~~.....,..........#",
        "#...~~~.....,..........#",
        "#...........,..........#",
        "###########...##########"};

    static final String[] INN = {
        "##################",
        "#................#",
        "#..I.............#",
        "#................#",
        "#................#",
        "#................#",
        "#................#",
        "#................#",
        "#................#",
        "#................#",
        "#........d.......#",
        "##################"};

    static final String[] CAVE = {
        "########...#######",
        "#................#",
        "#..OO............#",
        "#..OO...R....OO..#",
        "#............OO..#",
        "#......OO........#",
        "#......OO....G...#",
        "#................#",
        "#..~~............#",
        "#..~~............#",
        "#................#",
        "##################"};

    /** A w x h map with a border and a scatter of obstacles inside ('.' for none). */
    static String[] open(int w, int h, char border, char scatter) {
        String[] r = new String[h];
        for (int y = 0; y < h; y++) {
            StringBuilder s = new StringBuilder();
            for (int x = 0; x < w; x++) {
                char c = (x == 0 || y == 0 || x == w - 1 || y == h - 1) ? border : '.';
                if (c == '.' && (x * 7 + y * 13) % 23 == 0) c = scatter;
                s.append(c);
            }
            r[y] = s.toString();
        }
        return r;
    }

    static byte[] spriteset(int r, int g, int b) {
        Buf s = new Buf().u8(r).u8(g).u8(b).i32(SET_IMAGES.length);
        for (int id : SET_IMAGES) s.i32(id);
        return s.get();
    }

    static byte[] mapArea(int pickupChance, int enemyChance, int party, int minLevel, int maxLevel, int battleMap,
                          int[] enemies, int[] pickups) {
        Buf b = new Buf().u8(pickupChance).u8(enemyChance).u8(party).u8(minLevel).u8(maxLevel).i32(battleMap);
        b.u8(enemies.length / 2);
        for (int i = 0; i < enemies.length; i += 2) b.i32(enemies[i]).u8(enemies[i + 1]);
        b.u8(pickups.length / 2);
        for (int i = 0; i < pickups.length; i += 2) b.i32(pickups[i]).u8(pickups[i + 1]);
        return b.get();
    }

    static final int[] CLOSED = {NONE, 0, 0};

    /** Map header (32 bytes); exits top, right, bottom, left as {target, arrivalX, arrivalY}, 255 = target's exit cell. */
    static byte[] map(int wx, int wy, int cols, int rows, int area, int music, int set, int layout, int mapArea, int[]... exits) {
        Buf b = new Buf().u8(wx).u8(wy).u8(cols).u8(rows).u8(area).u8(music).u16(set).u16(layout).u16(mapArea);
        for (int[] e : exits) b.u16(e[0]).u8(0).u8(e[1]).u8(e[2]);
        return b.get();
    }

    static void maps() throws IOException {
        // spritesets: the same images over different background colours
        List<byte[]> sets = new ArrayList<byte[]>();
        sets.add(spriteset(70, 150, 70));    // 0 home and town grass
        sets.add(spriteset(90, 160, 60));    // 1 field
        sets.add(spriteset(60, 52, 48));     // 2 cave
        sets.add(spriteset(150, 110, 70));   // 3 inn floor
        sets.add(spriteset(80, 80, 110));    // 4 tower
        sets.add(spriteset(40, 90, 50));     // 5 battle background
        sets.add(spriteset(100, 170, 90));   // 6 valley
        write("spritesets.bin0", bundle(sets));

        String[] blank = open(6, 6, '.', '.');
        String[] valley = open(24, 24, 'T', 'T');
        String[] tower = open(24, 18, '#', 'O');
        String[] battle = open(18, 18, 'T', '.');
        List<byte[]> layouts = new ArrayList<byte[]>();
        layouts.add(fixedLayout(blank));     // 0 unused maps (1x1 chunk)
        layouts.add(fixedLayout(HOME));      // 1
        layouts.add(fixedLayout(TOWN));      // 2
        layouts.add(randomLayout(24, 24));   // 3 field, random layout
        layouts.add(fixedLayout(INN));       // 4
        layouts.add(fixedLayout(CAVE));      // 5
        layouts.add(fixedLayout(valley));    // 6
        layouts.add(fixedLayout(tower));     // 7
        layouts.add(fixedLayout(battle));    // 8
        write("megatiles.bin0", bundle(layouts));

        List<byte[]> areas = new ArrayList<byte[]>();
        areas.add(mapArea(0, 0, 1, 1, 1, MAP_BATTLE, new int[0], new int[0]));            // 0 no encounters
        areas.add(mapArea(35, 45, 2, 1, 2, MAP_BATTLE,                                     // 1 field
                new int[] {0, 0, 1, 40, 4, 65, 2, 85},                                     // slime, bat, wisp, goblin
                new int[] {IT_HERB, 0, IT_POTION, 55, IT_ETHER, 85}));
        write("maparea.bin0", bundle(areas));

        Map<Integer, byte[]> m = new HashMap<Integer, byte[]>();
        // area 0 overworld: home (0,1) 3x3, town (3,1) 4x3, field (3,4) 4x4, cave (4,8) 3x2
        m.put(MAP_HOME, map(0, 1, 3, 3, 0, 0, 0, 1, 0, CLOSED, new int[] {MAP_TOWN, 1, 9}, CLOSED, CLOSED));
        m.put(MAP_TOWN, map(3, 1, 4, 3, 0, 0, 0, 2, 0, CLOSED, CLOSED, new int[] {MAP_FIELD, 255, 255},
                new int[] {MAP_HOME, 16, 9}));
        m.put(MAP_FIELD, map(3, 4, 4, 4, 0, 0, 1, 3, 1, new int[] {MAP_TOWN, 12, 16}, CLOSED,
                new int[] {MAP_CAVE, 9, 1}, CLOSED));
        m.put(MAP_CAVE, map(4, 8, 3, 2, 0, 2, 2, 5, 0, new int[] {MAP_FIELD, 255, 255}, CLOSED, CLOSED, CLOSED));
        m.put(MAP_INN, map(0, 0, 3, 2, 1, 2, 3, 4, 0, CLOSED, CLOSED, CLOSED, CLOSED));
        m.put(MAP_VALLEY, map(0, 0, 4, 4, 2, 1, 6, 6, 0, CLOSED, CLOSED, CLOSED, CLOSED));
        m.put(MAP_TOWER, map(0, 0, 4, 3, 3, 2, 4, 7, 0, CLOSED, CLOSED, CLOSED, CLOSED));
        m.put(MAP_BATTLE, map(0, 0, 3, 3, 9, 0, 5, 8, 0, CLOSED, CLOSED, CLOSED, CLOSED));
        byte[] unused = map(0, 0, 1, 1, 250, 0, 0, 0, 0, CLOSED, CLOSED, CLOSED, CLOSED);
        write("maps.bin0", bundle(dense(m, MAP_COUNT, unused)));
    }

    // ------------------------------------------------------------------ scripts

    static void scripts() {
        // ---- main menu (57) and its actions
        Sc main = sc(57).block().menu(0, 28, 56, 120, 125)
                .entry(0, T_NEW, S_NEW)
                .op(80).eq(31, 0).gset(30, 0).jif("noSave")            // op 80: reg31 = a save exists
                .entry(0, T_CONTINUE, S_CONTINUE).gset(30, 1)           // gameVars[30]: Continue shown
                .L("noSave").op(84, 1).eq(1, 1).jif("soundOn")          // op 84: reg1 = sound on
                .set(20, T_SOUND_OFF).jmp("soundAdd")
                .L("soundOn").set(20, T_SOUND_ON)
                .L("soundAdd").set(21, S_SOUND).op(48, 0)
                .gget(2, 31).eq(2, 1).jif("swapped")                    // gameVars[31]: soft keys swapped
                .set(20, T_KEYS_NORMAL).jmp("swapAdd")
                .L("swapped").set(20, T_KEYS_SWAPPED)
                .L("swapAdd").set(21, S_SWAP).op(48, 0)
                .entry(0, T_PACKS, S_PACKS)
                .entry(0, T_HELP, S_HELP)
                .entry(0, T_CREDITS, S_CREDITS)
                .entry(0, T_EXIT, S_EXIT)
                .focus(0).end();
        add(main);
        add(sc(34).run(57).end());                                       // title script (no caller): the menu
        add(sc(S_NEW).block().clearSoftKeys().hide(0).op(74).end());     // new game, world
        add(sc(S_CONTINUE).block().clearSoftKeys().op(75).end());        // continue (hides menu 0 itself)
        // sound and soft-key entries sit at index 1/2 (2/3 when Continue is shown): relabel in place
        add(relabel(sc(S_SOUND).block().op(83).op(84, 1), 1, T_SOUND_ON, T_SOUND_OFF));
        add(relabel(sc(S_SWAP).block().gget(2, 31).eq(2, 1).jif("toNormal")
                .op(79, 0).gset(31, 1).set(1, 1).jmp("label")            // op 79 a=0: swapped
                .L("toNormal").op(79, 1).gset(31, 0).set(1, 0)
                .L("label"), 2, T_KEYS_SWAPPED, T_KEYS_NORMAL));
        add(sc(S_PACKS).block().menu(1, 20, 90, 136, 65)
                .entry(1, T_PACKS_SERVER, S_PACKS_SERVER)
                .entry(1, T_PACKS_INSTALLED, S_PACKS_INSTALLED)
                .entry(1, T_BACK, S_BACK_TO_MAIN)
                .softKey(1, T_BACK, S_BACK_TO_MAIN).focus(1).end());
        add(sc(S_PACKS_SERVER).block().menu(3, 8, 40, 160, 130)
                .op(86, 3)                                               // server packs (HTTP), entries run 124
                .entry(3, T_BACK, S_BACK_TO_PACKS)
                .softKey(1, T_BACK, S_BACK_TO_PACKS).focus(3).end());
        add(sc(S_PACKS_INSTALLED).block().menu(3, 8, 40, 160, 130)
                .op(88, 3)                                               // installed packs, entries run 19
                .entry(3, T_BACK, S_BACK_TO_PACKS)
                .softKey(1, T_BACK, S_BACK_TO_PACKS).focus(3).end());
        add(sc(124).block().gget(1, 100).op(87, 1).hide(3).softKey(1, T_BACK, S_BACK_TO_MAIN).focus(1).end());  // download
        add(sc(19).block().gget(1, 100).op(89, 1).hide(3).softKey(1, T_BACK, S_BACK_TO_MAIN).focus(1).end());   // remove
        add(sc(S_BACK_TO_PACKS).block().hide(3).softKey(1, T_BACK, S_BACK_TO_MAIN).focus(1).end());
        add(sc(S_BACK_TO_MAIN).block().hide(1).hide(3).clearSoftKeys().focus(0).end());
        add(sc(S_HELP).block().menu(1, 4, 4, 168, 196)
                .op(66, 1, 0, 4)                                         // mode 4, action code 0: up on page 0 runs 35
                .opB(67, 1, T_HELP_TEXT)                                 // paged text box
                .softKey(1, T_BACK, S_BACK_TO_MAIN).focus(1).end());
        add(sc(35).block().hide(1).clearSoftKeys().focus(0).end());     // up on the first help page
        add(sc(S_CREDITS).block().menu(1, 4, 4, 168, 196)
                .opB(68, 1, T_CREDITS_TEXT)                              // scrolling text; at the end script 58
                .focus(1).end());
        add(sc(58).block().hide(1).clearSoftKeys().focus(0).end());     // end of the credits scroll
        add(sc(S_EXIT).op(73).end());
        add(sc(60).block().menu(1, 8, 60, 160, 80).set(0, T_PACK_MISSING).op(66, 1, 0, 3)   // caption box
                .entry(1, T_BACK, S_BACK_TO_MAIN).focus(1).end());

        // ---- new game, level up, world entry
        add(sc(2).gset(6, 1).gset(7, 1).gset(8, 1)                      // warps to inn, cave, valley unlocked
                .opA(169, IT_POTION, 3).opA(169, IT_ETHER, 1).end());   // starting items; never waits
        add(sc(1).op(171, 0).gt(31, 2).jif("a3").jmp("b")               // level-up: Blaze at 3; Raise at 2, Heal All at 3
                .L("a3").opB(170, 0, SP_BLAZE)
                .L("b").op(171, 1).gt(31, 1).jif("b2").end()
                .L("b2").opB(170, 1, SP_RAISE).gt(31, 2).jif("b3").end()
                .L("b3").opB(170, 1, SP_HEAL_ALL).end());
        add(sc(0).end());                                               // world entry
        add(sc(S_RETURN_POINT).gset(20, 0).end());                      // cave: Return warps to town
        add(sc(S_GOLEM).L("top").talkZone().block().op(153, 1).opA(155, 3, 0).op(156).jmp("top"));   // boss battle

        // ---- NPCs and doors (megatile triggers)
        int pMother = PORTRAIT, pElder = PORTRAIT + 1, pShop = PORTRAIT + 2, pHunter = PORTRAIT + 3, pInn = PORTRAIT + 4;
        add(sc(S_MOTHER).L("top").talkZone().block().portrait(pMother).hasQuest(Q_HERBS).jif("herbs")
                .say(dialog("Good morning! The elder in the town to the east wants to see you. Take care out there."))
                .walk().jmp("top")
                .L("herbs").questDone(Q_HERBS).jif("thanks")
                .say(dialog("Could you bring me three herbs? They grow in the field south of the town.")).walk().jmp("top")
                .L("thanks").say(dialog("Three herbs! Thank you, dear.")).walk().opA(174, 1, 0).jmp("top"));
        add(sc(S_ELDER).L("top").talkZone().block().portrait(pElder).hasQuest(Q_ELDER).jif("first")
                .hasQuest(Q_SLIMES).jif("slimes")
                .say(dialog("The town is safe for now. Rest well.")).walk().jmp("top")
                .L("first").say(dialog("Welcome, young ones. Slimes have come out of the field south of the town. "
                        + "Defeat three of them for me. Your mother also needs herbs from that field. "
                        + "The shop is next to the inn, and the inn is the house with the door."))
                .walk().opA(178, Q_SLIMES, 0).opA(178, Q_HERBS, 0).opA(172, Q_ELDER, 0).jmp("top")
                .L("slimes").questDone(Q_SLIMES).jif("done")
                .say(dialog("Three slimes, please. They live in the field.")).walk().jmp("top")
                .L("done").say(dialog("Well done! Now look for the cave beyond the field.")).walk()
                .opA(174, 1, 0).jmp("top"));
        add(sc(S_HUNTER).L("top").talkZone().block().portrait(pHunter).hasQuest(Q_HUNT).jif("has")
                .opA(176, Q_HUNT, 0).eq(31, -1).jif("none")           // random kill quest near the party level
                .say(dialog("I have a job: hunt some monsters in this area, then come back.")).walk().jmp("top")
                .L("none").say(dialog("No work for you right now.")).walk().jmp("top")
                .L("has").questDone(Q_HUNT).jif("pay")
                .say(dialog("Not finished yet? Keep hunting.")).walk().jmp("top")
                .L("pay").say(dialog("Good hunting. Here is your pay.")).walk().opA(174, 1, 0).jmp("top"));
        add(sc(S_SHOPKEEPER).L("top").talkZone().block().portrait(pShop)
                .say(dialog("Welcome to my shop!")).walk()
                .op(164).opA(165, IT_POTION, 0).opA(165, IT_ETHER, 0).opA(165, IT_ELIXIR, 0)
                .opA(165, IT_IRON_SWORD, 0).opA(165, IT_IRON_ARMOUR, 0).opA(165, IT_STEEL_STAFF, 0)
                .opA(165, IT_MAGE_ROBE, 0).opA(165, IT_VITAL_RING, 0).opA(165, IT_MAGIC_CHARM, 0)
                .opA(165, IT_FIRE_RING, 0)
                .op(166).end());                                        // shop screen (script 8)
        add(sc(S_INNKEEPER).L("top").talkZone().block().portrait(pInn)
                .say(dialog("Welcome to the inn. The warp stone at your home can bring you here."))
                .walk().jmp("top"));
        add(sc(S_DOOR_TO_INN).stepZone().block().op(151, 9, 8, 0).opA(152, MAP_INN, 255).end());   // scripted door
        add(sc(S_DOOR_TO_TOWN).stepZone().block().op(151, 4, 5, 0).opA(152, MAP_TOWN, 255).end());
        add(sc(S_WARP_STONE).L("top").stepZone().block().op(69, 0).jmp("top"));                    // warp menu
        add(sc(109).block().op(70).clearSoftKeys().end());              // warp chosen (or cancel entry)
        add(sc(110).block().hide(5).clearSoftKeys().walk().end());
        add(sc(S_REWARD_SLIMES).block().op(181, 2).opA(182, IT_POTION, 0).opA(182, IT_ETHER, 0)
                .op(183).walk().end());                                 // random reward + dialog 277
        add(sc(S_REWARD_HERBS).block().op(181, 1).opA(182, IT_ELIXIR, 0).op(183).walk().end());
        add(sc(S_REWARD_CAVE).block().opA(169, IT_POTION, 2).end());

        // ---- status menu (224) and its modes
        add(statusTop(sc(224).block()).set(10, 2).set(11, 130).set(12, 64).set(13, 22).op(51)   // gold box
                .set(10, 2).set(11, 170).set(12, 172).set(13, 24).op(52, 1).focus(0).end());  // description box
        add(statusTop(sc(221).block()).focus(0).end());                  // back from mode 2 (equip)
        add(statusTop(sc(223).block()).focus(0).end());                  // back from mode 1
        add(sc(S_ST_PARTY).op(63, 0).end());                              // both heroes' pages
        add(sc(S_ST_USE).block().op(65, 2, 1).menu(0, 2, 2, 64, 65)      // mode 1: hero switch on Spells
                .entry(0, T_ST_PARTY, S_ST_PARTY, 0, S_ST_PARTY)
                .entry(0, T_ST_ITEMS, S_EQ_ENTER, 1, S_ST_ITEMS)
                .entry(0, T_ST_SPELLS, S_EQ_ENTER, 2, S_ST_SPELLS)
                .run(S_ST_PARTY).focus(0).end());
        add(sc(S_ST_ITEMS).block().show(2).list(2, 0, 3, 0, true, S_PREVIEW_ITEM).end());
        add(sc(S_ST_SPELLS).block().show(2).list(2, 0, 4, 0, false, S_PREVIEW_SPELL).end());
        add(sc(S_ST_QUESTS).block().show(2).op(50, 2).focus(2).opB(53, 2, -4).end());   // first quest's description
        add(sc(S_ST_SAVE).block().op(81).op(63, 1).opB(53, 0, T_SAVED).end());
        add(sc(S_ST_EQUIP).block().op(65, 2, 2).menu(0, 2, 2, 64, 65)   // mode 2: hero switch on the left soft key
                .entry(0, T_WEAPON, S_EQ_ENTER, 0, S_EQ_WEAPON)
                .entry(0, T_ARMOUR, S_EQ_ENTER, 1, S_EQ_ARMOUR)
                .entry(0, T_ACCESSORY, S_EQ_ENTER, 2, S_EQ_ACCESSORY)
                .run(S_EQ_WEAPON).focus(0).end());
        add(sc(S_EQ_WEAPON).block().show(2).list(2, 0, 0, 7, false, S_PREVIEW_ITEM).end());
        add(sc(S_EQ_ARMOUR).block().show(2).list(2, 0, 1, 7, false, S_PREVIEW_ITEM).end());
        add(sc(S_EQ_ACCESSORY).block().show(2).list(2, 0, 2, 7, false, S_PREVIEW_ITEM).end());
        add(sc(S_EQ_ENTER).focus(2).end());
        add(sc(7).block().op(60).opB(53, 2, -1).end());                   // equip / unequip the chosen item
        add(sc(S_PREVIEW_ITEM).opB(53, 2, -1).end());
        add(sc(S_PREVIEW_SPELL).opB(53, 2, -3).end());
        add(targetMenu(sc(12).op(54), S_USE_ITEM_ON));                    // usable item (count given back): choose a hero
        add(targetMenu(sc(13), S_CAST_ON));                               // heal spell: choose a hero
        add(sc(S_USE_ITEM_ON).block().op(61).hide(4).focus(2).end());
        add(sc(S_CAST_ON).block().op(62).hide(4).focus(2).end());
        add(sc(121).op(54).end());                                        // item without a field use
        add(sc(229).op(62).end());                                        // Return spell
        add(sc(56).end());                                                // last unit used
        add(sc(43).opB(53, 2, -4).end());                                 // quest highlight: its description

        // ---- shop (8) and its actions
        add(sc(8).block().menu(0, 2, 2, 64, 65)
                .entry(0, T_BUY, S_SHOP_BUY).entry(0, T_SELL, S_SHOP_SELL).entry(0, T_LEAVE, S_SHOP_LEAVE)
                .menu(2, 68, 2, 106, 165).list(2, 1, 6, 22, false, S_SHOP_PREVIEW)   // the wares, at once
                .set(10, 2).set(11, 72).set(12, 64).set(13, 22).op(51)
                .set(10, 2).set(11, 170).set(12, 172).set(13, 24).op(52, 0).focus(0).end());   // 0: compare with the hero's gear
        add(sc(S_SHOP_BUY).block().show(2).list(2, 1, 6, 22, false, S_SHOP_PREVIEW).focus(2).end());
        add(sc(S_SHOP_SELL).block().show(2).list(2, 0, 6, 134, true, S_SHOP_PREVIEW).focus(2).end());
        add(sc(S_SHOP_LEAVE).block().hide(0).hide(2).op(167).end());
        add(sc(S_SHOP_PREVIEW).opB(53, 1, -1).end());
        add(sc(22).op(55).end());                                         // buy (runs 6 or 113)
        add(sc(134).op(56).end());                                        // sell (runs 133, then 40)
        add(sc(6).end());
        add(sc(113).opB(53, 0, T_NO_GOLD).end());
        add(sc(133).end());
        add(sc(40).end());

        // ---- battle
        add(fx(sc(213), EFFECT));                                         // hero A attack
        add(fx(sc(215), EFFECT));                                         // hero B attack
        add(fx(sc(S_FX_HIT), EFFECT));
        add(fx(sc(S_FX_FIRE), EFFECT + 1));
        add(fx(sc(S_FX_ICE), EFFECT + 2));
        add(fx(sc(S_FX_HEAL), EFFECT + 3));
        add(sc(181).block().opA(96, EFFECT + 4, 1).wait(12).op(101, 31).end());   // death puff
        add(sc(117).wait(10).end());                                      // level-up effect on the results
        add(sc(41).opB(53, 4, -1).end());                                 // battle item description
        add(sc(44).opB(53, 4, -3).end());                                 // battle spell description
    }

    /** Top level of the status menu: menus 0 (categories) and 2 (panel), menu mode 0. */
    static Sc statusTop(Sc s) {
        return s.op(65, 2, 0).menu(2, 68, 2, 106, 165).menu(0, 2, 2, 64, 105)
                .entry(0, T_ST_PARTY, S_ST_PARTY).entry(0, T_ST_USE, S_ST_USE)
                .entry(0, T_ST_EQUIP, S_ST_EQUIP).entry(0, T_ST_QUESTS, S_ST_QUESTS).entry(0, T_ST_SAVE, S_ST_SAVE);
    }

    static Sc targetMenu(Sc s, int action) {
        return s.block().menu(4, 70, 80, 90, 45).entry(4, 20, action, 0, -1).entry(4, 21, action, 1, -1).focus(4).end();
    }

    /** Battle action: effect sprite on the target, resolve (120), continue (121). */
    static Sc fx(Sc s, int image) {
        return s.block().opA(96, image, 1).wait(6).op(101, 31).op(120).op(121).end();
    }

    /** Relabels entry idx (idx+1 when Continue is shown) of menu 0 with on/off text by reg1. */
    static Sc relabel(Sc s, int idx, int on, int off) {
        s.gget(2, 30).eq(2, 1).jif("later");
        for (int k = 0; k < 2; k++) {
            if (k == 1) s.L("later");
            String l = "on" + k;
            s.eq(1, 1).jif(l).op(46, 0, idx + k, off).end().L(l).op(46, 0, idx + k, on).end();
        }
        return s;
    }

    // ------------------------------------------------------------------ animations (ani.bin)

    static byte[] ani(int firstImage, int frames, int delay) {
        Buf b = new Buf().u8(frames);
        for (int i = 0; i < frames; i++) b.u16(firstImage + i).u8(delay).u8(0).u8(0);
        return b.get();
    }

    // ------------------------------------------------------------------ sounds (audio.bin)

    /** A WAV file (8 kHz, 8-bit unsigned, mono) of square-wave notes of ms each; 0 Hz is a rest. */
    static byte[] wav(int ms, int... hz) {
        int per = 8 * ms, n = per * hz.length;
        Buf b = new Buf().bytes("RIFF".getBytes()).le32(36 + n).bytes("WAVEfmt ".getBytes()).le32(16)
                .le16(1).le16(1).le32(8000).le32(8000).le16(1).le16(8).bytes("data".getBytes()).le32(n);
        for (int f : hz)
            for (int i = 0; i < per; i++) b.u8(f == 0 ? 128 : i * f * 2 / 8000 % 2 == 0 ? 152 : 104);
        return b.get();
    }

    /** Clip ids the code plays: 0 buy, 1 sell, 2 select, 3 deny, 4 switch hero, 5 title, 6/7 maps, 8 battle, 9 encounter, 10 victory. */
    static byte[] audio() {
        List<byte[]> l = new ArrayList<byte[]>();
        l.add(wav(60, 880, 1320));
        l.add(wav(60, 1320, 880));
        l.add(wav(40, 1000));
        l.add(wav(70, 220, 0, 220));
        l.add(wav(40, 660, 990));
        l.add(wav(150, 523, 659, 784, 1047, 784, 659, 523, 0));
        l.add(wav(180, 392, 440, 494, 523, 494, 440));
        l.add(wav(180, 330, 392, 330, 262, 294, 0));
        l.add(wav(100, 220, 330, 220, 330, 247, 370, 247, 370));
        l.add(wav(50, 1500, 1000, 700, 500));
        l.add(wav(120, 523, 659, 784, 1047, 1047));
        List<byte[]> entries = new ArrayList<byte[]>();
        for (byte[] w : l) entries.add(new Buf().i32(4 + w.length).i32(0x776176).bytes(w).get());   // type "wav"
        return bundle(entries);
    }

    // ------------------------------------------------------------------ expansion pack (B.1)

    /**
     * A small pack for the pack server: entry k extends bundle k, each a sub-bundle whose first id
     * follows the base ones (entry 2 is an i_inf table). It adds item 121 "Star Gem" (two texts
     * after the base texts) with its own icon, image 1600 (a sprite and a palette after the base
     * ones), and scripts 290..292, the pack's scripts 0, 1 and 2, which the game runs after the base
     * ones; 2 gives the gem in a new game.
     */
    static byte[] pack(int textBase) {
        List<byte[]> entries = new ArrayList<byte[]>();
        for (int k = 0; k < 14; k++) entries.add(bundle(0, new ArrayList<byte[]>()));
        byte[] gem = new byte[12 * 12];
        java.util.Arrays.fill(gem, (byte) 1);
        entries.set(0, bundle(SPRITES.size(), java.util.Arrays.asList(new Buf().u8(0).u16(12).u16(12).bytes(gem).get())));
        entries.set(1, bundle(PALETTES.size(), java.util.Arrays.asList(new Buf().u8(2).u8(0).u8(0).u8(0).u8(0x40).u8(0xff).u8(0xe0).get())));
        entries.set(2, new Buf().u16(IMAGE_COUNT).u16(1).i32(SPRITES.size() << 18 | PALETTES.size() << 4).get());
        List<byte[]> texts = new ArrayList<byte[]>();
        texts.add(new Buf().utf("Star Gem").get());
        texts.add(new Buf().utf("A gem from the expansion pack.").get());
        entries.set(10, bundle(textBase, texts));
        List<byte[]> items = new ArrayList<byte[]>();
        items.add(item(textBase, textBase + 1, 300, 0, 0, 3, 4, 0, 0, IMAGE_COUNT));
        entries.set(5, bundle(ITEM_COUNT, items));
        List<byte[]> scripts = new ArrayList<byte[]>();
        scripts.add(new Sc(SCRIPT_COUNT).end().build());
        scripts.add(new Sc(SCRIPT_COUNT + 1).end().build());
        scripts.add(new Sc(SCRIPT_COUNT + 2).opA(169, ITEM_COUNT, 1).end().build());
        entries.set(9, bundle(SCRIPT_COUNT, scripts));
        return bundle(entries);
    }

    // ------------------------------------------------------------------ main

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        String dir = "src/main/resources", packDir = null;
        boolean renderFont = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-font")) renderFont = true;
            else if (args[i].equals("-pack") && i + 1 < args.length) packDir = args[++i];
            else dir = args[i];
        }
        outDir = new File(dir);
        outDir.mkdirs();
        if (renderFont || !new File(outDir, "EC-Font.png").exists() || !new File(outDir, "ECFont.font").exists()) font();
        loadMetrics();

        texts();
        images();
        write("i_inf.dat", imageTable());
        write("i_img.bin0", bundle(SPRITES));
        write("i_pal.bin0", bundle(PALETTES));
        write("globalfun_logo.png", plainPng(120, 48, 0x2080e0));

        Buf trig = new Buf();
        for (int i = 0; i < 256; i++) trig.i32((int) Math.round(65536 * Math.sin(2 * Math.PI * i / 256)));
        for (int i = 0; i < 256; i++) trig.i32((int) Math.round(65536 * Math.cos(2 * Math.PI * i / 256)));
        write("fixedtables.dat", trig.get());

        write("items.bin0", items());
        write("spells.bin0", spells());
        write("enemies.bin0", enemies());
        write("quests.bin0", quests());
        maps();
        List<byte[]> anis = new ArrayList<byte[]>();
        anis.add(ani(DIGIT, 10, 1));          // 0 damage digits (frame n = digit n)
        anis.add(ani(DIGIT + 10, 10, 1));     // 1 heal digits
        anis.add(ani(EFFECT, 4, 3));          // 2 sparkle, for scripts (op 97)
        write("ani.bin0", bundle(anis));
        write("audio.bin0", audio());

        scripts();
        byte[] stop = new Sc(-1).end().build();
        write("scripts.bin0", bundle(dense(SCRIPTS, SCRIPT_COUNT, stop)));

        List<byte[]> texts = new ArrayList<byte[]>();
        int count = Math.max(648, TEXT.lastKey() + 1);
        for (int i = 0; i < count; i++) {
            String s = TEXT.containsKey(i) ? TEXT.get(i) : "";
            for (char c : s.toCharArray()) if (c >= 256) throw new IllegalStateException("text " + i + " not Latin-1");
            texts.add(new Buf().utf(s).get());
        }
        write("testres.trz0", bundle(texts));

        if (packDir != null) {                     // optional: a pack for stubs/PackServer
            outDir = new File(packDir);
            outDir.mkdirs();
            write("expansion1.pack", pack(count));
            write("expansion1.txt", "Star Gem pack: a new item with its own icon, given in a new game.\n".getBytes("ISO-8859-1"));
        }
    }
}
