/**
 * Reads unsigned bytes and multi-byte integers sequentially from an array, advancing one position;
 * the public constructor always selects big-endian order.
 */
final class ByteReader {
    byte[] data;
    private int position;
    private boolean bigEndian;

    public ByteReader(byte[] data) {
        this(data, true);
    }

    private ByteReader(byte[] data, boolean bigEndian) {
        this.data = data;
        position = 0;
        this.bigEndian = bigEndian;
    }

    public final int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public final int readInt(int n) {
        int value = 0;
        int i = n;
        while (--i >= 0) {
            // In big-endian order with n=2, the first byte shifts left by 8 and the second by 0.
            value |= readUnsignedByte() << ((bigEndian ? i : n - 1 - i) << 3);
        }
        return value;
    }
}
