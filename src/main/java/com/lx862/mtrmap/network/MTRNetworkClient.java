/*
 * Mirrors MTRNetwork on the client. STATUS and CHUNK buffers are decoded as they arrive, and the
 * records are handed to ClientTrainStream on the client thread; requests go to the server on
 * REQUEST.
 */
package com.lx862.mtrmap.network;

import com.lx862.mtrmap.train.ClientTrainStream;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;

/** The client's side; each message goes on to the client thread. */
public final class MTRNetworkClient {
    private MTRNetworkClient() {}
    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(MTRNetwork.STATUS, (client, handler, buf, sender) -> { TrainStreamStatus message = new TrainStreamStatus(buf); client.execute(() -> ClientTrainStream.status(message)); });
        ClientPlayNetworking.registerGlobalReceiver(MTRNetwork.CHUNK, (client, handler, buf, sender) -> { TrainStreamChunk message = new TrainStreamChunk(buf); client.execute(() -> ClientTrainStream.chunk(message)); });
    }
    /**
     * False when the server has no REQUEST receiver, as on a server without this mod, which the
     * test imitates by removing it.
     */
    public static boolean canSendTrains() { return ClientPlayNetworking.canSend(MTRNetwork.REQUEST); }
    public static void sendToServer(TrainStreamRequest request) { ClientPlayNetworking.send(MTRNetwork.REQUEST, request.write(PacketByteBufs.create())); }
}
