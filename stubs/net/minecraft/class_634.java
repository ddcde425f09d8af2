package net.minecraft;

/** Stand-in for Minecraft's ClientPlayNetworkHandler, a loopback to the server's. */
public record class_634(class_3244 server) {}
