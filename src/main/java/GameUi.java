import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The in-game UI, all static: dialog and text boxes, choices, info pages, the pause and properties
 * menus, the bag, the item and skill tables, GameUi's block of the save record, purchases and the
 * death menu. Every box runs its own blocking frame loop; confirm is fire or the left soft key,
 * back is the right soft key.
 */
public class GameUi {
    static final int UP = 1;
    static final int RIGHT = 4;
    static final int DOWN = 16;
    static final int LEFT = 64;
    static final int LINE = 16;
    static final int PANEL_W = 176;
    static final int PANEL_H = 208;
    static final int BOX = 0x102040;
    static final int FRAME = 0xc0a060;
    static final int TEXT = 0xffffff;
    static final int MARK = 0xffcc00;

    /** The current Player instance (set by each GameScreen). */
    public static Player player;
    /** Shared text scratch buffer. */
    public static StringBuffer hudText = new StringBuffer();
    /** Glyph order of the HUD digit image. */
    public static String digitGlyphs = "0123456789";
    /** Level of each of the 17 upgrades (skills and passives); Player saves them. */
    public static byte[] upgradeLevels = new byte[17];
    /** Per upgrade: max level, points per level, player level needed, unused, base %, % per level. */
    public static short[][] upgradeTable;
    /** Per weapon gem slot: column 3 is the proc chance in %. */
    public static short[][] gemSlots;
    /** The bag: null = empty cell; Unit.variant is the stack count. */
    public static Unit[][] bag = new Unit[3][4];
    /** Names of the equipment typeIds 0..24 (and of bag item 7, the revive stone). */
    public static String[][] itemTable;
    /** Names of bag items 0..4. */
    public static String[][] equipTable;
    /** Names of bag items 8..24, by raw typeId. */
    public static String[][] specialTable;
    /** Bag items 0..7: column 1 = heal (Unit.range). */
    public static int[][] equipStats;
    /** Bag items 8..24 (row typeId - 8): column 3 = heal (Unit.range). */
    public static int[][] specialStats;
    /** Guide already shown, by script direction slot. */
    public static byte[] hintFlags = new byte[10];
    /** Top-left of the 176x208 menu panel. */
    public static int panelX;
    public static int panelY;
    /** Page the properties menu opens on. */
    public static int mainMenuIndex;

    static String[] skillNames;
    static final String[] PAGES = {"Trạng thái", "Túi đồ", "Trang bị", "Kỹ năng"};
    static final String[] GUIDES = {"Nhấn 2: đi lên", "Nhấn 6: sang phải", "Nhấn 4: sang trái"};
    static final int[] GUIDE_KEYS = {UP, RIGHT, LEFT};

