/**
 * Base of every scene object: position, collision boxes, flags and one animation set (a Rect)
 * played pose by pose.
 */
public abstract class Sprite {
    /** Ids handed out to new sprites; a script resets it to 0 before the next scene is built. */
    public static int nextId;

    /** Position in the scene's sprite array. */
    public short index;
    /** Sprite type, which is also the id of its animation set. */
    public short subtype;
    public Rect animation;
    /** Current sequence of the animation. */
    public int pose;
    /** Frame number drawn now, taken from animation.sequences[pose][frame]. */
    public int frameIndex;
    /** Position in the current sequence. */
    public int frame;
    public int slot;
    public int animCount;
    public boolean visible = true;
    /** True for the tick on which the current sequence finished (it then starts over). */
    public boolean animationDone;
    public int screen;
    public int team;
    public int flags;
    public boolean facingLeft;
    public int gravity;
    public int weight;
    /** In use; a pooled sprite is free while this is false. */
    public boolean active = true;
    public boolean lifetime;
    public int collisionGroup;
    public int layerIndex;
    public int x;
    public int y;
    public int dx;
    public int dy;
    public int stepSize;
    /** Collision box {left, top, right, bottom} relative to x, y. */
    public short[] bounds = new short[4];
    /** Drawing box {left, top, right, bottom} relative to x, y. */
    public short[] tint = new short[4];
    public short[] attackData = new short[0];

    public int prevX;
    public int prevY;
    public int targetX;
    public int targetY;
    /** Script id: the creation order since nextId was last reset. */
    public int ownerId;
    public int attackTimer;
    public int difficulty;
    /** The pose before the last pose change. */
    public int returnPose;
    /** Draw upside down. */
    public boolean flipped;

    private boolean holdFrame;

    public Sprite() {
        // Both constructors run this, so every copy also takes a fresh id.
        ownerId = nextId++;
    }

    public Sprite(Level world) {
        this();
    }

    /** Runs once the sprite's fields are set, before it first acts. */
    public void initState() {
    }

    /**
     * Switches to sequence pose from its first frame. Asking for the pose already playing
     * restarts it only when restart is true.
     */
    public void setIndex(int pose, boolean restart) {
        // Asking for the same pose without restart keeps frame, frameIndex and animationDone as
        // they are.
        if (pose == this.pose && !restart) {
            return;
        }
        // Only a real change updates returnPose, so a restart never records the pose as its own
        // predecessor.
        if (pose != this.pose) {
            returnPose = this.pose;
        }
        this.pose = pose;
        frame = 0;
        animationDone = false;
        if (animation != null) {
            // Throws when pose has no sequence or the sequence is empty.
            frameIndex = animation.sequences[pose][0];
        }
    }

    /** Advances the animation one frame; at the end of the sequence it starts over and sets animationDone. */
    public void updateUnits() {
        if (animation == null) {
            return;
        }
        // Skips exactly one tick; animationDone keeps the value it had before.
        if (holdFrame) {
            holdFrame = false;
            return;
        }
        short[] seq = animation.sequences[pose];
        // Cleared every tick, so it stays true for one tick only.
        animationDone = false;
        // For a 3-frame sequence, frame goes 0, 1, 2; the fourth tick wraps to 0 and sets
        // animationDone.
        if (++frame >= seq.length) {
            frame = 0;
            animationDone = true;
        }
        frameIndex = seq[frame];
    }

    public void updateUnitsLate() {
    }

    /** Keeps the current frame for the next animation tick. */
    public void pause() {
        holdFrame = true;
    }

    /** Puts the current sequence back to its first frame. */
    public void reset() {
        frame = 0;
        animationDone = false;
        if (animation != null) {
            frameIndex = animation.sequences[pose][0];
        }
    }

    /** Draws the current frame; offX, offY is the view's top-left corner in scene coordinates. */
    public void onMessage(Graphics2 g, int offX, int offY) {
        if (visible && animation != null) {
            animation.draw(g, x - offX, y - offY, facingLeft, frameIndex, flipped);
        }
    }

    /**
     * This sets the left-right mirror (facingLeft). Drawing upside down uses the flipped field.
     */
    public void setFlipped(boolean b) {
        facingLeft = b;
    }

    public void setVisible(boolean b) {
        visible = b;
    }

    public void setAlive(boolean b) {
        active = b;
    }

    public void setDifficulty(int d) {
        difficulty = d;
    }

    public void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setFlag(int mask, boolean on) {
        if (on) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    public boolean isFlagSet(int mask) {
        return (flags & mask) != 0;
    }

    /** Script read-out: 0 x, 1 y, 2 pose, 3 frame, 4 sequence finished, 5 visible. */
    public int getProperty(int which) {
        switch (which) {
        case 0:
            return x;
        case 1:
            return y;
        case 2:
            return pose;
        case 3:
            return frame;
        case 4:
            return animationDone ? 1 : 0;
        // Any which other than 0 to 4 reports visibility, not only 5.
        default:
            return visible ? 1 : 0;
        }
    }

    public int getLeft() {
        return bounds[0];
    }

    public int getTop() {
        return bounds[1];
    }

    public int getRight() {
        return bounds[2];
    }

    public int getBottom() {
        return bounds[3];
    }

    public int getWidth() {
        // With bounds {-8, -16, 8, 0}, the box is 16 wide and 16 high, reaching from y - 16 to y.
        return bounds[2] - bounds[0];
    }

    public int getHeight() {
        return bounds[3] - bounds[1];
    }

    /** Ends a scripted walk to targetX, targetY (flag 1024). */
    public void clearTarget() {
        setFlag(1024, false);
    }

    /** Stops all movement. */
    public void stopAll() {
        clearTarget();
        dx = 0;
        dy = 0;
    }

    /** Called when the player runs into a monster; nothing happens by default. */
    public void onHit() {
    }

    /** False while the special battle runs: the player then ignores hits. */
    public static void setGlobalFlag(boolean on) {
        // Inverted: setGlobalFlag(false) sets Player.frozen to true.
        Player.frozen = !on;
    }

    public Object copy() {
        return copy(this);
    }

    /** A new sprite of the subclass with src's fields; the short arrays are copied. */
    public abstract Object copy(Sprite src);
}
