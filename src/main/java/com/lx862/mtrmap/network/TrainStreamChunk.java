/*
 * One slice of an encoded definitions list or frame, tagged with generation, dimension, epoch,
 * sequence and sample age; index, count and totalBytes place the slice within its transfer.
 */
package com.lx862.mtrmap.network;

import java.util.UUID;

import net.minecraft.class_2540;

/** Server to client: part index of count of a message, kind 0 for definitions and 1 for a frame. */
public record TrainStreamChunk(long generation, String dimension, UUID epoch, long sequence, long sampleAgeMillis, byte kind, int index, int count, int totalBytes, byte[] data) {
    public TrainStreamChunk(class_2540 buf) {
        // Fields are read in exactly the order write puts them, so changing one side alone
        // misreads every field after the change.
        this(buf.readLong(), buf.method_19772(), buf.method_10790(), buf.readLong(), buf.readLong(), buf.readByte(), buf.readInt(), buf.readInt(), buf.readInt(), buf.method_10795());
    }
    public class_2540 write(class_2540 buf) {
        buf.writeLong(generation); buf.method_10814(dimension); buf.method_10797(epoch); buf.writeLong(sequence); buf.writeLong(sampleAgeMillis);
        buf.writeByte(kind); buf.writeInt(index); buf.writeInt(count); buf.writeInt(totalBytes); buf.method_10813(data); return buf;
    }
}