    /** Start-up: builds the tables and loads Player's level and stat tables. */
    public static void init() {
        // The panel is centred, so a screen narrower or shorter than 176x208 gives a negative
        // origin.
        panelX = (Input.getWidth() - PANEL_W) / 2;
        panelY = (Input.getHeight() - PANEL_H) / 2;
        itemTable = new String[][]{
            {"Thương sắt"}, {"Thần thương I"}, {"Thần thương II"}, {"Thần thương III"},
            {"Thần thương IV"}, {"Hổ uy thương"}, {"Hổ đầu thương"}, {"Đá hồi sinh"},
            {"Bá vương thương"}, {"Giáp da"}, {"Giáp đồng"}, {"Giáp sắt"}, {"Giáp bạc"},
            {"Giáp vàng"}, {"Giáp rồng"}, {"Giáp hổ"}, {"Giáp thần"}, {"Nhẫn đồng"},
            {"Nhẫn bạc"}, {"Nhẫn vàng"}, {"Ngọc bội"}, {"Hộ phù"}, {"Dây chuyền"},
            {"Vòng ngọc"}, {"Thần phù"}};
        equipTable = new String[][]{
            {"Bình máu nhỏ"}, {"Bình máu vừa"}, {"Bình máu lớn"}, {"Tiên đan"}, {"Linh đan"}};
        // Eight rows cover bag items 0..7; items 5..7 heal nothing.
        equipStats = new int[][]{
            {0, 100}, {0, 300}, {0, 800}, {0, 2000}, {0, 5000}, {0, 0}, {0, 0}, {0, 0}};
        specialTable = new String[][]{
            {"Nhân sâm"}, {"Linh chi"}, {"Tuyết liên"}, {"Hà thủ ô"}, {"Đông trùng"},
            {"Kim đan"}, {"Ngọc dịch"}, {"Tiên lộ"}, {"Long đan"}, {"Phượng huyết"},
            {"Thiên sâm"}, {"Bàn đào"}, {"Thần đan"}, {"Hồi xuân đan"}, {"Cửu chuyển đan"},
            {"Thánh thủy"}, {"Tiên thảo"}};
        specialStats = new int[17][4];
        for (int i = 0; i < specialStats.length; i++) {
            // The heal grows by 150 per row: typeId 8 heals 150 and typeId 24 heals 2550.
            specialStats[i][3] = 150 * (i + 1);
        }
        skillNames = new String[]{
            "Toàn phong trảm", "Vô ảnh trảm", "Liệt hỏa kích", "Cường lực", "Long đột",
            "Bạo kích", "Thiết bì", "Hút máu", "Nhãn lực", "Tài vận", "Thân pháp", "Vạn tiễn",
            "Tốc chiến", "Tĩnh tâm", "Ngộ tính", "Khinh công", "Bá vương quyết"};
        // Row 13 has max level 0, so skillAction always answers it with the max-level message. Row
        // 16 costs 2 points a level and needs player level 20.
        upgradeTable = new short[][]{
            {10, 1, 1, 0, 150, 10}, {10, 1, 1, 0, 200, 20}, {10, 1, 5, 0, 150, 10},
            {10, 1, 1, 0, 105, 5}, {10, 1, 10, 0, 160, 10}, {10, 1, 5, 0, 110, 10},
            {10, 1, 5, 0, 95, -5}, {10, 1, 10, 0, 5, 1}, {10, 1, 5, 0, 105, 5},
            {10, 1, 1, 0, 110, 10}, {10, 1, 5, 0, 110, 10}, {10, 1, 15, 0, 170, 10},
            {10, 1, 5, 0, 105, 5}, {0, 1, 1, 0, 100, 0}, {10, 1, 1, 0, 110, 10},
            {5, 1, 5, 0, 105, 5}, {10, 2, 20, 0, 200, 20}};
        gemSlots = new short[][]{{0, 0, 0, 10}, {0, 0, 0, 10}, {0, 0, 0, 15}, {0, 0, 0, 20}};
        Player.loadLevelTable("/lv.bin");
        Player.loadStatTable("/st.bin");
    }

    // ---- frame helpers ----

    private static Graphics2 frame(Level scene) {
        // Every frame redraws the whole scene, or black without one, before the box goes on top.
        Graphics2 g = GameLoop.beginFrame();
        if (scene != null) {
            scene.drawScene(g);
        } else {
            g.clear(0);
        }
        return g;
    }

    private static void box(Graphics2 g, int x, int y, int w, int h) {
        g.fillColoredRect(x, y, w, h, BOX);
        g.drawColoredRect(x, y, w, h, FRAME);
    }

    private static String[] wrap(String text, int width) {
        return GeometryUtil.split(text, '|', width);
    }

    /** A centred box with the text over the scene. */
    private static void textBox(Graphics2 g, String text) {
        int w = Input.getWidth() - 16;
        String[] lines = wrap(text, w - 8);
        // Each line is 16 px plus 8 px of padding, e.g. 3 lines give a 56 px box.
        int h = lines.length * LINE + 8;
        int y = (Input.getHeight() - h) / 2;
        box(g, 8, y, w, h);
        g.setColor(TEXT);
        for (int i = 0; i < lines.length; i++) {
            // Anchor 17 matches MIDP's HCENTER | TOP and 20 matches LEFT | TOP.
            g.drawString(lines[i], Input.getWidth() / 2, y + 4 + i * LINE, 17);
        }
    }

