package net.fabricmc.fabric.api.client.networking.v1;

import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;
import net.fabricmc.fabric.api.networking.v1.*;
import net.minecraft.*;

/** Stand-in for Fabric API's client networking, a loopback; SENT counts for the host. */
public final class ClientPlayNetworking {
    public static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>(); public static final AtomicInteger SENT = new AtomicInteger();
    public static void registerGlobalReceiver(class_2960 id, PlayChannelHandler handler) { RECEIVERS.put(id, handler); }
    public static boolean canSend(class_2960 id) { return class_310.method_1551().method_1562() != null && ServerPlayNetworking.RECEIVERS.containsKey(id); }
    public static void send(class_2960 id, class_2540 buf) {
        // Silently drops an unsendable packet; Fabric throws when not in a game.
        if (!canSend(id)) return;
        // The server handler runs at once on the caller's thread, with a null sender.
        class_3244 server = class_310.method_1551().method_1562().server(); SENT.incrementAndGet(); ServerPlayNetworking.RECEIVERS.get(id).receive(server.field_14140.method_5682(), server.field_14140, server, buf, null);
    }
    public interface PlayChannelHandler { void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender sender); }
}
