/*
 * Encodes frames and definition lists into big-endian arrays of exact size and decodes them back;
 * any mismatch while decoding ends in a RuntimeException.
 */
package com.lx862.mtrmap.train;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/** Frames and definition lists in a plain binary form; decoding refuses truncated, oversized or trailing input. */
public final class TrainFrameCodec {
    private TrainFrameCodec() {}

    public static byte[] frame(TrainSnapshot.Frame frame) {
        // The header is 20 bytes (sequence, captureMillis, train count). Each train takes 40 (id
        // 8, definition 4, x, y, z 24, car count 4) plus 8 per end, so the test's two trains give
        // 20 + 104 + 40 = 164.
        ByteBuffer out = ByteBuffer.allocate(20 + frame.trains().stream().mapToInt(pose -> 40 + pose.ends.length * 8).sum()).putLong(frame.sequence()).putLong(frame.captureMillis()).putInt(frame.trains().size());
        for (TrainSnapshot.Pose pose : frame.trains()) {
            out.putLong(pose.id).putInt(pose.definition).putDouble(pose.x).putDouble(pose.y).putDouble(pose.z).putInt(pose.cars());
            for (double end : pose.ends) out.putDouble(end);
        }
        return out.array();
    }

    public static TrainSnapshot.Frame frame(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data); long sequence = in.getLong(), captureMillis = in.getLong(); List<TrainSnapshot.Pose> trains = new ArrayList<>();
        // Java evaluates the arguments left to right, so the fields come off in the order they
        // were written; each car is four doubles, hence the 32-byte minimum and count * 4.
        for (int i = count(in, 40); i > 0; i--) trains.add(new TrainSnapshot.Pose(in.getLong(), in.getInt(), in.getDouble(), in.getDouble(), in.getDouble(), doubles(in, count(in, 32) * 4)));
        return end(in, new TrainSnapshot.Frame(sequence, captureMillis, trains));
    }

    public static byte[] definitions(List<TrainSnapshot.NamedDefinition> definitions) {
        // The list size takes 4 bytes, then each definition takes 8 for its id and width count
        // plus 8 per width.
        ByteBuffer out = ByteBuffer.allocate(4 + definitions.stream().mapToInt(named -> 8 + named.definition().widths().size() * 8).sum()).putInt(definitions.size());
        for (TrainSnapshot.NamedDefinition named : definitions) {
            out.putInt(named.id()).putInt(named.definition().widths().size());
            for (double width : named.definition().widths()) out.putDouble(width);
        }
        return out.array();
    }

    public static List<TrainSnapshot.NamedDefinition> definitions(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data); List<TrainSnapshot.NamedDefinition> definitions = new ArrayList<>();
        for (int i = count(in, 8); i > 0; i--) definitions.add(new TrainSnapshot.NamedDefinition(in.getInt(), new TrainSnapshot.Definition(DoubleArrayList.wrap(doubles(in, count(in, 8))))));
        return end(in, definitions);
    }

    /** Several encoded definition lists as one. */
    public static byte[] mergeDefinitions(List<byte[]> encoded) throws IOException {
        List<TrainSnapshot.NamedDefinition> definitions = new ArrayList<>();
        // Ids are not merged: an id found in two lists appears twice, and TrainAnchorBuffer.define
        // keeps the later one.
        for (byte[] data : encoded) definitions.addAll(definitions(data));
        return definitions(definitions);
    }

    /** A count of items of at least minBytes (a train 40, a car 32) that fit in what is left. */
    private static int count(ByteBuffer in, int minBytes) {
        int count = in.getInt();
        // Dividing what is left by minBytes rejects a count the remaining bytes cannot hold before
        // any array is made, so values.length * 8 never exceeds what is left.
        if (count < 0 || count > in.remaining() / minBytes) throw new IllegalArgumentException("Oversized train data");
        return count;
    }
    private static double[] doubles(ByteBuffer in, int count) {
        double[] values = new double[count];
        // asDoubleBuffer reads from the current position without moving it, so the position is
        // advanced by hand, 8 bytes a value.
        in.asDoubleBuffer().get(values); in.position(in.position() + count * 8);
        return values;
    }
    private static <T> T end(ByteBuffer in, T value) {
        if (in.hasRemaining()) throw new IllegalArgumentException("Trailing train data");
        return value;
    }
}
