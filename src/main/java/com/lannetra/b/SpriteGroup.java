/*
 * Loads a set of Sprites from one stream and scrolls them together toward a shared target.
 * readSprites checks a version string and start and end markers around a counted list of sprites,
 * and each sprite reads its own tile and image resources. setTarget clamps the requested point for
 * each sprite and stores its negation as that layer's goal position. update, called once per
 * frame, paints each layer and steps it toward its goal. After a setTarget, the first frame that
 * finds every layer at its goal clears moving and notifies the listener once.
 */
package com.lannetra.b;

import com.lannetra.ks.core.resource.ResourceProvider;
import com.lannetra.net.http.util.IllegalFormatException;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SpriteGroup {
    /** 组成该套精灵的所有精灵 */
    private Vector sprites;
    private ResourceProvider loader;
    /** 指示该套精灵是否正在位移 */
    private boolean moving;
    private MoveListener listener;
    
    public SpriteGroup(ResourceProvider loader) {
        this.loader = loader;
        sprites = new Vector();
        moving = false;
    }
    
    public final String getFirstName() {
    	// Vector.firstElement throws NoSuchElementException when no sprites have been read.
    	return ((Sprite) sprites.firstElement()).name;
    }

    public final void setTarget(int x, int y) {
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite spr = (Sprite) sprites.elementAt(i);
            
            final int wEdge = spr.getRightEdge();
            final int hEdge = spr.getBottomEdge();
            
            // Example: x 300 with a right edge of 80 is clamped to 80, giving targetX -80, and x
            // -5 becomes 0. Moving the layer left by at most its right edge keeps the layer's
            // right side from passing offsetX.
            int deltaX = x;
            {
            	if (deltaX < 0) {
                    deltaX = 0;
                }
            	if (deltaX > wEdge) {
                    deltaX = wEdge;
                }
            }
            
            int deltaY = y;
            {
            	if (deltaY < 0) {
                    deltaY = 0;
                }
            	if (deltaY > hEdge) {
                    deltaY = hEdge;
                }
            }
            
            spr.targetX = -deltaX;
            spr.targetY = -deltaY;
        }
        // moving stays true until an update finds no layer left to step.
        moving = true;
    }
    
    public final void readSprites(int width, int height, DataInputStream in)
            throws IOException, IllegalFormatException {
        String version = in.readUTF();
        long startFlag = in.readLong();
        
        if ("QK2.0".equals(version)) {
            ;
        } else {
            throw new IllegalFormatException("Incorrect Version:" + version);
        }
        
        if (startFlag == 0xffffffffaaaaaaaaL) {
            
        } else {
            throw new IOException(startFlag + " is not a start flag");
        }
        
        // A version mismatch throws before any sprite is added. A bad end marker throws after the
        // counted sprites are already in the group.
        int spriteCount = in.readInt();
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = new Sprite(width, height, loader);
            sprite.read(in);
            sprites.addElement(sprite);
        }
        
        long endFlag = in.readLong();
        if (endFlag == 0xffffffffbbbbbbbbL) {
            
        } else {
            throw new IOException(endFlag + " is not a end flag");
        }
    }
    
    public final void setListener(MoveListener listener) {
    	this.listener = listener;
    }
    
    public final void update(javax.microedition.graphics.Graphics g) {
        boolean changed = false;
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite spr = (Sprite) sprites.elementAt(i);
            
            // Each layer is painted before it is moved, so the step made in this frame shows on
            // the next paint.
            spr.tileMap.paint(g);
        
            final int startX = spr.tileMap.getX();
            final int startY = spr.tileMap.getY();
            
            if (startX != spr.targetX || startY != spr.targetY) {
                changed = true;
                
                final int distX = spr.targetX - startX;
                final int distY = spr.targetY - startY;
                
                // moveX and moveY are the sign of the remaining distance: -1, 0 or 1.
                int moveX = distX != 0 ? distX / Math.abs(distX) : 0;
                int moveY = distY != 0 ? distY / Math.abs(distY) : 0;
                
                float realX = distX, realY = distY;
                // Example: distX -10 with speedX 3 gives a step of -3, while distX 2 with speedX 3
                // keeps the full 2, so the layer lands exactly on its target.
                if (Math.abs(distX) > spr.speedX) {
                    realX = spr.speedX * moveX;
                }
                if (Math.abs(distY) > spr.speedY) {
                    realY = spr.speedY * moveY;
                }
                
                spr.tileMap.move((int) realX, (int) realY);
            }
        }
        
        // 位移全部完成后通知监听者
        if (changed == false && moving) {
            moving = false;
            if (listener != null) {
                listener.onMoveFinished();
            }
        }
    }
    
    public final void setSpeed(int speedX, int speedY) {
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            sprite.speedX = speedX;
            sprite.speedY = speedY;
        }
    }
    
    /**
     * Returns the largest leftward and upward displacement of any layer as positive numbers.
     * Because the minimum starts at 0, layers at positive positions count as 0. Example: layers at
     * x -40 and -80 give 80.
     */
    public final int[] getOffset() {
        int minX = 0;
        int minY = 0;
    
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            minX = Math.min(minX, sprite.tileMap.getX());
            minY = Math.min(minY, sprite.tileMap.getY());
        }
        return new int[] {-minX, -minY};
    }

    /**
     * This method and the three after it take a maximum over all sprites starting from 0, so an
     * empty group, or edges that are all negative, yield 0.
     */
    public final int getMaxRows() {
        int max = 0;
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            max = Math.max(max, sprite.rows);
        }
        return max;
    }

    public final int getMaxCols() {
        int max = 0;
        for (int i = sprites.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) sprites.elementAt(i);
            max = Math.max(max, sprite.cols);
        }
        return max;
    }
    
    public final int getMaxRight() {
        int max = 0;
        for (int i = sprites.size() - 1; i >= 0; i--) {
            max = Math.max(max, ((Sprite) sprites.elementAt(i)).getRightEdge());
        }
        return max;
    }
    
    public final int getMaxBottom() {
        int max = 0;
        for (int i = sprites.size() - 1; i >= 0; i--) {
            max = Math.max(max, ((Sprite) sprites.elementAt(i)).getBottomEdge());
        }
        return max;
    }
}
