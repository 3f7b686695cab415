import javax.microedition.lcdui.Graphics;

/**
 * Engine graphics over one lcdui Graphics: the canvas buffer (Input.getGraphics) or a mutable
 * image (Graphics3.getGraphics). Colours are 0xRRGGBB; the top byte is ignored.
 */
public class Graphics2 {
    /** Steps of a fade, one per call. */
    private static final int FADE_STEPS = 10;

    private final Graphics g;
    private int fadeStep;

    public Graphics2(Graphics g) {
        this.g = g;
    }

    /** The wrapped lcdui Graphics. */
    public Graphics getGraphics() {
        return g;
    }

    /** Fills the current clip with rgb. */
    public void clear(int rgb) {
        g.setColor(rgb);
        g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void setRgb(int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    /** Fills with the current colour; nothing is drawn when w or h is 0 or less. */
    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void fillColoredRect(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /** Outlines the w by h box whose top left is x, y. */
    public void drawColoredRect(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        // drawRect covers w + 1 by h + 1 pixels, so passing w - 1 and h - 1 gives an outline
        // exactly w by h. With w = 10 it spans x to x + 9.
        g.drawRect(x, y, w - 1, h - 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void drawImage(Graphics3 img, int x, int y, int anchor) {
        g.drawImage(img.image, x, y, anchor);
    }

    /** Draws img centred on the screen. */
    public void drawCentered(Graphics3 img) {
        g.drawImage(img.image, Input.getWidth() >> 1, Input.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Draws the source region srcX, srcY, w, h of img, mirrored left-right and/or upside down.
     * A region that is empty or not inside the image draws nothing.
     */
    public void drawTile(Graphics3 img, int srcX, int srcY, int w, int h, boolean mirrorX, boolean mirrorY,
                         int x, int y, int anchor) {
        // drawRegion throws IllegalArgumentException for a region that runs past the right or
        // bottom edge. This check makes such calls, and empty regions, draw nothing.
        if (w <= 0 || h <= 0 || srcX + w > img.getWidth() || srcY + h > img.getHeight()) {
            return;
        }
        // Sprite.TRANS_MIRROR is 2, TRANS_MIRROR_ROT180 1, and both together TRANS_ROT180 3.
        int transform = (mirrorX ? 2 : 0) | (mirrorY ? 1 : 0);
        g.drawRegion(img.image, srcX, srcY, w, h, transform, x, y, anchor);
    }

    /**
     * Draws cell col, row of img seen as a grid of cols by rows equal cells.
     */
    public void drawRegion(Graphics3 img, int cols, int rows, int col, int row, boolean mirrorX, boolean mirrorY,
                           int x, int y, int anchor) {
        // Cell sizes are rounded down. A 100 pixel wide image in 3 columns gives 33 pixel cells,
        // and the last pixel column is never drawn.
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        drawTile(img, col * w, row * h, w, h, mirrorX, mirrorY, x, y, anchor);
    }

    /**
     * Draws frame of img seen as frameCount equal frames laid left to right.
     */
    public void drawFrame(Graphics3 img, int frameCount, int frame, boolean mirrorX, boolean mirrorY,
                          int x, int y, int anchor) {
        drawRegion(img, frameCount, 1, frame, 0, mirrorX, mirrorY, x, y, anchor);
    }

    /** Current colour; anchor as lcdui drawString. */
    public void drawString(String s, int x, int y, int anchor) {
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text in rgb with a one-pixel outline in borderRgb; VCENTER is allowed in anchor.
     */
    public void drawBorderedString(String s, int x, int y, int anchor, int rgb, int borderRgb) {
        if ((anchor & Graphics.VCENTER) != 0) {
            // lcdui drawString rejects VCENTER, so it is swapped for TOP and y moves up half the
            // font height.
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= g.getFont().getHeight() >> 1;
        }
        g.setColor(borderRgb);
        // The four offset copies in borderRgb form the outline, and the text in rgb is drawn last
        // so it sits on top.
        g.drawString(s, x - 1, y, anchor);
        g.drawString(s, x + 1, y, anchor);
        g.drawString(s, x, y - 1, anchor);
        g.drawString(s, x, y + 1, anchor);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Text in rgb, split at '|' and wrapped to w as GeometryUtil.split does, each line centred
     * in the box x, y, w, h.
     */
    public void drawTextBox(String s, int x, int y, int w, int h, int rgb) {
        String[] lines = GeometryUtil.split(s, '|', w);
        int lineHeight = g.getFont().getHeight();
        // Centres the block of lines vertically. With h = 100 and 3 lines of 20 pixels, top is y +
        // 20. When the lines are taller than h, top goes above y.
        int top = y + (h - lines.length * lineHeight) / 2;
        g.setColor(rgb);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x + (w >> 1), top + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** A question or notice in rgb, centred on the screen. */
    public void drawPrompt(String s, int rgb) {
        drawTextBox(s, 0, 0, Input.getWidth(), Input.getHeight(), rgb);
    }

    /** Soft-key labels in white at the bottom corners of the screen. */
    public void drawSoftKeys(String left, String right) {
        int y = Input.getHeight() - 2;
        g.setColor(0xffffff);
        g.drawString(left, 2, y, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(right, Input.getWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Bitmap-font text: font holds one equal-width glyph per character of glyphs, left to right.
     * Characters not in glyphs leave a blank glyph.
     */
    public void drawImageText(Graphics3 font, String text, String glyphs, int x, int y, int anchor) {
        // Glyphs must not be empty, or this divides by zero. The glyph width is rounded down.
        int w = font.getWidth() / glyphs.length();
        int h = font.getHeight();
        int total = w * text.length();
        if ((anchor & Graphics.HCENTER) != 0) {
            // Only HCENTER or RIGHT moves x; with neither, x is the left edge.
            x -= total >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= total;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        for (int i = 0; i < text.length(); i++) {
            int glyph = glyphs.indexOf(text.charAt(i));
            if (glyph >= 0) {
                // x and y are already adjusted for the anchor, so each glyph is drawn from its top
                // left.
                drawTile(font, glyph * w, 0, w, h, false, false, x + i * w, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * One step of a fade over what is drawn on the screen: from rgb to the picture (out false)
     * or from the picture to rgb (out true). Returns true after the last step, ready for the next
     * fade.
     */
    public boolean fade(boolean out, int rgb) {
        // fadeStep runs from 0 to 10, so alpha climbs by about 25 each step; step 4 gives 102.
        // Without out the scale is reversed, from 255 down to 0.
        int alpha = 255 * fadeStep / FADE_STEPS;
        if (!out) {
            alpha = 255 - alpha;
        }
        drawImage(Graphics3.createMask(Input.getWidth(), Input.getHeight(), rgb, alpha), 0, 0, Graphics.TOP | Graphics.LEFT);
        // After 11 calls, the last one at step 10 with full alpha, the counter resets and true is
        // returned.
        if (++fadeStep > FADE_STEPS) {
            fadeStep = 0;
            return true;
        }
        return false;
    }

    /**
     * Narrows the clip to its overlap with x, y, w, h and returns the previous clip for popClip.
     */
    public int[] pushClip(int x, int y, int w, int h) {
        // clipRect only intersects, so the absolute clip is saved first for popClip to restore.
        int[] old = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.clipRect(x, y, w, h);
        return old;
    }

    public void popClip(int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Moves the origin by dx, dy and returns the previous origin for popTranslate.
     */
    public int[] pushTranslate(int dx, int dy) {
        int[] old = new int[]{g.getTranslateX(), g.getTranslateY()};
        g.translate(dx, dy);
        return old;
    }

    public void popTranslate(int[] origin) {
        // translate is relative, so the difference to the saved origin restores it whatever
        // translation was done in between.
        g.translate(origin[0] - g.getTranslateX(), origin[1] - g.getTranslateY());
    }
}
