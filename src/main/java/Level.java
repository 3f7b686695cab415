import java.io.DataInputStream;
import java.io.IOException;

/**
 * One scene: its sprites, background, camera, script and event queue, and the blocking frame loop
 * that plays it. GameScreen adds the commands, the HUD and the effects.
 */
public abstract class Level {
    /** Cleared by GameLoop.startScene; scripts stop running while it is false. */
    public static boolean ready;
    /** The HUD is drawn only while this is true; cinema transitions clear it. */
    public static boolean showScene;
    public static boolean bossFlag;

    /** Set to end play(). */
    public boolean finished;
    /** Sprites are updated only while this is true. */
    public boolean active;
    public boolean pendingFlag;

    public int screenWidth;
    public int screenHeight;
    public int cameraX;
    public int cameraY;
    public int difficulty;
    public int selectedIndex;

    /** Every scene object, then the pool copies; index is the array position. */
    public Sprite[] sprites;
    public int spriteCount;
    /** The sprites in use this frame, rebuilt every frame. */
    public Sprite[] actors;
    public int actorCount;
    /** Draw list, sorted by y every frame. */
    public Sprite[] drawList;

    public Actor player;
    public Sprite currentSprite;
    public TiledBackground background;
    /** Animation sets by frame id; Actor.loadFrame fills it. */
    public Rect[] frames;

    public String[] strings;
    /** The script words. */
    private short[] script;
    /** Five shorts per handler: event, type, source, state (-1 = any), start word. */
    private short[] handlers;
    /** The live read position in script. */
    public int scriptPos;

    /** Parameters of the event being run; script variables 1 to 6. */
    public int eventType, eventSource, eventState, eventX, eventY, eventZ;
    /** Script variables 7 to 9. */
    public int varA, varB, varC;

    /** Seven ints per queued event: the event, then eventType to eventZ. */
    private int[] queue;
    private int queueLength;
    /** Sprites from the scene file; the ones after them are pool copies. */
    private int loadedCount;

