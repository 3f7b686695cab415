/*
 * Runs the game's front end on top of GameLoop. The constructor loads the channel id and creates a
 * DisplayFacade. onStart shows the logo frames, loads images and asks whether music should play.
 * onUpdate plays the title sequence and then a rotating main menu, whose choices start a new game,
 * load a save, show help, toggle music, open a channel-specific web page or stop the loop. Game
 * state lives in the record store "p54_record": record 1 holds what writeState writes and record 2
 * what writeExtra writes. Saved player position and pose reach the next scene through sceneSlotA,
 * sceneSlotB and sceneSlotC, which createScene applies and then resets to -1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public class MainCanvas extends GameLoop {
    
    /**
     * Story flags, 61 bytes. writeState writes them and readState reads them back byte for byte,
     * so the length fixes part of the save layout. startNewGame zeroes them.
     */
    public static byte[] flags = new byte[61];
    /**
     * Assigned once by initScene, which calls init on it straight after construction.
     */
    public static BillingScreen currentScene2;
    static String helpText =
            "Trợ giúp hướng dẫn trên】 "
            + "【| phím mũi tên (lên, xuống, trái, phải) | hoặc các phím số (2,4,6,8): | menu lệnh kiểm soát hoặc di chuyển vai trò. | Phím mũi tên (in) hoặc (5) khóa kỹ thuật số: | OK đối thoại / / tấn công. | Lại mềm chính: | OK / trò chơi đem đến cho các menu hệ thống. | Ngay mềm chính: | Trả / trò chơi, đem đến cho các vai trò của trình đơn Properties. | 1,3,7,9 kỹ năng quan trọng";

    /**
     * Comes from the application property Tj1Url; it is null when the descriptor does not define
     * that property.
     */
    String tj1Url = XMIDlet.getInstance().getAppProperty("Tj1Url");
    int counter = 0;
    String[] promoTexts = new String[]{"Vì vậy, lãng mạn toàn lưới điện,", "《古剑奇缘-诛仙》", "Phổ biến tải", "Trở thành bất tử"};

    public MainCanvas() {
        super(100);

        // Runs before anything else, because showRedirectPrompt and the game-center menu entry
        // both branch on GameUtil.channelId.
        GameUtil.loadChannelId();
        initScene();
    }

    /**
     * Picks scene 4 when GeometryUtil.altStartScene is set, otherwise scene 60. BEGIN_NEW calls
     * this after startNewGame, so this choice overrides the 60 that startNewGame writes.
     */
    public static void selectStartScene() {
        GameLoop.sceneId = GeometryUtil.altStartScene ? 4 : 60;
    }


    private void initScene() {
        currentScene2 = new DisplayFacade();
        currentScene2.init();
    }

    /**
     * Builds the scene, then moves the player to any position and pose waiting in the scene slots.
     * Each slot is consumed once and reset to -1.
     */
    protected Level createScene(final int sceneId, final int i,
                                final int j) {
        Level mgamescreen = new GameScreen(sceneId, i, j);
        if (mgamescreen.player != null) {
            // -1 means no pending value, so the player keeps the position the scene gave it.
            // readState fills these slots from a save; BEGIN_NEW clears them.
            if(sceneSlotA != -1){
                mgamescreen.player.x = sceneSlotA;
                sceneSlotA = -1;
            }
            if(sceneSlotB != -1){
                mgamescreen.player.y = sceneSlotB;
                sceneSlotB = -1;
            }
            // The pose and the facing flag are applied together, so sceneFlag only matters when a
            // pose is pending.
            if(sceneSlotC != -1){
                mgamescreen.player.setIndex(sceneSlotC, true);
                mgamescreen.player.facingLeft = sceneFlag;
                sceneSlotC = -1;
            }
        }
        return mgamescreen;
    }

    /**
     * The order is logos, then image and UI loading, then the music question. The question sets
     * GeometryUtil.musicOn before onUpdate starts music.
     */
    protected void onStart() {
        showLogos();
        loadSettings();

        askMusicOption();
    }

    protected void onStop() {
        XMIDlet.quit();
    }

    protected void onExit() {
    }

    public void loadSettings() {
        GameScreen.loadImages();
        GameUi.init();
    }

    public static void showLogos() {
        // Optional extra logos, each on its own background colour; none are configured.
        String[] logos = null;
        int[] bgColors = null;
        int delay = 20;
        if (logos != null) {
            for (int i = 0; i < logos.length; i++) {
                int times = delay;
                Graphics3 graLogo = Graphics3.load(logos[i], true);
                while (times-- > 0) {
                    Graphics2 g = beginFrame();
                    g.clear(bgColors[i]);
                    g.drawCentered(graLogo);
                    endFrame();
                }
            }
        }

        // Draws for 20 frames: the first image centred on black, the second at the horizontal
        // middle, 5 pixels above the bottom edge.
        String[] logoFiles = new String[]{"/x6_logo.png", "/x6_2009.png"};
        Graphics3 graLogo = Graphics3.load(logoFiles[0], true);
        Graphics3 graLoading = Graphics3.load(logoFiles[1], true);

        int frames = 20;
        while (frames-- > 0) {
            Graphics2 g = beginFrame();
            g.clear(0);

            g.drawCentered(graLogo);

            g.drawImage(graLoading, (Input.getWidth() >> 1), Input.getHeight() - 5, 33);

            endFrame();
        }
    }

    /**
     * Loops one frame at a time until confirm or cancel is pressed. Confirm opens the page for the
     * current channel id before the loop ends; cancel just ends it. The prompt text and the URL
     * follow the same channel branches.
     */
    public static void showRedirectPrompt() {
        boolean running = true;

        while (running) {
            Graphics2 g = beginFrame();
            g.clear(0);
            if(GameUtil.channelId.equals("190")){
                g.drawPrompt("是否跳转至UCWEB游戏中心", 0xffffff);
            }else if (GameUtil.channelId.equals("130")) {
                g.drawPrompt("是否跳转更多游戏", 0xffffff);
            } else if (GameUtil.channelId.equals("144")) {
                g.drawPrompt("是否跳转更多游戏", 0xffffff);
            } else if (GameUtil.channelId.equals("248")) {
                g.drawPrompt("是否跳转更多游戏", 0xffffff);
            } else {
                g.drawPrompt("是否跳转STUDIO", 0xffffff);
            }
            g.drawSoftKeys("Là", "否");


            if (Input.isConfirmPressed()) {
                if(GameUtil.channelId.equals("190")){
                    XMIDlet.openUrl("http://g.uc.cn/ucgame/wap/provider?id=APP_ID&ch=CHANNEL_ID", false);
                }else if (GameUtil.channelId.equals("130")) {
                    XMIDlet.openUrl("http://portal-a.example", false);
                }else if (GameUtil.channelId.equals("144")) {
                    XMIDlet.openUrl("http://wap.portal-b.example/vendor.asp",false);
                } else if (GameUtil.channelId.equals("248")) {
                    XMIDlet.openUrl("http://wap.portal-c.example/?cid=CHANNEL_ID",false);
                } else {
                    XMIDlet.openUrl("http://wap.studio.example", false);
                }
                running = false;
            } else if (Input.isCancelPressed()) {
                running = false;
            }
            endFrame();
        }
    }

    /**
     * Blocks until the player answers. Confirm sets GeometryUtil.musicOn to true and cancel sets
     * it to false.
     */
    public static void askMusicOption() {
        boolean running = true;

        while (running) {
            Graphics2 g = beginFrame();
            g.clear(0);
            g.drawPrompt("mở âm nhạc?", 0xffffff);
            g.drawSoftKeys("Là", "否");

            if (Input.isConfirmPressed()) {
                GeometryUtil.musicOn = true;
                running = false;
            } else if (Input.isCancelPressed()) {
                GeometryUtil.musicOn = false;
                running = false;
            }
            endFrame();
        }
    }

    /**
     * Plays four blocking phases in order: fade in the cover, blink a press-any-key line, darken
     * the cover with a mask, then run the menu loop. The loop ends when an entry sets running to
     * false.
     */
    public void onUpdate() {
        GeometryUtil.playMusic(0, true);

        // Menu entry ids; each also selects its label frame in the menu sheet.
        final int BEGIN_NEW = 0;
        final int CONTINUE = 1;
        final int HELP = 2;
        final int SETTINGS = 3;
        final int EXIT = 4;
        final int GAMECENTER = 5;
        final int GAMECENTER_URL = 6;

        // Loads cover_0 to cover_3. Image 0 is the normal button, 1 the selected button, 2 the
        // label sheet and 3 the background.
        Graphics3[] imgs = new Graphics3[4];
        for (int i = 0; i < imgs.length; i++) {
            imgs[i] = Graphics3.load("/cover_" + i + ".png");
        }

        boolean running = true;
        int times = 0;
        // Redraws the cover each frame until g.fade reports that the fade has finished.
        while (running) {
            Graphics2 g = beginFrame();
            g.drawImage(imgs[3], 0, 0, 0);
            if (g.fade(false, 0)) {
                running = false;
            }
            endFrame();
        }

        running = true;
        while (running) {
            Graphics2 g = beginFrame();
            g.drawImage(imgs[3], 0, 0, 0);

            // times counts 0 to 5 and wraps, so the line shows for 3 frames out of every 6 and
            // blinks.
            if (times < 3) {
                g.drawBorderedString("Nhấn phím bất kỳ để tiếp tục", Input.getWidth() / 2, Input.getHeight() / 2, 3, 0xffffff, 255);
            }
            times++;
            if (times > 5) {
                times = 0;
            }

            if (Input.isAnyKeyPressed() || Input.isPointerPressed()) {
                running = false;
            }
            endFrame();
        }

        Graphics3 bgImg = null;
        int bgalpha = 0;
        running = true;
        // Alpha grows by 10 each frame and the loop stops after the frame where it reaches 80,
        // which is 8 frames. The last mask stays in bgImg and dims the background behind the menu.
        while (running) {
            Graphics2 g = beginFrame();
            g.drawImage(imgs[3], 0, 0, 0);
            bgalpha += 10;
            bgImg = Graphics3.createMask(Input.getWidth(), Input.getHeight(), 0x000000, bgalpha);
            g.drawImage(bgImg, 0, 0, 0);

            if (bgalpha >= 80) {
                running = false;
            }
            endFrame();
        }

        // The game-center entry is offered only for X6 games, so the menu has six or five entries.
        // GAMECENTER_URL appears in neither list.
        int[] SELS;
        if(GameUtil.isX6Game()){
            SELS = new int[]{BEGIN_NEW, CONTINUE, HELP, SETTINGS, GAMECENTER, EXIT};
        }else{
            SELS = new int[]{BEGIN_NEW, CONTINUE, HELP, SETTINGS, EXIT};
        }

        // Seven button slots on an arc. The x offsets narrow to -20 at slot 2 and slot 4 and reach
        // the rightmost value, 40, at slot 3, the selected slot.
        int[] sltX = new int[]{-140, -80, -20, 40, -20, -80, -140};
        int[] sltY = new int[7];
        // Centres five button heights on screen, with slot 0 one height higher. For example, a
        // screen 320 high with buttons 40 high gives 60 for slot 1 and then 20, 60, 100, 140, 180,
        // 220, 260 down the slots.
        sltY[1] = (Input.getHeight() - imgs[0].getHeight() * 5) / 2;
        sltY[0] = sltY[1] - imgs[0].getHeight();
        for (int i = 1; i < sltY.length; i++) {
            sltY[i] = sltY[i - 1] + imgs[0].getHeight();
        }

        // initX slides the menu in from -100 by 25 per frame. i is the rotation, and slot j shows
        // entry (i + j) mod the entry count. i starts at 3 for six entries and 2 for five, so slot
        // 3 shows (3+3)%6 = 0 or (2+3)%5 = 0, which is BEGIN_NEW.
        int initX = -100;
        int i = 2;
        int n = 2;
        
        if(GameUtil.isX6Game()){
            i = 3;
            n = 3;
        }

        int idx = 0;
        int idxDX = 10;
        int idxDY = 10;
        int idxMax = 6;
        int state = 1;
        boolean isLeft = false;
        int X = 21;
        int Y = 21;
        int SELHEIGHT = 9;
        running = true;
        // Rotating menu: seven buttons on an arc, the one in slot 3 is the selected entry.
        while (running) {
            Graphics2 g = beginFrame();
            g.drawImage(imgs[3], 0, 0, 0);

            g.drawImage(bgImg, 0, 0, 0);

            // During a rotation each slot moves idx * 10 pixels, and the signs of locX split the
            // arc. When turning with isLeft, slots 4 to 6 move opposite to slots 0 to 3; otherwise
            // slots 3 to 6 move opposite to slots 0 to 2.
            for (int j = 0; j < sltX.length; j++) {
                int locX = idxDX;
                if(j >= 4 && isLeft){
                    locX = -locX;
                }
                if(j >= 3 && !isLeft){
                    locX = -locX;
                }
                int locIdx = (i + j) % SELS.length;
                // Only the button in slot 3, and only while the menu is idle, gets the selected
                // image. Its label uses frame index SELS[locIdx], while the other buttons use that
                // index plus SELHEIGHT (9).
                if (j == 3 && state == 1) {
                    g.drawImage(imgs[1], initX + sltX[j] + idx * locX, sltY[j] + idx * idxDY, 0);
                    g.drawRegion(imgs[2], 1, SELHEIGHT * 2, 0, SELS[locIdx], false, false, initX + sltX[j] + idx * locX + X, sltY[j] + idx * idxDY + Y, 0);
                } else {
                    g.drawImage(imgs[0], initX + sltX[j] + idx * locX, sltY[j] + idx * idxDY, 0);
                    g.drawRegion(imgs[2], 1, SELHEIGHT * 2, 0, SELS[locIdx] + SELHEIGHT, false, false, initX + sltX[j] + idx * locX + X, sltY[j] + idx * idxDY + Y, 0);
                }

            }

            // Clamped at 0. Confirm is ignored until the slide-in has finished.
            initX += 25;
            if (initX > 0) {
                initX = 0;
            }

            // A rotation lasts idxMax frames, with idx going from 0 to 5. It then snaps back to
            // idx 0 with the new rotation n and returns to the idle state.
            if (state == 0) {
                idx++;
                if (idx > idxMax - 1) {
                    idx = 0;
                    i = n;
                    state = 1;
                }
            }

            // Input 1 rotates one way by setting n to i + 1, and input 16 the other way by setting
            // n to i - 1. Both wrap within the entry count, for example i = 5 of 6 gives n = 0.
            // Input is only taken while idle, so a rotation is never interrupted.
            if (Input.isPressed(1) && state == 1) {
                state = 0;
                isLeft = true;
                idx = 0;
                idxDX = -10;
                idxDY = -10;
                n = i + 1;
                if (n >= SELS.length) {
                    n = 0;
                }
            } else if (Input.isPressed(16) && state == 1) {
                state = 0;
                isLeft = false;
                idx = 0;
                idxDX = 10;
                idxDY = 10;
                n = i - 1;
                if (n < 0) {
                    n = SELS.length - 1;
                }
            } else if (Input.isConfirmPressed() && state == 1 && initX >= 0) {
                // The chosen entry is whatever slot 3 shows, which is SELS[(i + 3) % SELS.length],
                // the same index the drawing loop uses for j = 3.
                switch (SELS[(i + 3) % SELS.length]) {
                    case BEGIN_NEW:
                        running = false;
                        startNewGame();
                        // The scene slots and sceneFlag are cleared so createScene does not apply
                        // a position left over from an earlier load.
                        selectStartScene();
                        sceneSlotA = -1;
                        sceneSlotB = -1;
                        sceneSlotC = -1;
                        sceneFlag = false;
                        GameLoop.setState(1);
                        break;
                    case CONTINUE:
                        // Without a save the menu stays up.
                        if (loadGame()) {
                            running = false;
                            GameLoop.setState(1);
                        }
                        break;
                    case HELP:
                        GameUi.showInfo("Trợ giúp Giới", "【Hướng dẫn】 | phím mũi tên (lên, xuống, trái, phải) | hoặc các phím số (2,4,6,8): | kiểm soát menu lệnh hoặc vai trò của phong trào. | Phím mũi tên (in) hoặc (5) khóa kỹ thuật số: | OK đối thoại / / tấn công. | Lại mềm chính: | OK / trò chơi đem đến cho các menu hệ thống. | Ngay mềm chính: | Trả / trò chơi, đem đến cho các vai trò của trình đơn Properties. | 1,3,7,9 kỹ năng quan trọng. ");
                        break;
                    case SETTINGS:
                        String[] opts = new String[]{"Mở nhac ?", "Tắt nhạc ?"};
                        int sel = GameUi.showChoice("Game Settings", opts, false);
                        // Any result other than 0 turns music off and stops it.
                        if (sel == 0) {
                            GeometryUtil.musicOn = true;
                            GeometryUtil.playMusic(0, true);
                        } else {
                            GeometryUtil.musicOn = false;
                            GeometryUtil.stopMusic();
                        }
                        break;
                    case GAMECENTER:
                        Input.clearKeys();
                        boolean openFlag = false;
                        if (GameUtil.channelId.equals("190")) {
                            openFlag = XMIDlet.openUrl("http://g.uc.cn/ucgame/wap/provider?id=APP_ID&ch=CHANNEL_ID", false);
                        } else if (GameUtil.channelId.equals("130")) {
                            openFlag = XMIDlet.openUrl("http://portal-a.example", false);
                        } else if (GameUtil.channelId.equals("144")) {
                            openFlag = XMIDlet.openUrl("http://wap.portal-b.example/vendor.asp", false);
                        } else if (GameUtil.channelId.equals("248")) {
                            openFlag = XMIDlet.openUrl("http://wap.portal-c.example/?cid=CHANNEL_ID", false);
                        } else {
                            openFlag = XMIDlet.openUrl("http://wap.studio.example", false);
                        }
                        // destroyApp is called whether or not the URL opened. The menu loop and
                        // the game loop stop only when openUrl returned true.
                        XMIDlet.getInstance().destroyApp(true);
                        if (openFlag) {
                            GameLoop.stop();
                            running = false;
                        }
                        Input.clearKeys();
                        break;
                    case EXIT:
                        running = false;
                        // X6 games show the redirect prompt before the loop stops.
                        if(GameUtil.isX6Game()){
                            showRedirectPrompt();
                        }
                        GameLoop.stop();
                        break;
                    case GAMECENTER_URL:
                        Input.clearKeys();
                        if (XMIDlet.openUrl(XMIDlet.getAppValue("GameCenterUrl"), false)) {
                            running = false;
                        }
                        Input.clearKeys();
                        break;
                }
            } else if (Input.isPressed(1 << 13)) {
            }
            this.paint(g);
            endFrame();
        }
    }

    /**
     * Draws one frame of the loading bar for percent and then waits 50 ms. The bar sits at nine
     * tenths of the screen height, for example y = 288 on a 320-high screen, between two edge
     * lines. The current hint text is drawn over the whole screen.
     */
    protected void onInput(int percent) {
        final int PROCESS_EDGE_COLOR = 0x777777;
        final int PROCESS_BG_COLOR = 0x333333;
        final int PROCESS_COLOR = 0xffffff;

        final int TXT_COLOR_1 = 0xdddddd;
        final int TXT_COLOR_3 = 0xffffffff;

        Graphics2 g = Input.getGraphics();
        g.clear(0);

        int y = Input.getHeight() * 9 / 10;
        g.setColor(TXT_COLOR_1);
        g.drawString(percent + "%", Input.getWidth() >> 1, y - 5,
                33);

        // Fill width scales with percent, for example 45% of 240 pixels is 108. Any value of 100
        // or more fills the full width.
        int widthCurrent = percent >= 100 ? Input.getWidth() : Input.getWidth()
                * percent / 100;
        g.setColor(PROCESS_EDGE_COLOR);
        g.drawLine(0, y - 1, Input.getWidth(), y - 1);
        g.drawLine(0, y + 1, Input.getWidth(), y + 1);
        g.setColor(PROCESS_BG_COLOR);
        g.drawLine(0, y, Input.getWidth(), y);
        g.setColor(PROCESS_COLOR);
        g.drawLine(0, y, widthCurrent, y);

        g.drawTextBox(hintMessages[hintIndex],
                0, 0, Input.getWidth(), Input.getHeight(), TXT_COLOR_3);

        Input.flushGraphics();

        GeometryUtil.sleep(50L);

        Input.getGraphics().clear(0);
    }

    /**
     * Resets the frame table, the scene id and the flags, and tells Player and GameUi to reset. If
     * the store already has a second record, that record is read, so its data carries into the new
     * game. Store errors are ignored, and the reset still stands.
     */
    public static void startNewGame() {
        loadFrameTable();

        sceneId = 60;

        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0x0;
        }
        Player.needsReset = true;

        GameUi.resetForNewGame();
        try {
            RecordStore store = RecordStore.openRecordStore("p54_record", true);
            if (store.getNumRecords() > 1) {
                readRecord(2, store);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Serialises either the state (index 1) or the extra data (index 2) into a byte array and
     * stores it at the matching record id. If anything throws, the trace is printed and the store
     * is closed, and the existing records are left as they were.
     */
    public static void saveRecord(int index) {
        RecordStore store = null;
        ByteArrayOutputStream bo = null;
        DataOutputStream ds = null;
        try {
            store = RecordStore.openRecordStore("p54_record", true);
            bo = new ByteArrayOutputStream();
            ds = new DataOutputStream(bo);

            switch (index) {
                case 1:
                    writeState(ds);
                    break;
                case 2:
                    writeExtra(ds);
            }

            ds.flush();
            byte[] datas = bo.toByteArray();

            // Record 1 holds the game state, record 2 the extra data.
            if (index == 1) {
                if (store.getNumRecords() < 1) {
                    store.addRecord(datas, 0, datas.length);
                } else {
                    store.setRecord(1, datas, 0, datas.length);
                }
            } else if (index == 2) {
                // When no records exist, a one-byte placeholder is added first, so the extra data
                // becomes the second record. readRecord treats a one-byte record as "no saved
                // state".
                if (store.getNumRecords() < 1) {
                    byte[] fDatas = new byte[1];
                    store.addRecord(fDatas, 0, 1);
                    store.addRecord(datas, 0, datas.length);
                } else if (store.getNumRecords() < 2) {
                    store.addRecord(datas, 0, datas.length);
                } else {
                    store.setRecord(2, datas, 0, datas.length);
                }
            }
            store.closeRecordStore();
            ds.close();
            bo.close();

            store = null;
            bo = null;
            ds = null;
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(store);
        }
    }

    /** Closes a store left open by a failed save or load; a failure to close is ignored. */
    private static void closeQuietly(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The layout is dataTable ints, three shorts, one scene-id byte, the 61 flag bytes, then
     * GameUi and Player data. readState must read the same fields in the same order.
     */
    private static void writeState(DataOutputStream ds) throws IOException {
        for (int i = 0; i < dataTable.length; i++) {
            ds.writeInt(dataTable[i]);
        }

        // With no player, -1 is written for x, y and pose. On load these land in the scene slots,
        // where -1 means leave the player as built.
        if (currentScene.player != null) {
            ds.writeShort(currentScene.player.x);
            ds.writeShort(currentScene.player.y);
            ds.writeShort(currentScene.player.pose);

        } else {
            ds.writeShort(-1);
            ds.writeShort(-1);
            ds.writeShort(-1);
        }

        // Written as one byte and read back with readByte, so scene ids must stay within -128..127
        // to survive a save; 4 and 60 do.
        ds.writeByte(sceneId);

        for (int i = 0; i < flags.length; i++) {
            ds.writeByte(flags[i]);
        }

        GameUi.saveData(ds);

        Player.saveState(ds);
    }

    private static void writeExtra(DataOutputStream ds) {
    }

    /**
     * Returns true only when record 1 exists and every read finished without throwing. With no
     * records it shows a no-save message and returns false, so the CONTINUE entry leaves the menu
     * up.
     */
    public static boolean loadGame() {
        RecordStore store = null;
        boolean flag = false;
        try {
            store = RecordStore.openRecordStore("p54_record", true);
            if (store.getNumRecords() > 0) {
                readRecord(1, store);
                if (store.getNumRecords() > 1) {
                    readRecord(2, store);
                }
                flag = true;
            } else {
                GameUi.showText(null, "Không lưu trữ", 5, 5, false);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            closeQuietly(store);
        }
        return flag;
    }

    /**
     * A record of exactly one byte is the placeholder written by saveRecord, so it starts a new
     * game instead of being parsed.
     */
    private static void readRecord(int index, RecordStore store) throws Exception {
        byte[] data = store.getRecord(index);
        if (data.length == 1) {
            startNewGame();
            return;
        }
        ByteArrayInputStream bi = new ByteArrayInputStream(data);
        DataInputStream input = new DataInputStream(bi);

        switch (index) {
            case 1:
                readState(input);
                break;
            case 2:
                readExtra(input);
        }

        input.close();
        bi.close();
    }

    /**
     * Restores everything in writeState order and then calls startScene with the saved scene id
     * and slots. The new scene is built only after all data is back in place.
     */
    private static void readState(DataInputStream input) throws IOException {
        for (int j = 0; j < dataTable.length; j++) {
            dataTable[j] = input.readInt();
        }

        // The saved x, y and pose go into the scene slots rather than the player, and createScene
        // applies them once the scene exists.
        sceneSlotA = input.readShort();
        sceneSlotB = input.readShort();
        sceneSlotC = input.readShort();
        sceneId = input.readByte();


        for (int j = 0; j < flags.length; j++) {
            flags[j] = input.readByte();
        }


        GameUi.loadSaveData(input);

        Player.loadState(input);

        startScene(sceneId, sceneSlotA, sceneSlotB, sceneSlotC, false);
    }

    private static void readExtra(DataInputStream input) {
    }

    private void paint(Graphics2 g) {

    }

}
