/*
 * Finds a shortest four-way path on a grid with A*, using the Manhattan distance to the target as
 * the estimate. Cells are numbered row * cols + col, where cols is the first row's length. g holds
 * step counts, parent holds the cell each step came from, and open and closed mark the search
 * sets. The open set is scanned linearly each round. setSearchDepth bounds the number of rounds.
 */
package com.lannetra.ks.core.resource;

/**
 * A* search over a grid of cells, grid[row][col], where 0 is walkable. Moves go up, down, left and
 * right.
 */
public final class PathFinder {

    private final byte[][] grid;
    private int searchDepth = Integer.MAX_VALUE;
    private int direction;

    public PathFinder(byte[][] grid) {
        this.grid = grid;
    }

    /**
     * Limits the number of cells the search expands.
     */
    public final void setSearchDepth(int depth) {
        this.searchDepth = depth;
    }

    /**
     * The direction of the first step of the last path: 0 none, 1 up, 2 down, 3 left, 4 right.
     */
    public final int getMoveDirection() {
        return direction;
    }

    private boolean walkable(int row, int col) {
        return row >= 0 && row < grid.length && col >= 0 && col < grid[row].length && grid[row][col] == 0;
    }

    /**
     * Finds a path from column fx, row fy to column tx, row ty.
     *
     * @return the cells (row * columns + col) of the steps, the target last; empty if there is no
     *         path
     */
    public final int[] findPath(int fx, int fy, int tx, int ty) {
        direction = 0;
        int rows = grid.length;
        int cols = rows == 0 ? 0 : grid[0].length;
        // Both ends must be in range and walkable or the path is empty; this also covers an empty
        // grid.
        if (!walkable(fy, fx) || !walkable(ty, tx))
            return new int[0];
        int size = rows * cols;
        int start = fy * cols + fx;
        int goal = ty * cols + tx;
        int[] g = new int[size];
        int[] parent = new int[size];
        boolean[] open = new boolean[size];
        boolean[] closed = new boolean[size];
        java.util.Arrays.fill(g, Integer.MAX_VALUE);
        g[start] = 0;
        parent[start] = -1;
        open[start] = true;
        int openCount = 1;
        int expanded = 0;
        int[][] moves = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
        while (openCount > 0 && expanded < searchDepth) {
            int best = -1;
            int bestF = Integer.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                if (open[i]) {
                    // f is the steps taken so far plus the remaining row and column distance. On
                    // ties the lowest cell number wins, because only a smaller f replaces best.
                    int f = g[i] + Math.abs(i / cols - ty) + Math.abs(i % cols - tx);
                    if (f < bestF) {
                        bestF = f;
                        best = i;
                    }
                }
            }
            // When start equals goal the search stops here at once with g 0, giving an empty path
            // and direction 0.
            if (best == goal)
                break;
            open[best] = false;
            openCount--;
            closed[best] = true;
            expanded++;
            for (int m = 0; m < moves.length; m++) {
                int r = best / cols + moves[m][0];
                int c = best % cols + moves[m][1];
                if (!walkable(r, c))
                    continue;
                int next = r * cols + c;
                if (closed[next] || g[best] + 1 >= g[next])
                    continue;
                g[next] = g[best] + 1;
                parent[next] = best;
                if (!open[next]) {
                    open[next] = true;
                    openCount++;
                }
            }
        }
        // If the depth limit stops the search after the goal was reached through a neighbour, the
        // route found so far is returned; otherwise the result is empty.
        if (g[goal] == Integer.MAX_VALUE)
            return new int[0];
        // The path has one cell per step, leaves out the start, and is filled backwards through
        // parent from the goal.
        int[] path = new int[g[goal]];
        for (int cell = goal, i = path.length - 1; i >= 0; cell = parent[cell], i--)
            path[i] = cell;
        if (path.length > 0) {
            int step = path[0];
            // Example: with cols 5, going from column 1, row 1 to column 3, row 1 gives start 6,
            // goal 8 and path {7, 8}. Cell 7 is in row 1, column 2, so direction is 4, right.
            if (step / cols < fy)
                direction = 1;
            else if (step / cols > fy)
                direction = 2;
            else if (step % cols < fx)
                direction = 3;
            else
                direction = 4;
        }
        return path;
    }
}
