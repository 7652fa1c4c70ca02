/*
 * Hand-writes the binary layout that PropertyMap.readFrom reads: an int entry count, then for each
 * entry a UTF key, a one-byte type tag and the value. It checks that array-valued entries are read
 * in full, because the plain string entry after them only lines up if every array byte was
 * consumed.
 */
package com.lannetra.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.game.AppTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PropertyMapTest {

    @Test
    public void floatAndDoubleArraysAndTheEntryAfterThem() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The entry count is 3: f, d and s.
        out.writeInt(3);
        out.writeUTF("f");
        // Tag 15 reads as a float array with a short element count, here two floats.
        out.writeByte(15);
        out.writeShort(2);
        out.writeFloat(1.5f);
        out.writeFloat(-2.25f);
        out.writeUTF("d");
        // Tag 16 reads as a double array with the same short count, here one double.
        out.writeByte(16);
        out.writeShort(1);
        out.writeDouble(0.125);
        out.writeUTF("s");
        // Tag 9 is a UTF string; reading "after" intact proves the two arrays used up exactly
        // their own bytes.
        out.writeByte(9);
        out.writeUTF("after");

        PropertyMap map = new PropertyMap();
        map.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // A delta of 0 asks for exact matches, and 1.5, -2.25 and 0.125 are all exact in binary.
        assertArrayEquals(new float[] { 1.5f, -2.25f }, (float[]) map.getObject("f"), 0f);
        assertArrayEquals(new double[] { 0.125 }, (double[]) map.getObject("d"), 0);
        assertEquals("after", map.getString("s"));
    }
}
