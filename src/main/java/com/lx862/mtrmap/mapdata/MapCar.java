/*
 * A car's two ends and width in world x and z, built from MTR's bogie positions and grown into an
 * axis-aligned box for culling and drawing.
 */
package com.lx862.mtrmap.mapdata;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;
import org.mtr.core.data.VehicleCar;
import org.mtr.core.tool.Vector;

/** One car on the map, in world blocks. */
public record MapCar(double frontX, double frontZ, double backX, double backZ, double width) {
    /** Ends from the first and last bogie pair. */
    public static MapCar of(ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>> car) {
        // The list needs at least one pair, or get(0) throws.
        Vector front = car.right().get(0).left(), back = car.right().get(car.right().size() - 1).right();
        return new MapCar(front.x(), front.z(), back.x(), back.z(), car.left().getWidth());
    }
    /** Min x, min z, max x and max z of the car's footprint, grown by margin. */
    public double[] box(double margin) {
        // Half the width on both axes covers the car at any heading, since its sides lie at most
        // width / 2 from the line between the ends in x and in z. For example, ends (200, 0) and
        // (180, 0) with width 3 and margin 8 give 170.5, -9.5, 209.5, 9.5.
        double reach = width / 2 + margin;
        return new double[] {Math.min(frontX, backX) - reach, Math.min(frontZ, backZ) - reach, Math.max(frontX, backX) + reach, Math.max(frontZ, backZ) + reach};
    }
}
