/*
 * The data passed from the server's capture through the codec to the client's buffer: a Frame of
 * Poses, plus width lists that trains share by id.
 */
package com.lx862.mtrmap.train;

import java.util.List;

public final class TrainSnapshot {
    private TrainSnapshot() {}
    public record Frame(long sequence, long captureMillis, List<Pose> trains) {}
    /** A train: the vehicle's id, its definition's id, its head position and, four a car, front x, front z, back x, back z. */
    public static final class Pose {
        public final long id; public final int definition; public final double x, y, z; public final double[] ends;
        /**
         * ends is kept as given, not copied, so a later change to the array changes the pose.
         */
        public Pose(long id, int definition, double x, double y, double z, double[] ends) { this.id = id; this.definition = definition; this.x = x; this.y = y; this.z = z; this.ends = ends; }
        /** 0 when the train could not be located. */
        public int cars() { return ends.length / 4; }
    }
    /** Per car its width; trains with the same widths share one definition. */
    public record Definition(List<Double> widths) {}
    public record NamedDefinition(int id, Definition definition) {}
}
