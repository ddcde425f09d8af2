/*
 * Hooks the mod's server side into Fabric. MTRNetwork.register installs the REQUEST receiver
 * first. After that, ServerTrainStream is given the end of every server tick, every player
 * disconnect (keyed by handler.field_14140.method_5667()) and the server's stop.
 */
package com.lx862.mtrmap;

import com.lx862.mtrmap.network.MTRNetwork;
import com.lx862.mtrmap.train.ServerTrainStream;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MTRMap implements ModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("MTRMap");

    @Override
    public void onInitialize() {
        MTRNetwork.register();
        ServerTickEvents.END_SERVER_TICK.register(ServerTrainStream::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ServerTrainStream.disconnect(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> ServerTrainStream.stop());
    }
}
