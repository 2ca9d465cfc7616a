/*
 * Serializes protocol-buffer wire data into a caller-supplied byte array, moving a single position
 * cursor that every write method shares. Tag writers build the key as the field number shifted
 * left three bits and ORed with a wire type, write it through the varint writer zzq, then pass the
 * payload to the matching value writer: zzq or zzs for varints, zzg and zzi for little-endian
 * fixed widths, writeString and writeBytes for length-delimited data. When a write runs off the
 * array, the IndexOutOfBoundsException is rethrown as zzdh carrying position, limit and length.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdb;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdh;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.zzdi;

import java.util.Objects;

public final class ByteArrayProtoWriter extends zzdi {
    /**
     * Destination array; writing starts at index 0 because the constructor always sets position to
     * 0.
     */
    public final byte[] buffer;
    /**
     * End of the writable region, checked to lie inside the array; zza reports free space as limit
     * minus position.
     */
    public final int limit;
    /**
     * Index of the next byte to write; each writer moves it forward by the number of bytes it
     * stores.
     */
    public int position;

    public ByteArrayProtoWriter(byte[] buffer, int offset, int limit) {
        super(null);
        Objects.requireNonNull(buffer, "buffer");
        int length = buffer.length;
        // The OR is negative when either buffer.length - limit or limit is negative, so this
        // passes only for 0 <= limit <= buffer.length; with a 10-byte array, limit 12 gives -2 |
        // 12 < 0 and throws.
        if (((length - limit) | limit) >= 0) {
            this.buffer = buffer;
            this.position = 0;
            this.limit = limit;
            return;
        }
        throw new IllegalArgumentException(String.format("Array range is invalid. Buffer.length=%d, offset=%d, length=%d", new Object[]{Integer.valueOf(length), Integer.valueOf(0), Integer.valueOf(limit)}));
    }

    public final void writeBytes(byte[] bytes, int offset, int length) throws zzdh {
        try {
            // A range outside either array throws before the copy and before position moves, so a
            // failed copy leaves the cursor where it was.
            System.arraycopy(bytes, offset, this.buffer, this.position, length);
            this.position += length;
        } catch (IndexOutOfBoundsException e) {
            throw new zzdh(String.format("Pos: %d, limit: %d, len: %d", new Object[]{Integer.valueOf(this.position), Integer.valueOf(this.limit), Integer.valueOf(length)}), e);
        }
    }

    /**
     * Writes a length-delimited string: a varint byte count followed by the UTF-8 bytes.
     */
    public final void writeString(String str) throws zzdh {
        int start = this.position;
        try {
            // One UTF-16 char encodes to at most three UTF-8 bytes and at least one, so
            // str.length() * 3 and str.length() bound the encoded size; zzD is applied to both
            // bounds.
            int maxLengthPrefixSize = zzdi.zzD(str.length() * 3);
            int minLengthPrefixSize = zzdi.zzD(str.length());
            if (minLengthPrefixSize == maxLengthPrefixSize) {
                // The length prefix has a known size, so write the text first and the prefix afterwards.
                int dataStart = start + minLengthPrefixSize;
                this.position = dataStart;
                // Utf8.d encodes into the space after the reserved prefix and returns the index
                // just past the last byte it wrote.
                int end = Utf8.d(str, this.buffer, dataStart, this.limit - dataStart);
                this.position = start;
                // With the cursor back at start, the prefix is the encoded byte count, end - start
                // - prefix size; for example start 0, a one-byte prefix and end 6 give 5.
                zzq(end - start - minLengthPrefixSize);
                this.position = end;
                return;
            }
            // When the bounds disagree, the byte count from Utf8.e is written first and the text
            // is encoded in a second pass right after it.
            zzq(Utf8.e(str));
            byte[] buf = this.buffer;
            int pos = this.position;
            this.position = Utf8.d(str, buf, pos, this.limit - pos);
        } catch (Utf8EncodingException e) {
            // Resetting to start discards any partly written prefix or text before str and the
            // exception are passed to b.
            this.position = start;
            b(str, e);
        } catch (IndexOutOfBoundsException e) {
            throw new zzdh(e);
        }
    }

    /**
     * Writes one raw byte at the cursor.
     */
    @Override
    public final void zzb(byte value) throws zzdh {
        try {
            byte[] buf = this.buffer;
            int pos = this.position;
            this.position = pos + 1;
            buf[pos] = value;
        } catch (IndexOutOfBoundsException e) {
            throw new zzdh(String.format("Pos: %d, limit: %d, len: %d", new Object[]{Integer.valueOf(this.position), Integer.valueOf(this.limit), 1}), e);
        }
    }

    /**
     * Boolean field: a tag with wire type 0, then the single byte 1 or 0.
     */
    @Override
    public final void zzd(int fieldNumber, boolean value) throws zzdh {
        zzq(fieldNumber << 3);
        zzb(value ? (byte) 1 : 0);
    }

    /**
     * Length-delimited field (wire type 2): tag, then the size from bytes.zzd(), then bytes.c
     * receives this writer to emit the content.
     */
    @Override
    public final void zze(int fieldNumber, zzdb bytes) throws zzdh {
        zzq((fieldNumber << 3) | 2);
        zzq(bytes.zzd());
        bytes.c(this);
    }

    /**
     * Fixed 32-bit field: a tag with wire type 5, followed by the four bytes from zzg.
     */
    @Override
    public final void zzf(int fieldNumber, int value) throws zzdh {
        zzq((fieldNumber << 3) | 5);
        zzg(value);
    }

    // Little-endian fixed 32-bit value.
    @Override
    public final void zzg(int value) throws zzdh {
        // The least significant byte goes first: 0x01020304 is stored as 04 03 02 01.
        try {
            byte[] buf = this.buffer;
            int pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) (value & 255);
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((value >> 8) & 255);
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((value >> 16) & 255);
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((value >> 24) & 255);
        } catch (IndexOutOfBoundsException e) {
            throw new zzdh(String.format("Pos: %d, limit: %d, len: %d", new Object[]{Integer.valueOf(this.position), Integer.valueOf(this.limit), 1}), e);
        }
    }

    /**
     * Fixed 64-bit field: a tag with wire type 1, followed by the eight bytes from zzi.
     */
    @Override
    public final void zzh(int fieldNumber, long value) throws zzdh {
        zzq((fieldNumber << 3) | 1);
        zzi(value);
    }

    // Little-endian fixed 64-bit value.
    @Override
    public final void zzi(long value) throws zzdh {
        // Each shift brings the next byte down to the low eight bits, so 0x0102030405060708L is
        // stored as 08 07 06 05 04 03 02 01.
        try {
            byte[] buf = this.buffer;
            int pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) (((int) value) & 255);
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((int) ((value >> 8) & 255));
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((int) ((value >> 16) & 255));
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((int) ((value >> 24) & 255));
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((int) ((value >> 32) & 255));
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((int) ((value >> 40) & 255));
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((int) ((value >> 48) & 255));
            pos = this.position;
            this.position = pos + 1;
            buf[pos] = (byte) ((int) ((value >> 56) & 255));
        } catch (IndexOutOfBoundsException e) {
            throw new zzdh(String.format("Pos: %d, limit: %d, len: %d", new Object[]{Integer.valueOf(this.position), Integer.valueOf(this.limit), 1}), e);
        }
    }

    /**
     * Int varint field: a tag with wire type 0, then the value encoded by zzk.
     */
    @Override
    public final void zzj(int fieldNumber, int value) throws zzdh {
        zzq(fieldNumber << 3);
        zzk(value);
    }

    @Override
    public final void zzk(int value) throws zzdh {
        // Non-negative ints take the 32-bit varint path. Negative ones go through zzs, where sign
        // extension to long makes them ten bytes: -1 becomes nine 0xFF bytes and then 0x01.
        if (value >= 0) {
            zzq(value);
        } else {
            zzs(value);
        }
    }

    @Override
    public final void zzl(byte[] bytes, int offset, int length) throws zzdh {
        writeBytes(bytes, 0, length);
    }

    /**
     * String field: a tag with wire type 2, then the length-prefixed UTF-8 text from writeString.
     */
    @Override
    public final void zzm(int fieldNumber, String value) throws zzdh {
        zzq((fieldNumber << 3) | 2);
        writeString(value);
    }

    @Override
    public final int zza() {
        return this.limit - this.position;
    }

    /**
     * Writes only a tag; the caller supplies the wire type, which is not range-checked.
     */
    @Override
    public final void zzo(int fieldNumber, int wireType) throws zzdh {
        zzq((fieldNumber << 3) | wireType);
    }

    /**
     * Unsigned varint field: both the wire-type-0 tag and the value go through zzq.
     */
    @Override
    public final void zzp(int fieldNumber, int value) throws zzdh {
        zzq(fieldNumber << 3);
        zzq(value);
    }

    // Varint: seven bits per byte, high bit set on every byte but the last.
    @Override
    public final void zzq(int value) throws zzdh {
        if (zzdi.c()) {
            int arrayOffset = UnsafeHolder.arrayBaseOffset;
        }
        while (true) {
            try {
                // The low seven bits are written with continuation bit 128 set until nothing
                // remains above them; 300 becomes 0xAC and then 0x02.
                if ((value & -128) == 0) {
                    byte[] buf = this.buffer;
                    int pos = this.position;
                    this.position = pos + 1;
                    buf[pos] = (byte) value;
                    return;
                }
                byte[] buf = this.buffer;
                int pos = this.position;
                this.position = pos + 1;
                buf[pos] = (byte) ((value & 127) | 128);
                // Because the shift is unsigned, a negative int ends after five bytes instead of
                // looping on sign bits.
                value >>>= 7;
            } catch (IndexOutOfBoundsException e) {
                throw new zzdh(String.format("Pos: %d, limit: %d, len: %d", new Object[]{Integer.valueOf(this.position), Integer.valueOf(this.limit), 1}), e);
            }
        }
    }

    /**
     * Long varint field: a tag with wire type 0, then the value through zzs.
     */
    @Override
    public final void zzr(int fieldNumber, long value) throws zzdh {
        zzq(fieldNumber << 3);
        zzs(value);
    }

    @Override
    public final void zzs(long value) throws zzdh {
        // The bounds-checked loop runs when zzdi.c() is false or fewer than ten bytes remain; ten
        // bytes of seven bits each is the longest varint a 64-bit value needs.
        if (!zzdi.c() || this.limit - this.position < 10) {
            while (true) {
                try {
                    if ((value & -128) == 0) {
                        byte[] buf = this.buffer;
                        int pos = this.position;
                        this.position = pos + 1;
                        buf[pos] = (byte) ((int) value);
                        return;
                    }
                    byte[] buf = this.buffer;
                    int pos = this.position;
                    this.position = pos + 1;
                    buf[pos] = (byte) ((((int) value) & 127) | 128);
                    value >>>= 7;
                } catch (IndexOutOfBoundsException e) {
                    throw new zzdh(String.format("Pos: %d, limit: %d, len: %d", new Object[]{Integer.valueOf(this.position), Integer.valueOf(this.limit), 1}), e);
                }
            }
        }
        // Enough room for the longest varint, so write without bounds checks.
        while ((value & -128) != 0) {
            byte[] buf = this.buffer;
            int pos = this.position;
            this.position = pos + 1;
            UnsafeUtil.s(buf, pos, (byte) ((((int) value) & 127) | 128));
            value >>>= 7;
        }
        byte[] buf = this.buffer;
        int pos = this.position;
        this.position = pos + 1;
        // The final byte carries no continuation bit, which ends the varint.
        UnsafeUtil.s(buf, pos, (byte) ((int) value));
    }
}
