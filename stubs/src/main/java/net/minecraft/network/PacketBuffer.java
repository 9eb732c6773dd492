// Stand-in for Minecraft networking (host, not served): a byte buffer with the host's var-int, string, item stack and NBT encodings; SRG member names.
package net.minecraft.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.ByteProcessor;

import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTBase;
import net.minecraft.nbt.NBTTagByte;
import net.minecraft.nbt.NBTTagByteArray;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagDouble;
import net.minecraft.nbt.NBTTagFloat;
import net.minecraft.nbt.NBTTagInt;
import net.minecraft.nbt.NBTTagIntArray;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagLong;
import net.minecraft.nbt.NBTTagShort;
import net.minecraft.nbt.NBTTagString;

/** Reads and writes the wrapped buffer (the host's PacketBuffer delegates every ByteBuf method to it). */
public class PacketBuffer extends ByteBuf {
    private final ByteBuf field_150794_a;

    public PacketBuffer(ByteBuf wrapped) {
        field_150794_a = wrapped;
    }

    /** A var-int of at most five bytes, seven bits each, low bits first. */
    public int func_150792_a() {
        int value = 0;
        int count = 0;
        byte current;
        do {
            current = readByte();
            value |= (current & 127) << count++ * 7;
            if (count > 5) throw new RuntimeException("VarInt too big");
        } while ((current & 128) == 128);
        return value;
    }

    public void func_150787_b(int value) {
        while ((value & -128) != 0) {
            writeByte(value & 127 | 128);
            value >>>= 7;
        }
        writeByte(value);
    }

