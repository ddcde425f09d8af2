/*
 * A STATUS message whose five fields the buffer constructor reads in the order write puts them;
 * code picks the client's reaction as the record's comment lists, and message carries text.
 */
package com.lx862.mtrmap.network;

import java.util.UUID;

import net.minecraft.class_2540;

/** Server to client: code 0 accepted, 1 refused or dropped (subscribe again), 2 failing (keep the last frame). */
public record TrainStreamStatus(long generation, String dimension, UUID epoch, int code, String message) {
    public TrainStreamStatus(class_2540 buf) { this(buf.readLong(), buf.method_19772(), buf.method_10790(), buf.readInt(), buf.method_19772()); }
    public class_2540 write(class_2540 buf) { buf.writeLong(generation); buf.method_10814(dimension); buf.method_10797(epoch); buf.writeInt(code); buf.method_10814(message); return buf; }
}
