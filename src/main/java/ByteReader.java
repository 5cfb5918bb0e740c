final class ByteReader {
    byte[] data;
    private int position;
    private boolean bigEndian;

    public ByteReader(byte[] data) {
        this(data, true);
    }

    private ByteReader(byte[] data, boolean z) {
        this.data = data;
        position = 0;
        bigEndian = true;
    }

    public final int readUnsignedByte() {
        return data[position++] & 0xff;
    }

    public final int readInt(int n) {
        int n3 = 0;
        int n4 = n;
        while (--n4 >= 0) {
            // Big-endian puts the first byte highest: with n = 2, bytes 0x12, 0x34 give 0x1234.
            // More than four bytes overflows the int.
            n3 |= readUnsignedByte() << ((bigEndian ? n4 : n - 1 - n4) << 3);
        }
        return n3;
    }
}
