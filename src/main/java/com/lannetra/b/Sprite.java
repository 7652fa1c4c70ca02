/*
 * One tiled layer of a SpriteGroup. read takes the sprite name and the two resource names, decodes
 * the secondary resource as the tile image, and then parses the primary resource into a
 * TiledLayer. The tile file begins with 7 skipped header bytes and a format byte. Format 0x42
 * stores the column and row counts as single bytes, and any other format stores them as
 * little-endian shorts. Byte tile sizes and one byte per cell follow. SpriteGroup writes targetX,
 * targetY and the speeds, and its update loop consumes them.
 */
package com.lannetra.b;

import com.lannetra.ks.core.resource.ResourceProvider;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.graphics.Image;

public final class Sprite extends ResourceRef {
    private byte tileWidth;
    private byte tileHeight;
    short cols;
    short rows;
    private byte[] tileData;
    private byte format;
    private byte[] header;
    javax.microedition.lcdui.game.TiledLayer tileMap;
    float speedX = 1;
    float speedY = 1;
    /** 希望精灵达到的位置 */
    int targetX;
    int targetY;
    
    String name;
    /** 从地图像素尺寸中扣除的宽高 */
    private int offsetX;
    private int offsetY;
    
    public Sprite(int width, int height, ResourceProvider loader)
            throws IOException {
        super(loader);
        header = new byte[7];
        this.offsetX = width;
        this.offsetY = height;
    }

    // 读取小端序的short
    private static short readShort(InputStream input) throws IOException {
        // Example: bytes 0x10 then 0x02 give 16 + (2 << 8) = 528. A -1 from either read signals
        // end of stream and throws EOFException.
        final int a = input.read();
        final int b = input.read();
        if ((a | b) < 0) {
            throw new EOFException();
        }
        return (short) (a + (b << 8));
    }
    
    private void readTiles(DataInputStream in, Image image) throws IOException {
        in.read(header);
        format = in.readByte();
        int tileIdx = -1;
        
        if (format == 0x42) {
            cols = in.readByte();
            rows = in.readByte();
        } else {
            cols = readShort(in);
            rows = readShort(in);
        }

        tileWidth = in.readByte();
        tileHeight = in.readByte();

        tileData = new byte[rows * cols];
        in.readFully(tileData);
        tileMap = new javax.microedition.lcdui.game.TiledLayer(cols, rows, image, tileWidth,
                tileHeight);

        // tileData is row-major: with 2 columns, bytes 0 and 1 belong to row 0.
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                tileIdx++;
                // Each byte is raised by one because TiledLayer numbers tiles from 1 and uses 0
                // for an empty cell, so byte 0 selects the image's first tile.
                tileMap.setCell(col, row, tileData[tileIdx] + 1);
            }
        }
    }

    @Override
    public final void read(DataInputStream in) throws IOException {
        name = in.readUTF();
        super.read(in);
        // super.read must run first so the names are set, and the image must be decoded before
        // readTiles, which needs it to build the TiledLayer.
        InputStream image = super.openSecondary();
        Image img = Image.createFromStream(image);
        image.close();

        InputStream istream = super.openPrimary();
        readTiles(new DataInputStream(istream), img);
        istream.close();
    }
    
    public final int getRightEdge() {
        // Example: tileWidth 16, cols 20 and offsetX 240 give 80.
        return this.tileWidth * this.cols - this.offsetX;
    }
    
    /**
     * Vertical counterpart of getRightEdge: the map's pixel height minus the offsetY given to the
     * constructor.
     */
    public final int getBottomEdge() {
        return this.tileHeight * this.rows - this.offsetY;
    }
}
