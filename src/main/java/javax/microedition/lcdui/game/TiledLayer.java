/*
 * Paints a fixed grid of cells from one tile image and keeps a list of animated tiles. Cell values
 * are checked by checkTile, and an animated index -k names element k-1 of animatedTiles, whose
 * value is a static index. Animated tiles are resolved only at paint time, so changing one updates
 * every cell that uses it. setImage derives tileCount and the layer size, and setStaticTileSet
 * clears cells and animated tiles when the tile count shrinks.
 */
package javax.microedition.lcdui.game;

import java.util.Vector;

import javax.microedition.graphics.Graphics;
import javax.microedition.graphics.Image;

/**
 * A grid of cells, each showing a tile of one image. Cell value 0 is empty, 1..n a static tile
 * (numbered row by row through the image), and -1, -2, ... an animated tile that stands for the
 * static tile set for it.
 */
public final class TiledLayer extends Layer {

	private final int columns;

	private final int rows;

	/**
	 * Indexed [row][column], the opposite order from the col, row arguments; out-of-range indexes
	 * surface as ArrayIndexOutOfBoundsException.
	 */
	private final int[][] cells;

	private Image image;

	private int tileWidth;

	private int tileHeight;

	private int tileCount;

	/**
	 * Static indexes of the animated tiles; element 0 is animated tile -1.
	 */
	private Vector animatedTiles = new Vector();

	public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
		// The size given here is replaced by setImage, which sets width and height again.
		super(columns * tileWidth, rows * tileHeight);
		if (columns < 1 || rows < 1) {
			throw new IllegalArgumentException();
		}
		this.columns = columns;
		this.rows = rows;
		cells = new int[rows][columns];
		setImage(image, tileWidth, tileHeight);
	}

	private void setImage(Image image, int tileWidth, int tileHeight) {
		if (tileWidth < 1 || tileHeight < 1 || image.getWidth() % tileWidth != 0
				|| image.getHeight() % tileHeight != 0) {
			throw new IllegalArgumentException();
		}
		this.image = image;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		tileCount = (image.getWidth() / tileWidth) * (image.getHeight() / tileHeight);
		width = columns * tileWidth;
		height = rows * tileHeight;
	}

	/**
	 * With fewer tiles than before, every cell and animated tile is cleared.
	 */
	public final void setStaticTileSet(Image image, int tileWidth, int tileHeight) {
		int oldCount = tileCount;
		setImage(image, tileWidth, tileHeight);
		// A smaller set could leave cells naming tiles past the new count; an equal or larger set
		// keeps everything.
		if (tileCount < oldCount) {
			fillCells(0, 0, columns, rows, 0);
			animatedTiles.removeAllElements();
		}
	}

	public final int createAnimatedTile(int staticTileIndex) {
		checkStatic(staticTileIndex);
		animatedTiles.addElement(Integer.valueOf(staticTileIndex));
		// Indexes count down from -1: the first call returns -1, the third -3.
		return -animatedTiles.size();
	}

	public final void setAnimatedTile(int animatedTileIndex, int staticTileIndex) {
		checkStatic(staticTileIndex);
		checkAnimated(animatedTileIndex);
		// -animatedTileIndex - 1 turns -1 into 0 and -3 into 2.
		animatedTiles.setElementAt(Integer.valueOf(staticTileIndex), -animatedTileIndex - 1);
	}

	public final int getAnimatedTile(int animatedTileIndex) {
		checkAnimated(animatedTileIndex);
		return ((Integer) animatedTiles.elementAt(-animatedTileIndex - 1)).intValue();
	}

	public final void setCell(int col, int row, int tileIndex) {
		checkTile(tileIndex);
		cells[row][col] = tileIndex;
	}

	public final int getCell(int col, int row) {
		return cells[row][col];
	}

	public final void fillCells(int col, int row, int numCols, int numRows, int tileIndex) {
		if (numCols < 0 || numRows < 0 || col < 0 || row < 0 || col + numCols > columns
				|| row + numRows > rows) {
			throw new IndexOutOfBoundsException();
		}
		checkTile(tileIndex);
		// Zero columns or rows change nothing, though the index is still checked.
		for (int r = row; r < row + numRows; r++) {
			for (int c = col; c < col + numCols; c++) {
				cells[r][c] = tileIndex;
			}
		}
	}

	public final int getCellWidth() {
		return tileWidth;
	}

	public final int getCellHeight() {
		return tileHeight;
	}

	public final int getColumns() {
		return columns;
	}

	public final int getRows() {
		return rows;
	}

	/**
	 * Draws every non-empty cell at the layer's position, top-left anchored.
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			return;
		}
		int perRow = image.getWidth() / tileWidth;
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < columns; c++) {
				int tile = cells[r][c];
				if (tile < 0) {
					// An animated tile may resolve to 0 and then stays empty.
					tile = getAnimatedTile(tile);
				}
				if (tile == 0) {
					continue;
				}
				// Tiles are numbered from 1: with 4 tiles per row, tile 6 becomes 5, which is
				// column 1, row 1.
				tile--;
				g.drawRegion(image, (tile % perRow) * tileWidth, (tile / perRow) * tileHeight,
						tileWidth, tileHeight, x + c * tileWidth, y + r * tileHeight, 0x10 | 4);
			}
		}
	}

	private void checkStatic(int index) {
		// 0 passes because it is the empty tile; tileCount itself is the last valid index.
		if (index < 0 || index > tileCount) {
			throw new IndexOutOfBoundsException("Tile " + index);
		}
	}

	private void checkAnimated(int index) {
		// Valid animated indexes run from -1 down to minus the list size.
		if (index >= 0 || -index > animatedTiles.size()) {
			throw new IndexOutOfBoundsException("Animated tile " + index);
		}
	}

	private void checkTile(int index) {
		if (index < 0) {
			checkAnimated(index);
		} else {
			checkStatic(index);
		}
	}
}
