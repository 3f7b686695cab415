import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One sprite's animation set: frames cut from one picture, and the frame lists each pose plays.
 * Level.loadFrame makes it and sets id; the caller then runs load().
 */
public class Rect {
    public int id;
    /** The picture the frames are cut from; null when the set has none. */
    public Graphics3 source;
    /** Per frame: sx, sy, w, h of the picture region, then the anchor ax, ay inside it. */
    short[][] frames;
    /** Per pose, the frame numbers it plays in order. */
    public short[][] sequences;

    /**
     * Reads "/a" + id + ".bin", big-endian:
     * <pre>
     * s16 image                        picture "/a" + image + ".png"; -1 = none
     * s16 nFrames, nFrames x { s16 sx, sy, w, h, ax, ay }
     * s16 nSeq,    nSeq x { s16 n, n x s16 frame }      sequence i is pose i
     * </pre>
     */
    public void load() throws IOException {
        DataInputStream in = GeometryUtil.openStream("/a" + id + ".bin");
        // Read signed, so -1 and any other negative value mean the set has no picture.
        int image = in.readShort();
        if (image >= 0) {
            source = Graphics3.load("/a" + image + ".png");
        }
        // The frame count read here sizes the array; each record is exactly six shorts.
        frames = new short[in.readShort()][6];
        for (int i = 0; i < frames.length; i++) {
            for (int j = 0; j < 6; j++) {
                frames[i][j] = in.readShort();
            }
        }
        sequences = new short[in.readShort()][];
        for (int i = 0; i < sequences.length; i++) {
            sequences[i] = new short[in.readShort()];
            for (int j = 0; j < sequences[i].length; j++) {
                sequences[i][j] = in.readShort();
            }
        }
        in.close();
    }

    /**
     * Draws frame number frame with its anchor at (x, y): mirrored left to right when mirror,
     * upside down when flip.
     */
    public void draw(Graphics2 g, int x, int y, boolean mirror, int frame, boolean flip) {
        if (source == null) {
            return;
        }
        // frame must be below frames.length, or this throws.
        short[] f = frames[frame];
        // Mirrored, the anchor is measured from the right edge: w 20 and ax 5 put the tile's left
        // side at x - 15 instead of x - 5. Flipped, it works the same way on the vertical axis
        // with h and ay.
        g.drawTile(source, f[0], f[1], f[2], f[3], mirror, flip,
                x - (mirror ? f[2] - f[4] : f[4]), y - (flip ? f[3] - f[5] : f[5]), Graphics.TOP | Graphics.LEFT);
    }

    /** Drops the picture; sprites still holding this set draw nothing from then on. */
    public void dispose() {
        // draw returns early from now on, because source is null.
        source = null;
    }
}