    /**
     * A scrolling text page: up/down scroll, confirm returns true, back returns false. The soft-key
     * labels are drawn at the bottom.
     */
    private static boolean page(Level scene, String title, String text, String left, String right) {
        int w = Input.getWidth();
        int h = Input.getHeight();
        String[] lines = wrap(text, w - 16);
        // The rows between the title and the soft keys, e.g. a 208 px screen gives (208 - 56) / 16
        // = 9.
        int rows = (h - 3 * LINE - 8) / LINE;
        int top = 0;
        // Keys are reset on entry and on every exit so a press that opened or closed one box is
        // not read again by the next.
        Input.resetKeys(0);
        while (true) {
            Graphics2 g = frame(scene);
            box(g, 2, 2, w - 4, h - 4);
            int y = 6;
            if (title != null) {
                g.setColor(MARK);
                g.drawString(title, w / 2, y, 17);
                y += LINE;
            }
            g.setColor(TEXT);
            for (int i = top; i < lines.length && i < top + rows; i++) {
                g.drawString(lines[i], 8, y, 20);
                y += LINE;
            }
            g.drawSoftKeys(left, right);
            GameLoop.endFrame();
            // The chain handles one key per frame, in the order up, down, confirm, back.
            if (Input.isPressed(UP) && top > 0) {
                top--;
            } else if (Input.isPressed(DOWN) && top + rows < lines.length) {
                top++;
            } else if (Input.isConfirmPressed()) {
                Input.resetKeys(0);
                return true;
            } else if (Input.isCancelPressed()) {
                Input.resetKeys(0);
                return false;
            }
        }
    }

    /** List choice over the scene (or black); returns the index, or -1 on back when cancelable. */
    private static int choice(Level scene, String title, String[] options, boolean cancelable) {
        int sel = 0;
        int w = Input.getWidth();
        String[] lines = title == null ? new String[0] : wrap(title, w - 24);
        // Height covers title lines plus options, e.g. 1 title line and 3 options give 76 px.
        int h = (lines.length + options.length) * LINE + 12;
        int y0 = (Input.getHeight() - h) / 2;
        Input.resetKeys(0);
        while (true) {
            Graphics2 g = frame(scene);
            box(g, 8, y0, w - 16, h);
            int y = y0 + 6;
            g.setColor(TEXT);
            for (int i = 0; i < lines.length; i++, y += LINE) {
                g.drawString(lines[i], w / 2, y, 17);
            }
            for (int i = 0; i < options.length; i++, y += LINE) {
                if (i == sel) {
                    g.fillColoredRect(12, y - 1, w - 24, LINE, 0x405080);
                }
                g.setColor(i == sel ? MARK : TEXT);
                g.drawString(options[i], w / 2, y, 17);
            }
            GameLoop.endFrame();
            if (Input.isPressed(UP)) {
                // Adding length - 1 keeps the modulo non-negative, so up from 0 wraps to the last
                // option. options must not be empty, or the modulo divides by zero.
                sel = (sel + options.length - 1) % options.length;
            } else if (Input.isPressed(DOWN)) {
                sel = (sel + 1) % options.length;
            } else if (Input.isConfirmPressed()) {
                Input.resetKeys(0);
                return sel;
            } else if (cancelable && Input.isCancelPressed()) {
                Input.resetKeys(0);
                return -1;
            }
        }
    }

    // ---- boxes the scripts and the title menu open ----

    /** NPC dialogue at the bottom of the scene, three lines a page, confirm turns the page. */
    public static void showDialog(Level scene, String speaker, String text, int a, int b) {
        int w = Input.getWidth();
        String[] lines = wrap(text, w - 16);
        // Room for the speaker line plus three text lines: 72 px.
        int h = 4 * LINE + 8;
        int y0 = Input.getHeight() - h - 2;
        Input.resetKeys(0);
        for (int first = 0; first < lines.length; ) {
            Graphics2 g = frame(scene);
            box(g, 2, y0, w - 4, h);
            int y = y0 + 4;
            if (speaker != null) {
                g.setColor(MARK);
                g.drawString(speaker, 8, y, 20);
            }
            g.setColor(TEXT);
            for (int i = first; i < lines.length && i < first + 3; i++) {
                y += LINE;
                g.drawString(lines[i], 8, y, 20);
            }
            GameLoop.endFrame();
            if (Input.isConfirmPressed()) {
                // Confirm advances three lines, e.g. 7 lines show pages starting at 0, 3 and 6,
                // and the loop ends past the last.
                first += 3;
            }
        }
        Input.resetKeys(0);
    }

    /** Text box over the scene: until confirm when waitKey, else for a moment. */
    public static void showText(Level scene, String text, int a, int b, boolean waitKey) {
        // With waitKey one frame suffices and confirm closes it; without, it stays 20 frames and
        // ignores keys.
        showTimedText(scene, text, waitKey ? 1 : 20, waitKey);
    }

