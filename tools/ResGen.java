// Writes the game's class-path resources: res.png (a DataOutputStream file read by
// jdev.GameCanvas), the 36 placeholder images of GameCanvas.imagePaths and music0.mid.
// res.png: a header of offset tables, global strings, frames, sprite groups and an animation
// set, then the data tables (generals, cities, city stats), layers 0-9 and one map record.
// Run from the project root: java tools/ResGen.java src/main/resources
import java.awt.image.BufferedImage;
import java.io.*;
import javax.imageio.ImageIO;

public class ResGen {
    static final String[] PATHS = {
        "map1", "st", "mt", "bx", "co", "map2", "sp", "ui", "horse", "word", "o1", "o2", "o3", "o4",
        "o5", "o6", "o7", "wordb", "map4", "3", "obj0", "stw", "map3", "soj", "4", "2", "words", "5",
        "obj2g", "work", "obj3", "1", "num", "bb", "obj1", "trees"};
    static final int SW = 176, SH = 220;   // MicroEmulator default device, full-screen canvas

    // Frames {image, sx, sy, w, h}, all transform 0.
    static final int[][] FRAMES = {
        {0, 0, 0, 240, 176},  // F0 strategy background (points[0])
        {1, 0, 0, 16, 16},    // F1 battle ground tile (points[2])
        {7, 0, 0, 12, 12},    // F2 generic UI piece
        {32, 0, 0, 10, 12},   // F3 digit strip, drawNumber adds 10 px per glyph
        {9, 0, 0, 16, 16},    // F4 icon sheet cell, drawIconAt adds 16 px per col/row
        {10, 0, 0, 24, 24},   // F5 unit frame (image 10 is swapped per faction)
        {3, 0, 0, 32, 44},    // F6 portrait
        {6, 11, 0, 11, 10},   // F7 owner-marker strip, 11 px pitch
        {6, 10, 0, 10, 10},   // F8 owner-marker strip, 10 px pitch
        {2, 0, 0, SW, SH},    // F9 full-screen picture
        {7, 0, 0, 24, 24}};   // F10 24-px panel tile
    // Image sizes: the frames plus the reaches of drawNumber/drawIconAt/drawVectorSprite.
    static final int[][] SIZES = {
        {0, 240, 176}, {1, 16, 16}, {2, SW, SH}, {3, 32, 44}, {6, 88, 10}, {7, 24, 24}, {9, 96, 96},
        {10, 24, 24}, {11, 24, 24}, {12, 24, 24}, {13, 24, 24}, {14, 24, 24}, {15, 24, 24},
        {16, 24, 24}, {17, 24, 24}, {32, 110, 12}};

    static final int G = 0x80000000, GP = 0x80000001;   // sprite groups 0 (UI) and 1 (portrait)
    static int ref(int f) { return f << 20 | 512 << 10 | 512; }
    static int text(int col) { return col << 8; }
    static int word(int col) { return 0x20000001 | col << 8; }   // whole 32-bit word

    public static void main(String[] a) throws Exception {
        File dir = new File(a.length > 0 ? a[0] : "src/main/resources");
        dir.mkdirs();
        byte[] res = resFile();
        try (OutputStream o = new FileOutputStream(new File(dir, "res.png"))) { o.write(res); }
        for (int i = 0; i < PATHS.length; i++) image(new File(dir, PATHS[i] + ".png"), i);
        // silent SMF, format 0, one track holding only End-of-Track
        byte[] mid = {0x4D, 0x54, 0x68, 0x64, 0, 0, 0, 6, 0, 0, 0, 1, 0, 0x60,
                      0x4D, 0x54, 0x72, 0x6B, 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        try (OutputStream o = new FileOutputStream(new File(dir, "music0.mid"))) { o.write(mid); }
        System.out.println("res.png " + res.length + " bytes, " + PATHS.length + " images, music0.mid");
    }

    // Transparent RGBA image with a 1-px magenta outline; map1 is filled.
    static void image(File f, int id) throws IOException {
        int w = 16, h = 16;
        for (int[] s : SIZES) if (s[0] == id) { w = s[1]; h = s[2]; }
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // the strategy map's background is the one opaque picture: the map screen has no other fill
        if (id == 0) for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, 0xFF203820);
        for (int x = 0; x < w; x++) { img.setRGB(x, 0, 0xFFFF00FF); img.setRGB(x, h - 1, 0xFFFF00FF); }
        for (int y = 0; y < h; y++) { img.setRGB(0, y, 0xFFFF00FF); img.setRGB(w - 1, y, 0xFFFF00FF); }
        ImageIO.write(img, "png", f);
    }

