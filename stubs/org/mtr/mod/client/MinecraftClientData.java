package org.mtr.mod.client;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.mtr.core.data.Vehicle;

/** Stand-in for MTR's client data: the host fills the vehicles near the player. */
public final class MinecraftClientData {
    private static final MinecraftClientData INSTANCE = new MinecraftClientData();
    public final ObjectArraySet<Vehicle> vehicles = new ObjectArraySet<>();
    public static MinecraftClientData getInstance() { return INSTANCE; }
}
