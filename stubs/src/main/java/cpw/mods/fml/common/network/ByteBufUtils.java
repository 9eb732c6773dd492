// Stand-in for Forge Mod Loader (host, not served): var-int and UTF-8 string encodings on netty buffers.
package cpw.mods.fml.common.network;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;

public class ByteBufUtils {
    public static int varIntByteCount(int value) {
        return (value & 0xFFFFFF80) == 0 ? 1 : (value & 0xFFFFC000) == 0 ? 2 : (value & 0xFFE00000) == 0 ? 3 : (value & 0xF0000000) == 0 ? 4 : 5;
    }

    /** A var-int of at most maxSize bytes (1 to 5), seven bits each, low bits first. */
    public static int readVarInt(ByteBuf buf, int maxSize) {
        if (maxSize <= 0 || maxSize > 5) throw new IllegalArgumentException("Varint length is between 1 and 5, not " + maxSize);
        int value = 0;
        int count = 0;
        byte current;
        do {
            current = buf.readByte();
            value |= (current & 0x7F) << count++ * 7;
            if (count > maxSize) throw new RuntimeException("Varint too big");
        } while ((current & 0x80) == 0x80);
        return value;
    }

    public static void writeVarInt(ByteBuf to, int value, int maxSize) {
        if (varIntByteCount(value) > maxSize) throw new IllegalArgumentException("Integer is too big for " + maxSize + " bytes");
        while ((value & -128) != 0) {
            to.writeByte(value & 127 | 128);
            value >>>= 7;
        }
        to.writeByte(value);
    }

    /** A UTF-8 string after its byte length as a var-int of at most 2 bytes. */
    public static String readUTF8String(ByteBuf from) {
        int length = readVarInt(from, 2);
        String text = from.toString(from.readerIndex(), length, StandardCharsets.UTF_8);
        from.readerIndex(from.readerIndex() + length);
        return text;
    }

    public static void writeUTF8String(ByteBuf to, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (varIntByteCount(bytes.length) > 2) throw new IllegalArgumentException("The string is too long for this encoding.");
        writeVarInt(to, bytes.length, 2);
        to.writeBytes(bytes);
    }
}