    /** Text box shown for the given frames; with waitKey it then stays until confirm. */
    public static void showTimedText(Level scene, String text, int frames, boolean waitKey) {
        Input.resetKeys(0);
        for (int n = 1; ; n++) {
            Graphics2 g = frame(scene);
            textBox(g, text);
            GameLoop.endFrame();
            // n starts at 1, so frames of 1 or less still draw one frame before checking confirm.
            if (n >= frames && (!waitKey || Input.isConfirmPressed())) {
                break;
            }
        }
        Input.resetKeys(0);
    }

    /** A list to pick from over the running scene, if any; returns the index, -1 on back when cancelable. */
    public static int showChoice(String title, String[] options, boolean cancelable) {
        return choice(GameLoop.currentScene, title, options, cancelable);
    }

    /** Yes/no question. */
    public static boolean confirm(String text, boolean overScene) {
        // page returns true on confirm, so the left soft key "Có" is yes.
        return page(overScene ? GameLoop.currentScene : null, null, text, "Có", "Không");
    }

    /** Scrolling help/about page; either soft key closes it. */
    public static void showInfo(String title, String text) {
        // The result is ignored: confirm closes the page even though its left label is empty.
        page(null, title, text, "", "Trở lại");
    }

    /** Tutorial hint for guide ids 3..5, shown once: waits for its move key or confirm. */
    public static void drawGuide(Graphics2 g, int id) {
        // ids 3..5 index hintFlags, GUIDES and GUIDE_KEYS at 0..2; any other id falls outside
        // those arrays.
        if (hintFlags[id - 3] != 0) {
            return;
        }
        Input.resetKeys(0);
        while (true) {
            g = frame(GameLoop.currentScene);
            textBox(g, GUIDES[id - 3]);
            GameLoop.endFrame();
            // The hint also closes when the move key it names is pressed.
            if (Input.isPressed(GUIDE_KEYS[id - 3]) || Input.isConfirmPressed()) {
                break;
            }
        }
        Input.resetKeys(0);
    }

    // ---- HUD helpers ----

    public static void drawText(Graphics2 g, String text, int x, int y, int w, int h) {
        box(g, x, y, w, h);
        g.drawTextBox(text, x, y, w, h, TEXT);
    }

    /** Light panel behind the message bar (its text is drawn black). */
    public static void drawPanel(Graphics2 g, int x, int y, int w, int h, boolean border) {
        g.fillColoredRect(x, y, w, h, 0xf0e0b0);
        if (border) {
            g.drawColoredRect(x, y, w - 1, h - 1, 0x604020);
        }
    }

    public static void drawProgressBar(Graphics2 g, int x, int y, int w, int h, int percent, int style) {
        g.fillColoredRect(x, y, w, h, 0x303030);
        // percent is taken as 0..100: w = 40 and 55 % fill 22 px. Style 0 fills yellow, any other
        // style red.
        g.fillColoredRect(x, y, w * percent / 100, h, style == 0 ? MARK : 0xe02020);
        g.drawColoredRect(x, y, w - 1, h - 1, TEXT);
    }

    /** Key numbers 1, 3, 7, 9 on the four skill frames. */
    public static void drawSkillKeys(Graphics2 g, int x, int y, int pad, Graphics3 digits) {
        int[] keys = {1, 3, 7, 9};
        for (int i = 0; i < keys.length; i++) {
            // The digit image holds 10 glyphs side by side, so one glyph is a tenth of its width.
            GameUtil.drawNumber(g, digits, digits.getWidth() / 10, digits.getHeight(), x + i * pad + 1, y + 1, keys[i], 0);
        }
    }

    /** Puts n (the rage-stone count) into hudText for the HUD. */
    public static void setHudText(int n) {
        hudText.delete(0, hudText.length());
        hudText.append(n);
    }

    // ---- bag ----

    /** Uses the bag item at (row, col): heals by its range and takes one off the stack. */
    public static void useItem(int row, int col) {
        Unit item = bag[row][col];
        // Healing is capped at maxHealth.
        Player.health = Math.min(Player.health + item.range, Player.maxHealth);
        // The stack shrinks by one and its cell empties at 0.
        if (--item.variant <= 0) {
            bag[row][col] = null;
        }
    }

    /** Script op 0: one more item p. */
    public static void addItem(int p) {
        addItemCount(p, 1);
    }

    /** Script op 1: one item p less. */
    public static void removeItem(int p) {
        addItemCount(p, -1);
    }

