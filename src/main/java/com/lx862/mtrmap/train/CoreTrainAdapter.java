/*
 * Turns one simulator's state into a Capture: a TrainSnapshot.Frame with one Pose per vehicle,
 * plus the Definitions that frame refers to, keyed by ids that stay the same from capture to
 * capture.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.mapdata.MapCar;
import com.lx862.mtrmap.mixin.SidingAccessorMixin;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mtr.core.data.Siding;
import org.mtr.core.data.Vehicle;
import org.mtr.core.simulation.Simulator;
import org.mtr.core.tool.Vector;

/** Reads every vehicle of MTR's simulator into frames numbered 1, 2, 3, … */
final class CoreTrainAdapter {
    /**
     * definitions holds only the ids used by this frame, not every id handed out so far.
     */
    record Capture(TrainSnapshot.Frame frame, Map<Integer, TrainSnapshot.Definition> definitions) {}
    /** Definition ids by car widths, stable while the adapter lives. */
    private final Map<TrainSnapshot.Definition, Integer> ids = new HashMap<>();
    private long sequence;

    /** Runs on the simulator's thread; captureMillis is System.nanoTime() in ms. */
    Capture capture(Simulator simulator) {
        List<TrainSnapshot.Pose> trains = new ArrayList<>(); Map<Integer, TrainSnapshot.Definition> used = new HashMap<>();
        // Every vehicle of every siding in this simulator goes into the frame, reached through the
        // SidingAccessorMixin cast.
        for (Siding siding : simulator.sidings) for (Vehicle vehicle : ((SidingAccessorMixin) siding).getVehicles()) {
            DoubleArrayList widths = new DoubleArrayList(), ends = new DoubleArrayList();
            vehicle.getVehicleCarsAndPositions().forEach(pair -> { MapCar car = MapCar.of(pair); widths.add(car.width()); ends.addAll(DoubleArrayList.wrap(new double[] {car.frontX(), car.frontZ(), car.backX(), car.backZ()})); });
            // A new width list gets ids.size() + 1, read before the put, so ids run 1, 2, 3. A
            // second train with widths 3.0, 3.0 reuses the first one's id, because Definition
            // compares its lists by content.
            TrainSnapshot.Definition definition = new TrainSnapshot.Definition(widths); int id = ids.computeIfAbsent(definition, ignored -> ids.size() + 1); used.put(id, definition);
            Vector head = vehicle.getHeadPosition(); trains.add(new TrainSnapshot.Pose(vehicle.getId(), id, head.x(), head.y(), head.z(), ends.toDoubleArray()));
        }
        // sequence grows by one per capture, so the first frame is 1, which is never below the 0
        // that TrainAnchorBuffer reports when it holds none.
        return new Capture(new TrainSnapshot.Frame(++sequence, System.nanoTime() / 1_000_000L, trains), used);
    }
}
