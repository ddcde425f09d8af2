/*
 * Three fields on the REQUEST channel, read back by the buffer constructor in the order write puts
 * them: generation, dimension, active.
 */
package com.lx862.mtrmap.network;

import net.minecraft.class_2540;

/** Client to server: subscribe, renew or (active false) cancel. */
public record TrainStreamRequest(long generation, String dimension, boolean active) {
    public TrainStreamRequest(class_2540 buf) { this(buf.readLong(), buf.method_19772(), buf.readBoolean()); }
    public class_2540 write(class_2540 buf) { buf.writeLong(generation); buf.method_10814(dimension); buf.writeBoolean(active); return buf; }
}
