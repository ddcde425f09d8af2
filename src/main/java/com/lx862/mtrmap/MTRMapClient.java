/*
 * Sets up the client: the STATUS and CHUNK receivers, a key binding on 77 that opens MapScreen, a
 * call to ClientTrainStream.tick on every client tick, and a disconnect listener that clears
 * ClientTrainStream.
 */
package com.lx862.mtrmap;

import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.network.MTRNetworkClient;
import com.lx862.mtrmap.screen.MapScreen;
import com.lx862.mtrmap.train.ClientTrainStream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_304;

public class MTRMapClient implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        MTRNetworkClient.register();
        // 77 is GLFW's key code for M
        class_304 openMap = KeyBindingHelper.registerKeyBinding(new class_304("key.mtrmap.open_map", 77, "key.categories.mtrmap"));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            while (openMap.method_1436()) if (MTRMapConfig.INSTANCE.enabled.get()) client.method_1507(new MapScreen());
            ClientTrainStream.tick();
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> ClientTrainStream.clear());
    }
}