    /**
     * Builds the scene from "/s" + sceneId (big-endian):
     * <pre>
     * s16 bgIndex, s16 difficulty
     * s16 n, n sprites: s16 type, s16 x, s16 y, s32 flags, s8 pose, s8 facingLeft, s8 visible,
     *     s8 active, s8 team, s16 bounds[4], s16 tint[4], s16 count, s16 attackData[count]
     * s16 n, n strings: UTF
     * s16 n, n script words: s16
     * s16 n, n handlers: s16 event, s16 type, s16 source, s16 state, s16 start
     * </pre>
     * atlasSize goes to TiledBackground.load, queueSize is the first size of the event queue,
     * frameCount the size of frames.
     */
    public Level(int sceneId, int screenWidth, int screenHeight, int atlasSize, int queueSize, int frameCount) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // Script ids are record positions, however the scene was entered.
        Sprite.nextId = 0;
        frames = new Rect[frameCount];
        // Seven ints per event, so queueSize events fit before the queue has to grow.
        queue = new int[queueSize * 7];
        int bgIndex = 0;
        try {
            DataInputStream in = GeometryUtil.openStream("/s" + sceneId);
            GameLoop.sendInput(10);
            bgIndex = in.readShort();
            difficulty = in.readShort();
            int n = in.readShort();
            sprites = new Sprite[n];
            actors = new Sprite[n];
            drawList = new Sprite[n];
            for (int i = 0; i < n; i++) {
                int type = in.readShort();
                int x = in.readShort();
                int y = in.readShort();
                Sprite s = createSprite(type, x, y);
                // index is the record position, and the run loop compares it with loadedCount to
                // tell file sprites from pool copies.
                s.index = (short) i;
                // prevX and prevY start equal to the position, so the first frame shows no
                // movement.
                s.x = s.prevX = x;
                s.y = s.prevY = y;
                s.flags = in.readInt();
                s.pose = in.readByte();
                s.facingLeft = in.readByte() != 0;
                s.visible = in.readByte() != 0;
                s.active = in.readByte() != 0;
                s.team = in.readByte();
                s.bounds = readShorts(in, 4);
                s.tint = readShorts(in, 4);
                s.attackData = readShorts(in, in.readShort());
                sprites[i] = s;
                ((Actor) s).loadFrame(type, 0);
                // Actor.initState copies player into Actor.player, so it is set before any of them runs.
                if ((s.flags & 0x20) != 0) {
                    player = (Actor) s;
                    currentSprite = s;
                }
            }
            spriteCount = loadedCount = n;
            GameLoop.sendInput(30);
            strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++)
                strings[i] = in.readUTF();
            script = readShorts(in, in.readShort());
            // Five words per handler, so the stored count is multiplied by 5.
            handlers = readShorts(in, in.readShort() * 5);
            in.close();
        } catch (IOException e) {
            GeometryUtil.logError("Level " + sceneId, e);
        }
        GameLoop.sendInput(50);
        background = TiledBackground.load(bgIndex, screenWidth, screenHeight, atlasSize);
        // The buffer is switched on before rebuild, so the first rebuild already uses it.
        background.useBuffer = true;
        background.rebuild();
        for (int i = 0; i < spriteCount; i++)
            sprites[i].initState();
        // After initState, which may choose the pose itself and creates the Player's shots.
        for (int i = 0; i < spriteCount; i++)
            sprites[i].setIndex(sprites[i].pose, true);
        GameLoop.sendInput(90);
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++)
            a[i] = in.readShort();
        return a;
    }

    protected abstract Sprite createSprite(int type, int x, int y);

    protected abstract Rect createSlot(int index, int variant);

    /** A new, unloaded animation set for frame id index; the caller loads it. */
    protected Rect loadFrame(int index, int variant) throws IOException {
        Rect r = createSlot(index, variant);
        r.id = index;
        return r;
    }

    public abstract void runCommand(int id);

    public abstract void render(Graphics2 g);

    public abstract void drawOverlay(Graphics2 g);

    /** Scene start: raises the start event. */
    public abstract void resetState();

    /** Once per frame, before the sprites move. */
    public abstract void updateFrame();

    public abstract void fadeIn();

    public abstract void fadeOut();

    public void updateAudio() {
    }

    /** Frees the background and the animation sets when the scene ends. */
    public void reset() {
        background.dispose();
        for (int i = 0; i < frames.length; i++) {
            if (frames[i] != null) {
                frames[i].dispose();
                frames[i] = null;
            }
        }
    }

    /** Plays the scene until it is finished; scripts run between frames. */
    public void play() {
        ready = true;
        active = true;
        showScene = true;
        collectActors();
        updateCamera();
        // resetState raises the start event after the actors and camera are set, and runEvents
        // runs it before the first frame is drawn.
        resetState();
        updateAudio();
        runEvents();
        while (!finished) {
            // Events queued during a frame run after it. Commands that wait call runFrame
            // themselves, so frames also advance inside runEvents.
            runFrame();
            runEvents();
        }
        reset();
    }

    private void runFrame() {
        Graphics2 g = GameLoop.beginFrame();
        // An inactive scene is still drawn each frame, but nothing moves or animates.
        if (active) {
            updateFrame();
            collectActors();
            for (int i = 0; i < actorCount; i++) {
                Sprite s = actors[i];
                // The position before the move is kept for the sprite's own use this frame.
                s.prevX = s.x;
                s.prevY = s.y;
                if ((s.flags & 1024) != 0) {
                    moveToTarget(s);
                } else {
                    s.x += s.dx;
                    s.y += s.dy;
                    ((Actor) s).act();
                }
            }
            updateCamera();
            background.tick();
        }
        drawScene(g);
        if (active) {
            // Animations advance after the frame is drawn, so the first frame of a pose is shown.
            for (int i = 0; i < actorCount; i++) {
                Sprite s = actors[i];
                s.updateUnits();
                // A monster's shots (hit spark, respawn flash) are drawn with it but are not scene
                // sprites, so they tick here; the Player ticks its own.
                if (s instanceof Monster) {
                    MovingSprite[] shots = ((Monster) s).shots;
                    for (int k = 0; k < shots.length; k++)
                        shots[k].updateUnits();
                }
                // A pool copy that has gone invisible is done: give it back for reuse.
                if (!s.visible && s.index >= loadedCount) {
                    s.setAlive(false);
                    s.visible = true;
                }
            }
        }
        GameLoop.endFrame();
    }

    private void collectActors() {
        actorCount = 0;
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].active)
                actors[actorCount++] = sprites[i];
        }
    }

    /** Scripted move (flag 1024): each axis stops at its target; the flag clears on arrival. */
    private void moveToTarget(Sprite s) {
        s.x += s.dx;
        // An axis with dx 0 counts as done; x snaps to targetX only if it is at or left of it.
        // From x = 10 with dx = 4 and target 20, x goes 14, 18, 22 and then snaps to 20.
        if (s.dx > 0 ? s.x >= s.targetX : s.x <= s.targetX) {
            s.x = s.targetX;
            s.dx = 0;
        }
        s.y += s.dy;
        if (s.dy > 0 ? s.y >= s.targetY : s.y <= s.targetY) {
            s.y = s.targetY;
            s.dy = 0;
        }
        // Clearing 1024 is what ends waitForArrival.
        if (s.dx == 0 && s.dy == 0)
            s.flags &= ~1024;
    }

    /** Centres the camera on currentSprite, kept inside the map. */
    private void updateCamera() {
        if (currentSprite != null) {
            int mapWidth = background.columns * background.tileWidth;
            int mapHeight = background.rows * background.tileHeight;
            // A centred camera is clamped to the map. For a 320 pixel map, a 176 pixel screen and
            // x = 300, 212 is cut to 144. A map narrower than the screen gives 0.
            cameraX = Math.max(0, Math.min(currentSprite.x - screenWidth / 2, mapWidth - screenWidth));
            cameraY = Math.max(0, Math.min(currentSprite.y - screenHeight / 2, mapHeight - screenHeight));
        }
        background.setScroll(cameraX, cameraY);
    }

    /** One full frame: background, the visible sprites in use sorted by y, then render. */
    public void drawScene(Graphics2 g) {
        background.drawRange(g, 0, background.layerCount - 1);
        background.drawMain(g);
        int n = 0;
        for (int i = 0; i < actorCount; i++) {
            Sprite s = actors[i];
            if (!s.visible)
                continue;
            int j = n++;
            // Insertion sort on y with a strict compare. Sprites lower on the screen are drawn
            // later, in front, and sprites with equal y keep their actor order.
            while (j > 0 && drawList[j - 1].y > s.y) {
                drawList[j] = drawList[j - 1];
                j--;
            }
            drawList[j] = s;
        }
        for (int i = 0; i < n; i++)
            drawList[i].onMessage(g, cameraX, cameraY);
        render(g);
    }

    // ---- sprite operations used by the script commands and the sprites ----

    /** The first sprite of this type; with onlyFree, the first one not in use. */
    public Sprite findSprite(int type, boolean onlyFree) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].subtype == type && !(onlyFree && sprites[i].active))
                return sprites[i];
        }
        return null;
    }

    /** Puts a sprite in use at x, y. Callers set the pose themselves before this, so mode is not a pose. */
    public void positionSprite(Sprite s, int mode, int x, int y) {
        s.x = s.prevX = x;
        s.y = s.prevY = y;
        s.active = true;
    }

    public void activateSprite(Sprite s) {
        s.active = true;
        s.visible = true;
    }

    /** Sets the sprite's pose; with wait != 0, plays frames until that animation is done. */
    public void animateSprite(Sprite s, int pose, int restart, int wait) {
        s.setIndex(pose, restart != 0);
        if (wait != 0)
            waitForAnimation(s);
    }

    /** Plays frames until the sprite reaches its target (flag 1024 clears). */
    public void waitForArrival(Sprite s) {
        // Checking finished lets nested waits return as soon as the scene ends.
        while ((s.flags & 1024) != 0 && !finished)
            runFrame();
    }

    /** Plays frames until the sprite's animation is done. */
    public void waitForAnimation(Sprite s) {
        while (!s.animationDone && !finished)
            runFrame();
    }

    /** Cinema mode on: HUD off and letterbox in; off: letterbox out and HUD on. */
    public void transition(boolean on, int mode) {
        if (on) {
            showScene = false;
            fadeIn();
        } else {
            fadeOut();
            showScene = true;
        }
    }

    // ---- events ----

    /** Queues a script event with the current event parameters; it runs after the frame. */
    public void queueAction(int event) {
        // The queue is full when queueLength reaches its length. It grows to twice plus 7, which
        // stays a multiple of 7, so a queueSize of 0 grows to 7 and then 21.
        if (queueLength == queue.length) {
            int[] q = new int[queue.length * 2 + 7];
            System.arraycopy(queue, 0, q, 0, queueLength);
            queue = q;
        }
        queue[queueLength++] = event;
        queue[queueLength++] = eventType;
        queue[queueLength++] = eventSource;
        queue[queueLength++] = eventState;
        queue[queueLength++] = eventX;
        queue[queueLength++] = eventY;
        queue[queueLength++] = eventZ;
    }

    /** Queues an event raised by a sprite of this type, source and state. */
    public void queueAction(int type, int source, int state, int event) {
        eventType = type;
        eventSource = source;
        eventState = state;
        queueAction(event);
    }

    /** Runs every handler that matches each queued event, in order, until the scene ends. */
    private void runEvents() {
        // queueLength is re-read on every pass, so events queued by a handler's commands run in
        // this same call. Events left when the scene ends or ready clears are dropped by the reset
        // below.
        for (int q = 0; q < queueLength && !finished && ready; q += 7) {
            for (int h = 0; h < handlers.length && !finished && ready; h += 5) {
                // The event must match exactly. Type, source and state match anything when the
                // handler holds -1.
                if (handlers[h] == queue[q]
                        && (handlers[h + 1] == -1 || handlers[h + 1] == queue[q + 1])
                        && (handlers[h + 2] == -1 || handlers[h + 2] == queue[q + 2])
                        && (handlers[h + 3] == -1 || handlers[h + 3] == queue[q + 3])) {
                    // The parameters are restored from the queued copy for each handler, since an
                    // earlier handler's commands may have changed them.
                    eventType = queue[q + 1];
                    eventSource = queue[q + 2];
                    eventState = queue[q + 3];
                    eventX = queue[q + 4];
                    eventY = queue[q + 5];
                    eventZ = queue[q + 6];
                    // A handler is [L][count] and then, per statement, a skipped word and the
                    // command id. runCommand must read exactly its own operands, or the next
                    // statement is read from the wrong word.
                    scriptPos = handlers[h + 4];
                    readKind();
                    int count = readKind();
                    for (int i = 0; i < count && !finished && ready; i++) {
                        readKind();
                        runCommand(readKind());
                    }
                }
            }
        }
        queueLength = 0;
    }

    // ---- script reader ----

    /** One raw word. */
    public int readKind() {
        // Reading past the end of the script throws ArrayIndexOutOfBoundsException.
        return script[scriptPos++];
    }

    /** One operand, two words [kind][value]: 0 literal, 1 variable, 2 GameLoop.dataTable. */
    public int readValue() {
        int kind = readKind();
        int value = readKind();
        if (kind == 1)
            return readVariable(value);
        if (kind == 2)
            return GameLoop.dataTable[value];
        return value;
    }

    public int readVariable(int id) {
        // In this class a variable reads as its own id.
        return id;
    }

    /** A condition: operand, operator word (0 ==, 1 !=, 2 <, 3 <=, 4 >, 5 >=), operand. */
    public boolean readFlag() {
        int a = readValue();
        int op = readKind();
        int b = readValue();
        switch (op) {
        case 0: return a == b;
        case 1: return a != b;
        case 2: return a < b;
        case 3: return a <= b;
        case 4: return a > b;
        // Any other operator word, including values below 0, compares with >=.
        default: return a >= b;
        }
    }

    public void skipArgs(int words) {
        scriptPos += words;
    }

    /** Skips a block [L][count][statements], L being the number of words after L. */
    public void endBlock() {
        int length = readKind();
        // [3][1][a][b] skips all three words after the 3.
        scriptPos += length;
    }

    /** a op b with op 0 +, 1 -, 2 *, 3 /, 4 %. */
    public int computeValue(int a, int op, int b) {
        switch (op) {
        case 0: return a + b;
        case 1: return a - b;
        case 2: return a * b;
        // Division by zero throws ArithmeticException. / truncates toward zero and % takes the
        // sign of a, so -7 / 2 is -3 and -7 % 2 is -1. An unknown op acts as %.
        case 3: return a / b;
        default: return a % b;
        }
    }
}
