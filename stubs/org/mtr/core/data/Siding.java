package org.mtr.core.data;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;

/** Stand-in for MTR's siding and the vehicles it sent out. */
public class Siding {
    private final ObjectArraySet<Vehicle> vehicles;
    public Siding(Vehicle... vehicles) { this.vehicles = new ObjectArraySet<>(vehicles); }
}
