/*
 * Builds BER bytes with BerWriter and checks what BerDecoder.parse makes of them. The decoder
 * returns one group per top-level entry, as a NamedVector holding the entry's table. Keys that
 * repeat inside a table become a NamedVector list named after the key. A stream that ends partway
 * through an entry makes parse return false.
 */
package com.lannetra.net.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.AppTestRunner;
import com.lannetra.api.TestPlatform;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class BerDecoderTest {

    @Test
    public void nestedTablesAndRepeatedKeys() throws Exception {
        TestPlatform.init();
        // Inside version, ksp appears twice, once with a nested meta table, and the scalar tag
        // appears twice.
        byte[] data = BerWriter.table("root", BerWriter.table("version",
                BerWriter.table("ksp", BerWriter.str("url", "a"), BerWriter.table("meta", BerWriter.num("size", 300))),
                BerWriter.table("ksp", BerWriter.str("url", "b")),
                BerWriter.str("tag", "x"), BerWriter.str("tag", "y")));

        BerDecoder decoder = new BerDecoder();
        assertTrue(decoder.parse(new ByteArrayInputStream(data)));

        // The root holds one entry, version, reported as item type 1. It comes back as a group
        // whose first element is the table of its entries.
        assertEquals(1, decoder.size());
        assertEquals(1, decoder.getItemType(0));
        NamedVector group = decoder.getGroup(0);
        assertEquals("version", group.getName());
        Hashtable table = (Hashtable) group.firstElement();
        // a repeated nested table becomes a list named after its key
        NamedVector ksp = (NamedVector) table.get("ksp");
        assertEquals("ksp", ksp.getName());
        assertEquals(2, ksp.size());
        Hashtable first = (Hashtable) ksp.elementAt(0);
        assertEquals("a", first.get("url"));
        // A number (tag 3) comes back as its decimal string, so 300 reads as "300".
        assertEquals("300", ((Hashtable) first.get("meta")).get("size"));
        assertEquals("b", ((Hashtable) ksp.elementAt(1)).get("url"));
        // so does a repeated scalar
        NamedVector tags = (NamedVector) table.get("tag");
        assertEquals("x", tags.elementAt(0));
        assertEquals("y", tags.elementAt(1));
    }

    @Test
    public void aStreamCutInsideAnEntryFails() throws Exception {
        TestPlatform.init();
        byte[] data = BerWriter.table("root", BerWriter.table("item", BerWriter.str("txt", "hello")));
        // The last two bytes belong to the "hello" value of txt, so the copy ends inside that
        // value.
        assertFalse(new BerDecoder().parse(new ByteArrayInputStream(Arrays.copyOf(data, data.length - 2))));
    }
}