    /** Script op 2: q items p. */
    public static void setItemCount(int p, int q) {
        // addItemCount adds to an existing stack instead of opening a second, so this scan finds
        // that stack's count, or 0.
        int have = 0;
        for (int row = 0; row < bag.length; row++) {
            for (int col = 0; col < bag[row].length; col++) {
                if (bag[row][col] != null && bag[row][col].typeId == p) {
                    have = bag[row][col].variant;
                }
            }
        }
        // The difference goes to addItemCount, e.g. having 3 and wanting 1 adds -2.
        addItemCount(p, q - have);
    }

    /** Script op 3: q more (or fewer) items p; a new stack takes the first free cell. */
    public static void addItemCount(int p, int q) {
        // free holds the first empty cell as row * columns + column, e.g. row 1, column 2 of 4
        // columns is 6.
        int free = -1;
        for (int row = 0; row < bag.length; row++) {
            for (int col = 0; col < bag[row].length; col++) {
                Unit item = bag[row][col];
                if (item != null && item.typeId == p) {
                    item.variant += q;
                    if (item.variant <= 0) {
                        bag[row][col] = null;
                    }
                    // Only the first matching stack changes; a negative q can remove it.
                    return;
                }
                if (item == null && free < 0) {
                    free = row * bag[row].length + col;
                }
            }
        }
        // With no matching stack, a non-positive q does nothing, and a full bag drops a new item.
        if (q > 0 && free >= 0) {
            int cols = bag[0].length;
            bag[free / cols][free % cols] = new Unit(p, q);
        }
    }

    /** Script 61: every upgrade back to level 0. */
    public static void resetUpgrades() {
        for (int i = 0; i < upgradeLevels.length; i++) {
            upgradeLevels[i] = 0;
        }
    }

    /** New game: empty bag, no guide shown, no upgrades. */
    public static void resetForNewGame() {
        // A fresh array replaces the old bag rather than clearing its cells.
        bag = new Unit[3][4];
        for (int i = 0; i < hintFlags.length; i++) {
            hintFlags[i] = 0;
        }
        resetUpgrades();
    }

    /**
     * GameUi's block of save record 1: equipment count, per piece typeId, bonus, slot count and slot
     * bytes; per bag cell typeId (-1 empty) and a short count; then the guide flags.
     */
    public static void saveData(DataOutputStream ds) throws IOException {
        // Counts go out as single bytes and come back through readByte, so equipment and slot
        // counts must stay 0..127 to load again.
        ds.writeByte(Player.equipment.length);
        for (int i = 0; i < Player.equipment.length; i++) {
            Unit u = Player.equipment[i];
            ds.writeByte(u.typeId);
            ds.writeByte(u.bonus);
            ds.writeByte(u.slots.length);
            ds.write(u.slots);
        }
        for (int row = 0; row < bag.length; row++) {
            for (int col = 0; col < bag[row].length; col++) {
                Unit item = bag[row][col];
                // -1 marks an empty cell, so bag typeIds must fit 0..127. The count is a short, so
                // stacks above 32767 do not survive.
                ds.writeByte(item == null ? -1 : item.typeId);
                ds.writeShort(item == null ? 0 : item.variant);
            }
        }
        // loadSaveData reads these fields in exactly this order; both sides must change together.
        ds.write(hintFlags);
    }

    public static void loadSaveData(DataInputStream in) throws IOException {
        // The bag's 3x4 shape is not stored, so both sides rely on it being fixed.
        Player.equipment = new Unit[in.readByte()];
        for (int i = 0; i < Player.equipment.length; i++) {
            Unit u = new Unit(in.readByte());
            u.bonus = in.readByte();
            u.slots = new byte[in.readByte()];
            in.readFully(u.slots);
            Player.equipment[i] = u;
        }
        for (int row = 0; row < bag.length; row++) {
            for (int col = 0; col < bag[row].length; col++) {
                int typeId = in.readByte();
                int count = in.readShort();
                // The count of an empty cell is read and dropped.
                bag[row][col] = typeId < 0 ? null : new Unit(typeId, count);
            }
        }
        in.readFully(hintFlags);
    }

    // ---- pause and properties menus ----

