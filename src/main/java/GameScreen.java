/*
 * Runs the in-game screen on top of Level: the constructor sizes and fills pools of
 * template-copied actors, runCommand carries out script opcodes by pulling their operands from the
 * script stream, and render draws the HUD, damage numbers, combo counter, boss bar and overlays
 * each frame. Several methods (fadeIn, fadeOut, wipe, playBossEntrance, playSequence, playEffects)
 * run their own blocking frame loops through GameLoop.beginFrame and endFrame until their
 * animation ends. The static gameState Player is set only by createSprite for type 15 and is read
 * by the HUD, the combo display and the player opcodes. The static images must be loaded through
 * loadImages before drawing, since the draw methods use them without null checks.
 */
import java.io.IOException;

public class GameScreen extends Level {
    static String version = "Phiên bản: 0.1.8";
    /**
     * Holds the monster type picked by randomSpawnType when initScreen builds a boss stage, one of
     * 2, 24, 27 or 28.
     */
    public int enemyType;
    
    /**
     * Set to true by createSprite for types 30, 38, 63, 64, 69, 70 and 71; it adds an extra
     * monster pool in initScreen, enables the boss HP bar and selects music track 2.
     */
    boolean bossStage;
    
    /**
     * number of hits in a combo chain.
     */
    public int pendingHits;
    
    /**
     * number of hits currently displayed during animation.
     */
    public int hitsShown;
    
    /**
     * Floating damage-number table of 40 rows created by initScreen; the columns are value, x, y,
     * frames left, upward speed and mode, and a row whose frames-left column is 0 is free.
     */
    int[][] effects;
    /**
     * Upper bound for the free-row search in addEffect; it drops by one per added effect and wraps
     * back to effects.length when it reaches 0.
     */
    int effectCursor;
    
    /**
     * combo timer for displaying combo count.
     */
    int comboTimer = -10;
    
    /**
     * Glyph width and height pairs for numberImages[0] and [1], filled by initScreen and passed to
     * GameUtil.drawNumber by drawEffects.
     */
    byte[] numberMetrics;
    /// images for damage numbers and the combo label
    Graphics3[] numberImages;
    
    /**
     * The static images below are shared by every GameScreen and assigned only in loadImages.
     */
    static Graphics3 hpBarFrameImage;
    /// player avatar
    static Graphics3 avatarImage;
    static Graphics3 bottomBarImage;
    /// hp bar.
    static Graphics3 hpBarImage;
    static Graphics3 crossImage;
    static Graphics3 bossHpImage;
    static Graphics3 skillFrameImage;
    static Graphics3 skillIconImage;
    static Graphics3 uiDigitsImage;
    static Graphics3 comboDigitsImage;
    static Graphics3 comboDigits1Image;
    static Graphics3 blackMaskImage;
    static Graphics3 blackPanelImage;
    static Graphics3 smallHeadImage;
    static Graphics3 levelUpImage;  /// level up sprite.
    static Graphics3 smallHpBarImage;
    static Graphics3 dodgeImage;    /// dodge sprite
    /**
     * While set, drawCombo alternates the mask and panel images on an eight-frame cycle and clears
     * it on the last frame of that cycle.
     */
    boolean flashing;
    
    int flashTimer;
    /**
     * Static so that script opcodes, the HUD and GameUi see the same Player; createSprite assigns
     * it when it builds type 15.
     */
    static Player gameState;
    /**
     * Text shown by drawMessage; it is never cleared here, so whether it shows depends only on
     * messageTimer.
     */
    String message;
    
    /**
     * Frames left for the current message; drawMessage decrements it before checking, so it keeps
     * falling below zero while nothing is shown.
     */
    static int messageTimer = 0;
    
    /**
     * Number passed to GameUi.setHudText and drawn next to the small head icon in the HUD.
     */
    public static int displayCount = 5;
    /**
     * số slot hiệu ứng.
     */
    protected final int slotCount;
    /**
     * Per-slot countdowns used by setSlot, tickSlots and drawHint: slotValues counts down,
     * slotMaxValues is the start value used for the progress percentage, and slotActive only
     * controls whether the bar is drawn.
     */
    protected boolean[] slotActive;
    protected int[] slotMaxValues;
    protected int[] slotValues;
    /**
     * flag for showing effects mask.
     */
    private boolean overlayOn;
    /**
     * bit flags for active overlay effects.
     */
    private int overlayFlags;
    /**
     * pulsing effect parameters.
     */
    private static byte pulsePhase = 0;
    /**
     * Added to pulsePhase on each pulse-border draw and negated once the phase leaves
     * pulseMin..pulseMax, so the phase runs 1, 2, 3, 2, 1, 0, -1, 0, 1 and the hole around the
     * player grows and shrinks between -1 and 3 pixels of extra size.
     */
    private static byte pulseStep = 1;
    private static byte pulseMin = 0;
    private static byte pulseMax = 2;
    /**
     * Boss HP as drawn by drawBossHpBar, where every 10001 points form one bar layer; setBossHp
     * keeps the old value in previousScore.
     */
    public int score;
    public int previousScore;
    
    /**
     * Width in pixels of the white strip marking recently lost boss HP; setBossHp sets it and
     * drawBossHpBar lowers it by one per frame.
     */
    public int scoreAnimWidth;
    /**
     * Current and maximum HP for the small enemy bar; a maximum of 0 hides the bar.
     */
    public int progressNum;
    public int progressMax;
    
    public int spacing;
    
    /**
     * height of the top and bottom black bars.
     */
    private int barHeight;
    /**
     * Frames the hint stays up; drawHint counts it down and restores it to 5 when it hides the
     * hint.
     */
    public int hintTimer;
    
    public boolean showHint;
    public String hintText;

    int centerX;
    int centerY;
    
    int sliceWidth;

    /**
     * Screen y of the level-up sprite, moved up 3 pixels per frame by drawWing while wingTimer is
     * positive.
     */
    public int wingY;
    
    public int wingTimer;
    
    ///màu của thanh score
    static final int[] scoreColors = new int[]{14615296, 15894272, 9029632, 27854, 9275869};
    /**
     * The slot arrays have the fixed length 5, the same constant written directly into setSlot,
     * tickSlots and drawHint, so changing slotCount alone would not change how many slots are
     * used.
     */
    public GameScreen(int currentLevel, int screenWidth, int screenHeight) {
        super(currentLevel, screenWidth, screenHeight, 10, 10, 100);
        this.slotCount = 5;
        this.slotActive = new boolean[this.slotCount];
        this.slotMaxValues = new int[this.slotCount];
        this.slotValues = new int[this.slotCount];
        overlayOn = false;
        overlayFlags = 0;
        spacing = 10;
        barHeight = 0;
        hintTimer = 5;
        showHint = false;
        // Shifting by one halves the size, so a 176-wide screen gives centerX 88.
        centerX = this.screenWidth >> 1;
        centerY = this.screenHeight >> 1;
        sliceWidth = 16;
        wingTimer = 0;
        initScreen();
        GameUi.player = gameState;

        // Resets the shared actor counter and clears any key state still recorded from before the
        // screen was built.
        Actor.counter = 0;
        Input.clearKeys();
        GameLoop.sendInput(100);
    }
    
    /**
     * load images
     */
    public static void loadImages() {
        // Loads every shared HUD image into the static fields; this has to happen before render,
        // since the draw methods use these images without null checks.
        hpBarFrameImage = GameLoop.getImageByName("/xuetiaokuang.png");
        avatarImage = GameLoop.getImageByName("/tongxiang.png");
        bottomBarImage = GameLoop.getImageByName("/bottom_ui.png");
        hpBarImage = GameLoop.getImageByName("/xuetiao.png");
        comboDigitsImage = GameLoop.getImageByName("/lianzhanshuzi.png");
        comboDigits1Image = GameLoop.getImageByName("/lianzhanshuzi1.png");
        blackMaskImage = GameLoop.getImageByName("/heibanmohu.png");
        blackPanelImage = GameLoop.getImageByName("/uiheiban.png");
        smallHpBarImage = GameLoop.getImageByName("/xiaobinxuetiao.png");
        crossImage = GameLoop.getImageByName("/cross.png");
        bossHpImage = GameLoop.getImageByName("/bossHp.png");
        skillFrameImage = GameLoop.getImageByName("/jinengbiankuang.png");
        skillIconImage = GameLoop.getImageByName("/jinengtubiao.png");
        uiDigitsImage = GameLoop.getImageByName("/UIshuzi.png");
        smallHeadImage = GameLoop.getImageByName("/xiaoshitou.png");
        levelUpImage = GameLoop.getImageByName("/shengji.png");
        dodgeImage = GameLoop.getImageByName("/shanbi.png");
    }

