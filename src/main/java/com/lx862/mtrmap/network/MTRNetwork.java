/*
 * Names the three channels and handles the server's end. REQUEST messages from clients are decoded
 * and passed to ServerTrainStream, while STATUS and CHUNK records are written into fresh buffers
 * and sent to one player.
 */
package com.lx862.mtrmap.network;

import com.lx862.mtrmap.train.ServerTrainStream;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** The channels and the server's side; each request goes on to the server thread. */
public final class MTRNetwork {
    public static final class_2960 REQUEST = new class_2960("mtrmap", "train_request"), STATUS = new class_2960("mtrmap", "train_status"), CHUNK = new class_2960("mtrmap", "train_chunk");

    private MTRNetwork() {}
    /**
     * The request is read before execute because Fabric releases the buffer once the handler
     * returns; only ServerTrainStream.request runs on the server thread.
     */
    public static void register() { ServerPlayNetworking.registerGlobalReceiver(REQUEST, (server, player, handler, buf, sender) -> { TrainStreamRequest request = new TrainStreamRequest(buf); server.execute(() -> ServerTrainStream.request(player, request)); }); }
    /**
     * True only when the player's client has announced receivers for both STATUS and CHUNK, which
     * MTRNetworkClient.register sets up.
     */
    public static boolean canSendTrains(class_3222 player) { return ServerPlayNetworking.canSend(player, STATUS) && ServerPlayNetworking.canSend(player, CHUNK); }
    public static void sendToPlayer(class_3222 player, TrainStreamStatus message) { ServerPlayNetworking.send(player, STATUS, message.write(PacketByteBufs.create())); }
    public static void sendToPlayer(class_3222 player, TrainStreamChunk message) { ServerPlayNetworking.send(player, CHUNK, message.write(PacketByteBufs.create())); }
}
