import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One layer of a TiledBackground: a picture (type 0), a tile map (type 2) or the collision cells
 * (type 3).
 */
public class TileLayer {
    TiledBackground owner;
    public int type;
    public Graphics3 image;
    /** Type 0: where the picture sits in the map, in pixels. */
    public int x;
    public int y;
    /** Type 2: the tile map, row by row. Type 0: the parameters. */
    public short[] tiles;
    /** Type 3: one cell per tile, row by row: 0 solid, -1 free, 8 free for team 0, 9 free for team 2. */
    public byte[] cells;

    public TileLayer(TiledBackground owner) {
        this.owner = owner;
    }

    /**
     * Reads one layer; the background header (and with it columns and rows) is already read.
     * Big-endian:
     * <pre>
     * u8  type
     * UTF image                  picture or tile set; "" = none
     * type 0: s16 x, s16 y, s16 n, n x s16 param      param[1] != 0: drawn by drawMain over the
     *                                                 scene instead of into the scroll buffer
     * type 2: columns * rows x s16 tile    -1 empty; low 12 bits: tile number, counted row by row
     *                                      in the tile set; 0x4000 mirror X, 0x2000 mirror Y
     * type 3: columns * rows x s8 cell
     * </pre>
     */
    public void load(DataInputStream in) throws IOException {
        type = in.readUnsignedByte();
        String name = in.readUTF();
        // An empty name leaves image null. Types 0 and 2 need a picture when they are drawn.
        if (name.length() > 0) {
            image = Graphics3.load(name);
        }
        if (type == 0) {
            x = in.readShort();
            y = in.readShort();
            tiles = new short[in.readShort()];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = in.readShort();
            }
        } else if (type == 2) {
            // The size comes from the owner's header, so the header must be read before any layer.
            tiles = new short[owner.columns * owner.rows];
            for (int i = 0; i < tiles.length; i++) {
                tiles[i] = in.readShort();
            }
        } else if (type == 3) {
            cells = new byte[owner.columns * owner.rows];
            // Throws EOFException when the stream holds fewer than columns * rows bytes.
            in.readFully(cells);
        }
    }

    // A layer keeps only what load read, so there is nothing to rebuild, release or animate.
    public void update() {
    }

    public void release() {
    }

    public void tick() {
    }

    public void dispose() {
        image = null;
        tiles = null;
        cells = null;
    }

    /** Draws the part of the layer the screen shows at this scroll position. */
    public void draw(Graphics2 g, int scrollX, int scrollY) {
        if (type == 0) {
            drawOverlay(g, scrollX, scrollY);
        } else if (type == 2) {
            int tw = owner.tileWidth;
            int th = owner.tileHeight;
            // A tile set 64 wide with 16-pixel tiles has 4 columns, so tile 6 is cut from (32,
            // 16).
            int imageColumns = image.getWidth() / tw;
            // The last visible column, partly shown tiles included, is capped at the map's last
            // column. Scroll 40, screen 176 and tiles of 16 give columns 2 to 13.
            int right = Math.min((scrollX + owner.width) / tw, owner.columns - 1);
            int bottom = Math.min((scrollY + owner.height) / th, owner.rows - 1);
            // The clamp keeps scroll positions left of or above the map from indexing before row
            // or column 0.
            for (int row = Math.max(scrollY / th, 0); row <= bottom; row++) {
                for (int col = Math.max(scrollX / tw, 0); col <= right; col++) {
                    int tile = tiles[row * owner.columns + col];
                    // -1 is tested before masking; masked, it would read as tile 4095.
                    if (tile != -1) {
                        // The mask drops the mirror bits 0x4000 and 0x2000 from the tile number.
                        int n = tile & 0xFFF;
                        g.drawTile(image, n % imageColumns * tw, n / imageColumns * th, tw, th,
                                (tile & 0x4000) != 0, (tile & 0x2000) != 0, col * tw - scrollX, row * th - scrollY,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
    }

    /** Type 0: draws the picture straight to the screen. */
    public void drawOverlay(Graphics2 g, int scrollX, int scrollY) {
        g.drawImage(image, x - scrollX, y - scrollY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Type 0: draws the part of the picture inside the map region (regX, regY, regW, regH) into
     * dst, with the region's corner at (dstX, dstY).
     */
    public void blit(Graphics2 dst, int dstX, int dstY, int regX, int regY, int regW, int regH) {
        // The clip keeps the picture inside the region's rectangle in dst. popClip restores the
        // previous clip.
        int[] clip = dst.pushClip(dstX, dstY, regW, regH);
        // A picture at map x 100 with the region starting at 80 lands 20 pixels right of dstX.
        dst.drawImage(image, dstX + x - regX, dstY + y - regY, Graphics.TOP | Graphics.LEFT);
        dst.popClip(clip);
    }
}
