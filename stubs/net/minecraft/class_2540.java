package net.minecraft;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.nio.ByteBuffer;
import java.util.*;

/** Stand-in for Minecraft's PacketByteBuf, of at most 1 MiB. */
public class class_2540 {
    private final ByteBuffer data = ByteBuffer.allocate(1 << 20); private int reader;
    /**
     * Reading past written data yields zeros here, not Netty's exception.
     */
    private int take(int size) { return (reader += size) - size; }
    public void writeLong(long value) { data.putLong(value); }
    public void writeInt(int value) { data.putInt(value); }
    public void writeByte(int value) { data.put((byte) value); }
    public void writeBoolean(boolean value) { writeByte(value ? 1 : 0); }
    public void method_10814(String value) { method_10813(value.getBytes(UTF_8)); }
    public void method_10797(UUID value) { writeLong(value.getMostSignificantBits()); writeLong(value.getLeastSignificantBits()); }
    /**
     * The length is a plain four-byte int, not a VarInt, and no maximum is checked.
     */
    public void method_10813(byte[] value) { writeInt(value.length); data.put(value); }
    public long readLong() { return data.getLong(take(8)); }
    public int readInt() { return data.getInt(take(4)); }
    public byte readByte() { return data.get(take(1)); }
    public boolean readBoolean() { return readByte() != 0; }
    public String method_19772() { return new String(method_10795(), UTF_8); }
    public UUID method_10790() { return new UUID(readLong(), readLong()); }
    public byte[] method_10795() { int length = readInt(); return Arrays.copyOfRange(data.array(), take(length), reader); }
}