    /** A UTF-8 string preceded by its byte length; longer than the limit (in characters) is refused. */
    public String func_150789_c(int maxLength) throws IOException {
        int length = func_150792_a();
        if (length > maxLength * 4) {
            throw new IOException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxLength * 4 + ")");
        } else if (length < 0) {
            throw new IOException("The received encoded string buffer length is less than zero! Weird string!");
        }
        byte[] bytes = new byte[length];
        readBytes(bytes);
        String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IOException("The received string length is longer than maximum allowed (" + length + " > " + maxLength + ")");
        }
        return text;
    }

    public void func_150785_a(String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32767) throw new IOException("String too big (was " + text.length() + " bytes encoded, max " + 32767 + ")");
        func_150787_b(bytes.length);
        writeBytes(bytes);
    }

    /** Item id (short, -1 for none), stack size, damage, then its tag. */
    public void func_150788_a(ItemStack stack) throws IOException {
        if (stack == null) {
            writeShort(-1);
            return;
        }
        writeShort(Item.func_150891_b(stack.func_77973_b()));
        writeByte(stack.field_77994_a);
        writeShort(stack.func_77960_j());
        // The tag is always written here; the host writes the stack's tag only when its item is
        // damageable or shares its tag, and otherwise writes none.
        func_150786_a(stack.func_77978_p());
    }

    public ItemStack func_150791_c() throws IOException {
        short id = readShort();
        if (id < 0) return null;
        byte size = readByte();
        short damage = readShort();
        ItemStack stack = new ItemStack(Item.func_150899_d(id), size, damage);
        stack.field_77990_d = func_150793_b();
        return stack;
    }

    /** The compound's tag tree, or a lone 0 byte for none. */
    public void func_150786_a(NBTTagCompound tag) throws IOException {
        // For a null compound this writes one 0 byte, where the host writes the short -1.
        if (tag == null) {
            writeByte(0);
            return;
        }
        // From here the encoding is the stub's own: the type byte 10 and the uncompressed body,
        // with no root name. The host instead writes a short byte count followed by the compound
        // compressed with GZIP through CompressedStreamTools, so bytes from this stub and from the
        // host cannot be read by each other.
        writeByte(10);
        writeTag(tag);
    }

    public NBTTagCompound func_150793_b() throws IOException {
        // Reading mirrors the writer above: one type byte, no length and no decompression. The
        // host reads a short count (negative for null), decompresses, and tracks the bytes read
        // against a size limit; here only the depth check in readTag bounds the input.
        byte type = readByte();
        if (type == 0) return null;
        if (type != 10) throw new IOException("Root tag must be a named compound tag");
        return (NBTTagCompound) readTag(type, 0);
    }

    private void writeTag(NBTBase tag) throws IOException {
        switch (tag.func_74732_a()) {
            case 1 -> writeByte(((NBTTagByte) tag).func_150290_f());
            case 2 -> writeShort(((NBTTagShort) tag).func_150289_e());
            case 3 -> writeInt(((NBTTagInt) tag).func_150287_d());
            case 4 -> writeLong(((NBTTagLong) tag).func_150291_c());
            case 5 -> writeFloat(((NBTTagFloat) tag).func_150288_h());
            case 6 -> writeDouble(((NBTTagDouble) tag).func_150286_g());
            case 7 -> {
                byte[] data = ((NBTTagByteArray) tag).func_150292_c();
                writeInt(data.length);
                writeBytes(data);
            }
            // String tags, and compound keys below, are written as a var-int byte length and
            // standard UTF-8 through func_150785_a, which refuses more than 32767 bytes; the
            // host's NBT uses DataOutput.writeUTF, a two-byte length with modified UTF-8.
            case 8 -> func_150785_a(((NBTTagString) tag).func_150285_a_());
            case 9 -> {
                NBTTagList list = (NBTTagList) tag;
                writeByte(list.func_150303_d());
                writeInt(list.func_74745_c());
                // The list hands out compounds only, so its elements are taken from a copy.
                NBTTagList elements = (NBTTagList) list.func_74737_b();
                while (elements.func_74745_c() > 0) writeTag(elements.func_74744_a(0));
            }
            case 10 -> {
                NBTTagCompound compound = (NBTTagCompound) tag;
                for (String key : compound.func_150296_c()) {
                    NBTBase child = compound.func_74781_a(key);
                    writeByte(child.func_74732_a());
                    func_150785_a(key);
                    writeTag(child);
                }
                writeByte(0);
            }
            case 11 -> {
                int[] data = ((NBTTagIntArray) tag).func_150302_c();
                writeInt(data.length);
                for (int value : data) writeInt(value);
            }
            default -> throw new IOException("Unknown tag type " + tag.func_74732_a());
        }
    }

    private NBTBase readTag(byte type, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        switch (type) {
            case 1: return new NBTTagByte(readByte());
            case 2: return new NBTTagShort(readShort());
            case 3: return new NBTTagInt(readInt());
            case 4: return new NBTTagLong(readLong());
            case 5: return new NBTTagFloat(readFloat());
            case 6: return new NBTTagDouble(readDouble());
            case 7: {
                byte[] data = new byte[readInt()];
                readBytes(data);
                return new NBTTagByteArray(data);
            }
            // Read back with func_150789_c, so a string tag over 32767 characters throws an
            // IOException; the host's readUTF accepts up to 65535 encoded bytes.
            case 8: return new NBTTagString(func_150789_c(32767));
            case 9: {
                byte elementType = readByte();
                int size = readInt();
                // The list's element type comes only from appended elements, so an empty list read
                // here has type 0 whatever element type was sent; the host keeps the type byte it
                // read.
                NBTTagList list = new NBTTagList();
                for (int i = 0; i < size; i++) list.func_74742_a(readTag(elementType, depth + 1));
                return list;
            }
            case 10: {
                NBTTagCompound compound = new NBTTagCompound();
                byte childType;
                while ((childType = readByte()) != 0) {
                    String key = func_150789_c(32767);
                    compound.func_74782_a(key, readTag(childType, depth + 1));
                }
                return compound;
            }
            case 11: {
                int[] data = new int[readInt()];
                for (int i = 0; i < data.length; i++) data[i] = readInt();
                return new NBTTagIntArray(data);
            }
            default: throw new IOException("Unknown tag type " + type);
        }
    }

    @Override public int refCnt() { return field_150794_a.refCnt(); }
    @Override public boolean release() { return field_150794_a.release(); }
    @Override public boolean release(int decrement) { return field_150794_a.release(decrement); }
    @Override public int capacity() { return field_150794_a.capacity(); }
    @Override public ByteBuf capacity(int p0) { return field_150794_a.capacity(p0); }
    @Override public int maxCapacity() { return field_150794_a.maxCapacity(); }
    @Override public ByteBufAllocator alloc() { return field_150794_a.alloc(); }
    @Override public ByteOrder order() { return field_150794_a.order(); }
    @Override public ByteBuf order(ByteOrder p0) { return field_150794_a.order(p0); }
    @Override public ByteBuf unwrap() { return field_150794_a.unwrap(); }
    @Override public boolean isDirect() { return field_150794_a.isDirect(); }
    @Override public boolean isReadOnly() { return field_150794_a.isReadOnly(); }
    @Override public ByteBuf asReadOnly() { return field_150794_a.asReadOnly(); }
    @Override public int readerIndex() { return field_150794_a.readerIndex(); }
    @Override public ByteBuf readerIndex(int p0) { return field_150794_a.readerIndex(p0); }
    @Override public int writerIndex() { return field_150794_a.writerIndex(); }
    @Override public ByteBuf writerIndex(int p0) { return field_150794_a.writerIndex(p0); }
    @Override public ByteBuf setIndex(int p0, int p1) { return field_150794_a.setIndex(p0, p1); }
    @Override public int readableBytes() { return field_150794_a.readableBytes(); }
    @Override public int writableBytes() { return field_150794_a.writableBytes(); }
    @Override public int maxWritableBytes() { return field_150794_a.maxWritableBytes(); }
    @Override public boolean isReadable() { return field_150794_a.isReadable(); }
    @Override public boolean isReadable(int p0) { return field_150794_a.isReadable(p0); }
    @Override public boolean isWritable() { return field_150794_a.isWritable(); }
    @Override public boolean isWritable(int p0) { return field_150794_a.isWritable(p0); }
    @Override public ByteBuf clear() { return field_150794_a.clear(); }
    @Override public ByteBuf markReaderIndex() { return field_150794_a.markReaderIndex(); }
    @Override public ByteBuf resetReaderIndex() { return field_150794_a.resetReaderIndex(); }
    @Override public ByteBuf markWriterIndex() { return field_150794_a.markWriterIndex(); }
    @Override public ByteBuf resetWriterIndex() { return field_150794_a.resetWriterIndex(); }
    @Override public ByteBuf discardReadBytes() { return field_150794_a.discardReadBytes(); }
    @Override public ByteBuf discardSomeReadBytes() { return field_150794_a.discardSomeReadBytes(); }
    @Override public ByteBuf ensureWritable(int p0) { return field_150794_a.ensureWritable(p0); }
    @Override public int ensureWritable(int p0, boolean p1) { return field_150794_a.ensureWritable(p0, p1); }
    @Override public boolean getBoolean(int p0) { return field_150794_a.getBoolean(p0); }
    @Override public byte getByte(int p0) { return field_150794_a.getByte(p0); }
    @Override public short getUnsignedByte(int p0) { return field_150794_a.getUnsignedByte(p0); }
    @Override public short getShort(int p0) { return field_150794_a.getShort(p0); }
    @Override public short getShortLE(int p0) { return field_150794_a.getShortLE(p0); }
    @Override public int getUnsignedShort(int p0) { return field_150794_a.getUnsignedShort(p0); }
    @Override public int getUnsignedShortLE(int p0) { return field_150794_a.getUnsignedShortLE(p0); }
    @Override public int getMedium(int p0) { return field_150794_a.getMedium(p0); }
    @Override public int getMediumLE(int p0) { return field_150794_a.getMediumLE(p0); }
    @Override public int getUnsignedMedium(int p0) { return field_150794_a.getUnsignedMedium(p0); }
    @Override public int getUnsignedMediumLE(int p0) { return field_150794_a.getUnsignedMediumLE(p0); }
    @Override public int getInt(int p0) { return field_150794_a.getInt(p0); }
    @Override public int getIntLE(int p0) { return field_150794_a.getIntLE(p0); }
    @Override public long getUnsignedInt(int p0) { return field_150794_a.getUnsignedInt(p0); }
    @Override public long getUnsignedIntLE(int p0) { return field_150794_a.getUnsignedIntLE(p0); }
    @Override public long getLong(int p0) { return field_150794_a.getLong(p0); }
    @Override public long getLongLE(int p0) { return field_150794_a.getLongLE(p0); }
    @Override public char getChar(int p0) { return field_150794_a.getChar(p0); }
    @Override public float getFloat(int p0) { return field_150794_a.getFloat(p0); }
    @Override public double getDouble(int p0) { return field_150794_a.getDouble(p0); }
    @Override public ByteBuf getBytes(int p0, ByteBuf p1) { return field_150794_a.getBytes(p0, p1); }
    @Override public ByteBuf getBytes(int p0, ByteBuf p1, int p2) { return field_150794_a.getBytes(p0, p1, p2); }
    @Override public ByteBuf getBytes(int p0, ByteBuf p1, int p2, int p3) { return field_150794_a.getBytes(p0, p1, p2, p3); }
    @Override public ByteBuf getBytes(int p0, byte[] p1) { return field_150794_a.getBytes(p0, p1); }
    @Override public ByteBuf getBytes(int p0, byte[] p1, int p2, int p3) { return field_150794_a.getBytes(p0, p1, p2, p3); }
    @Override public ByteBuf getBytes(int p0, ByteBuffer p1) { return field_150794_a.getBytes(p0, p1); }
    @Override public ByteBuf getBytes(int p0, OutputStream p1, int p2) throws IOException { return field_150794_a.getBytes(p0, p1, p2); }
    @Override public int getBytes(int p0, GatheringByteChannel p1, int p2) throws IOException { return field_150794_a.getBytes(p0, p1, p2); }
    @Override public int getBytes(int p0, FileChannel p1, long p2, int p3) throws IOException { return field_150794_a.getBytes(p0, p1, p2, p3); }
    @Override public CharSequence getCharSequence(int p0, int p1, Charset p2) { return field_150794_a.getCharSequence(p0, p1, p2); }
    @Override public ByteBuf setBoolean(int p0, boolean p1) { return field_150794_a.setBoolean(p0, p1); }
    @Override public ByteBuf setByte(int p0, int p1) { return field_150794_a.setByte(p0, p1); }
    @Override public ByteBuf setShort(int p0, int p1) { return field_150794_a.setShort(p0, p1); }
    @Override public ByteBuf setShortLE(int p0, int p1) { return field_150794_a.setShortLE(p0, p1); }
    @Override public ByteBuf setMedium(int p0, int p1) { return field_150794_a.setMedium(p0, p1); }
    @Override public ByteBuf setMediumLE(int p0, int p1) { return field_150794_a.setMediumLE(p0, p1); }
    @Override public ByteBuf setInt(int p0, int p1) { return field_150794_a.setInt(p0, p1); }
    @Override public ByteBuf setIntLE(int p0, int p1) { return field_150794_a.setIntLE(p0, p1); }
    @Override public ByteBuf setLong(int p0, long p1) { return field_150794_a.setLong(p0, p1); }
    @Override public ByteBuf setLongLE(int p0, long p1) { return field_150794_a.setLongLE(p0, p1); }
    @Override public ByteBuf setChar(int p0, int p1) { return field_150794_a.setChar(p0, p1); }
    @Override public ByteBuf setFloat(int p0, float p1) { return field_150794_a.setFloat(p0, p1); }
    @Override public ByteBuf setDouble(int p0, double p1) { return field_150794_a.setDouble(p0, p1); }
    @Override public ByteBuf setBytes(int p0, ByteBuf p1) { return field_150794_a.setBytes(p0, p1); }
    @Override public ByteBuf setBytes(int p0, ByteBuf p1, int p2) { return field_150794_a.setBytes(p0, p1, p2); }
    @Override public ByteBuf setBytes(int p0, ByteBuf p1, int p2, int p3) { return field_150794_a.setBytes(p0, p1, p2, p3); }
    @Override public ByteBuf setBytes(int p0, byte[] p1) { return field_150794_a.setBytes(p0, p1); }
    @Override public ByteBuf setBytes(int p0, byte[] p1, int p2, int p3) { return field_150794_a.setBytes(p0, p1, p2, p3); }
    @Override public ByteBuf setBytes(int p0, ByteBuffer p1) { return field_150794_a.setBytes(p0, p1); }
    @Override public int setBytes(int p0, InputStream p1, int p2) throws IOException { return field_150794_a.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, ScatteringByteChannel p1, int p2) throws IOException { return field_150794_a.setBytes(p0, p1, p2); }
    @Override public int setBytes(int p0, FileChannel p1, long p2, int p3) throws IOException { return field_150794_a.setBytes(p0, p1, p2, p3); }
    @Override public ByteBuf setZero(int p0, int p1) { return field_150794_a.setZero(p0, p1); }
    @Override public int setCharSequence(int p0, CharSequence p1, Charset p2) { return field_150794_a.setCharSequence(p0, p1, p2); }
    @Override public boolean readBoolean() { return field_150794_a.readBoolean(); }
    @Override public byte readByte() { return field_150794_a.readByte(); }
    @Override public short readUnsignedByte() { return field_150794_a.readUnsignedByte(); }
    @Override public short readShort() { return field_150794_a.readShort(); }
    @Override public short readShortLE() { return field_150794_a.readShortLE(); }
    @Override public int readUnsignedShort() { return field_150794_a.readUnsignedShort(); }
    @Override public int readUnsignedShortLE() { return field_150794_a.readUnsignedShortLE(); }
    @Override public int readMedium() { return field_150794_a.readMedium(); }
    @Override public int readMediumLE() { return field_150794_a.readMediumLE(); }
    @Override public int readUnsignedMedium() { return field_150794_a.readUnsignedMedium(); }
    @Override public int readUnsignedMediumLE() { return field_150794_a.readUnsignedMediumLE(); }
    @Override public int readInt() { return field_150794_a.readInt(); }
    @Override public int readIntLE() { return field_150794_a.readIntLE(); }
    @Override public long readUnsignedInt() { return field_150794_a.readUnsignedInt(); }
    @Override public long readUnsignedIntLE() { return field_150794_a.readUnsignedIntLE(); }
    @Override public long readLong() { return field_150794_a.readLong(); }
    @Override public long readLongLE() { return field_150794_a.readLongLE(); }
    @Override public char readChar() { return field_150794_a.readChar(); }
    @Override public float readFloat() { return field_150794_a.readFloat(); }
    @Override public double readDouble() { return field_150794_a.readDouble(); }
    @Override public ByteBuf readBytes(int p0) { return field_150794_a.readBytes(p0); }
    @Override public ByteBuf readSlice(int p0) { return field_150794_a.readSlice(p0); }
    @Override public ByteBuf readRetainedSlice(int p0) { return field_150794_a.readRetainedSlice(p0); }
    @Override public ByteBuf readBytes(ByteBuf p0) { return field_150794_a.readBytes(p0); }
    @Override public ByteBuf readBytes(ByteBuf p0, int p1) { return field_150794_a.readBytes(p0, p1); }
    @Override public ByteBuf readBytes(ByteBuf p0, int p1, int p2) { return field_150794_a.readBytes(p0, p1, p2); }
    @Override public ByteBuf readBytes(byte[] p0) { return field_150794_a.readBytes(p0); }
    @Override public ByteBuf readBytes(byte[] p0, int p1, int p2) { return field_150794_a.readBytes(p0, p1, p2); }
    @Override public ByteBuf readBytes(ByteBuffer p0) { return field_150794_a.readBytes(p0); }
    @Override public ByteBuf readBytes(OutputStream p0, int p1) throws IOException { return field_150794_a.readBytes(p0, p1); }
    @Override public int readBytes(GatheringByteChannel p0, int p1) throws IOException { return field_150794_a.readBytes(p0, p1); }
    @Override public CharSequence readCharSequence(int p0, Charset p1) { return field_150794_a.readCharSequence(p0, p1); }
    @Override public int readBytes(FileChannel p0, long p1, int p2) throws IOException { return field_150794_a.readBytes(p0, p1, p2); }
    @Override public ByteBuf skipBytes(int p0) { return field_150794_a.skipBytes(p0); }
    @Override public ByteBuf writeBoolean(boolean p0) { return field_150794_a.writeBoolean(p0); }
    @Override public ByteBuf writeByte(int p0) { return field_150794_a.writeByte(p0); }
    @Override public ByteBuf writeShort(int p0) { return field_150794_a.writeShort(p0); }
    @Override public ByteBuf writeShortLE(int p0) { return field_150794_a.writeShortLE(p0); }
    @Override public ByteBuf writeMedium(int p0) { return field_150794_a.writeMedium(p0); }
    @Override public ByteBuf writeMediumLE(int p0) { return field_150794_a.writeMediumLE(p0); }
    @Override public ByteBuf writeInt(int p0) { return field_150794_a.writeInt(p0); }
    @Override public ByteBuf writeIntLE(int p0) { return field_150794_a.writeIntLE(p0); }
    @Override public ByteBuf writeLong(long p0) { return field_150794_a.writeLong(p0); }
    @Override public ByteBuf writeLongLE(long p0) { return field_150794_a.writeLongLE(p0); }
    @Override public ByteBuf writeChar(int p0) { return field_150794_a.writeChar(p0); }
    @Override public ByteBuf writeFloat(float p0) { return field_150794_a.writeFloat(p0); }
    @Override public ByteBuf writeDouble(double p0) { return field_150794_a.writeDouble(p0); }
    @Override public ByteBuf writeBytes(ByteBuf p0) { return field_150794_a.writeBytes(p0); }
    @Override public ByteBuf writeBytes(ByteBuf p0, int p1) { return field_150794_a.writeBytes(p0, p1); }
    @Override public ByteBuf writeBytes(ByteBuf p0, int p1, int p2) { return field_150794_a.writeBytes(p0, p1, p2); }
    @Override public ByteBuf writeBytes(byte[] p0) { return field_150794_a.writeBytes(p0); }
    @Override public ByteBuf writeBytes(byte[] p0, int p1, int p2) { return field_150794_a.writeBytes(p0, p1, p2); }
    @Override public ByteBuf writeBytes(ByteBuffer p0) { return field_150794_a.writeBytes(p0); }
    @Override public int writeBytes(InputStream p0, int p1) throws IOException { return field_150794_a.writeBytes(p0, p1); }
    @Override public int writeBytes(ScatteringByteChannel p0, int p1) throws IOException { return field_150794_a.writeBytes(p0, p1); }
    @Override public int writeBytes(FileChannel p0, long p1, int p2) throws IOException { return field_150794_a.writeBytes(p0, p1, p2); }
    @Override public ByteBuf writeZero(int p0) { return field_150794_a.writeZero(p0); }
    @Override public int writeCharSequence(CharSequence p0, Charset p1) { return field_150794_a.writeCharSequence(p0, p1); }
    @Override public int indexOf(int p0, int p1, byte p2) { return field_150794_a.indexOf(p0, p1, p2); }
    @Override public int bytesBefore(byte p0) { return field_150794_a.bytesBefore(p0); }
    @Override public int bytesBefore(int p0, byte p1) { return field_150794_a.bytesBefore(p0, p1); }
    @Override public int bytesBefore(int p0, int p1, byte p2) { return field_150794_a.bytesBefore(p0, p1, p2); }
    @Override public int forEachByte(io.netty.util.ByteProcessor p0) { return field_150794_a.forEachByte(p0); }
    @Override public int forEachByte(int p0, int p1, io.netty.util.ByteProcessor p2) { return field_150794_a.forEachByte(p0, p1, p2); }
    @Override public int forEachByteDesc(io.netty.util.ByteProcessor p0) { return field_150794_a.forEachByteDesc(p0); }
    @Override public int forEachByteDesc(int p0, int p1, io.netty.util.ByteProcessor p2) { return field_150794_a.forEachByteDesc(p0, p1, p2); }
    @Override public ByteBuf copy() { return field_150794_a.copy(); }
    @Override public ByteBuf copy(int p0, int p1) { return field_150794_a.copy(p0, p1); }
    @Override public ByteBuf slice() { return field_150794_a.slice(); }
    @Override public ByteBuf retainedSlice() { return field_150794_a.retainedSlice(); }
    @Override public ByteBuf slice(int p0, int p1) { return field_150794_a.slice(p0, p1); }
    @Override public ByteBuf retainedSlice(int p0, int p1) { return field_150794_a.retainedSlice(p0, p1); }
    @Override public ByteBuf duplicate() { return field_150794_a.duplicate(); }
    @Override public ByteBuf retainedDuplicate() { return field_150794_a.retainedDuplicate(); }
    @Override public int nioBufferCount() { return field_150794_a.nioBufferCount(); }
    @Override public ByteBuffer nioBuffer() { return field_150794_a.nioBuffer(); }
    @Override public ByteBuffer nioBuffer(int p0, int p1) { return field_150794_a.nioBuffer(p0, p1); }
    @Override public ByteBuffer internalNioBuffer(int p0, int p1) { return field_150794_a.internalNioBuffer(p0, p1); }
    @Override public ByteBuffer[] nioBuffers() { return field_150794_a.nioBuffers(); }
    @Override public ByteBuffer[] nioBuffers(int p0, int p1) { return field_150794_a.nioBuffers(p0, p1); }
    @Override public boolean hasArray() { return field_150794_a.hasArray(); }
    @Override public byte[] array() { return field_150794_a.array(); }
    @Override public int arrayOffset() { return field_150794_a.arrayOffset(); }
    @Override public boolean hasMemoryAddress() { return field_150794_a.hasMemoryAddress(); }
    @Override public long memoryAddress() { return field_150794_a.memoryAddress(); }
    @Override public String toString(Charset p0) { return field_150794_a.toString(p0); }
    @Override public String toString(int p0, int p1, Charset p2) { return field_150794_a.toString(p0, p1, p2); }
    @Override public int hashCode() { return field_150794_a.hashCode(); }
    @Override public boolean equals(Object p0) { return field_150794_a.equals(p0); }
    @Override public int compareTo(ByteBuf p0) { return field_150794_a.compareTo(p0); }
    @Override public String toString() { return field_150794_a.toString(); }
    @Override public ByteBuf retain(int p0) { return field_150794_a.retain(p0); }
    @Override public ByteBuf retain() { return field_150794_a.retain(); }
    @Override public ByteBuf touch() { return field_150794_a.touch(); }
    @Override public ByteBuf touch(Object p0) { return field_150794_a.touch(p0); }
}