    /** System menu (left soft key). */
    public static void showPause(Level scene) {
        while (true) {
            // Rebuilt each pass so the music entry shows the current state after a toggle.
            String[] items = {"Tiếp tục", "Lưu game", GeometryUtil.musicOn ? "Tắt nhạc" : "Mở nhạc",
                    "Trợ giúp", "Về menu chính", "Thoát game"};
            // Continue (0) and back (-1) both fall to default and leave the menu.
            switch (choice(scene, "Menu", items, true)) {
            case 1:
                MainCanvas.saveRecord(1);
                // After saving, the loop shows the menu again.
                showText(scene, "Đã lưu", 0, 0, false);
                break;
            case 2:
                toggleMusic();
                break;
            case 3:
                showInfo("Trợ giúp", MainCanvas.helpText);
                break;
            case 4:
                toTitle();
                return;
            case 5:
                GameLoop.stop();
                return;
            default:
                return;
            }
        }
    }

    static void toggleMusic() {
        GeometryUtil.musicOn = !GeometryUtil.musicOn;
        if (GeometryUtil.musicOn) {
            GeometryUtil.playMusic(GeometryUtil.currentTrack, GeometryUtil.loopMusic);
        } else {
            GeometryUtil.stopMusic();
        }
    }

    /** Leaves the running scene for the title menu. */
    static void toTitle() {
        GameLoop.setState(0);
        if (GameLoop.currentScene != null) {
            GameLoop.currentScene.finished = true;
            GameLoop.currentScene.active = false;
        }
    }

    /** Properties menu (right soft key): status, bag, equipment, skills; left/right turn pages. */
    public static void showMenu(Level scene) {
        menuLoop(scene, panelX, panelY, true);
    }

    /** Page 4 (script 62, after script 61 reset the skills): the skill page alone, in the caller's clip. */
    public static void showSkillPage() {
        menuLoop(null, 0, 0, false);
    }

    private static void menuLoop(Level scene, int x0, int y0, boolean tabs) {
        // The modulo keeps a stale index in range. The page is stored back on exit, so the menu
        // reopens where it was left.
        int page = tabs ? mainMenuIndex % PAGES.length : 3;
        int cursor = 0;
        int top = 0;
        int rows = (PANEL_H - 3 * LINE - 8) / LINE;
        // One entry per bag cell: 12 for the 3x4 bag.
        int[] cells = new int[bag.length * bag[0].length];
        Input.resetKeys(0);
        while (true) {
            // Lines are rebuilt every frame so a used item or an upgrade shows at once.
            String[] lines = pageLines(page, cells);
            // The status page has no selectable rows, so it shows no cursor and ignores confirm.
            int count = page == 0 ? 0 : lines.length;
            // Pulls the cursor back when the list shrinks, e.g. after the last of a stack is used.
            if (cursor >= count) {
                cursor = count > 0 ? count - 1 : 0;
            }
            // Scrolls just enough to keep the cursor visible, e.g. 9 rows and cursor 10 give top
            // 2.
            if (cursor < top) {
                top = cursor;
            } else if (cursor >= top + rows) {
                top = cursor - rows + 1;
            }
            Graphics2 g = frame(scene);
            box(g, x0, y0, PANEL_W, PANEL_H);
            g.setColor(MARK);
            g.drawString(tabs ? "< " + PAGES[page] + " >" : PAGES[page], x0 + PANEL_W / 2, y0 + 4, 17);
            int y = y0 + 4 + LINE + 4;
            for (int i = top; i < lines.length && i < top + rows; i++, y += LINE) {
                if (count > 0 && i == cursor) {
                    g.fillColoredRect(x0 + 4, y - 1, PANEL_W - 8, LINE, 0x405080);
                }
                g.setColor(count > 0 && i == cursor ? MARK : TEXT);
                g.drawString(lines[i], x0 + 8, y, 20);
            }
            g.setColor(TEXT);
            // The equipment page's footer reads equipment[cursor], so that page needs at least one
            // piece.
            g.drawString(footer(page, cursor, count), x0 + 8, y0 + PANEL_H - 2 * LINE - 2, 20);
            g.drawString(count > 0 ? "Chọn" : "", x0 + 4, y0 + PANEL_H - 2, 36);
            g.drawString("Trở lại", x0 + PANEL_W - 4, y0 + PANEL_H - 2, 40);
            GameLoop.endFrame();
            if (Input.isCancelPressed()) {
                break;
            } else if (tabs && (Input.isPressed(LEFT) || Input.isPressed(RIGHT))) {
                // Adding length - 1 steps back one page modulo 4, so left from page 0 gives page
                // 3.
                page = (page + (Input.isPressed(LEFT) ? PAGES.length - 1 : 1)) % PAGES.length;
                cursor = 0;
                top = 0;
            } else if (Input.isPressed(UP) && cursor > 0) {
                cursor--;
            } else if (Input.isPressed(DOWN) && cursor < count - 1) {
                cursor++;
            } else if (Input.isConfirmPressed() && count > 0) {
                act(scene, page, cursor, cells);
            }
        }
        mainMenuIndex = page;
        Input.resetKeys(0);
    }

