/*
 * Holds one segment endpoint and its four-bit position code against a rectangle, as ClippingTool's
 * line clipping uses it; the code is set at construction and after each move.
 */
package gis.ClippingTools;

public class LineEndPoint implements Cloneable{

    public static final byte LEFT = 0x01;
    public static final byte RIGHT = 0x02;
    public static final byte BOTTOM = 0x04;
    public static final byte TOP = 0x08;
    public double x, y;
    public byte bitcode;
    private final double tol = 1E-6;

    LineEndPoint(double x, double y, double rxmin, double rymin, double rxmax, double rymax) {
        this.x = x;
        this.y = y;
        updateBitCode(rxmin, rymin, rxmax, rymax);
    }

    /*
     * This method sets the bitcode value
     */
    public final void updateBitCode(double rxmin, double rymin, double rxmax, double rymax) {
        // For a rectangle with min not above max, BOTTOM and TOP exclude each other, so plain
        // assignment suffices; points within tol of an edge count as inside.
        bitcode = 0;
        if (y + tol < rymin) {
            bitcode = LineEndPoint.BOTTOM;
        }
        if (y - tol > rymax) {
            bitcode = LineEndPoint.TOP;
        }
        if (x + tol < rxmin) {
            bitcode |= LineEndPoint.LEFT;
        }
        if (x - tol > rxmax) {
            bitcode |= LineEndPoint.RIGHT;
        }
    }

    /**
     * Builds binary digits least significant first, reverses and pads to four, e.g. 5 gives 0101
     * and 2 gives 0010; zero or negative gives 0000.
     */
    public static String getBitCodeString(int code) {
        final StringBuffer buf = new StringBuffer(5);
        int pos = 0;
        while (code > 0) {
            buf.insert(pos, (char) ((code % 2) + '0'));
            code /= 2;
            ++pos;
        }
        buf.reverse();
        while (buf.length() < 4) {
            buf.insert(0, '0');
        }
        return buf.toString();
    }

    /**
     * Clones this point.
     * @return the clone of this instance.
     */
    @Override
    public LineEndPoint clone() {
        try {
            return (LineEndPoint) super.clone();
        } catch (final CloneNotSupportedException ex) {
            return null;  // this shouldn't happen, since we are
            // Cloneable (but the compiler needs this)
        }
    }
}
