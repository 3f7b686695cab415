import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TiledBackground {

	public byte version;
	
	// Background color
	public int bgColor;
	
	// Tile size
	public int tileWidth;
	public int tileHeight;
	
	// Map size in tiles
	public int columns;
	public int rows;
	
	public int layerCount;
	
	// Screen size
	public int width;
	public int height;
	
	// Scroll position
	public int scrollX;
	public int scrollY;
	
	public int frameCount = 0;		// Number of ticks so far
	
	public TileLayer[] layers;
	public TileLayer overlayLayer;	// The layer of type 3
	
	public boolean dirty = true;
	public boolean useBuffer = false;	
	
	// Scroll buffer image and its graphics
	private Graphics3 buffer;
	private Graphics2 bufferGraphics;
	
	private int bufferWidth;		// Size of buffer image, also a multiple of tile size
	private int bufferHeight;		
	private int cachedLeft;
	private int cachedTop;
	private int cachedRight;
	private int cachedBottom;
	
	
	private TiledBackground(int screenWidth, int screenHeight) {
		
		// Set the screen size
		this.width = screenWidth;
		this.height = screenHeight;
	}
	
	// Load a background from the binary file "/b" followed by the file index
	public static TiledBackground load(int wallIdx, int screenWidth, int screenHeight, int atlasSize)
	{
		try {
			
			GameLoop.sendInput(60);
			
			// Create a new background to work with
			TiledBackground background = new TiledBackground(screenWidth, screenHeight);
			
			// Calculate the file path to the background atlas
			String fileName = "/b"; 
			// Atlas file number is the integer quotient, e.g. wallIdx 7 with atlasSize 5 reads
			// "/b1" and picks entry 7 % 5 = 2 inside it.
			int count = wallIdx / atlasSize;
			
			GameLoop.sendInput(65);
			
			// Open the stream from the file
			DataInputStream dis = GeometryUtil.openStream(fileName + count);
			
			GameLoop.sendInput(70);
			
			// Total number of backgrounds
			int atlasCount = dis.readUnsignedShort();
			// Stays 0 when no offset entry matches, so the header is read straight after the
			// offset table.
			int pos = 0;
			
			// Find the corresponding offset of this object
			for (int i = 0; i < atlasCount; i++) {
				
				// Read the offset
				int offset = dis.readInt();
				
				// If matches, record the pos
				if (i == (wallIdx % atlasSize) - 1) {
					pos = offset;
				}
			}
			
			// Skip until the position is located
			dis.skipBytes(pos);
			
			// Read the header of the background
			background.version = dis.readByte();
			background.bgColor = dis.readInt();
			background.tileWidth = dis.readUnsignedByte();
			background.tileHeight = dis.readUnsignedByte();
			
			background.columns = dis.readUnsignedByte();
			background.rows = dis.readUnsignedByte();
			// Read as a signed short, so a negative count would make the array allocation below
			// throw.
			background.layerCount = dis.readShort();
			
			GameLoop.sendInput(75);
			
			// Read all the layers into memory
			background.layers = new TileLayer[background.layerCount];
			for (int i = 0; i < background.layerCount; i++) {
				
				// Read the tile layer data
				background.layers[i] = new TileLayer(background);
				background.layers[i].load(dis);
				
				// A layer of type 3 becomes the overlay
				if (background.layers[i].type == 3) {
					background.overlayLayer = background.layers[i]; 
				}
			}
			
			// Close the stream
			dis.close();
			
			// Success, return the loaded tile background
			return background;
		} catch (IOException ex) {
			GeometryUtil.logError("XBackground.loadBackground() throw exception. level = " + wallIdx, ex);
		}
		// Any read failure is logged and yields null, so callers must check the result.
		return null;
	}

	// Regenerates the entire buffer
	public void rebuild()
	{
		// Without the buffer only the layers are rebuilt; drawRange then draws nothing.
		if (useBuffer) {
			
			// Update the buffer width and height
			dirty = true;
			// Rounds the screen plus one extra tile up to a whole tile multiple, e.g. width 176
			// with 16 px tiles gives 192; this spare tile keeps a partly scrolled tile column
			// inside the buffer.
			bufferWidth = (width + tileWidth * 2 - 1) / tileWidth * tileWidth;
			bufferHeight = (height + tileHeight * 2 - 1) / tileHeight * tileHeight;
	
			// Create the tile buffer
			buffer = Graphics3.create(bufferWidth, bufferHeight); 
			bufferGraphics = buffer.getGraphics();
			
			// Clear with the background color
			bufferGraphics.fillColoredRect(0, 0, bufferWidth, bufferHeight, bgColor);
		}
		
		// Rebuild all layers
		for (int i = 0; i < layerCount; i++) {
			layers[i].update();
		}
	}
	
	// Removes all buffer data from the load
	public void release() {
		// Drops only the buffer, so rebuild must run before the next drawRange with useBuffer set.
		bufferGraphics = null;
		buffer = null;
		for (int i = 0; i < layerCount; i++) {
			layers[i].release();
		}
	}
	
	// Destroy all objects in memory
	public void dispose() {
		// Layers must not be used after this; layerCount is left unchanged, so a second call would
		// hit null entries.
		for (int i = 0; i < layerCount; i++) {
			layers[i].dispose();
			layers[i] = null;
		}
		
		layers = null;
		overlayLayer = null;
		bufferGraphics = null;
		buffer = null;
	}

	// Update effects in all tile layers
	public void tick() {
		for (int i = 0; i < layerCount; i++) {
			layers[i].tick();
		}
		frameCount++;
	}
	
	// Update the scroll offset
	public void setScroll(int x, int y)
	{
		// Over tile size?
		if (Math.abs(x - scrollX) > tileWidth) {
			dirty = true;
		}
		if (Math.abs(y - scrollY) > tileHeight) {
			dirty = true;
		}
		
		// Update the scrolling
		scrollX = x;
		scrollY = y;
	}
	
	// Draw a single layer
	public void drawLayer(Graphics2 g, int index) {
		if (index >= 0 && index < layerCount) {
			layers[index].draw(g, scrollX, scrollY);
		}
	}
	
	// Draw the single image layers that are not kept in the buffer
	public void drawMain(Graphics2 g)
	{
		// Uses layers.length rather than layerCount, so it needs the layers array to still exist.
		for (int i = 0; i < layers.length; i++) {
			if (layers[i].type == 0 &&
				layers[i].tiles[1] != 0) {
				layers[i].drawOverlay(g, scrollX, scrollY);
			}
		}
	}
	
	// Fill the buffer
	public void drawRange(Graphics2 g, int beginLayer, int endLayer)
	{
		// Swap if given in reverse order
		if (endLayer < beginLayer) {
			int temp = beginLayer;
			beginLayer = endLayer;
			endLayer = temp;
		}
		
		// Layers contained?
		if (beginLayer < layerCount && useBuffer) {
			if (endLayer >= layerCount)
				endLayer = layerCount - 1;
		} else {
			return;
		}
		
		// Draw the layers through the scroll buffer
		drawRegion(g, beginLayer, endLayer, scrollX, scrollY);
	}
	
	private void drawRegion(Graphics2 g, int beginLayer, int endLayer, int ctrlX, int ctrlY)
	{
		// Calculate the dirty region
		int boundLeft = ctrlX / tileWidth;
		int boundTop = ctrlY / tileHeight;
		int boundRight = (ctrlX + width) / tileWidth;
		int boundBottom = (ctrlY + height) / tileHeight;
		
		// Do we want to mark the whole layer as dirty?
		if (dirty) {
			
			// Mark as non-dirty
			dirty = false;
			updateCache(beginLayer, endLayer, boundLeft, boundTop, boundRight, boundBottom);
			
			// Update bounds
			cachedLeft = boundLeft;
			cachedTop = boundTop;
			cachedRight = boundRight;
			cachedBottom = boundBottom;
			
		} else {
			int otherLeft, otherRight, otherTop, otherBottom;
			
			// Update the cached tiles on the horizontal direction?
			if (cachedLeft != boundLeft || cachedRight != boundRight) {
				
				// Left or right?
				if (cachedLeft < boundLeft || cachedRight < boundRight) {
					otherLeft = cachedRight + 1;
					otherRight = boundRight;
				} else {
					otherLeft = boundLeft;
					otherRight = cachedLeft - 1;
				}
				
				// Redraw the newly exposed columns
				updateCache(beginLayer, endLayer, otherLeft, boundTop, otherRight, boundBottom);
				
				// Mark tile boundings
				cachedLeft = boundLeft;
				cachedRight = boundRight;
			}
			
			// Update the cached tiles on the vertical direction?
			if (cachedTop != boundTop || cachedBottom != boundBottom) {
				
				// Top or bottom?
				if (cachedTop < boundTop || cachedBottom < boundBottom) {
					otherTop = cachedBottom + 1;
					otherBottom = boundBottom;
				} else {
					otherTop = boundTop;
					otherBottom = cachedTop - 1;
				}
				
				// Redraw the newly exposed rows
				updateCache(beginLayer, endLayer, boundLeft, otherTop, boundRight, otherBottom);
				
				// Mark tile boundings
				cachedTop = boundTop;
				cachedBottom = boundBottom;
			}
		}
		
		// Calculate the wrap bounds
		int wrapLeft = ctrlX % bufferWidth;
		int wrapTop = ctrlY % bufferHeight;
		int wrapRight = (ctrlX + width) % bufferWidth;
		int wrapBottom = (ctrlY + height) % bufferHeight;
		
		// Copy the visible area from the wrapped buffer, split where it wraps
		if (wrapRight > wrapLeft) {
			if (wrapBottom > wrapTop) {
				
				// No wrapping
				blitPiece(g, wrapLeft, wrapTop, width, height, 0, 0);
			} else {			
				// Split it into two pieces
				blitPiece(g, wrapLeft, wrapTop, width, height - wrapBottom, 0, 0);
				blitPiece(g, wrapLeft, 0, width, wrapBottom, 0, height - wrapBottom);
			}
		} else {
			if (wrapBottom > wrapTop) {
				
				// Split it into two pieces
				blitPiece(g, wrapLeft, wrapTop, width - wrapRight, height, 0, 0);
				blitPiece(g, 0, wrapTop, wrapRight, height, width - wrapRight, 0);
			} else {			
				// Split it into four pieces
				blitPiece(g, wrapLeft, wrapTop, width - wrapRight, height - wrapBottom, 0, 0);
				blitPiece(g, wrapLeft, 0, width - wrapRight, wrapBottom, 0, height - wrapBottom);
				blitPiece(g, 0, wrapTop, wrapRight, height - wrapBottom, width - wrapRight, 0);
				blitPiece(g, 0, 0, wrapRight, wrapBottom, width - wrapRight, height - wrapBottom);
			}
		}
	}
	
	// Draw a single piece from the buffer graphics
	private void blitPiece(Graphics2 g, int srcX, int srcY, int barWidth, int barHeight, int destX, int destY) {
		g.drawTile(buffer, srcX, srcY, barWidth, barHeight, false, false, destX, destY, Graphics.LEFT | Graphics.TOP);
	}
	
	private void updateCache(int layerStart, int layerEnd, int boundLeft, int boundTop, int boundRight, int boundBottom)
	{		
		// Update the values
		int destX;
		int destY = 0;
		int tileId;
		int tileSetId;
		int offsetX;
		int offsetY;
		int imageColumns;
		
		// Precalculated values
		boolean mirrorX;
		boolean mirrorY;
		
		// Buffer column of the first tile in range
		int startX = boundLeft * tileWidth % bufferWidth;
		for (int i = layerStart; i <= layerEnd; i++) {
			switch (layers[i].type) {
			case 0:
			{
				// Single image layer
				if (layers[i].tiles[1] != 0) 
					break;
				int ctrlX = boundLeft * tileWidth;
				int ctrlY = boundTop * tileHeight;
				// The range is inclusive, hence the extra tile, e.g. tiles 2..5 with 16 px tiles
				// give 64 px.
				int ctrlWidth = (boundRight - boundLeft) * tileWidth + tileWidth;
				int ctrlHeight = (boundBottom - boundTop) * tileHeight + tileHeight;
				
				// Position in the buffer
				int bufX = startX;
				int bufY = boundTop * tileHeight % bufferHeight;
				
				// Layer image bounds
				int layLeft = layers[i].x;
				int layTop = layers[i].y;
				int layRight = layers[i].x + layers[i].image.getWidth();
				int layBottom = layers[i].y + layers[i].image.getHeight();
				
				// It's finally time to check for intersections
				if (GeometryUtil.rectsOverlap(layLeft, layTop, layRight, layBottom, ctrlX, ctrlY, ctrlX + ctrlWidth, ctrlY + ctrlHeight)) {
					
					// Blit the main piece
					layers[i].blit(bufferGraphics, bufX, bufY, ctrlX, ctrlY, ctrlWidth, ctrlHeight);
					
					// Check whether the image wraps past the buffer edges
					boolean tunnelX = layLeft - ctrlX + bufX + layers[i].image.getWidth() > bufferWidth;
					boolean tunnelY = layTop - ctrlY + bufY + layers[i].image.getHeight() > bufferHeight;
					
					// Blit the piece wrapping horizontally
					if (tunnelX) {
						layers[i].blit(bufferGraphics, bufX - bufferWidth, bufY, ctrlX, ctrlY, ctrlWidth, ctrlHeight);
					}
					
					// Blit the piece wrapping vertically
					if (tunnelY) {
						layers[i].blit(bufferGraphics, bufX, bufY - bufferHeight, ctrlX, ctrlY, ctrlWidth, ctrlHeight);
					}
					
					// Blit the piece wrapping both ways
					if (tunnelX && tunnelY) {
						layers[i].blit(bufferGraphics, bufX - bufferWidth, bufY - bufferHeight, ctrlX, ctrlY, ctrlWidth, ctrlHeight);
					}
				}
				break;
			}
			case 2:
				// Tile map layer
				for (int countY = boundTop; countY <= boundBottom; countY++) {
					if (countY < rows) {
						
						// Compute the starting point to draw
						destX = startX;
						destY = countY * tileHeight % bufferHeight;
						
						// Buffer overflow ?
						if (destY >= bufferHeight) {
							destY -= bufferHeight;
						}
						
						for (int countX = boundLeft; countX <= boundRight; countX++) {
							if (countX < columns) {
								
								tileId = layers[i].tiles[columns * countY + countX];
								
								// Tile id -1 is empty; the buffer keeps whatever was last drawn
								// there.
								if (tileId != -1) {
									
									// Mirror X (0x4000), Mirror Y (0x2000)
									mirrorX = (tileId & 0x4000) != 0;
									mirrorY = (tileId & 0x2000) != 0;
									
									// Get the correct coordinate to cut the tile pattern
									tileSetId = (short) (tileId & 0xFFF);
									imageColumns = layers[i].image.getWidth() / tileWidth;
									
									// Calculate the image coordinates
									offsetX = tileSetId % imageColumns * tileWidth;
									offsetY = tileSetId / imageColumns * tileHeight;
									
									// Draw the tile into the buffer
									bufferGraphics.drawTile(layers[i].image, offsetX, offsetY, tileWidth, tileHeight,
											mirrorX, mirrorY, destX, destY, Graphics.LEFT | Graphics.TOP);
								}
								
								// Advance to the next column
								destX += tileWidth;
								
								// Buffer overflow?
								if (destX >= bufferWidth) {
									// Wraps once; this relies on each step being a single tile and
									// bufferWidth being a tile multiple.
									destX -= bufferWidth;
								}
							}
						}
					}
				}
				break;
			}
		}
	}
}
