package org.mtr.core.data;

/** Stand-in for MTR's vehicle car. */
public record VehicleCar(double getLength, double getWidth) {}
