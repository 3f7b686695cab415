/**
 * A drop left by a chest or a monster (types 57, 58, 59 and 68; the pose picks the kind). When the
 * player comes near, Actor.act raises event 5 with this type and pose, so the scene script hands out
 * the item, and the drop leaves play and goes back to its pool.
 */
public class Summon extends Actor {

    public Summon(GameScreen world) {
        super(world);
    }

    public void act() {
        super.act();
        // super.act runs first, while the drop is still active. The drop leaves play on the first
        // tick it touches the player.
        if (collidesWithExpanded(world.player, true)) {
            setAlive(false);
            hide();
        }
    }

    public Object copy(Sprite src) {
        // Fields not copied below, such as prevX, targetX, returnPose and flipped, keep the
        // constructor's values. ownerId is a new one.
        Summon copy = new Summon(world);
        copy.index = src.index;
        copy.subtype = src.subtype;
        // The animation set is shared, not copied, so disposing it blanks both sprites.
        copy.animation = src.animation;
        copy.pose = src.pose;
        copy.frameIndex = src.frameIndex;
        copy.frame = src.frame;
        copy.slot = src.slot;
        copy.animCount = src.animCount;
        copy.visible = src.visible;
        copy.animationDone = src.animationDone;
        copy.screen = src.screen;
        copy.team = src.team;
        copy.flags = src.flags;
        copy.facingLeft = src.facingLeft;
        copy.gravity = src.gravity;
        copy.weight = src.weight;
        copy.active = src.active;
        copy.lifetime = src.lifetime;
        copy.collisionGroup = src.collisionGroup;
        copy.layerIndex = src.layerIndex;
        copy.x = src.x;
        copy.y = src.y;
        copy.dx = src.dx;
        copy.dy = src.dy;
        copy.stepSize = src.stepSize;
        copy.bounds = new short[src.bounds.length];
        System.arraycopy(src.bounds, 0, copy.bounds, 0, src.bounds.length);
        copy.tint = new short[src.tint.length];
        System.arraycopy(src.tint, 0, copy.tint, 0, src.tint.length);
        copy.attackData = new short[src.attackData.length];
        System.arraycopy(src.attackData, 0, copy.attackData, 0, src.attackData.length);
        return copy;
    }
}
