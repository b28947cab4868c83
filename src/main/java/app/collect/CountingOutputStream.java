/*
 * Counts the bytes written to it without storing them, adding the length each write overload
 * receives to byteCount, whatever mode holds.
 */
package app.collect;

import java.io.OutputStream;

public final class CountingOutputStream extends OutputStream {
    public long byteCount = 0L;
    public final int mode;

    public CountingOutputStream(int i) {
        this.mode = i;
    }

    @Override
    public final void write(int i) {
        switch (this.mode) {
            case 0:
                this.byteCount++;
                return;
            default:
                this.byteCount++;
                return;
        }
    }

    @Override
    public final void write(byte[] bArr) {
        switch (this.mode) {
            case 0:
                this.byteCount += bArr.length;
                return;
            default:
                this.byteCount += bArr.length;
                return;
        }
    }

    @Override
    public final void write(byte[] bArr, int i, int i2) {
        // The last test catches int overflow: offset 1 with length Integer.MAX_VALUE wraps i + i2
        // to a negative value, which passes the greater-than-length test but is rejected here.
        if (i < 0 || i > bArr.length || i2 < 0 || i + i2 > bArr.length || i + i2 < 0) {
            throw new IndexOutOfBoundsException();
        }
        switch (this.mode) {
            case 0:
                this.byteCount += i2;
                return;
            default:
                this.byteCount += i2;
                return;
        }
    }
}
