// Stand-in for GregTech 5 (host, not served): GT's colours.
package gregtech.api.enums;

public enum Dyes {
    MACHINE_METAL(210, 220, 255);

    public final short[] mRGBa;

    Dyes(int r, int g, int b) {
        mRGBa = new short[] { (short) r, (short) g, (short) b, 0 };
    }

    /** The colour as 0xRRGGBB. */
    public int toInt() { return mRGBa[0] << 16 | mRGBa[1] << 8 | mRGBa[2]; }
}
