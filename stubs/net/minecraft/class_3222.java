package net.minecraft;

import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerPlayerEntity. */
public class class_3222 {
    /**
     * disconnected is set by hand here, not by Minecraft's disconnect handling.
     */
    private final MinecraftServer server; private final UUID uuid; public boolean disconnected;
    public class_3222(MinecraftServer server, UUID uuid) { this.server = server; this.uuid = uuid; }
    public MinecraftServer method_5682() { return server; }
    public UUID method_5667() { return uuid; }
    public boolean method_14239() { return disconnected; }
}