    // ---- res.png: header, then tables 0-2, layers 0-9 and one map record ----
    static byte[] resFile() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        int[] tables = new int[3], layers = new int[10];
        for (int t = 0; t < 3; t++) { tables[t] = d.size(); table(d, t); }
        for (int l = 0; l < 10; l++) { layers[l] = d.size(); layer(d, l); }
        int map = d.size();
        mapRecord(d);
        int head = header(tables, layers, map).length;   // offset tables have a fixed size
        for (int i = 0; i < 3; i++) tables[i] += head;
        for (int i = 0; i < 10; i++) layers[i] += head;
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(header(tables, layers, map + head));
        all.write(body.toByteArray());
        return all.toByteArray();
    }

    static byte[] header(int[] tables, int[] layers, int map) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0x06800000);                       // 6 offset tables, extras flag
        int[] images = new int[36], maps = new int[38];
        for (int i = 0; i < 36; i++) images[i] = i;
        java.util.Arrays.fill(maps, map);             // every map slot shares one record body
        ints(d, new int[0]); ints(d, tables); ints(d, new int[0]);
        ints(d, images); ints(d, layers); ints(d, maps);
        d.writeUTF("res");                            // skipped
        d.writeShort(STRINGS.length);
        for (String s : STRINGS) d.writeUTF(s);
        d.writeShort(0);                              // skipped int list
        d.writeShort(FRAMES.length);
        for (int[] f : FRAMES) {
            d.writeInt(f[0] << 24 | (f[1] + 2048) << 12 | (f[2] + 2048));
            d.writeInt(f[3] << 12 | f[4]);
        }
        d.writeShort(2);                              // sprite groups: 16 UI parts, 16 portrait parts
        ints(d, fill(16, ref(2)));
        ints(d, fill(16, ref(6)));
        d.writeByte(1);                               // one animation set: speed 0, 12 parts
        d.writeInt(0);
        d.writeByte(12);
        for (int p = 0; p < 12; p++) ints(d, new int[] {ref(5)});
        d.writeByte(0); d.writeShort(SW); d.writeShort(SH); d.writeByte(0);   // no key map
        return b.toByteArray();
    }

    static int[] fill(int n, int v) { int[] r = new int[n]; java.util.Arrays.fill(r, v); return r; }
    static void ints(DataOutputStream d, int[] v) throws IOException {
        d.writeShort(v.length);
        for (int x : v) d.writeInt(x);
    }
    static void shorts(DataOutputStream d, int... v) throws IOException {
        d.writeShort(v.length);
        for (int x : v) d.writeShort(x);
    }

    // ---- layers: image ids, then entries ----
    static void layer(DataOutputStream d, int slot) throws IOException {
        int[] e;
        switch (slot) {
            case 2: // uiLayer: 1, 2, 5 groups; 3 digits; 4 icon sheet; 7..16 title-menu icons
                e = fill(17, ref(2)); e[1] = e[2] = e[5] = G; e[3] = ref(3); e[4] = ref(4);
                shorts(d, 7, 32, 9); break;
            case 4: e = fill(100, ref(6)); shorts(d, 3); break;   // portraits of generals 0..99
            case 5: // portraits 100..146, general 147 and the five face pieces of general 148
                e = fill(53, ref(6)); for (int i = 47; i < 53; i++) e[i] = GP;
                shorts(d, 3); break;
            case 6: e = new int[] {ref(2), G, G, ref(7), ref(2), G, ref(2), G}; shorts(d, 7, 6); break;
            case 7: e = new int[] {ref(9), ref(2), G, ref(7), ref(8)}; shorts(d, 2, 7, 6); break;
            case 8: e = new int[] {G, ref(10), ref(10), G, ref(2)}; shorts(d, 7); break;
            case 9: e = fill(48, ref(2)); e[2] = e[9] = e[10] = e[47] = G; shorts(d, 7); break;
            case 3: e = new int[] {ref(9) + SH / 2}; shorts(d, 2); break;   // about picture, top at its y
            default: e = new int[] {ref(9)}; shorts(d, 2);        // 0 splash, 1 title
        }
        ints(d, e);
    }

    // ---- data tables ----
    static final int[] LEADERS = {44, 14, 20, 123, 112, 65};
    static int owner(int c) { return c < 30 ? c % 6 + 1 : 0; }

    static void table(DataOutputStream d, int t) throws IOException {
        String[] keys = t == 0 ? new String[] {"name", "w1", "w2", "w3"}
                      : t == 1 ? new String[] {"name", "pos", "nbr"} : new String[] {"w0", "w1", "w2", "w3"};
        int[] desc = t == 0 ? new int[] {text(0), word(0), word(1), word(2)}
                   : t == 1 ? new int[] {text(0), word(0), word(1)}
                   : new int[] {word(0), word(1), word(2), word(3)};
        int rows = t == 0 ? 148 : 35, nt = t == 2 ? 0 : 1, ni = desc.length - nt;
        d.writeShort(keys.length);
        d.writeShort(rows);
        for (String k : keys) d.writeUTF(k);
        for (int x : desc) d.writeInt(x);
        d.writeShort(nt);
        d.writeShort(ni);
        for (int r = 0; r < rows; r++) {
            if (t == 0) general(d, r);
            else if (t == 1) city(d, r);
            else {   // owner, gold 1000, f3 50 | f4 100, food 5000 | f6 100, people 100000 | garrison
                d.writeInt(owner(r) << 27 | 1000 << 7 | 50);
                d.writeInt(100 << 20 | 5000);
                d.writeInt(100 << 20 | 100000);
                d.writeInt(2000);
            }
        }
    }

    static void general(DataOutputStream d, int g) throws IOException {
        int city = g % 35, faction = owner(city);
        for (int f = 1; f <= 6; f++) if (LEADERS[f - 1] == g) { city = f - 1; faction = f; }
        d.writeUTF("武将" + g);   // named by id, as the code refers to generals
        d.writeInt(faction | (city + 1) << 4 | 1000 << 10 | (g % 16) << 24);   // f1 f3 f7 f10
        d.writeInt(1 << (g % 16) | 1 << (16 + g % 16));                        // one skill per set
        d.writeInt(80 | (50 + g % 50) << 7 | 50 << 14 | 80 << 21 | (1 + g % 3) << 28); // f2 f5 f6 f8 f4
    }

    // 7x5 grid, 30 px apart; neighbours 1-based, largest first, in slots of 7,7,5,5,5,3 bits.
    static void city(DataOutputStream d, int c) throws IOException {
        int x = c % 7, y = c / 7;
        d.writeUTF("城市" + (c + 1));   // 1-based like the city numbers in the data
        d.writeInt((20 + 30 * x) << 8 | (20 + 30 * y));
        int[] n = new int[6];
        int k = 0;
        int[][] steps = {{0, 1}, {1, 0}, {-1, 0}, {0, -1}};   // down, right, left, up: descending ids
        for (int[] s : steps) {
            int nx = x + s[0], ny = y + s[1];
            if (nx >= 0 && nx < 7 && ny >= 0 && ny < 5) n[k++] = ny * 7 + nx + 1;
        }
        int[] width = {127, 127, 31, 31, 31, 7}, shift = {25, 18, 13, 8, 3, 0};
        int w = 0;
        for (int i = 0; i < 6; i++) {
            if (n[i] > width[i]) throw new IllegalStateException("neighbour slot overflow, city " + c);
            w |= n[i] << shift[i];
        }
        d.writeInt(w);
    }

    // ---- the one map record, serving the strategy map and every battlefield ----
    static void mapRecord(DataOutputStream d) throws IOException {
        d.writeUTF("map");
        shorts(d, 0, 10, 1);                           // images: background, unit sheet, ground tile
        d.writeShort(MAP_TEXTS.length);
        for (String s : MAP_TEXTS) d.writeUTF(s);
        ints(d, new int[] {0, 0});                     // decor 1, 2 -> animation set 0
        d.write(new byte[] {0, 0, 5, 0, 0, 0, 16, 0, 16, 0, 16, 16});   // 16-px orthogonal tiles
        d.writeInt(31); d.writeInt(7);                 // ground mask (shift 0), decor mask (shift 5)
        d.writeInt(0); d.writeInt(0); d.writeInt(0);   // skipped
        d.writeShort(2);                               // points: ground 1 -> F0, ground 2 -> F1
        d.writeShort(0); d.writeShort(0); d.writeShort(1); d.writeShort(0);
        d.writeShort(2); d.write(new byte[2]);         // tables[0]: decor sets
        d.writeShort(5); d.write(new byte[5]);         // tables[1]: troop 1..3, effect, duel cursor
        d.writeShort(1);                               // one extra group, same values as tables[1]
        d.writeShort(0);
        ints(d, new int[5]);
        d.writeByte(15); d.writeByte(11);
        for (int r = 0; r < 11; r++)
            for (int c = 0; c < 15; c++) {
                int v = 0;                             // row 0 holds the battle's working values
                if (r > 0) {
                    v = 2;                             // ground 2 everywhere
                    if (c <= 3) v |= 1 << 24;          // defender zone (field 4)
                    if (c >= 11) v |= 1 << 23;         // attacker zone (field 5)
                    if (r == 5 && c == 2) v |= 1 << 31;              // defender start
                    if (r == 5 && c == 13) v |= 1 << 31 | 63 << 25;  // attacker entry, all links
                    if (r == 5 && c == 1) v |= 1 << 5;               // decor 1: attackers' goal
                }
                d.writeInt(v);
            }
    }

    static String lines(String prefix, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i <= to; i++) b.append(i > from ? "\n" : "").append(prefix).append(i);
        return b.toString();
    }

    // ---- global strings 0..22 ----
    static final String[] STRINGS = {
        "0继续游戏\n1新游戏\n2帮助\n3关于\n4退出",                     // 0 title menu, leading digit = icon
        "正常\n" + lines("状态", 1, 15),                              // 1 general field 10
        "关于本游戏\n资源为占位数据",                                   // 2 about
        "帮助\n方向键:移动光标和菜单\n5键/确定键:选择、确认\n左软键:菜单、确认\n右软键:返回、取消\n"
            + "数字键:输入数量\n*键:城市或武将详情\n【内政】\n商业、农业:花金钱提升\n市场:买卖粮食\n"
            + "赏赐:提高武将忠诚\n征兵:花金钱招募士兵\n【军事】\n出征:选择目标和武将\n战斗中*键:查看补给\n"
            + "战斗中#键:下一支部队\n战斗中0键:观察战场\n【存档】\n两个存档位置",            // 3 help, scrolls
        "倒计时%0\n请按任意键\n存档为空\n游戏启动失败\n未用\n未用\n%0 %1年%2月\n空存档", // 4
        "继续",                                                      // 5 continue button
        "未用",                                                      // 6 unused
        "返回标题画面?",                                              // 7 quit confirmation
        "头像姓名\n阵形\n兵种属性\n战法\n出身城市",                     // 8 new-lord hub options
        "部位1\n部位2\n部位3\n部位4\n部位5\n姓名\n地图%0读取失败",        // 9 new-lord labels; load failure
        lines("阵形", 1, 16),                                         // 10 formation names
        lines("战法", 1, 16) + "\n否\n是",                            // 11 tactic names; flag labels
        "所属\n忠诚\n所在\n兵种\n武力\n智力\n兵力\n体力\n经验\n状态\n姓名", // 12 general fields 1..10
        "步兵\n弓兵\n骑兵",                                           // 13 troop types 1..3
        "没有可收回的点数\n没有剩余点数\n最多100点",                      // 14 point messages
        "势力\n金钱\n民忠\n农业\n粮食\n商业\n人口\n标记\n兵力\n栏目9\n栏目10", // 15 city fields 1..9
        "在野\n" + lines("势力", 1, 7) + "\n俘虏\n状态9\n无主\n" + lines("状态", 11, 15), // 16 field 1
        "战斗开始\n请选择守城武将\n守城武将\n人\n最多15人出战\n结阵解阵战法撤退\n指令\n技能\n"
            + "体力不足\n周围\n地形不符\n未用\n计策失败\n,无法使用",             // 17 battle; line 5 wraps in 4
        "未用",                                                      // 18 unused
        "天气1 \n天气2 \n风向1\n风向2\n风向3\n风向4\n无风",               // 19 weather + wind
        "单挑1\n单挑2",                                               // 20 duel heading
        "逃走了\n被俘,如何处置?\n招降释放\n招降成功\n拒绝投降,\n被释放\n投敌了\n被俘了", // 21 line 2 = 2 options
        "简单\n普通\n困难"};                                          // 22 difficulty

    // ---- texts of the map record, texts[0][0..18] ----
    static final String[] MAP_TEXTS = {
        "基本\n能力\n阵形\n战法",                                       // 0 record tabs
        "姓名:\n所在:",                                               // 1 prefixes
        "概况\n其他\n武将",                                            // 2 city tabs
        "城主:\n标记:\n未用\n否\n是",                                  // 3 city detail; 3 + field 8
        lines("指令", 1, 5), lines("指令", 6, 10),                      // 4, 5 command pages 0, 1
        "出征\n" + lines("指令", 12, 15),                               // 6 command page 2
        "切换\n存档\n读档\n音乐\n标题",                                  // 7 command page 3
        "切换方向\n保存进度\n读取进度\n音乐:\n返回标题\n开\n关",            // 8 page-3 captions
        "未用",                                                       // 9 unused
        "粮食\n金钱\n%0:%1\n目标:\n数量\n使用哪一种?\n没有可选武将\n粮食不足\n金钱不足", // 10
        "超出存粮",                                                    // 11 relief: more than the store
        "找到了\n一无所获",                                            // 12 search: found, nothing
        "武将:\n对象:\n执行成功\n执行失败",                               // 13
        "金钱不足以赏赐",                                              // 14 reward: short of gold
        "选择兵种",                                                    // 15 question, strings[13] options
        "武将:\n对象:\n执行成功\n执行失败",                               // 16
        "武将:\n还需%0回合",                                            // 17 line 1: field 11 countdown
        "目标:\n出征部队\n城中\n携带"};                                  // 18
}