    /** The lines of one page; for the bag, cells gets row * columns + column per line. */
    private static String[] pageLines(int page, int[] cells) {
        switch (page) {
        case 0:
            return new String[]{
                "Cấp: " + Player.level,
                "Máu: " + Player.health + "/" + Player.maxHealth,
                "Nộ: " + Player.stamina + "/1000",
                "Công: " + Player.attackTotal,
                "Thủ: " + Player.defenseTotal,
                "Vàng: " + Player.coins};
        case 1: {
            int n = 0;
            String[] lines = new String[cells.length];
            int cols = bag[0].length;
            for (int i = 0; i < cells.length; i++) {
                Unit item = bag[i / cols][i % cols];
                if (item != null) {
                    // cells maps each shown line to its flat bag index, e.g. only cell 5 filled
                    // gives cells[0] = 5, row 1, column 1.
                    cells[n] = i;
                    lines[n++] = item.getName() + " x" + item.variant;
                }
            }
            // Trimmed so the line count equals the number of stacks.
            String[] used = new String[n];
            System.arraycopy(lines, 0, used, 0, n);
            return used;
        }
        case 2: {
            String[] lines = new String[Player.equipment.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = Player.equipment[i].getName() + " +" + Player.equipment[i].bonus;
            }
            return lines;
        }
        default: {
            String[] lines = new String[upgradeLevels.length];
            for (int i = 0; i < lines.length; i++) {
                lines[i] = skillNames[i] + " " + upgradeLevels[i] + "/" + upgradeTable[i][0];
            }
            return lines;
        }
        }
    }

    private static String footer(int page, int cursor, int count) {
        if (page == 1 && count == 0) {
            return "Túi trống";
        } else if (page == 2) {
            Unit u = Player.equipment[cursor];
            return "Công " + u.getAttack() + " Thủ " + u.getDefense() + " Tốc " + u.getSpeed();
        } else if (page == 3) {
            return "Điểm kỹ năng: " + Player.skillPoints;
        }
        return "";
    }

    private static void act(Level scene, int page, int cursor, int[] cells) {
        if (page == 1) {
            int cols = bag[0].length;
            int row = cells[cursor] / cols;
            int col = cells[cursor] % cols;
            // The revive stone is only spent by onDeath, never from this menu.
            if (bag[row][col].typeId == 7) {
                showText(scene, "Đá hồi sinh tự dùng khi tử trận", 0, 0, true);
            } else if (Player.health >= Player.maxHealth) {
                showText(scene, "Máu đã đầy", 0, 0, true);
            } else {
                useItem(row, col);
            }
        } else if (page == 2) {
            upgradeEquipment(scene, Player.equipment[cursor]);
        } else if (page == 3) {
            skillAction(scene, cursor);
        }
    }

    /** Raises the piece one bonus level for buildTime x new level coins. */
    private static void upgradeEquipment(Level scene, Unit u) {
        int next = u.bonus + 1;
        // Cost scales with the new level, e.g. buildTime 50 at +2 costs 150 coins for +3.
        int cost = u.buildTime * next;
        // '|' separates lines for wrap.
        if (!page(scene, "Cường hóa", u.getName() + " +" + next + "|Công " + u.getAttack() + " > " + u.getAttackAt(next)
                + "|Thủ " + u.getDefense() + " > " + u.getDefenseAt(next) + "|Giá " + cost + " vàng", "Có", "Không")) {
            return;
        }
        if (Player.coins < cost) {
            showText(scene, "Không đủ vàng", 0, 0, true);
        } else {
            Player.coins -= cost;
            u.bonus = next;
            player.reloadStats();
        }
    }