    /**
     * Builds the actor pools; each growActorArray call makes room for exactly the copies placed
     * after it, because spawnActors writes at sprites[spriteCount] directly. A boss stage adds 65
     * slots for 15 monsters and 50 effect sprites, then 152 slots take 112 effect copies (2 + 20 +
     * 20 + 30 + 4 × 10) and 80 slots take 4 × 20 summons. Last it loads the four number images and
     * derives their glyph metrics.
     */
    public void initScreen() {
        // The hit box array is static on Actor, so it is allocated once and reused by later
        // screens.
        if (Actor.hitBox == null)
            Actor.hitBox = new short[4];

        if (bossStage) {
            growActorArray(65);
            // One Monster template serves the whole batch: placeActor loads a frame into it and
            // spawnActors then calls copy() on it, so each batch takes the frame loaded just
            // before it.
            Monster m0 = new Monster(this);
            m0.bounds = new short[]{-17, -29, 30, 30};
            m0.tint = new short[]{-69, -76, 78, 57};
            m0.setFlag(2048, true);
            // The chosen type is also the frame index for the 15 pooled monsters, so it must be
            // picked before placement.
            enemyType = randomSpawnType();
            placeActor(m0, enemyType, 0, 15);
            MovingSprite eff = new MovingSprite(this);
            eff.bounds = new short[]{-12, -13, 14, 2};
            eff.tint = new short[]{-69, -76, 78, 57};
            placeActor(eff, 5, 0, 10);
            placeActor(eff, 3, 0, 20);
            placeActor(eff, 3, 0, 10);
            placeActor(eff, 3, 0, 10);
        }
        growActorArray(152);
        MovingSprite eff_cache = new MovingSprite(this);
        eff_cache.bounds = new short[]{-12, -13, 14, 2};
        eff_cache.tint = new short[]{-69, -76, 78, 57};
        placeActor(eff_cache, 23, 0, 2);
        placeActor(eff_cache, 55, 0, 20);
        placeActor(eff_cache, 54, 0, 20);
        placeActor(eff_cache, 11, 0, 30);
        placeActor(eff_cache, 84, 0, 10);
        placeActor(eff_cache, 85, 0, 10);
        placeActor(eff_cache, 86, 0, 10);
        placeActor(eff_cache, 87, 0, 10);
        growActorArray(80);
        Summon eff_cache2 = new Summon(this);
        eff_cache2.bounds = new short[]{-12, -13, 14, 2};
        eff_cache2.tint = new short[]{-69, -76, 78, 57};
        placeActor(eff_cache2, 57, 0, 20);
        placeActor(eff_cache2, 59, 0, 20);
        placeActor(eff_cache2, 58, 0, 20);
        placeActor(eff_cache2, 68, 0, 20);
        // 40 rows of 6 ints; the cursor starts at the end, so addEffect first looks from row 39
        // downward.
        effects = new int[40][6];
        effectCursor = effects.length;
        numberImages = new Graphics3[4];
        numberImages[0] = GameLoop.getImageByName("/num0.png");
        numberImages[1] = GameLoop.getImageByName("/num1.png");
        numberImages[2] = GameLoop.getImageByName("/num3.png");
        numberImages[3] = GameLoop.getImageByName("/combo.png");

        // Metrics exist only for the first two images, four bytes in all: even indexes hold the
        // image width over 10 (ten digit glyphs per strip), odd ones its height, and i >> 1
        // selects the image, so i = 2 and 3 describe numberImages[1].
        numberMetrics = new byte[(numberImages.length - 2) * 2];
        for (int i = 0; i < numberMetrics.length; i++) {
            if (i % 2 == 0)
                numberMetrics[i] = (byte) (numberImages[i >> 1].getWidth() / 10);
            else
                numberMetrics[i] = (byte) numberImages[i >> 1].getHeight();
        }
    }
    /**
     * Factory for script-created sprites: type 15 builds the Player and publishes it through
     * currentSprite and gameState, regular and boss monster types build a Monster tagged with the
     * type as subtype (boss types also set bossStage), 57 to 59 build a Summon, and any other type
     * becomes a plain Actor.
     */
    @Override
    protected Sprite createSprite(int type, int ii, int gg) {
        if(type == 15) {
            currentSprite = new Player(this);
            gameState = (Player) currentSprite;
            return currentSprite;
        }
        switch (type) {
        case 2:
        case 24:
        case 27:
        case 28:
        case 29:
        case 32:
        case 35:
        case 65:
        case 66:
            Sprite monster = new Monster(this);
            monster.subtype = (short) type;
            return monster;
        case 63:
        case 64:
        case 30:
        case 38:
        case 69:
        case 70:
        case 71:
            bossStage = true;
            Sprite ms = new Monster(this);
            ms.subtype = (short) type;
            return ms;
        
        case 57:
        case 58:
        case 59:
            Sprite effx = new Summon(this);
            effx.subtype = (short) type;
            return effx;
        default:
            Actor basic = new Actor(this);
            basic.subtype = (short) type;
            return basic;
        }
    }
    @Override
    protected Rect loadFrame(int frameIdx, int frameIversed) throws IOException {
        return super.loadFrame(frameIdx, frameIversed);
    }
    /**
     * Ignores the requested size and returns an empty Rect.
     */
    @Override
    protected Rect createSlot(int w, int h) {
        return new Rect();
    }
    /**
     * Maps a script variable id to its value: 0 is the frame count, 1 to 9 the event fields and
     * script registers, 10 to 23 key states, 24 and 25 the canvas size, 26 to 29 constants and 30
     * the slot index last set by tickSlots. Any other id reads back as its own number.
     */
    @Override
    public int readVariable(int envval) {
        switch(envval) {
        case 0: return GameLoop.getFrameCount();
        case 1: return eventType;
        case 2: return eventSource;
        case 3: return eventState;
        case 4: return eventX;
        case 5: return eventY;
        case 6: return eventZ;
        case 7: return varA;
        case 8: return varB;
        case 9: return varC;
        case 10:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
            // Subtraction binds tighter than the shift, so id 12 tests key bit 1 << 2 = 4 and id
            // 23 tests 1 << 13 = 8192.
            return Input.isPressed(1 << envval - 10) ? 1 : 0;
        case 24:
            return Input.getWidth();
        case 25:
            return Input.getHeight();
        case 26:
            return 1;
        case 27:
            return 1;
        case 28:
            return 0;
        case 29:
            return 0;
        case 30:
            return selectedIndex;
        }
        return envval;
    }
    /**
     * Opcode i selects a case, and each case pulls its operands from the script stream in a fixed
     * order, so reading one operand too many or too few misaligns every later command. Where reads
     * appear as call arguments, Java evaluates them left to right, which fixes their stream order.
     * Cases 4 and 5 call runCommand recursively for nested command lists, and many cases block
     * inside GameLoop or GameUi until an animation or dialog ends.
     */
    @Override
    public void runCommand(int i) {
        switch (i) {
        case 0:
            {
                // A wait of 0 skips the GameLoop call entirely.
                int time = readValue();
                if (time == 0) break;
                GameLoop.waitMillis(time);
            } break;
        case 1:
            {
                // readKind gives the destination kind and index; only kind 2, a dataTable cell, is
                // written, otherwise skipArgs consumes the unused operands so the stream stays
                // aligned.
                int type = readKind();
                int value1 = readKind();
                if (type == 2)
                    GameLoop.dataTable[value1] = readValue();
                else
                    skipArgs(2);
            } break;
        case 2:
            {
                // Same shape as case 1, but the value is random between two operands; the skip
                // count grows with the operand count, 4 here and 6 in case 3.
                int type = readKind();
                int value1 = readKind();
                if (type == 2)
                    GameLoop.dataTable[value1] = GeometryUtil.random(readValue(), readValue());
                else
                    skipArgs(4);
            } break;
        case 3:
            {
                int type = readKind();
                int value1 = readKind();
                if (type == 2)
                    GameLoop.dataTable[value1] = computeValue(readValue(), readValue(), readValue());
                else
                    skipArgs(6);
            } break;
        case 4:
            {
                // If/else block: readFlag evaluates the condition, each branch list starts with
                // one readKind and a count, and each entry is a readKind followed by an opcode
                // that runs recursively.
                readKind();
                boolean startPass = readFlag();
                // On true the first list runs and endBlock is called after it; on false endBlock
                // is called first and the list that follows runs instead.
                if (startPass) {
                    readKind();
                    int index = readKind();
                    for (int j = 0; j < index; ++j) {
                        readKind();
                        runCommand(readKind());
                    }
                    endBlock();
                } else {
                    endBlock();
                    readKind();
                    int passNum = readKind();
                    for (int k = 0; k < passNum; ++k) {
                        readKind();
                        runCommand(readKind());
                    }
                }
            } break;
        case 5:
            {
                readKind();
                // The position after the header is saved; while readFlag is true the body runs and
                // scriptPos is rewound so the condition is read again, and once it is false
                // endBlock finishes the block. A condition that never turns false keeps this call
                // from returning.
                int loopStart = scriptPos;
                while (true) {
                    boolean endPass = readFlag();
                    if (endPass) {
                        readKind();
                        int loopCount = readKind();
                        for (int n = 0; n < loopCount; ++n) {
                            readKind();
                            runCommand(readKind());
                        }
                    } else break;
                    scriptPos = loopStart;
                }
                endBlock();
            } break;
        case 6:
            // Case 7 also makes the sprite current; case 6 leaves currentSprite alone.
            activateSprite(sprites[readValue()]);
            break;
        case 7:
            currentSprite = sprites[readValue()];
            activateSprite(currentSprite);
            break;
        case 8:
            {
                int sIdx = readValue();
                // After the sprite index the operands are read in the order mode, x, y, matching
                // the positionSprite call in spawnActors.
                positionSprite(sprites[sIdx], readValue(), readValue(), readValue());
            } break;
        case 9:
            {
                int idx = readValue();
                sprites[idx].active = true;
                sprites[idx].visible = true;
                sprites[idx].setIndex(readValue(), false);
            } break;
        case 10:
            {
                readKind();
                int animFlag = readKind();
                GameLoop.dataTable[animFlag] = sprites[readValue()].pose;
            } break;
        case 11:
            {
                int idx = readValue();
                // The old position goes into prevX and prevY before the new one is read.
                sprites[idx].prevX = sprites[idx].x;
                sprites[idx].prevY = sprites[idx].y;
                sprites[idx].x = readValue();
                sprites[idx].y = readValue();
            } break;
        case 12:
            {
                readKind();
                int direction = readKind();
                readKind();
                int speed = readKind();
                int spriteId = readValue();
                // Copies the sprite's x and y into the two dataTable cells named by the
                // destination operands.
                GameLoop.dataTable[direction] = sprites[spriteId].x;
                GameLoop.dataTable[speed] = sprites[spriteId].y;
            } break;
        case 13:
            {
                int idx = readValue();
                // The second operand is a bit number, so 3 sets or clears flag value 8; any
                // nonzero third operand sets it.
                sprites[idx].setFlag(1 << readValue(), readValue() != 0);
            } break;
        case 14:
            {
                readKind();
                int animFlag = readKind();
                int sIdx = readValue();
                int flagNum = readValue();
                GameLoop.dataTable[animFlag] = sprites[sIdx].isFlagSet(1 << flagNum) ? 1 : 0;
            } break;
        case 15:
            sprites[readValue()].moveTo(readValue(), readValue());
            break;
        case 16:
            {
                readKind();
                int animFlag = readKind();
                int spriteId = readValue();
                int animEnd = readValue();
                GameLoop.dataTable[animFlag] = sprites[spriteId].getProperty(animEnd);
            } break;
        case 17:
            {
                int sIdx = readValue();
                sprites[sIdx].setFlag(1024, true);
                sprites[sIdx].targetX = readValue();
                sprites[sIdx].targetY = readValue();
                sprites[sIdx].stepSize = readValue();

                // dx and dy take the step's magnitude with the sign pointing at the target, e.g. x
                // 10, targetX 50 and step -4 give dx 4; an equal coordinate is not less than the
                // target, so it gets the negative sign.
                if (sprites[sIdx].x < sprites[sIdx].targetX)
                    sprites[sIdx].dx = Math.abs(sprites[sIdx].stepSize);
                else sprites[sIdx].dx = -Math.abs(sprites[sIdx].stepSize);

                if (sprites[sIdx].y < sprites[sIdx].targetY)
                    sprites[sIdx].dy = Math.abs(sprites[sIdx].stepSize);
                else sprites[sIdx].dy = -Math.abs(sprites[sIdx].stepSize);

            } break;
        case 18:
            {
                int sIdx = readValue();
                sprites[sIdx].setFlag(1024, true);
                sprites[sIdx].targetX = readValue();
                sprites[sIdx].targetY = readValue();
                sprites[sIdx].stepSize = readValue();
                if (sprites[sIdx].x < sprites[sIdx].targetX)
                    sprites[sIdx].dx = Math.abs(sprites[sIdx].stepSize);
                else sprites[sIdx].dx = -Math.abs(sprites[sIdx].stepSize);

                if (sprites[sIdx].y < sprites[sIdx].targetY)
                    sprites[sIdx].dy = Math.abs(sprites[sIdx].stepSize);
                else sprites[sIdx].dy = -Math.abs(sprites[sIdx].stepSize);

                // Same set-up as case 17, then blocks in waitForArrival on that sprite.
                waitForArrival(sprites[sIdx]);
            } break;
        case 19:
            {
                int sIdx = readValue();
                sprites[sIdx].active = true;
                sprites[sIdx].visible = true;
                // Unlike case 9, setIndex receives true here, and waitForAnimation then blocks on
                // the sprite.
                sprites[sIdx].setIndex(readValue(), true);
                
                waitForAnimation(sprites[sIdx]);
            } break;
        case 20:
            {
                int sIdx = readValue();
                animateSprite(sprites[sIdx], readValue(), readValue(), readValue());
            } break;
        case 21:
            {
                int sIdx = readValue();
                animateSprite(sprites[sIdx], readValue(), readValue(), readValue());
            } break;
        case 22:
            sprites[readValue()].setAlive(false);
            break;
        case 23:
            {
                readKind();
                int animFlag = readKind();
                int sIdx = readValue();
                // Looks up a sprite with the same subtype as the given one and stores its index,
                // or -1 when none is found.
                Sprite target = findSprite(sprites[sIdx].subtype, true);
                GameLoop.dataTable[animFlag] = (target == null) ? -1 : target.index;
            } break;
        case 24:
            {
                readKind();
                int animFlag = readKind();
                Sprite target = findSprite(readValue(), true);
                GameLoop.dataTable[animFlag] = (target == null) ? -1 : target.index;
            } break;
        case 25:
            transition(readValue() == 1, readValue());
            break;
        case 26:
            // Sprite ids restart from 0 before the next scene starts with the five following
            // operands, the last turned into a boolean.
            Sprite.nextId = 0;
            GameLoop.startScene(
                        readValue(),
                        readValue(),
                        readValue(),
                        readValue(),
                        readValue() != 0);
            break;
        case 27:
            {
                // The first operand is read and discarded; the next two are string indexes.
                readValue();
                GameUi.showDialog(
                            this, this.strings[readValue()], this.strings[readValue()], -1, -1);
            } break;
        case 28:
            {
                readValue();
                GameUi.showText(
                            this, strings[readValue()], 3, 15, true);
            } break;
        case 29:
            {
                // A zero operand becomes true for showTimedText.
                boolean flag = readValue() == 0;
                GameUi.showTimedText(this, this.strings[readValue()], 20, flag);
            } break;
        case 30:
            playBossEntrance(readValue());
            break;
        case 31:
            playSequence(readValue(), readValue());
            break;
        case 32:
        case 33:
            // Opcode 32 runs the wipe with isClosing true, 33 with false.
            wipe(i == 32, readValue());
            break;
        case 34:
            {
                int idx = readValue();
                // Passes the raw value to Input.resetKeys.
                Input.resetKeys(idx);
            } break;
        case 35:
        case 36:
            // Opcode 35 sets the overlay bit, 36 clears it.
            setOverlay(readValue(), i == 35);
            break;
        case 37:
            {
                // The operand is consumed and ignored.
                readValue();
                pendingFlag = true;
                
            } break;
        case 38:
            {
                int type = readKind();
                int v = readKind();
                if (type == 2) {
                    readValue();
                    // The message and the '|'-separated option list come from the string table;
                    // the index returned by showChoice is stored in the destination cell.
                    String msg = this.strings[readValue()];
                    String[] options = GeometryUtil.split(this.strings[readValue()], '|', 100);
                    GameUi.showDialog(this, null, msg, -1, -1);
                    GameLoop.dataTable[v] = GameUi.showChoice("Chọn", options, false);
                } else {
                    skipArgs(6);
                }
            } break;
        case 39:
            {
                int type = readKind();
                int v = readKind();
                if (type == 2) {
                    // The confirm result is stored as 1 or 0.
                    GameLoop.dataTable[v] = GameUi.confirm(this.strings[readValue()], true) ? 1 : 0;
                } else {
                    skipArgs(2);
                }
            } break;
        case 40:
            openMenu();
            break;
        case 41:
            {
                int codeIdx = readValue();
                int order = readValue();
                GeometryUtil.playMusic(codeIdx, order == 0);
            } break;
        case 42:
            {
                String uri = this.strings[readValue()];
            } break;
        case 43:
            {
                readKind();
                int v = readKind();
                readValue();
                int skuIdx = readValue();
                GameLoop.dataTable[v] = GameUi.bindGrid(skuIdx) ? 1 : 0;
            } break;
        case 44:
            {
                String codeIdx = this.strings[readValue()];
                XMIDlet.openUrl(codeIdx, false);
            } break;
        case 45:
            {
                int v = readValue();
                int max = readValue();
                int flag = readValue();
                setSlot(v, max, flag);
            } break;
        case 46:
            setSlot(readValue(), -1, 0);
            break;
        case 49:
        case 50:
            {
                String btn = "Trợ giúp";
                // Opcode 50 uses the second title; both show the string given by the operand.
                if (i == 50) {
                    btn = "关于";
                }
                GameUi.showInfo(btn, this.strings[readValue()]);
            } break;
        case 51:
            GameLoop.stop();
            break;
        case 54:
            {
                int id = readValue();
                gameState.addItem(id);
            } break;
        case 55:
            {
                Graphics2 g = Input.getGraphics();
                int dir = readValue();
                // Maps direction values 0, 2 and 6 to guide pages 3, 4 and 5 and hint slots 0, 1
                // and 2; any other value draws no guide and indexes hintFlags with the raw value.
                if (dir == 0) {
                    dir = 0;
                    GameUi.drawGuide(g, 3);
                } else if (dir == 2) {
                    dir = 1;
                    GameUi.drawGuide(g, 4);
                } else if (dir == 6) {
                    dir = 2;
                    GameUi.drawGuide(g, 5);
                }
                // A hint flag is raised only from 0 to 1, so a flag already holding another value
                // is kept.
                if (GameUi.hintFlags[dir] == 0)
                    GameUi.hintFlags[dir] = 1;
            } break;
        case 56:
            {
                // Clears the previous key sequence before the new one is read.
                Input.sequenceId = -1;
                Input.sequenceIndex = 0;
                Input.sequenceTimer = 0;
                Input.sequenceActive = true;
                Input.sequenceLabels = null;
                Input.sequenceKeys = null;
                int mx = 100;
                int m = readValue();
                Input.sequenceId = m;
                String dr = this.strings[readValue()];
                String[] splits = GeometryUtil.split(dr, '|', mx);
                Input.sequenceKeys = new int[splits.length];
                int j = splits.length;
                // Walks the tokens backwards, mapping "8", "2", "4", "6", "5" and "9" to key bits
                // 1, 16, 64, 4, 256 and 8192; any other token leaves 0 in its slot.
                while (--j > -1) {
                    String str = splits[j];
                    if (str.equals("8")) {
                        Input.sequenceKeys[j] = 1;
                    } else if (str.equals("2")) {
                        Input.sequenceKeys[j] = 16;
                    } else if (str.equals("4")) {
                        Input.sequenceKeys[j] = 64; ///0x0040
                    } else if (str.equals("6")) {
                        Input.sequenceKeys[j] = 4;
                    } else if (str.equals("5")) {
                        Input.sequenceKeys[j] = 256; ///0x0100
                    } else if (str.equals("9")) {
                        Input.sequenceKeys[j] = 8192;
                    }
                }
                dr = this.strings[readValue()];
                Input.sequenceLabels = GeometryUtil.split(dr, '|', mx);
                checkInput();
            } break;
        case 57:
            {
                int exit = readValue();
                int p = readValue();
                int q = readValue();
                // Sub-operations 0 to 3 add an item, remove one, set a count or add to a count;
                // other values do nothing, and q is read even when unused.
                switch (exit) {
                case 0:
                    GameUi.addItem(p);
                    break;
                case 1:
                    GameUi.removeItem(p);
                    break;
                case 2:
                    GameUi.setItemCount(p, q);
                    break;
                case 3:
                    GameUi.addItemCount(p, q);
                    break;
                }
            } break;
        case 58:
            {
                int v = readValue();
                gameState.addSkillPoints(v);
            } break;
        case 59:
            {
                int v = readValue();
                gameState.loadLevel(v);
            } break;
        case 60:
            {
                int v = readValue();
                gameState.addHp(v);
            } break;
        case 61:
            // Wipes all skill assignments: every slot and icon entry becomes -1, upgrades and
            // points are reset, and the current Player.level is loaded again.
            gameState.setSkillPoints(0);
            int u = Player.skillSlots.length;
            while (--u > -1) {
                Player.skillSlots[u] = (byte) -1;
                Player.skillLog[u] = (byte) -1;
            }
            GameUi.resetUpgrades();
            Player.skillPoints = 0;
            gameState.loadLevel(Player.level);
            break;
        case 62:
            Graphics2 g = Input.getGraphics();
            // Clip and translation to the 176×208 panel are pushed before the page is drawn and
            // popped in reverse order.
            int[] array = g.pushClip(GameUi.panelX, GameUi.panelY, 176, 208);
            int[] array2 = g.pushTranslate(GameUi.panelX, GameUi.panelY);
            GameUi.mainMenuIndex = 4;
            GameUi.showSkillPage();
            g.popTranslate(array2);
            g.popClip(array);
            break;
        case 63:
            {
                readKind();
                int name = readKind();
                // When the score is below 1, bindGrid(6) is called before the score is stored.
                if (GameUtil.score < 1)
                    GameUi.bindGrid(6);
                GameLoop.dataTable[name] = GameUtil.score;
            } break;
        case 65:
            {
                int a2 = readValue();
                int a4 = readValue();
                int a6 = 0;
                // The second operand picks the skill slot: 1, 3, 7 and 9 map to slots 0 to 3, and
                // any other value falls back to slot 0.
                if (a4 == 1)
                    a6 = 0;
                else if (a4 == 3)
                    a6 = 1;
                else if (a4 == 7)
                    a6 = 2;
                else if (a4 == 9)
                    a6 = 3;
                int level = 0;
                // The skill id maps to the icon frame drawn later by drawSkillBar: 0 to 2 stay as
                // they are, 3 becomes 4, 4 becomes 11, 5 becomes 16, and other ids give 0.
                // Example: operands 4 and 7 store skill 4 with frame 11 in slot 2.
                switch (a2) {
                case 0:
                case 1:
                case 2:
                    level = a2;
                    break;
                case 3:
                    level = 4;
                    break;
                case 4:
                    level = 11;
                    break;
                case 5:
                    level = 16;
                    break;
                }
                Player.skillSlots[a6] = (byte) a2;
                Player.skillLog[a6] = (byte) level;
            } break;
        }
    }
    /**
     * sets up a countdown slot.
     * @param idx
     * @param time
     * @param flag
     */
    public void setSlot(int idx, int time, int flag) {
        // Indexes 5 and above are ignored. The value and its maximum start equal, so a positive
        // time counts down from full; time -1 with flag 0, as opcode 46 uses, leaves a slot that
        // never fires and is never drawn.
        if (idx >= 5) return;
        slotMaxValues[idx] = time;
        slotValues[idx] = time;
        slotActive[idx] = (flag != 0);
    }
    /**
     * Every slot, used or not, is decremented each tick; action 12 is queued only on the tick a
     * slot goes from a positive value to exactly 0, with selectedIndex naming that slot. A slot
     * set to 3 fires on the third tick and then keeps falling below zero without firing again.
     */
    public void tickSlots() {
        /// update countdown slot timers.
        int i = 0;
        for (i = 0; i < 5; ++i) {
            int before = slotValues[i]--;
            if (before > 0 && slotValues[i] == 0) {
                selectedIndex = i;
                queueAction(12);
            }
        }
    }
    public void actionThree() {
        queueAction(3);
    }
    public void updateFrame() {
        // Slots tick before input is read each frame.
        tickSlots();
        checkInput();
    }
    public void actionTwo() {
        queueAction(2);
    }
    /**
     * handle input.
     */
    public void checkInput() {
        // Key 4096 opens the pause screen and takes priority over 8192, which opens the main menu
        // at index 0; the sequence check runs in every case.
        if (Input.isPressed(4096)) {
            GameUi.showPause(this);
        } else if (Input.isPressed(8192)) {
            GameUi.mainMenuIndex = 0;
            GameUi.showMenu(this);
        }
        else if (Input.isPressed(512) || Input.isPressed(32) || Input.isPressed(8)) {
        }
        if (Input.isSequenceDone())
            queueAction(8);
    }
    public void resetState() {
        GeometryUtil.playMusic(0, true);
        queueAction(0);
    }
    public void actionOne() {
        queueAction(1);
    }
    @Override
    public void drawOverlay(Graphics2 g) {
        // Nothing is drawn while overlayOn is false, even if bits are still set. Bit 0 blacks out
        // the screen and bit 3 draws the pulse border; both paint black, so with both set the
        // screen stays black.
        if (!overlayOn) return;
        if ((overlayFlags & 1) != 0) { ///black overlay.
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, screenHeight);
        }
        if ((overlayFlags & 2) != 0) {
        }
        if ((overlayFlags & 4) != 0) {
        }
        if ((overlayFlags & 8) != 0) { ///border overlay.
            drawPulseBorder(g);
        }
    }

    /**
     * masks everything outside a pulsing square around the player.
     */
    private void drawPulseBorder(Graphics2 g) {
        // Black fills cover everything outside a square around the player's screen position with
        // half-size 36 plus the phase. Example: the player at screen (88, 104) with phase 1 leaves
        // a hole from x 51 to 125 and y 67 to 141. It uses the inherited player field, not
        // gameState.
        pulsePhase += pulseStep;
        if (pulsePhase < pulseMin || pulsePhase > pulseMax)
            pulseStep = (byte) -pulseStep;
        if (player != null) {
            int px = player.x - cameraX;
            int py = player.y - cameraY;
            g.setColor(0);
            g.fillRect(0, 0, this.screenWidth, py - 36 - pulsePhase);///top
            g.fillRect(0, py + 36 + pulsePhase, this.screenWidth, screenHeight);///bottom
            g.fillRect(0, 0, px - 36 - pulsePhase, screenHeight);///left
            g.fillRect(px + 36 + pulsePhase, 0, this.screenWidth, screenHeight);///right
        }
    }
    @Override
    public void render(Graphics2 g) {
        // The scene HUD is drawn only while Level.showScene is set; overlay, letterbox bars and
        // hint are drawn in every frame in that order, so the bars cover the overlay and the hint
        // sits on top.
        if (Level.showScene) {
            drawEffects(g);
            drawCombo(g); ///draw combo mode if any.
            drawBossHpBar(g);
            drawHud(g);
            drawEnemyHpBar(g);
            drawSkillBar(g);
            drawWing(g);
            drawMessage(g);
        }
        drawOverlay(g);
        drawTopBottomBars(g);
        drawHint(g);
    }
    
    public void setEnemyHp(int currentProgress, int maxValue) {
        progressNum = currentProgress;
        progressMax = maxValue;
    }
    public void drawEnemyHpBar(Graphics2 g) {
        // Hidden when there is no maximum or no HP left. The clip keeps a width proportional to
        // HP, e.g. a 40-pixel bar at 30 of 60 shows 20 pixels, while the image is drawn against
        // the right edge and outlined at full width.
        if (progressMax == 0) return;
        if (progressNum <= 0) return;

        int sx = Input.getWidth();
        int[] cClip = g.pushClip(sx - smallHpBarImage.getWidth(), 3, progressNum * smallHpBarImage.getWidth() / progressMax, smallHpBarImage.getHeight());
        g.drawImage(smallHpBarImage, Input.getWidth(), 3, 24);
        g.popClip(cClip);
        g.drawColoredRect(sx - smallHpBarImage.getWidth(), 3, smallHpBarImage.getWidth(), smallHpBarImage.getHeight(), 0);
    }
    public void drawBossHpBar(Graphics2 g) {
        if (!bossStage) return;
        if (score <= 0) return;

        // HP is split into layers of 10001: the layer count mod 5 picks the top color, and the
        // color before it fills the whole bar as background. Example: 25000 HP on a 176-wide
        // screen gives layer 2, a full bar in scoreColors[1] and a top fill of 4998 × 176 / 10001
        // = 87 pixels in scoreColors[2].
        int colorIndex = score / 10001;
        int capacity = 0;

        int sizeX = Input.getWidth();
        int sizeY = 13;
        // The 13-pixel bar sits directly above the skill frames.
        capacity = Input.getHeight() - skillFrameImage.getHeight() - sizeY;
        colorIndex = colorIndex % 5;

        if (colorIndex > 0)
            g.fillColoredRect(0, capacity, sizeX, sizeY, scoreColors[colorIndex - 1]);
        else {
            // When the layer count is a multiple of 5 there is no earlier color, so the last color
            // fills the background once HP is above 50000.
            if (score > 10001 * scoreColors.length - scoreColors.length)
                g.fillColoredRect(0, capacity, sizeX, sizeY, scoreColors[scoreColors.length - 1]);
        }
        scoreAnimWidth--; ///score change animation.
        g.fillColoredRect(0, capacity, score % 10001 * sizeX / 10001, sizeY, scoreColors[colorIndex]);
        int prevWidth = score % 10001 * sizeX / 10001;
        // The white lost-HP strip starts where the fill ends and is cut at the bar's right edge.
        if (scoreAnimWidth <= sizeX - prevWidth)
            g.fillColoredRect(prevWidth, capacity, scoreAnimWidth, sizeY, 0xeeeeee);
        else g.fillColoredRect(prevWidth, capacity, sizeX - prevWidth, sizeY, 0xeeeeee);

        g.drawColoredRect(0, capacity, sizeX, sizeY, -1);


        g.drawColoredRect(0, capacity + 1, sizeX, sizeY - 2, 0x777777);
        // The number shown is the layer count plus one, drawn right-aligned, with the cross image
        // placed left of it by treating drawNumber's return as a digit count.
        int indexer = score / 10001 + 1;

        if (indexer != 0) {
            int baseY = capacity + 2;
            int len = GameUtil.drawNumber(g, bossHpImage, bossHpImage.getWidth() / 10, bossHpImage.getHeight(), sizeX, baseY, indexer, 24);
            int xx = Input.getWidth() - len * bossHpImage.getWidth() / 10;
            g.drawImage(crossImage, xx, baseY, 24);
        }
    }
    public void setBossHp(int sc) {
        // Lost HP is converted to strip width at the scale of one layer: 20000 dropping to 19000
        // on a 176-wide screen gives 1000 × 176 / 10001 = 17 pixels; a rise in HP gives a negative
        // width.
        previousScore = score; ///score animation effect.
        score = sc;
        scoreAnimWidth = previousScore - score;
        scoreAnimWidth = scoreAnimWidth * Input.getWidth() / 10001;
    }
    public void drawTopBottomBars(Graphics2 g) {
        // Letterbox bars of height barHeight at top and bottom, sized by fadeIn and fadeOut.
        if (barHeight <= 0) return;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, barHeight);
        g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
    }
    public void drawHint(Graphics2 g) {
        ///hint.
        if (showHint) {
            // With hintTimer at 5 the hint is drawn for six frames, since the timer must drop
            // below 0 before the hint hides and the timer is restored.
            GameUi.drawText(g, hintText, 0, 0, Input.getWidth(), 32);
            hintTimer--;
            if (hintTimer < 0) {
                showHint = false;
                hintTimer = 5;
            }
        }
        // A slot gets a bar only while positive and active; values only fall from their maximum,
        // so a positive value implies a positive maximum and the percentage division never meets
        // zero. Bars stack at 12-pixel steps.
        for (int i = 0; i < 5; ++i) {
            if (slotValues[i] > 0 && slotActive[i])
                GameUi.drawProgressBar(g, 0, i * 12, Input.getWidth(), 8, slotValues[i] * 100 / slotMaxValues[i], 0);
        }
    }
    /**
     * combo mode display.
     * @param g
     */
    public void drawCombo(Graphics2 g) {
        // A timer at or below 0 ends the combo and clears both counts, except the value -100,
        // which keeps it running. Otherwise the counter is drawn under the label at the right
        // edge, an eighth of the way down the screen.
        if (comboTimer <= 0 && comboTimer != -100) { ///combo counter.
            pendingHits = 0;
            hitsShown = 0;
        } else {
            flashTimer++;
            int xx = Input.getWidth() - numberImages[3].getWidth();
            int cStartY = Input.getHeight() >> 3;
            // Flash cycle: frames 0 to 3 of each eight show the mask, 4 to 7 the panel, and the
            // flash stops on frame 7.
            if (flashing) {
                if (flashTimer % 8 < 4)
                    g.drawImage(blackMaskImage, xx, cStartY, 6);
                else {
                    g.drawImage(blackPanelImage, xx, cStartY, 6);
                    if (flashTimer % 8 == 7) flashing = false;
                }
            }
            if (!gameState.locked)
                g.drawImage(blackMaskImage, xx, cStartY, 6);
            int offset = 0;
            int delta;
            // While catching up, the shown count rises by one per frame in the small digits; if
            // the player is not locked or its animation is done, the count jumps to the total and
            // the frame returns before the timer is charged.
            if (hitsShown < pendingHits) {
                if (!gameState.locked || gameState.animationDone) {
                    hitsShown = pendingHits;
                    return;
                }
                g.drawImage(numberImages[3], Input.getWidth(), cStartY, 10);
                delta = GameUtil.drawNumber(g, comboDigits1Image, comboDigits1Image.getWidth() / 10, comboDigits1Image.getHeight(), xx, cStartY - 4, hitsShown++, 10);
                // A -100 timer is replaced by the returned value times one glyph width, plus the
                // label width, less 4.
                if (comboTimer == -100) {
                    comboTimer = delta * comboDigits1Image.getWidth() / 10 + numberImages[3].getWidth() - 4;
                }
            } else {
                g.drawImage(numberImages[3], Input.getWidth() + 2, cStartY - 2, 10);
                delta = GameUtil.drawNumber(g, comboDigitsImage, comboDigitsImage.getWidth() / 10, comboDigitsImage.getHeight(), xx, cStartY, pendingHits, 10);
            }
            // Each drawn frame lowers the timer by the value drawNumber returned.
            comboTimer -= delta;
        }
    }

    /**
     * draws the floating damage numbers and dodge marks.
     * @param g
     */
    public void drawEffects(Graphics2 g) {
        // Rows are scanned from the end and each live row loses one frame per draw, so an effect
        // lasts 10 frames and frees its row at 0. y moves up by the speed column; modes 0 and 1
        // also drift left or right by 4 to 8 pixels and lose 2 to 4 speed per frame, so the number
        // rises, slows and falls back.
        int i = effects.length;
        while (--i > -1) {
            if (effects[i][3] == 0)
                continue;
            effects[i][2] -= effects[i][4];
            if (effects[i][5] == 0) {
                effects[i][1] -= GeometryUtil.random(4, 8);
                effects[i][4] -= GeometryUtil.random(2, 4);
            } else if (effects[i][5] == 1) {
                effects[i][1] += GeometryUtil.random(4, 8);
                effects[i][4] -= GeometryUtil.random(2, 4);
            }
            // Modes 2 and 3 keep their starting speed for three moves; at life 8 the speed is
            // zeroed and they hold still, mode 2 switching from the large digits to
            // numberImages[2] there while mode 3 always shows the dodge image. A mode 2 effect
            // therefore rises 3 × 15 = 45 pixels.
            if (effects[i][5] == 2) {
                if (effects[i][3] < 9 && effects[i][3] > 0) {
                    effects[i][4] = 0;
                    GameUtil.drawNumber(g, numberImages[2], numberImages[2].getWidth() / 10, numberImages[2].getHeight(), effects[i][1], effects[i][2], effects[i][0], 33);
                } else if (effects[i][3] >= 9)
                    GameUtil.drawNumber(g, numberImages[0], numberMetrics[0], numberMetrics[1], effects[i][1], effects[i][2], effects[i][0], 33);

            } else if (effects[i][5] == 3) {
                if (effects[i][3] < 9 && effects[i][3] > 0) {
                    effects[i][4] = 0;
                    g.drawImage(dodgeImage, effects[i][1], effects[i][2], 0);
                } else if (effects[i][3] >= 9)
                    g.drawImage(dodgeImage, effects[i][1], effects[i][2], 0);
            } else if (effects[i][3] < 4 && effects[i][3] > 0) {
                // Modes other than 2 and 3 use the large digits down to life 4 and the second
                // digit strip for the last three frames.
                GameUtil.drawNumber(g, numberImages[1], numberMetrics[2], numberMetrics[3], effects[i][1], effects[i][2], effects[i][0], 33);
            } else if (effects[i][3] >= 4)
                GameUtil.drawNumber(g, numberImages[0], numberMetrics[0], numberMetrics[1], effects[i][1], effects[i][2], effects[i][0], 33);
            effects[i][3]--;
        }
    }
    /**
     * draw hud icons.
     * @param g canvas
     */
    public void drawHud(Graphics2 g) {
        // Layout: head icon, cross and display count on the row at y 26, avatar and HP frame at
        // the top left, the bottom bar's two frames at the bottom-left and bottom-right, and
        // Player.level drawn at x 13.
        if (gameState == null) return;
        int startX = 30;
        int startY = 26;
        /// draw attributes.
        g.drawImage(smallHeadImage, 30, 26, 0);
        g.drawImage(crossImage, 30 + smallHeadImage.getWidth(), 26, 0);
        GameUi.setHudText(displayCount);
        g.drawImageText(uiDigitsImage, GameUi.hudText.toString(), GameUi.digitGlyphs, 46, startY, 0);
        g.drawImage(avatarImage, 0, 0, 0);
        g.drawImage(hpBarFrameImage, avatarImage.getWidth(), 2, 0);
        g.drawFrame(bottomBarImage, 2, 1, false, false, 0, Input.getHeight(), 36);
        g.drawFrame(bottomBarImage, 2, 0, false, false, Input.getWidth(), Input.getHeight(), 40);
        int xx = 13;
        int cStartY = 26;
        GameUtil.drawNumber(g, bossHpImage, bossHpImage.getWidth() / 10, bossHpImage.getHeight(), xx, cStartY, Player.level, 20);
        if (gameState == null || Player.maxHealth == 0) return;

        int avW = hpBarImage.getWidth();
        // The HP fill is clipped to hp/maxHp of the bar, the stamina fill to stamina/1000. The
        // maxHp check above guards the HP division.
        int[] _cClip = g.pushClip(40, 3, avW * Player.health / Player.maxHealth, 5);
        g.drawRegion(hpBarImage, 1, 2, 0, 0, false, false, 40, 3, 0);
        g.popClip(_cClip);
        _cClip = g.pushClip(40, 8, avW * Player.stamina / 1000 , 5);
        // Both bars use the same image at the same x, five pixels apart, with region index 0 for
        // HP and 1 for stamina.
        g.drawRegion(hpBarImage, 1, 2, 0, 1, false, false, 40, 8, 0);
        g.popClip(_cClip);
    }

    public void fadeIn() {
        // Blocks until the bars reach a sixth of the screen height, growing 2 pixels per frame
        // with the scene redrawn each time; a 208-pixel screen reaches 34 pixels after 17 frames.
        barHeight = 0;
        while (barHeight < screenHeight/6) {
            Graphics2 g = GameLoop.beginFrame();
            barHeight += 2;
            if (barHeight > screenHeight/6)
                barHeight = screenHeight/6;
            drawScene(g);
            GameLoop.endFrame();
        }
    }
    public void fadeOut() {
        // Shrinks the bars 2 pixels per frame to 0; no frame is drawn if they are already closed.
        while (barHeight > 0) {
            Graphics2 g = GameLoop.beginFrame();
            barHeight -= 2;
            if (barHeight < 0) 
                barHeight = 0;
            drawScene(g);
             GameLoop.endFrame();
        }
    }
    /**
     * slides a sprite in from the side of the screen, then shakes it.
     * @param spriteIndex
     */
    public void playBossEntrance(int spriteIndex) {
        // A sprite facing left enters from past the right edge and one facing right from past the
        // left, stopping half its width beyond the center on the side it came from.
        final boolean dir = sprites[spriteIndex].facingLeft;
        int x = dir ? screenWidth - sprites[spriteIndex].bounds[0] : 0 - sprites[spriteIndex].bounds[2];
        int y = screenHeight/2 + (sprites[spriteIndex].bounds[3] -sprites[spriteIndex].bounds[1])/2;
        final int dx = screenWidth/2 + (dir ?1 : -1) * (sprites[spriteIndex].bounds[2] - sprites[spriteIndex].bounds[0])/2;
        int cliph = 40;
        int toMove =16;
        boolean match = false;
        // The step grows 16, 24, then 32 pixels per frame, and the position snaps to the target on
        // the frame it reaches or passes it.
        while (!match) {
            Graphics2 g = GameLoop.beginFrame();
            drawFade(cliph, g);
            ///move.
            x += (dir ?-1 : 1) * toMove;
            toMove += 8;
            toMove = Math.min(toMove, 32);
            if ((x >= dx && !dir) || (x <= dx && dir)) {
                x = dx;
                match = true;
            }
            sprites[spriteIndex].animation.draw(g, x, y, sprites[spriteIndex].facingLeft, sprites[spriteIndex].frameIndex, sprites[spriteIndex].flipped);
            sprites[spriteIndex].updateUnits();
            GameLoop.endFrame();
            }
        ///display shaking ..
        for (int i = 0; i < 3; ++i) {
            final Graphics2 g = GameLoop.beginFrame();
            drawFade(cliph, g);
            x += (dir ?-1 : 1) * 2 *((i & 1) == 0 ?1 : -1);
            sprites[spriteIndex].animation.draw(Input.getGraphics(), x, y, sprites[spriteIndex].facingLeft, sprites[spriteIndex].frameIndex, sprites[spriteIndex].flipped);
            sprites[spriteIndex].updateUnits();
            GameLoop.endFrame();
        }
        GameLoop.waitMillis(800L);
    }
    /**
     * fills a band of height h in the middle of the screen with strips of random red.
     */
    private void drawFade(int h, final Graphics2 g) {
        // The band is centered vertically and built from strips 1 to 5 pixels tall, each in a
        // color set by setRgb with a random first component between 100 and 255 and the other two
        // 0; the last strip is cut so the band ends exactly h pixels below its start. Example: a
        // 208-pixel screen with h 40 fills y 84 to 124.
        int y = (screenHeight - h)/2;
        int ttAlpha = 1;
        int maxAlpha = 255;
        int xx = 0;
        int babyY = 0;
        int i = h;
        while (i > 0) {
            g.setRgb(GeometryUtil.random(100, maxAlpha), xx, babyY);
            ttAlpha = GeometryUtil.random(1, 5);
            if (y + ttAlpha > (screenHeight - h)/2 + h)
                ttAlpha = (screenHeight - h)/2 + h - y;
            g.fillRect(0, y, screenWidth, ttAlpha);
            y += ttAlpha;
            i -= ttAlpha;
        }
    }

    public void playSequence(int spriteIndex, int mode) {
        // Restarts the sprite's current pose, draws it centered on black until its animation
        // finishes, then flashes seven frames with mode as the color index.
        int x1 = screenWidth/2;
        int y1 = screenHeight/2;
        sprites[spriteIndex].setIndex(sprites[spriteIndex].pose, true);
        while (!sprites[spriteIndex].animationDone) {
            Graphics2 g = GameLoop.beginFrame();
            g.setColor(0);
            g.fillRect(0, 0,  screenWidth, screenHeight);
            sprites[spriteIndex].animation.draw(g, x1, y1, sprites[spriteIndex].facingLeft, sprites[spriteIndex].frameIndex, sprites[spriteIndex].flipped);
            sprites[spriteIndex].updateUnits();
            GameLoop.endFrame();
        }
        playEffects(7, mode);
    }
    /**
     * flashes the screen, alternating black and the given color.
     * @param repeat
     * @param color
     */
    public void playEffects(int repeat, int color) {
        // Even frames are black and odd ones use colorForIndex, so 7 repeats give four black and
        // three colored frames, each with the letterbox bars redrawn over it.
        for(int i = 0; i < repeat; i++) {
            Graphics2 g = GameLoop.beginFrame();
            ///alternate between two color.
            int tempColor = ((i & 0x0001) == 0x00) ? 0x000000 : colorForIndex(color);
            g.setColor(tempColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            drawTopBottomBars(g);
            GameLoop.endFrame();
        }
    }
    /**
     * sliding black wipe; only mode 0 is handled.
     * @param isClosing
     * @param mode
     */
    public void wipe(boolean isClosing, int mode) {
        // Mode 0 sweeps a black edge 13 pixels per frame with two thin trailing strips. With
        // isClosing false it grows from the left until x passes screenWidth + 13, then sets
        // overlay bit 0 so the screen stays black; with isClosing true bit 0 is cleared first and
        // the edge recedes from the right until x drops below -13. On a 176-wide screen the first
        // takes 15 frames.
        int toMove = 13;
        int minX = -13; ///go outside the left screen.
        int x = 0;
        int maxX = screenWidth + 13; ///go outside the right screen
        if (mode == 0) {
            if (isClosing) {
                overlayFlags &= ~(1 << 0);
                x = maxX;
            }
            while (x >= minX && x <= maxX) {
                Graphics2 g = GameLoop.beginFrame();
                drawScene(g);
                g.setColor(0);
                g.fillRect(0, 0, x, Input.getHeight());
                g.fillRect(x + 3, 0, 9, Input.getHeight());
                g.fillRect(x + 3 + 9 + 7, 0, 4, Input.getHeight());
                if (isClosing) ///close
                    x -= toMove;
                else ///open.
                    x += toMove;
                drawTopBottomBars(g);
                GameLoop.endFrame();
            }
            if (!isClosing) {
                overlayOn = true;
                overlayFlags |= 1 << 0;
            }
        }
    }
    public void setOverlay(int idx, boolean isOnOff) {
        // Setting a bit turns the overlay on and pushes one redrawn frame straight to the display
        // with a 50 ms pause; clearing a bit turns the overlay off only once no bits remain. Index
        // 3 controls value 8, the pulse border.
        if (isOnOff) { ///add bit flag.
            overlayFlags |= 1 << idx;
            overlayOn = true;
            drawScene(Input.getGraphics());
            Input.flushGraphics();
            GameLoop.waitMillis(50L);
        } else {
            overlayFlags &= ~(1 << idx);
            if (overlayFlags == 0)
                overlayOn = false;
        }
    }
    public static void openMenu() {
        // Blocks in MainMenu.show, then restarts or stops music according to the current music
        // settings.
        MainMenu.show();
        if (GeometryUtil.musicOn) {
            GeometryUtil.playMusic(GeometryUtil.currentTrack, GeometryUtil.loopMusic);
        } else {
            GeometryUtil.stopMusic();
        }
    }
    public int colorForIndex(int index) {
        // 0 gives white, 1 red, and any other index black.
        if (index == 0)
            return 0xffffff;
        if (index == 1)
            return 0xff0000;
        if (index == 2)
            return 0x000000;
        return 0x000000;
    }
    /**
     * create more sprite slots.
     * expand current list.
     * @param many_size
     */
    public void growActorArray(int many_size) {
        // The new length is spriteCount plus the request, so capacity left over from an earlier
        // call is not kept; existing sprites are copied over, while actors and drawList are
        // allocated fresh without their old contents.
        Sprite[] arr = new Sprite[this.spriteCount + many_size];
        System.arraycopy(sprites, 0, arr, 0, spriteCount);
        sprites = arr;
        actors = new Sprite[spriteCount + many_size];
        drawList = new Sprite[spriteCount + many_size];
    }
    
    public Sprite spawnActors(Sprite cloned, int mode, int x, int y, int count) {
        // Makes count copies of the template at consecutive indexes from spriteCount, positions
        // each and leaves it inactive; the arrays must have been grown first. A count of 0 adds
        // nothing, and null is always returned.
        while(--count > -1) {
            Sprite actor1 = (Sprite) cloned.copy();
            actor1.index = (short) (this.spriteCount);
            sprites[this.spriteCount] = actor1;
            this.spriteCount++;
            positionSprite(actor1, mode, x, y);
            actor1.active = false;
        }
        return null;
    }

    /**
     * Places count copies of the template, all at the fixed position -40, -40.
     */
    public void placeActor(Actor template, int frameIdx, int variant, int count) {
        template.loadFrame(frameIdx, variant);
        spawnActors(template, 0, -40, -40, count);
    }
    public Sprite getActor(int index) {
        // Returns null when findSprite finds nothing; otherwise the sprite is made alive before it
        // is returned.
        Sprite object = super.findSprite(index, true);
        if (object == null) return null;
        object.setAlive(true);
        return object;
    }
       public void addEffect(int value, short baseX, short baseY, int baseMode) {
        // Searches only rows below effectCursor, from the top down, and fills the first free one
        // with a 10-frame life; if none is free there, the effect is dropped. Mode 2 rises at a
        // fixed speed 15, the others at a random 10 to 15. The cursor drops by one per add,
        // whichever row was used, and wraps from 0 back to 40.
        int i = effectCursor;
        while (--i > -1) {
            if (effects[i][3] == 0) {
                effects[i][0] = value;
                effects[i][3] = 10;
                effects[i][1] = baseX;
                effects[i][2] = baseY;
                if (baseMode == 2)
                    effects[i][4] = 15;
                else
                    effects[i][4] = GameUtil.randomInRange(10, 15);
                effects[i][5] = (short)baseMode;
                effectCursor -= 1;
                if (effectCursor == 0)
                    effectCursor = effects.length;
                break;
            }
        }
    }
    /**
     * player skills.
     */
    private void drawSkillBar(Graphics2 g) {
        if (gameState == null)return;
        // Four skill frames 30 pixels apart start 60 pixels left of center, spanning 120 pixels; a
        // slot whose skillLog entry is -1 shows only its frame, otherwise that entry is the icon
        // frame.
        final int _pad = 30;
        int startX = (Input.getWidth() >> 1) - 60;
        int yy = Input.getHeight() - skillFrameImage.getHeight();
        for (int i = 0; i < 4; ++i) {
            g.drawImage(skillFrameImage, startX + i * _pad, yy, 0);
            if (Player.skillLog[i] > -1) {
                g.drawFrame(skillIconImage, 17, Player.skillLog[i], false, false, startX + i*_pad + 2, yy + 2, 0);
            }
        }
        GameUi.drawSkillKeys(g, startX, yy, _pad, uiDigitsImage);
    }
    /**
     * display messages.
     */
    private void drawMessage(Graphics2 g) {
        int yy = 0;
        yy = Input.getHeight() - skillFrameImage.getHeight() - 30;
        // A message stays up for 10 frames after showMessage, since the timer is decremented
        // before the check: values 9 down to 0 draw and -1 hides.
        if (message == null) return;
        messageTimer--;
        if (messageTimer < 0)
            return;
        GameUi.drawPanel(g, 0, yy, Input.getWidth(), 30, true);
        g.drawTextBox(message, 0, yy, Input.getWidth(), 30, 0);
    }
    public void showMessage(String strText) {
        message = strText;
        messageTimer = 10; ///10 frames.
    }
    private int randomSpawnType() {
        // Maps a random value of 0 to 3 to monster types 2, 24, 27 and 28; any other value gives
        // 0.
        int tmp = GameUtil.randomInRange(0, 3);
        int enemyType = 0;
        switch (tmp) {
            case 0: enemyType = 2;
            break;
            case 1: enemyType = 24;
            break;
            case 2:
            enemyType = 27;
            break;
            case 3: enemyType = 28;
            break;
        }
        return enemyType;
    }
    public void reset() {
        super.reset();
        // Monster's static saved stats are cleared along with the level state.
        Monster.savedStats = null;
    }
    /**
     * starts the rising level-up sprite above the player.
     */
    public void startWing() {
        if (gameState == null) return; 
        // Stores the player's screen y at this moment; the sprite rises from there for 20 frames.
        wingY = (gameState.y - cameraY);
        wingTimer = 20;
    }
    private void drawWing(Graphics2 g) {
        if (wingTimer > 0) {
            // x follows the player each frame while y only rises; in scene 3 nothing is drawn but
            // the timer still runs down.
            if (GameLoop.sceneId != 3)
                g.drawImage(levelUpImage, (gameState.x - cameraX), wingY -= 3, 33);
            wingTimer--;
        }
    }
    public void updateAudio() {
        super.updateAudio();
        updateMusic();
    }
    public void updateMusic() {
        // Scene 3 uses track 3, a boss stage track 2 and anything else track 1; updateAudio calls
        // this after the base update.
        if(GameLoop.sceneId == 3)
            GeometryUtil.playMusic(3, true);
        else if (bossStage) GeometryUtil.playMusic(2, true);
        else GeometryUtil.playMusic(1, true);
    }
}
