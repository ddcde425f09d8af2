/*
 * Collects a transfer's parts by index until all count of them have come, then joins them in index
 * order.
 */
package com.lx862.mtrmap.train;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** The chunks of one transfer, in any order. */
final class TrainFrameAssembly {
    final long createdNanos; private final int count, totalBytes; private final Map<Integer, byte[]> parts = new HashMap<>();

    TrainFrameAssembly(int count, int totalBytes, long createdNanos) { this.count = count; this.totalBytes = totalBytes; this.createdNanos = createdNanos; }

    /** True once every part has come. */
    boolean add(int index, int count, int totalBytes, byte[] data) {
        // A part that disagrees on count or totalBytes, is out of range, or repeats an index
        // throws before anything is stored, so the parts already held stay intact.
        if (count != this.count || totalBytes != this.totalBytes || index < 0 || index >= count || parts.putIfAbsent(index, data) != null) throw new IllegalArgumentException("Train chunk disagrees with its transfer");
        return parts.size() == count;
    }

    /**
     * Call only after add returned true, since a missing index would hand writeBytes a null.
     */
    byte[] assemble() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) bytes.writeBytes(parts.get(i));
        return bytes.toByteArray();
    }
}