    /** Upgrade with skill points, or (for the six attack skills) put it on key 1, 3, 7 or 9. */
    private static void skillAction(Level scene, int u) {
        // Attack skills are rows 0, 1, 2, 4, 11 and 16; options 1..4 become slots 0..3 for keys 1,
        // 3, 7, 9.
        boolean skill = u < 3 || u == 4 || u == 11 || u == 16;
        String[] options = skill
                ? new String[]{"Nâng cấp", "Phím 1", "Phím 3", "Phím 7", "Phím 9"}
                : new String[]{"Nâng cấp"};
        int sel = choice(scene, skillNames[u], options, true);
        if (sel == 0) {
            // Checks run in order max level, player level, then points, and the first failure's
            // message is shown.
            if (upgradeLevels[u] >= upgradeTable[u][0]) {
                showText(scene, "Đã đạt cấp tối đa", 0, 0, true);
            } else if (Player.level < upgradeTable[u][2]) {
                showText(scene, "Cần cấp " + upgradeTable[u][2], 0, 0, true);
            } else if (Player.skillPoints < upgradeTable[u][1]) {
                showText(scene, "Không đủ điểm kỹ năng", 0, 0, true);
            } else {
                Player.skillPoints -= upgradeTable[u][1];
                upgradeLevels[u]++;
                Player.recalcStats();
            }
        } else if (sel > 0) {
            player.setSkillSlot(u, sel - 1);
        }
    }

    // ---- purchases and death ----

    /**
     * Buys billing item `item`: refuses a repeat purchase the item forbids, shows the prompt, and on
     * a paid purchase shows the success text and gives the item. Returns true when bought.
     */
    public static boolean bindGrid(int item) {
        SmsBilling shop = (SmsBilling) MainCanvas.currentScene2;
        Level scene = GameLoop.currentScene;
        // A refusal needs both a non-empty refusal text and a positive value for the item.
        if (shop.refusals[item].length() > 0 && shop.values[item] > 0) {
            showText(scene, shop.refusals[item], 0, 0, true);
            return false;
        }
        // The purchase re-registers the texts with the next amounts, so keep this purchase's now.
        int gold = GameUtil.maxX;
        int stones = GameUtil.sampleCount;
        int levels = GameUtil.sampleStep;
        String success = shop.successTexts[item][0];
        String[] keys = shop.getButtons();
        if (!page(scene, null, shop.promptTexts[item][0] + "|" + shop.getPromptText(item), keys[0], keys[1])) {
            return false;
        }
        // A failed purchase gives nothing and returns false.
        if (!shop.purchase(item)) {
            showText(scene, "Mua không thành công", 0, 0, true);
            return false;
        }
        showText(scene, success, 0, 0, true);
        // Items without a case here only show the success text.
        switch (item) {
        case 1:
            player.addCoins(gold);
            break;
        case 2:
            GameScreen.displayCount += stones;
            break;
        case 7:
            Player.revive();
            Player.stamina = 1000;
            // Revives, fills rage, then adds two revive stones to the bag.
            addItemCount(7, 2);
            break;
        case 9:
            player.loadLevel(Player.level + levels);
            break;
        case 13:
            player.addSkillPoints(5);
            break;
        case 0:
        case 3:
        case 4:
        case 5:
        case 10:
        case 11:
        case 12:
            // equipment[0] is the weapon slot; the old piece is replaced outright.
            Player.equipment[0] = new Unit(weaponOf(item));
            player.reloadStats();
            break;
        }
        return true;
    }

    /** Weapon typeId of each artifact item (typeId 7 is the revive stone, not a weapon). */
    static int weaponOf(int item) {
        switch (item) {
        case 0:
            return 1;
        case 10:
            return 2;
        case 11:
            return 3;
        case 12:
            return 4;
        case 3:
            return 5;
        case 4:
            return 6;
        // Item 5 and any unlisted item give weapon typeId 8.
        default:
            return 8;
        }
    }

    /** Health gone: a revive stone from the bag, else the revive offer, else back to the title. */
    public static void onDeath() {
        // Another hit in the same frame, after the scene was left.
        if (GameLoop.currentScene.finished) {
            return;
        }
        for (int row = 0; row < bag.length; row++) {
            for (int col = 0; col < bag[row].length; col++) {
                // The first stone in row-major order is used.
                if (bag[row][col] != null && bag[row][col].typeId == 7) {
                    useItem(row, col);
                    Player.revive();
                    Player.stamina = 1000;
                    showTimedText(GameLoop.currentScene, "Đã dùng đá hồi sinh", 15, false);
                    return;
                }
            }
        }
        // A refusal, a declined prompt or a failed purchase all return false and end the run at
        // the title.
        if (!bindGrid(7)) {
            toTitle();
        }
    }
}
