/*
 * Keeps the definitions and the latest two frames on the client. accept stores a newer frame and
 * its timing; cars blends each located train from its previous pose to the new one, culls it to
 * the view and returns MapCars.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.mapdata.MapCar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The client's store. Cars move from the previous frame's positions to the newest over the time between the samples. */
final class TrainAnchorBuffer {
    private final Map<Integer, TrainSnapshot.Definition> definitions = new HashMap<>();
    /**
     * The poses of the frame before the held one, by vehicle id, used as the starting points of
     * the movement.
     */
    private final Map<Long, TrainSnapshot.Pose> previous = new HashMap<>();
    private TrainSnapshot.Frame frame;
    /** interval: from the sample before to the newest. */
    private long sampleNanos, acceptedNanos, interval;

    void define(List<TrainSnapshot.NamedDefinition> list) { list.forEach(named -> definitions.put(named.id(), named.definition())); }

    /** Keeps only a frame newer than the one held, sampled ageNanos before nowNanos. */
    boolean accept(TrainSnapshot.Frame newer, long nowNanos, long ageNanos) {
        // Equal sequences are refused too, so a repeated frame neither restarts the movement nor
        // shifts the timing.
        if (newer.sequence() <= sequence()) return false;
        previous.clear(); if (frame != null) frame.trains().forEach(pose -> previous.put(pose.id, pose));
        // The sample time is now minus its age, and interval is the gap to the last sample (0 for
        // the first frame). Frames taken at 0 and 500 ms, the second received with age 0 at 500
        // ms, give an interval of 500 ms.
        interval = frame == null ? 0 : nowNanos - ageNanos - sampleNanos; sampleNanos = nowNanos - ageNanos; acceptedNanos = nowNanos; frame = newer;
        return true;
    }

    long sequence() { return frame == null ? 0 : frame.sequence(); }
    int trains() { return frame == null ? 0 : frame.trains().size(); }
    int unlocatable() { return frame == null ? 0 : (int) frame.trains().stream().filter(pose -> !located(pose)).count(); }
    /**
     * A pose with no cars, with a definition not yet given to define, or whose width count differs
     * from its car count is left out of cars and counted by unlocatable.
     */
    private boolean located(TrainSnapshot.Pose pose) { TrainSnapshot.Definition definition = definitions.get(pose.definition); return pose.cars() > 0 && definition != null && definition.widths().size() == pose.cars(); }
    long ageNanos(long now) { return now - sampleNanos; }
    boolean slow() { return interval > 1_000_000_000L; }
    /** At most 1 s. */
    boolean animating(long now) { return now - acceptedNanos < Math.min(interval, 1_000_000_000L); }

    /** The located cars at now that touch the view widened by 8 px, which is 8 / scale blocks. */
    List<MapCar> cars(long now, double minX, double minZ, double maxX, double maxZ, double scale) {
        List<MapCar> cars = new ArrayList<>(); if (frame == null) return cars;
        // Movement lasts the sample gap, at most 1 s, then holds at the newest frame. With
        // interval 0, animating is false, so the division is never by zero. For example, 250 ms
        // into a 500 ms gap gives 0.5.
        double progress = animating(now) ? (now - acceptedNanos) / (double) Math.min(interval, 1_000_000_000L) : 1;
        for (TrainSnapshot.Pose pose : frame.trains()) if (located(pose)) {
            // A train missing from the previous frame, or whose car count changed, starts at its
            // own pose and so does not move.
            TrainSnapshot.Pose from = previous.getOrDefault(pose.id, pose); double[] ends = new double[4]; if (from.cars() != pose.cars()) from = pose;
            for (int car = 0; car < pose.cars(); car++) {
                for (int i = 0; i < 4; i++) ends[i] = from.ends[car * 4 + i] + (pose.ends[car * 4 + i] - from.ends[car * 4 + i]) * progress;
                MapCar located = new MapCar(ends[0], ends[1], ends[2], ends[3], definitions.get(pose.definition).widths().get(car)); double[] box = located.box(8 / scale);
                if (box[2] >= minX && box[0] <= maxX && box[3] >= minZ && box[1] <= maxZ) cars.add(located);
            }
        }
        return cars;
    }

    /**
     * Resets to the state of a new buffer, so the next frame of any sequence above 0 is accepted.
     */
    void clear() { definitions.clear(); previous.clear(); frame = null; sampleNanos = acceptedNanos = interval = 0; }
}
