package com.lannetra.b;

import com.lannetra.ks.core.resource.ResourceProvider;
import com.lannetra.log.Logger;
import com.lannetra.net.http.util.IllegalFormatException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 用于跟踪所有被注册了的region的坐标，
 * 并且可以在Region试图进入这些坐标时加以阻止。<b>
 *
 */
public final class CollisionMap {
	static {
		Logger.getLogger("mapCollision");
	}
	/** 所有已注册的region */
	private Hashtable regions;
	private static String FORMAT_PREFIX = "qk-map";
	private static String FORMAT_ID = FORMAT_PREFIX + "1.0";
	private static String COLLISION_TYPE = "cell";
	private byte cells[][];
	private short rows;
	private short cols;
	private int size;
	private int tileWidth;
	private int tileHeight;
	/** 资源装载器 */
	private ResourceProvider loader;
	
	/**
	 * Simple constructor.
	 */
	public CollisionMap(ResourceProvider loader) {
		this.loader = loader;
		regions = new Hashtable();
	}

	/**
	 * Parses the given stream to build the map.
	 */
	private void readMap(DataInputStream in) throws IOException, IllegalFormatException {
		// read the map
		String version = in.readUTF();
		String collision = in.readUTF();
		// Skips the six-character prefix without checking it. With "qk-map0.9" the file version is
		// 0.9 and is accepted against 1.0; "qk-map1.1" is rejected. A value shorter than the
		// prefix throws StringIndexOutOfBoundsException.
		String verId = FORMAT_ID.substring(FORMAT_PREFIX.length());
		String verFile = version.substring(FORMAT_PREFIX.length());
		
		if (Double.parseDouble(verId) >= Double.parseDouble(verFile)) {
			;
		} else {
			throw new IllegalFormatException(
					"version not compatible.");
		}
		
		if (COLLISION_TYPE.equals(collision)) {
			;
		} else {
			throw new IllegalFormatException(
					"collisionType:" + collision + " is not supported for now.");
		}
	     // Layout after the two strings: four shorts (rows, cols, tileWidth, tileHeight), then
	     // rows*cols bytes row by row. A cell value of 0 means walkable.
	     rows = in.readShort();
	     cols = in.readShort();
	     tileWidth = in.readShort();
	     tileHeight = in.readShort();
	     // Used by isWalkableIndex. It stays 0 until a map has been read, so every index is
	     // unwalkable before then.
	     size = rows * cols;
	    
	     cells = new byte[rows][];
	     for (int row = 0; row < rows; row++) {
            cells[row] = new byte[cols];
            in.readFully(cells[row]);
         }
	}

	/**
	 * 此处列出与碰撞有关的所有逻辑
	 */
	private boolean isPassable(TileRegion from, int row, int col) {
		// A blocked cell still counts as passable when this region itself marked it.
		return (inBounds(row, col)) &&
				((cells[row][col] == 0 ? true : false) || from.contains(row, col));
	}

	/**
	 * Returns true if row, col is within the map boundaries.
	 */
	private boolean inBounds(int row, int col) {
		if (row < 0 || row >= rows)
			return false;
		if (col < 0 || col >= cols)
			return false;
		return true;
	}

	//////////
	// Public functions //
	//////////
	/**
	 * Registers a new TileRegion with the map.
	 */
	public final void markRegion(String name, int x, int y, int width, int height) {
		// If old Region exists, remove it
		TileRegion oldRegion = (TileRegion) regions.get(name);
		if (oldRegion == null) {
			oldRegion = new TileRegion(x, y, width, height);
			regions.put(name, oldRegion);
		} else {
			// A known region at the same pixel position is left alone, even if width or height
			// changed.
			if (oldRegion.x == x && oldRegion.y == y) {
				return; // no need to resign this region, it's already here.
			} else {
				int[][] cells = oldRegion.getCells();
				oldRegion.resetEdges();
				for (int i = cells.length-1; i >= 0; i--) {
					int row = cells[i][0];
					int col = cells[i][1];
					// Only cells this region marked are reset. Marking skips cells that were not
					// 0, so map obstacles are not erased.
					this.cells[row][col] = 0;
				}
			}
		}
		oldRegion.x = x;
		oldRegion.y = y;
		
		// The right and bottom edges are exclusive pixels but are still divided. With tileWidth
		// 16, x 0 and width 16 give columns 0 to 1, so two tiles are covered. Pixel x maps to a
		// column and pixel y to a row.
		int topLeftGridX = x / tileWidth;
		int topLeftGridY = y / tileHeight;
		int bottomRightGridX = (x + width) / tileWidth;
		int bottomRightGridY = (y + height) / tileHeight;
		
		int yTilesCovered = bottomRightGridY - topLeftGridY + 1;
		int xTilesCovered = bottomRightGridX - topLeftGridX + 1;
		
		int adjustedY = 0;
		for (int y0 = 0; y0 < yTilesCovered; y0++) {
			int rx = topLeftGridY + y0;
			int adjustedX = 0;
			for (int x0 = 0; x0 < xTilesCovered; x0++) {
				int cx = (x0+topLeftGridX);
				// Out-of-bounds or blocked cells are skipped, so a region can hold fewer cells
				// than the rectangle. Edge membership follows the position in the rectangle, so a
				// 1x1 region lands in all four edge lists.
				if (inBounds(rx, cx) && cells[rx][cx] == 0) {
					int[] pt = new int[] {rx, cx};
					if (adjustedX == 0) oldRegion.leftCells.addElement(pt);
	               if (adjustedX + 1>= xTilesCovered)
	                  oldRegion.rightCells.addElement(pt);
	               if (adjustedY == 0)
	                  oldRegion.topCells.addElement(pt);
	               if (adjustedY + 1>= yTilesCovered)
	                  oldRegion.bottomCells.addElement(pt);
	               
	               oldRegion.cells.addElement(pt);
	               // From here on, other regions and isWalkableTile see this cell as blocked.
	               this.cells[rx][cx] = 1;
				}
				adjustedX++;
			}
			adjustedY++;
		}
	}

