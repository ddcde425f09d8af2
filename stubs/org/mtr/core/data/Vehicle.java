package org.mtr.core.data;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectObjectImmutablePair;
import org.mtr.core.tool.Vector;

/** Stand-in for MTR's vehicle: on a straight line, its cars end to end behind its head, a bogie pair at their ends. */
public class Vehicle {
    private final long id, start = System.nanoTime(); private final double headingX, headingZ, speed; private final ObjectArrayList<VehicleCar> cars; private final Vector head;
    /** heading in degrees clockwise from north, speed in blocks a second. */
    public Vehicle(long id, Vector head, double heading, double speed, ObjectArrayList<VehicleCar> cars) {
        this.id = id; this.head = head; headingX = Math.sin(Math.toRadians(heading)); headingZ = -Math.cos(Math.toRadians(heading)); this.speed = speed; this.cars = cars;
    }
    public long getId() { return id; }
    public Vector getHeadPosition() { return back(0); }
    public ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>>> getVehicleCarsAndPositions() {
        var result = new ObjectArrayList<ObjectObjectImmutablePair<VehicleCar, ObjectArrayList<ObjectObjectImmutablePair<Vector, Vector>>>>(); double behind = 0;
        for (VehicleCar car : cars) result.add(new ObjectObjectImmutablePair<>(car, ObjectArrayList.of(new ObjectObjectImmutablePair<>(back(behind), back(behind += car.getLength())))));
        return result;
    }
    /**
     * Positions advance with time since construction even when no simulator ticks: at speed 10,
     * two seconds later every point is 20 blocks further along the heading.
     */
    private Vector back(double distance) { distance -= speed * (System.nanoTime() - start) / 1e9; return new Vector(head.x() - headingX * distance, head.y(), head.z() - headingZ * distance); }
}
