package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity. */
public record class_746(double method_23317, double method_23321) {}
