import javax.microedition.lcdui.Image;

/**
 * Engine image over an lcdui Image. Loading never throws: a resource that is missing or
 * unreadable is logged and gives a blank (transparent) 1 by 1 image.
 */
public class Graphics3 {
    final Image image;

    Graphics3(Image image) {
        this.image = image;
    }

    /** The PNG resource at path, e.g. "/cover_0.png". */
    public static Graphics3 load(String path) {
        try {
            return new Graphics3(Image.createImage(path));
        } catch (Exception e) {
            GeometryUtil.logError("image " + path, e);
            // A transparent 1 by 1 image lets callers draw and measure it without checking for
            // failure.
            return createMask(1, 1, 0, 0);
        }
    }

    /** As load(path); the flag is not used by this build. */
    public static Graphics3 load(String path, boolean flag) {
        return load(path);
    }

    /** Image id of the set name: the resource name + id + ".png". */
    public static Graphics3 load(String name, int id) {
        return load(name + id + ".png");
    }

    /**
     * Cell index of the resource name seen as a grid of cellWidth by cellHeight cells, columns per
     * row, as an image of its own.
     */
    public static Graphics3 load(String name, int index, int cellWidth, int columns, int cellHeight) {
        Graphics3 sheet = load(name);
        // Cells are counted row by row. Index 5 with 4 columns of 16 pixel cells gives x = 16 and
        // y = cellHeight.
        int x = index % columns * cellWidth;
        int y = index / columns * cellHeight;
        // The region form of createImage throws for an area outside the sheet, so a blank image is
        // returned instead. This also covers a sheet that failed to load as 1 by 1.
        if (x + cellWidth > sheet.getWidth() || y + cellHeight > sheet.getHeight()) {
            return createMask(1, 1, 0, 0);
        }
        return new Graphics3(Image.createImage(sheet.image, x, y, cellWidth, cellHeight, 0));
    }

    /**
     * The resource name, holding frames of the given sizes; the sizes are the caller's to use when
     * drawing.
     */
    public static Graphics3 load(String name, int[] widths, int[] heights) {
        return load(name);
    }

    /** A mutable image, white until drawn on. */
    public static Graphics3 create(int w, int h) {
        return new Graphics3(Image.createImage(w, h));
    }

    /** A w by h image of one colour rgb at opacity alpha (0 clear to 255 solid). */
    public static Graphics3 createMask(int w, int h, int rgb, int alpha) {
        int[] pixels = new int[w * h];
        // rgb is masked to 24 bits so its top byte cannot change alpha. Alpha must be 0 to 255 to
        // fit the top byte.
        int argb = alpha << 24 | rgb & 0xffffff;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // true keeps the alpha channel; otherwise every pixel would be opaque.
        return new Graphics3(Image.createRGBImage(pixels, w, h, true));
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    /** Graphics2 drawing into this image; the image must be mutable (see create). */
    public Graphics2 getGraphics() {
        return new Graphics2(image.getGraphics());
    }
}
