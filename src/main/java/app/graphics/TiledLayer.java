package app.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grid of cells. A cell value of 0 is empty, and a value n > 0 draws tile n - 1 of the source
 * image. Tile sizes are powers of two, so shifts replace division.
 */
public class TiledLayer extends SceneObject {

	private Image image; // source image
	private byte tileCount; // # of tiles in the source image
	private byte tileWidth;
	private byte tileHeight;
	private byte tileWidthShift; // log2 of tileWidth
	private byte tileHeightShift; // log2 of tileHeight
	private int rows;
	private int columns;
	private byte cells[][]; // indexed as cells[row][column]
	private byte solidTiles[]; // tile indexes that are solid
	   /**
	    * setImage must come before setCells, because setCells sizes the layer from the tile
	    * dimensions.
	    */
	   public TiledLayer(final Image image, final byte tileWidth, final byte tileHeight, final byte[][] cells, final byte[] solidTiles) {
	        this.setImage(image, tileWidth, tileHeight);
	        this.setCells(cells);
	        this.setSolidTiles(solidTiles);
	        this.setPosition(0, 0);
	        this.setVisible(true);
	    }
	/** @@ tileWidth : width of one tile
	    @@ tileHeight : height of one tile */
	public final void setImage(final Image image, final byte tileWidth, final byte tileHeight) {
	        if (image == null) {
	            throw new NullPointerException("Image cannot be null");
	        }
	        this.tileWidthShift = Geometry.log2(tileWidth);
	        if (this.tileWidthShift == -1 || (this.tileHeightShift = Geometry.log2(tileHeight)) == -1) {
	            throw new IllegalArgumentException("Tile dimensions must be exact powers of 2");
	        }
	        if (image.getWidth() % tileWidth != 0 || image.getHeight() % tileHeight != 0) {
	            throw new IllegalArgumentException("Tile width and height must divide evenly into the source image dimensions.");
	        }
	        this.image = image;
	        this.tileWidth = tileWidth;
	        this.tileHeight = tileHeight;
	        // A 64x32 image with 16x16 tiles gives (64 >> 4) * (32 >> 4) = 8 tiles. The byte cast
	        // wraps, so 128 tiles become -128 and 256 become 0, and both are rejected below.
	        this.tileCount = (byte)((this.image.getWidth() >> this.tileWidthShift) * (this.image.getHeight() >> this.tileHeightShift));
	        if (this.tileCount < 1) {
	            throw new IllegalArgumentException("Image must contain at least one tile");
	        }
	    }
	/**
	    Sets the array of cell indexes for this tiled layer. */
	public final void setCells(final byte[][] cells) {
	        // The array is kept, not copied. Every row is assumed to be as long as row 0, and a
	        // non-null array needs at least one row.
	        this.cells = cells;
	        if (this.cells == null) {
	            this.columns = (this.rows = 0);
	        }
	        else {
	            this.rows = this.cells.length;
	            this.columns = this.cells[0].length;
	        }
	        // For example, 10 columns of 16 px tiles give a width of 160.
	        this.setSize(this.columns * this.tileWidth, this.rows * this.tileHeight);
	    }
	/** Gets the height of the individual cells (tiles). */
    public final byte getTileHeight() {
        return this.tileHeight;
    }
    /** Gets the width of the individual cells (tiles). */
    public final byte getTileWidth() {
        return this.tileWidth;
    }
    /** Gets the number of columns (tiles) for this tiled layer. */
    public final int getColumns() {
        return this.columns;
    }
    /** Gets the number of rows (tiles) for this tiled layer. */
    public final int getRows() {
        return this.rows;
    }
    /** Returns the column index for a horizontal pixel coordinate within the tiled layer's bounds. */
    public final int getColumnIndex(final int x) {
        // '-' binds tighter than '>>'. An arithmetic shift rounds down, so -1 >> 4 is -1, not 0.
        return x - this.getX() >> this.tileWidthShift;
    }
    /** Returns the row index for a vertical pixel coordinate within the tiled layer's bounds. */
    public final int getRowIndex(final int y) {
        return y - this.getY() >> this.tileHeightShift;
    }
    /** Returns the x-coordinate for a given column index. */
    public final int getColumnX(final int column) {
        // Column 3 with 16 px tiles and x = 100 gives 148.
        return (column << this.tileWidthShift) + this.getX();
    }
    /** Returns the y-coordinate for a given row index. */
    public final int getRowY(final int row) {
        return (row << this.tileHeightShift) + this.getY();
    }
    /** Gets the tile index for the cell at the given column and row.*/
    public final byte getCell(final int column, final int row) {
        if (column >= 0 && column < this.columns && row >= 0 && row < this.rows) {
            return this.cells[row][column];
        }
        throw new IndexOutOfBoundsException("Column and/or row are out of range.");
    }
 
