/*
 * Computes the offset of an inner extent within an outer one from gravity bits; the centre bit is
 * tested first, so it wins when both are set. Example: outer 101 and inner 30 give 71 / 2 = 35
 * when centred and 71 when right-aligned.
 */
package com.lannetra.ks.core.layout;

/**
 * Places an inner extent in an outer one by the gravity bits of Style.getGravity.
 */
public final class Alignment {

    private Alignment() {
    }

    /** Offset of inner in outer: hcenter (1) centres, right (8) aligns right, else left. */
    public static int computeHorizontal(int outer, int inner, int gravity) {
        if ((gravity & 1) != 0)
            return (outer - inner) / 2;
        if ((gravity & 8) != 0)
            return outer - inner;
        return 0;
    }

    /** Offset of inner in outer: vcenter (2) centres, bottom (0x20) aligns bottom, else top. */
    public static int computeVertical(int outer, int inner, int gravity) {
        if ((gravity & 2) != 0)
            return (outer - inner) / 2;
        if ((gravity & 0x20) != 0)
            return outer - inner;
        return 0;
    }
}
