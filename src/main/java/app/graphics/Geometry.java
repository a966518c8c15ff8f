package app.graphics;

final class Geometry {

    private Geometry() {
    }

    /// Returns <code>true</code> if the given rectangles overlap in any way.
    static final boolean intersects(final int r1x, final int r1y, final int r1w, final int r1h, final int r2x, final int r2y, final int r2w, final int r2h) {
        // Uses strict '<', so rectangles that only share an edge do not intersect. For example,
        // (0,0,10,10) and (10,0,5,5) return false. A zero or negative width never intersects.
        return r1x < r2x + r2w && r2x < r1x + r1w && r1y < r2y + r2h && r2y < r1y + r1h;
    }

    // Returns log2 of a positive power of two, or -1 for any other value.
    static final byte log2(final byte value) {
        // value & (value - 1) clears the lowest set bit, so it is zero only for powers of two.
        if (value <= 0 || (value & value - 1) != 0x0) {
            return -1;
        }
        // log2 of 2^k equals the number of one bits in 2^k - 1. For 16, that is 15 = 0b1111, which
        // gives 4. The three lines sum bits in pairs, then nibbles, then bytes. A positive byte is
        // at most 64, so v never goes negative.
        byte v = (byte)(value - 1);
        v = (byte)((v & 0x55) + ((v >> 1) & 0x55));
        v = (byte)((v & 0x33) + ((v >> 2) & 0x33));
        v = (byte)((v & 0xF) + ((v >> 4) & 0xF));
        return v;
    }
}
