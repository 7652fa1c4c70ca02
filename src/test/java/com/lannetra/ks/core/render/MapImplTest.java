/*
 * Builds a tile map and its collision data in memory, then checks the script map object. An empty
 * map file fails to load and the built one loads. Movability and triggers are answered by pixel
 * position, and the move-end callback runs. The collision data sits under town.bin beside
 * town.map, and loading town.map must find it for the movability checks to answer.
 */
package com.lannetra.ks.core.render;

import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;
import com.lannetra.ks.core.vm.ScriptValue;
import com.lannetra.ks.game.ScriptActivity;
import com.lannetra.ks.game.ScriptTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.microedition.graphics.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class MapImplTest {

    /** A map file with no sprite layers and one trigger on tile index 4 (row 1, column 1). */
    private static byte[] townMap() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The format tag comes first, followed by fields in the order the map loader reads them.
        out.writeUTF("QK2.0");
        out.writeLong(0xffffffffaaaaaaaaL);
        out.writeInt(0);
        out.writeLong(0xffffffffbbbbbbbbL);
        out.writeLong(0xffffffffccccccccL);
        // Zero sprite layers, then a count of one trigger, named door.
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF("door");
        // The door covers one tile, index 4; with 3 columns that is row 1, column 1, the tile that
        // pixel 16,16 falls in.
        out.writeInt(1);
        out.writeInt(4);
        out.writeLong(0xffffffffddddddddL);
        return bytes.toByteArray();
    }

    /** Collisions: 2 rows of 3 tiles of 16x16 pixels; only row 0, column 1 is blocked. */
    private static byte[] townCollision() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The collision format tag and a type name, then 2 rows, 3 columns, a tile width of 16 and
        // a height of 16.
        out.writeUTF("qk-map1.0");
        out.writeUTF("cell");
        out.writeShort(2);
        out.writeShort(3);
        out.writeShort(16);
        out.writeShort(16);
        // One byte per tile in row order; only index 1, row 0 column 1, is set.
        out.write(new byte[] { 0, 1, 0, 0, 0, 0 });
        return bytes.toByteArray();
    }

    @Test
    public void boundedMapLoadsAnswersByPixelAndReportsMoveEnd() throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        // The 48x32 bound is exactly 3x2 tiles of 16. checkMovable(0, 16) falls in row 1, column
        // 0, which is open, and checkMovable(16, 0) falls in row 0, column 1, the blocked tile.
        files.put("main.ks", ScriptTestSupport.script("function onCreate() map = gui.createTileMap(0, 0, 48, 32) "
                + "empty = map.loadMap('empty.map') loaded = map.loadMap('town.map') "
                + "open = map.checkMovable(0, 16) blocked = map.checkMovable(16, 0) "
                + "trigger = map.triggerEvent(16, 16) "
                + "map.onMoveEnd = function(m) moved = true end map.moveTo(0, 0) end"));
        // An empty file makes loadMap return false rather than throw.
        files.put("empty.map", new byte[0]);
        files.put("town.map", townMap());
        files.put("town.bin", townCollision());
        ScriptActivity task = ScriptTestSupport.start("test/map.ksp", files);
        assertEquals(Boolean.FALSE, ScriptTestSupport.global(task, "empty"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "loaded"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "open"));
        assertEquals(Boolean.FALSE, ScriptTestSupport.global(task, "blocked"));
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "trigger"));

        MapImpl map = (MapImpl) ((ScriptValue) ScriptTestSupport.global(task, "map")).get("__native_instance");
        // moved is read only after a paint, which lets the map advance the move and report its
        // end.
        map.paint(Image.createImage(48, 32).getGraphics());
        assertEquals(Boolean.TRUE, ScriptTestSupport.global(task, "moved"));
    }
}
