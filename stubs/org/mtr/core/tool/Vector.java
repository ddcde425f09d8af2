package org.mtr.core.tool;

/** Stand-in for MTR's vector. */
public record Vector(double x, double y, double z) {}