	public final boolean isWalkableIndex(int index) {
		// The index is row*cols+col. With 10 columns, index 23 is row 2, column 3.
		return index >= 0 && index < size ? 
				(cells[index / cols][index % cols] == 0 ? true : false) :
					false;
	}

	public final boolean isWalkableTile(int row, int col) {
		// Out-of-bounds cells count as not walkable.
		return inBounds(row, col) ? (cells[row][col] == 0 ? true : false) : false;
	}

	public final boolean loadFile(String id) {
		if (id == null) return false;
		// Any extension becomes "bin", so "town.map" becomes "town.bin". An id with no dot is kept
		// as is.
		if (!id.endsWith("bin") && id.indexOf('.') != -1) {
			id = id.substring(0, id.lastIndexOf('.') + 1) + "bin";
		}
		try {
			InputStream i = loader.openStream(id);
			// A null or empty stream leaves the previous map in place and still returns true.
			if (i != null && i.available() > 0) {
				DataInputStream di = new DataInputStream(i);
				readMap(di);
				di.close();
			}
		} catch (Exception e) {
			// Any failure, including a bad version or collision type, gives false. rows, cols and
			// the tile sizes may already hold the new values.
			return false;
		}
		return true;
	}

	/**
	 * Returns true if the region can move leftwards the given number of pixels.
	 */
	public final boolean canMoveLeft(String name, int amount) {
		TileRegion reg = (TileRegion) regions.get(name);
		if (reg == null) return false;
		int[][] cells = new int[reg.leftCells.size()][];
		reg.leftCells.copyInto(cells);
	
	   // For each of the leftCells, check if isPassable on the given grid.
	   // Do this by getting the grid coordinates of the left cells, also
	   // then go leftwards by the given amount from region coordinate
	   // as reference.
	   int newX = pixelToColumn(reg.x - amount);
	   // The early return is taken when the target column is still one of the region's own left
	   // cells. Otherwise each left cell's neighbour one tile to the left must be passable,
	   // whatever the amount.
	   int currentY = pixelToRow(reg.y);
	   if (newX < 0) {
	      return false;
	   }
	   // opt for walkable
	   for (int i = cells.length - 1; i >= 0; i--)
	      if (cells[i][0] == currentY && cells[i][1] == newX)
	         return true;
	   for (int i = cells.length - 1; i >= 0; i--)
	      if (!isPassable(reg, cells[i][0], cells[i][1] - 1))
	         return false;
	   return true;
	}

	/**
	 * Returns true if the region can move rightwards the given number of pixels.
	 */
	public final boolean canMoveRight(String name, int amount) {
		TileRegion reg = (TileRegion) regions.get(name);
		if (reg == null) return false;
		int[][] cells = new int[reg.rightCells.size()][];
		reg.rightCells.copyInto(cells);
	
	   // For each of the rightCells, check if isPassable on the given grid.
	   // Do this by getting the grid coordinates of the right cells, also
	   // then go rightwards by the given amount from region coordinate
	   // as reference.
	   int newX = pixelToColumn(reg.x + reg.width + amount);
	   // Bounds are checked from the right pixel edge plus the amount against cols. The neighbour
	   // check looks one tile right.
	   int currentY = pixelToRow(reg.y);
	   if (newX >= cols)
	      return false;
	   // opt for walkable
	   for (int i = cells.length - 1; i >= 0; i--)
	      if (cells[i][0] == currentY && cells[i][1] == newX)
	         return true;
	   for (int i = cells.length - 1; i >= 0; i--)
	      if (!isPassable(reg, cells[i][0], cells[i][1] + 1))
	         return false;
	   return true;
	}