    public final void setSolidTiles(final byte[] solidTiles) {
        this.solidTiles = solidTiles;
    }
    /** Checks whether the given tile index is solid. */
    public final boolean isSolid(final byte tileIndex) {
        if (this.solidTiles != null) {
            for (int i = 0; i < this.solidTiles.length; ++i) {
                if (this.solidTiles[i] == tileIndex) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    ///Returns true if the given pixel is a part of a solid tile in the TiledLayer.
    public final boolean isSolidAt(final int x, final int y) {
        // Pixels outside the grid count as not solid.
        if (solidTiles != null) {
            try {
                return isSolid(getCell(getColumnIndex(x), getRowIndex(y)));
            }
            catch (IndexOutOfBoundsException ex) {
                return false;
            }
        }
        return false;
    }
    // Returns true if any tile in the given rectangular region is solid
    public final boolean collidesWithRect(final int x, final int y, final int width, final int height) {
        if (solidTiles != null) {
            final int startColumn = Math.max(getColumnIndex(x), 0);
            final int endColumn = Math.min(getColumnIndex(x + width - 1), getColumns() - 1);
            final int startRow = Math.max(getRowIndex(y), 0);
            final int endRow = Math.min(getRowIndex(y + height - 1), getRows() - 1);
            for (int col = startColumn; col <= endColumn; ++col) {
                for (int row = startRow; row <= endRow; ++row) {
                    if (isSolid(getCell(col, row))) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }
    /** Calculate the x location of the tile on the tiled layer image source */
    private final int getSourceX(final byte cellValue) {
        // Cell values are 1-based. In a 64-wide sheet of 16 px tiles, cell 6 is tile 5, found at x
        // = (5 % 4) << 4 = 16 and y = (5 / 4) << 4 = 16.
        final int imageTileNumber = cellValue - 1;
        return imageTileNumber % (image.getWidth() >> tileWidthShift) << tileWidthShift;
    }
    //  Calculate the y location of the tile on the tiled layer image source
    private final int getSourceY(final byte cellValue) {
        final int imageTileNumber = cellValue - 1;
        return imageTileNumber / (image.getWidth() >> tileWidthShift) << tileHeightShift;
    }
    //@@ Paints the TiledLayer using the given Graphics object.
    public final void paint(final Graphics g) {
        if (!this.isVisible() || this.cells == null) {
            return;
        }
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        int xShift = this.getX() - (this.getParent() == null ? 0 : this.getParent().getX());
        int yShift = this.getY() - (this.getParent() == null ? 0 : this.getParent().getY());
        // Only cells overlapping the current clip are visited, clamped to the grid.
        int startColumn = Math.max(clipX - xShift >> tileWidthShift, 0);
        int endColumn = Math.min(clipX + clipW - xShift >> tileWidthShift, this.getColumns() - 1);
        int startRow = Math.max(clipY - yShift >> tileHeightShift, 0);
        int endRow = Math.min(clipY + clipH - yShift >> tileHeightShift, this.getRows() - 1);
        for (int col = startColumn; col <= endColumn; ++col) {
            for (int row = startRow; row <= endRow; ++row) {
                final byte cell = this.getCell(col, row);
                if (cell > 0) {
                    int x = (col << tileWidthShift) + xShift;
                    int y = (row << tileHeightShift) + yShift;
                    // Restore original clip region (because we change it below
                    // to the intersection of tile clip and original clip regions)
                    g.setClip(clipX, clipY, clipW, clipH);
                    // clipRect only narrows the clip, so the clip must be restored before each
                    // tile.
                    g.clipRect(x, y, tileWidth, tileHeight);
                    g.drawImage(image, x - getSourceX(cell), y - getSourceY(cell), Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        // Restore original clip region
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
