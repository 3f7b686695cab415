/*
 * Runs the game's main thread. run() initialises input, calls onStart, then repeatedly dispatches
 * on a static state to either the subclass's onUpdate or runScene, and calls onStop once running
 * is cleared. Almost all state is static; the single constructed instance is kept so static
 * helpers such as processFrame and sendInput can reach the subclass hooks. Each frame is bracketed
 * by beginFrame and endFrame (or finishFrame), which time the frame and pad it out to frameMillis.
 * startScene records scene parameters and closes the current scene so that the loop builds the
 * next one. Images are memoised in a shared Hashtable under string keys built from their load
 * arguments.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public abstract class GameLoop implements Runnable {
    /**
     * Rerolled by every runScene call, which passes 0 and hintMessages.length - 1 as the bounds.
     */
    public static int hintIndex;
    public static final String[] hintMessages = new String[]{"Thiết bị cầm tay được bán trong cửa hàng", "金锭强化必然成功", "tắt âm nhạc", "关闭音乐提高效率", "Cửa hàng thuốc bán di động", "vũ khí gắn kết mạnh mẽ hơn", "Tăng cường các cuộc tấn công vũ khí cao hơn"};
    /**
     * Filled by loadFrameTable from the "/e" resource; it has room for 150 entries.
     */
    public static int[] dataTable = new int[150];
    public static int frameMillis = 80;
    /**
     * Derived by integer division, e.g. 1000 / 80 = 12; setFrameMillis keeps it in step.
     */
    public static int framesPerSecond = 1000 / frameMillis;
    /**
     * Cleared only by stop(); once false the run loop exits after its current pass and sendInput
     * drops input.
     */
    private static boolean running = true;
    private static int frameCount;
    /**
     * 0 makes run call onUpdate, 1 makes it call runScene; any other value makes the loop spin
     * without calling either.
     */
    private static int state = 0;
    public static boolean busy;
    private static long frameStartTime = 0;
    public static int sceneId = 0;
    /**
     * Written by startScene; -1 until a scene is started.
     */
    protected static int sceneSlotA = -1;
    protected static int sceneSlotB = -1;
    protected static int sceneSlotC = -1;
    public static boolean sceneFlag = false;
    public static Level currentScene;
    public static Hashtable cache = new Hashtable();
    /**
     * Set by the constructor; processFrame(false) and sendInput dereference it, so a GameLoop must
     * exist before they are called.
     */
    protected static GameLoop instance;

    /**
     * Timing is set before the table is read, and the instance is published last.
     */
    public GameLoop(int millis) {
        setFrameMillis(millis);
        loadFrameTable();
        instance = this;
    }

    protected static void loadFrameTable() {
        // Expected format is a short count followed by that many shorts; on IOException the trace
        // is printed and unread entries keep their earlier values.
        try {
            DataInputStream stream = GeometryUtil.openStream("/e");
            short count = stream.readShort();
            for (int i = 0; i < count; i++) {
                dataTable[i] = stream.readShort();
            }
            stream.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static void setFrameMillis(int millis) {
        frameMillis = millis;
        // A value of 0 throws ArithmeticException here; values above 1000 give 0 frames per
        // second.
        framesPerSecond = 1000 / frameMillis;
    }

    protected abstract void onStart();

    protected abstract void onUpdate();

    protected abstract void onStop();

    public static void setState(int state) {
        GameLoop.state = state;
    }

    public void run() {
        // Input is initialised before onStart so the start hook can already use it.
        Input.init();
        onStart();
        // The loop never sleeps on its own; pacing depends on the hooks using beginFrame and
        // endFrame.
        while (running) {
            switch (state) {
                case 0:
                    onUpdate();
                    break;
                case 1:
                    runScene();
                    break;
            }
        }
        onStop();
    }

    /**
     * Blocks inside play() until the scene ends; clearing currentScene afterwards means stop and
     * startScene no longer flag a finished scene.
     */
    public void runScene() {
        Input.resetKeys(0);
        hintIndex = GameUtil.randomInRange(0, hintMessages.length - 1);
        // The factory receives the scene id and screen size only; the slot values and flag are
        // left in the static fields for it to read.
        currentScene = createScene(sceneId, Input.getWidth(), Input.getHeight());
        currentScene.play();
        currentScene = null;
    }

    /**
     * Marking the scene finished and inactive lets its play loop return, so run can see running ==
     * false and reach onStop.
     */
    public static void stop() {
        if (currentScene != null) {
            currentScene.finished = true;
            currentScene.active = false;
        }
        running = false;
    }

    /**
     * Busy-waits with Thread.yield instead of sleeping; the deadline is fixed once, so a millis of
     * zero or less returns at once.
     */
    public static void waitMillis(long millis) {
        long deadline = millis + System.currentTimeMillis();
        while (deadline > System.currentTimeMillis()) {
            Thread.yield();
        }
    }

    public static void markFrameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Example: with frameMillis 80 and 30 ms elapsed it waits 50 ms; a frame that already took 80
     * ms or more gets no wait, and no time is made up later.
     */
    public static void limitFrameRate() {
        long elapsed = System.currentTimeMillis() - frameStartTime;
        if (elapsed < frameMillis) {
            waitMillis(frameMillis - elapsed);
        }
    }

    /**
     * Counts the frame if enabled, stamps the start time used by limitFrameRate, then opens
     * painting and returns the graphics to draw on.
     */
    public static Graphics2 beginFrame() {
        if (Input.countFrames) {
            Input.frameCounter++;
        }
        markFrameStart();
        return nextFrame();
    }

    public static void endFrame() {
        // Runs the onExit hook before flushing; finishFrame does the same work without the hook.
        processFrame(false);
        limitFrameRate();
    }

    /**
     * Only a blank name does anything: exactly one beginFrame/endFrame pair, since the counter
     * reaches 1 on the first pass. A non-blank name returns without drawing.
     */
    public static void runFrames(String name, int x, int y, boolean flag) {
        if (isBlank(name)) {
            int count = 0;
            boolean looping = true;
            while (looping) {
                beginFrame();
                if (++count == 1) {
                    looping = false;
                }
                endFrame();
            }
            return;
        }
    }

    /**
     * Null, empty and whitespace-only text are blank, e.g. "  " trims to "".
     */
    public static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        if ("".equals(text.trim())) {
            return true;
        }
        return false;
    }

    public static void finishFrame() {
        processFrame(true);
        limitFrameRate();
    }

    public static Graphics2 nextFrame() {
        Input.beginPaint();
        return Input.getGraphics();
    }

    /**
     * The frame counter is advanced only after the flush. When pausing is enabled this blocks,
     * polling every 100 ms, while paused; that time counts towards the frame, so limitFrameRate
     * then adds no wait.
     */
    public static void processFrame(boolean skipHook) {
        if (!skipHook) {
            instance.onExit();
        }
        Input.endPaint();
        Input.flushGraphics();
        frameCount++;
        if (Input.pauseEnabled()) {
            while (Input.isPaused()) {
                GeometryUtil.sleep(100L);
            }
        }
    }

    protected abstract void onExit();

    public static int getFrameCount() {
        return frameCount;
    }

    /**
     * Builds nothing by itself. It flags the running scene to end so runScene returns, and the
     * next runScene (with state 1) builds a scene from these stored values. Level.ready is reset
     * for that new scene.
     */
    public static void startScene(int sceneId, int sceneSlotA, int sceneSlotB, int sceneSlotC, boolean sceneFlag) {
        if (currentScene != null) {
            currentScene.finished = true;
            currentScene.active = false;
        }
        GameLoop.sceneId = sceneId;
        GameLoop.sceneSlotA = sceneSlotA;
        GameLoop.sceneSlotB = sceneSlotB;
        GameLoop.sceneSlotC = sceneSlotC;
        GameLoop.sceneFlag = sceneFlag;
        Level.ready = false;
        Input.resetKeys(0);
    }

    protected abstract Level createScene(int sceneId, int slotA, int slotB);

    protected abstract void onInput(int input);

    public static void sendInput(int input) {
        if (!running) {
            return;
        }
        // Forwarded to the subclass hook; ignored after stop().
        instance.onInput(input);
    }

    public static Graphics3 getImageByName(String name) {
        // Lookup by name alone, so each name is loaded at most once while it stays cached.
        if (cache.containsKey(name)) {
            return (Graphics3) cache.get(name);
        }
        Graphics3 image = Graphics3.load(name);
        cache.put(name, image);
        return image;
    }

    public static Graphics3 getImageById(String name, int id) {
        // The key is the name followed by the id, e.g. "hero" and 3 give "hero3".
        String key = new StringBuffer().append(name).append(id).toString();
        if (cache.containsKey(key)) {
            return (Graphics3) cache.get(key);
        }
        Graphics3 image = Graphics3.load(name, id);
        cache.put(key, image);
        return image;
    }

    /**
     * The key appends name, id, size, then every width and every height.
     */
    public static Graphics3 getImageWithFrames(String name, int id, int size, int[] widths, int[] heights) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(name);
        buffer.append(id);
        buffer.append(size);
        for (int j = 0; j < widths.length; j++) {
            buffer.append(widths[j]);
        }
        for (int j = 0; j < heights.length; j++) {
            buffer.append(heights[j]);
        }
        String key = buffer.toString();
        if (cache.containsKey(key)) {
            return (Graphics3) cache.get(key);
        }
        Graphics3 image = null;
        // A non-negative id loads by index, passing size twice and 10; a negative id loads using
        // the width and height arrays.
        if (id >= 0) {
            image = Graphics3.load(name, id, size, 10, size);
        } else {
            image = Graphics3.load(name, widths, heights);
        }
        cache.put(key, image);
        return image;
    }

    public static void evictImage(String name) {
        if (name == null) {
            return;
        }
        // After the entry is removed, System.gc asks the VM to reclaim the image if nothing else
        // refers to it.
        cache.remove(name);
        System.gc();
    }

    public static void evictImageById(String name, int id) {
        // Builds the same name-plus-id key that getImageById stores under.
        evictImage(new StringBuffer().append(name).append(id).toString());
    }

    public static void evictImageWithFrames(String name, int id, int size, int[] widths, int[] heights) {
        // The key is made of id, size, widths and heights, in that order.
        StringBuffer buffer = new StringBuffer();
        buffer.append(id);
        buffer.append(size);
        for (int j = 0; j < widths.length; j++) {
            buffer.append(widths[j]);
        }
        for (int j = 0; j < heights.length; j++) {
            buffer.append(heights[j]);
        }
        evictImage(buffer.toString());
    }
}
