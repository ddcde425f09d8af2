package net.fabricmc.fabric.api.networking.v1;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Fabric API's server networking, a loopback; SENT counts for the host. */
public final class ServerPlayNetworking {
    public static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>(); public static final AtomicInteger SENT = new AtomicInteger();
    public static void registerGlobalReceiver(class_2960 id, PlayChannelHandler handler) { RECEIVERS.put(id, handler); }
    public static boolean canSend(class_3222 player, class_2960 id) { return !player.method_14239() && ClientPlayNetworking.RECEIVERS.containsKey(id); }
    /**
     * Drops what canSend refuses, where Fabric sends regardless; otherwise the client handler runs
     * at once, with a null sender.
     */
    public static void send(class_3222 player, class_2960 id, class_2540 buf) { if (canSend(player, id)) { SENT.incrementAndGet(); ClientPlayNetworking.RECEIVERS.get(id).receive(class_310.method_1551(), class_310.method_1551().method_1562(), buf, null); } }
    public interface PlayChannelHandler { void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender sender); }
}