	/**
	 * Returns true if the region can move upwards the given number of pixels.
	 */
	public final boolean canMoveUp(String name, int amount) {
		TileRegion reg = (TileRegion) regions.get(name);
		if (reg == null) return false;
	
	   // For each of the topCells, check if isPassable on the given grid.
	   // Do this by getting the grid coordinates of the top cells, also
	   // then go upwards by the given amount from the region coordinate
	   // as reference.
	   int[][] cells = new int[reg.topCells.size()][];
	   reg.topCells.copyInto(cells);
	
	   int currentX = pixelToColumn(reg.x);
	   // Bounds are checked from the top edge minus the amount; pixelToRow turns a negative pixel
	   // into -1. The neighbour check looks one row up.
	   int newY = pixelToRow(reg.y - amount);
	   if (newY < 0)
	      return false;
	   for (int i= cells.length - 1; i >= 0; i--)
	      if (cells[i][0] == newY && cells[i][1] == currentX)
	         return true;
	   for (int i= cells.length - 1; i >= 0; i--)
	      if (!isPassable(reg, cells[i][0] - 1, cells[i][1]))
	         return false;
	   return true;
	}

	/**
	 * Returns true if the region can move downwards the given number of pixels.
	 */
	public final boolean canMoveDown(String name, int amount) {
		TileRegion reg = (TileRegion) regions.get(name);
		if (reg == null) return false;
		int[][] cells = new int[reg.bottomCells.size()][];
		reg.bottomCells.copyInto(cells);
	
	   // For each of the bottomCells, check if isPassable on the given grid.
	   // Do this by getting the grid coordinates of the bottom cells, also
	   // then go downwards by the given amount from the region coordinate
	   // as reference.
	   int currentX = pixelToColumn(reg.x);
	   // Bounds are checked from the bottom pixel edge plus the amount against rows. The neighbour
	   // check looks one row down.
	   int newY = pixelToRow(reg.y + reg.height + amount);
		if (newY >= rows) {
		   return false;
		}
	   for (int i = cells.length - 1; i >= 0; i--)
	      if (cells[i][0] == newY && cells[i][1] == currentX)
	         return true;
	   for (int i = cells.length - 1; i >= 0; i--)
	      if (!isPassable(reg, cells[i][0] + 1, cells[i][1]))
	         return false;
	   return true;
	}

	/**
	 * Checks if the given grid coordinates is clear for the given region.
	 */
	public final boolean isWalkableFor(String name, int row, int col) {
		// Cells the region occupies count as walkable for it. An unknown name falls back to the
		// map alone.
		TileRegion reg = (TileRegion) regions.get(name);
		// Check if the current region covers it
		if (reg != null && reg.contains(row, col))
			return true;
	
	   // Then check to see if its blocked by others
	   return isWalkableTile(row, col);
	}
	
	/**
	 * Translate a pixel coordinate to the given column.
	 */
	public final int pixelToColumn(int x) {
		// The explicit -1 matters: -1/16 would give column 0 and pass the callers' < 0 checks.
		// With tileWidth 16, pixel 31 gives 1.
		return x >= 0 ? (x / tileWidth) : -1;
	}

	/**
	 * Converts row and col into a single index value.
	 */
	public final int toIndex(int row, int col) {
		// Has no bounds check. It is the inverse of the split in isWalkableIndex.
		return row * cols + col;
	}

	/**
	 * Translate a pixel coordinate to the given row.
	 */
	public final int pixelToRow(int y) {
		return y >= 0 ? (y / tileHeight) : -1;
	}

	/**
	 * Returns the indices of the region's cells.
	 */
	public final int[] getRegionIndices(String regionName) {
		TileRegion reg = (TileRegion) regions.get(regionName);
		// Returns null for an unknown region. Indices come in the same order as getCells.
		if (reg == null) return null;
		int[][] cells = reg.getCells();
		int[] result = new int[cells.length];
		for (int i = cells.length - 1; i >= 0; i--) {
		   result[i] = toIndex(cells[i][0], cells[i][1]);
		}
		return result;
	}

	public final int[][] getRegionCells(String regionName) {
		TileRegion reg = (TileRegion) regions.get(regionName);
		if (reg == null) return null;
		return reg.getCells();
	}}
