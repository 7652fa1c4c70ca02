/*
 * Records a pixel rectangle and the grid cells it occupies. cells holds every covered [row, col]
 * pair, and the four edge vectors hold the subsets on each side. CollisionMap fills these vectors
 * when marking a region and reads them to test moves. The constructor calls resetEdges so all five
 * vectors exist before anything is added.
 */
package com.lannetra.b;

import java.util.Enumeration;
import java.util.Vector;

/**
 * 用来跟踪一个Region被注册进来后，所占用的tiles的坐标
 *
 */
public final class TileRegion {
    int x;
    int y;
    int width;
    int height;
    public TileRegion(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        resetEdges();
    }

    /**
     * Returns true if this Region covers the cell row,col
     */
    public final boolean contains(int row, int col) {
        // Linear scan that compares the row and column of each stored pair, so the cost grows with
        // the number of covered cells.
        Enumeration enu = cells.elements();
        while (enu.hasMoreElements()) {
            int[] tuple = (int[]) enu.nextElement();
            if (tuple[0] == row && tuple[1] == col) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns all cells covered by this region.
     */
    public final int[][] getCells() {
        int[][] a = new int[cells.size()][];
        cells.copyInto(a);
        return a;
    }

    public final void resetEdges() {
        cells = new Vector();
        leftCells = new Vector();
        rightCells = new Vector();
        topCells = new Vector();
        bottomCells = new Vector();
    }

    Vector cells;
    Vector leftCells;
    Vector rightCells;
    Vector topCells;
    Vector bottomCells;
}
