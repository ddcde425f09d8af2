/*
 * Serves whole-dimension train streams to players. Each player's request creates or renews a
 * Subscription, and subscriptions to the same dimension share one Source tied to that dimension's
 * simulator. tick expires lapsed subscriptions and idle sources, then about every 250 ms captures
 * a snapshot on the simulator's thread and encodes it on a single encoder thread. The result is
 * published back on the server thread as each subscriber's latest snapshot. Snapshots go out as
 * 196,608-byte chunks, with definitions the player lacks first and the frame second, paced by a
 * per-player token bucket and a per-tick budget shared by all players.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.MTRMap;
import com.lx862.mtrmap.mixin.MTRAccessorMixin;
import com.lx862.mtrmap.mixin.MainAccessorMixin;
import com.lx862.mtrmap.network.MTRNetwork;
import com.lx862.mtrmap.network.TrainStreamChunk;
import com.lx862.mtrmap.network.TrainStreamRequest;
import com.lx862.mtrmap.network.TrainStreamStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.mtr.core.Main;
import org.mtr.core.simulation.Simulator;

public final class ServerTrainStream {
    /**
     * A subscription lapses after five seconds without renewal; a source samples at most once per
     * PERIOD, four times a second.
     */
    private static final long LEASE = 5_000_000_000L, PERIOD = 250_000_000L;
    /**
     * Refill rate of each player's token bucket, 2 MiB per second.
     */
    private static final double BYTES_PER_SECOND = 2_097_152.0;
    private record Message(byte kind, long sequence, byte[] bytes) {}

    /**
     * Sending state of one snapshot: message indexes into messages and part is the chunk within
     * that message, both advanced by tick.
     */
    private static final class Outbound {
        final Encoded snapshot; final List<Message> messages = new ArrayList<>(); int message, part;
        Outbound(Encoded snapshot, Set<Integer> known) {
            this.snapshot = snapshot; List<byte[]> missing = new ArrayList<>();
            // Only send definitions the client has not received yet
            snapshot.definitions.forEach((id, definition) -> { if (!known.contains(id)) missing.add(definition); });
            // All missing definitions go as one kind 0 message, so a player that already knows
            // every id receives only the frame.
            if (!missing.isEmpty()) try { messages.add(new Message((byte) 0, snapshot.sequence, TrainFrameCodec.mergeDefinitions(missing))); }
            catch (IOException e) { throw new IllegalArgumentException("Cannot assemble train definitions", e); }
            messages.add(new Message((byte) 1, snapshot.sequence, snapshot.frame));
        }
    }
    /**
     * Per-dimension sampling state: pending is true from scheduling a capture until it is
     * published or fails, so captures never overlap; cancelled is volatile because the simulator
     * and encoder threads read it.
     */
    private static final class Source {
        final Simulator simulator; final UUID epoch = UUID.randomUUID(); final CoreTrainAdapter adapter = new CoreTrainAdapter();
        /**
         * Encoded bytes per definition id, reused across snapshots so each definition is encoded
         * once; only the single encoder thread touches it.
         */
        final Map<Integer, byte[]> encodedDefinitions = new HashMap<>();
        boolean pending; volatile boolean cancelled; long nextSample, lastWarning, lastSourceCheck;
        Source(Simulator simulator) { this.simulator = simulator; }
    }
    private static final class Subscription {
        /**
         * known holds the definition ids the player has fully received; latest is the newest
         * published snapshot not yet started, and active is the one being sent.
         */
        final class_3222 player; final long generation; final String dimension; final Source source; final Set<Integer> known = new HashSet<>();
        /**
         * The bucket starts full at two chunks, 393,216 bytes.
         */
        long renewed, created, tokenTime; double tokens = 196_608 * 2.0; Outbound active; Encoded latest;
        Subscription(class_3222 player, TrainStreamRequest request, Source source, long now) { this.player = player; generation = request.generation(); dimension = request.dimension(); this.source = source; tokenTime = created = renewed = now; }
    }
    private record Encoded(long sequence, long captureMillis, byte[] frame, Map<Integer, byte[]> definitions) {}
    private static volatile MinecraftServer owner;
    private static ThreadPoolExecutor encoder;
    private static final Map<UUID, Subscription> subscriptions = new HashMap<>();
    private static final Map<String, Source> sources = new HashMap<>();
    private static final Map<UUID, Long> requestTimes = new HashMap<>();

    private ServerTrainStream() {}
    /**
     * A different server instance wipes all state from the previous one and gets a fresh
     * single-thread encoder whose queue holds two tasks.
     */
    private static void initialize(MinecraftServer server) {
        if (owner == server) return; stop(); owner = server;
        encoder = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(2), runnable -> { Thread thread = new Thread(runnable, "MTRMap-train-encoder"); thread.setDaemon(true); return thread; });
    }

    public static void request(class_3222 player, TrainStreamRequest request) {
        MinecraftServer server = player.method_5682();
        if (server == null || !MTRNetwork.canSendTrains(player) || request.generation() <= 0) return;
        initialize(server); long now = System.nanoTime();
        // The time is recorded before the 100 ms check, so requests arriving every 50 ms are all
        // dropped after the first.
        Long last = requestTimes.put(player.method_5667(), now);
        if (last != null && now - last < 100_000_000L) return;
        Subscription old = subscriptions.get(player.method_5667());
        // Requests from an older generation are stale and ignored.
        if (old != null && request.generation() < old.generation) return;
        // The same generation renews the lease, or ends the subscription when active is false.
        if (old != null && request.generation() == old.generation) {
            if (!old.dimension.equals(request.dimension())) return;
            if (!request.active()) subscriptions.remove(player.method_5667());
            else old.renewed = now;
            return;
        }
        if (!request.active()) return;
        // A subscription is not replaced within 200 ms of being made.
        if (old != null && now - old.created < 200_000_000L) return;
        Simulator simulator = findSimulator(request.dimension());
        // Code 1 makes the client back off for two seconds and retry under a new generation.
        if (simulator == null) { MTRNetwork.sendToPlayer(player, new TrainStreamStatus(request.generation(), request.dimension(), new UUID(0, 0), 1, "No simulator for this dimension")); return; }
        Source source = sources.get(request.dimension());
        // A source is reused while its simulator is the same object, keeping its epoch and cached
        // definitions; otherwise a new source with a new epoch replaces it.
        if (source == null || source.simulator != simulator) { source = new Source(simulator); sources.put(request.dimension(), source); }
        // A new Subscription starts with an empty known set, so its first snapshot carries every
        // definition.
        Subscription subscription = new Subscription(player, request, source, now); subscriptions.put(player.method_5667(), subscription);
        status(subscription, 0, "Whole-dimension stream; target 4 Hz");
    }

    /**
     * Returns the simulator whose dimension equals the name, or null when Main is absent, no
     * simulator matches or the lookup throws.
     */
    private static Simulator findSimulator(String dimension) {
        try {
            Main main = MTRAccessorMixin.getMain();
            if (main == null) return null;
            for (Simulator simulator : ((MainAccessorMixin) main).getSimulators()) if (simulator.dimension.equals(dimension)) return simulator;
        } catch (RuntimeException e) { MTRMap.LOGGER.debug("[MTRMap] Train source not ready", e); }
        return null;
    }

    public static void tick(MinecraftServer server) {
        if (owner != server) return;
        long now = System.nanoTime();
        // Subscriptions lapse after LEASE without renewal, or when method_14239 returns true for
        // their player.
        subscriptions.values().removeIf(subscription -> now - subscription.renewed > LEASE || subscription.player.method_14239());
        sources.entrySet().removeIf(entry -> {
            // A source that no subscription uses is removed and marked cancelled, so its queued
            // capture or encode returns early.
            if (subscriptions.values().stream().noneMatch(subscription -> subscription.source == entry.getValue())) { entry.getValue().cancelled = true; return true; }
            return false;
        });
        for (Map.Entry<String, Source> sourceEntry : List.copyOf(sources.entrySet())) {
            Source source = sourceEntry.getValue();
            if (now - source.lastSourceCheck >= 1_000_000_000L) {
                source.lastSourceCheck = now;
                // Once a second the source is checked against the current simulator; if the
                // simulator was replaced, every subscriber gets code 1 and is dropped, and the
                // next request builds a new source.
                if (findSimulator(sourceEntry.getKey()) != source.simulator) {
                    for (Subscription subscription : subscriptions.values()) if (subscription.source == source) status(subscription, 1, "Simulator changed; resubscribe");
                    subscriptions.values().removeIf(subscription -> subscription.source == source); source.cancelled = true; sources.remove(sourceEntry.getKey());
                    continue;
                }
            }
            // The next capture is due PERIOD after this one starts, but never while the previous
            // one is still unpublished.
            if (source.pending || now < source.nextSample) continue;
            source.pending = true; source.nextSample = now + PERIOD; String dimension = sourceEntry.getKey();
            // Capture on the simulator thread, encode on the encoder thread, publish on the server thread
            source.simulator.run(() -> {
                if (owner != server || source.cancelled) return;
                try {
                    CoreTrainAdapter.Capture capture = source.adapter.capture(source.simulator);
                    // encoder is read into a local because stop can null it from the server
                    // thread.
                    ThreadPoolExecutor executor = encoder; if (owner != server || executor == null) return;
                    executor.execute(() -> {
                        if (owner != server || source.cancelled) return;
                        try {
                            byte[] encodedFrame = TrainFrameCodec.frame(capture.frame());
                            // Definitions whose ids left the capture are dropped from the cache.
                            source.encodedDefinitions.keySet().retainAll(capture.definitions().keySet());
                            int definitionBytes = 0;
                            for (Map.Entry<Integer, TrainSnapshot.Definition> definition : capture.definitions().entrySet()) {
                                if (!source.encodedDefinitions.containsKey(definition.getKey())) source.encodedDefinitions.put(definition.getKey(), TrainFrameCodec.definitions(List.of(new TrainSnapshot.NamedDefinition(definition.getKey(), definition.getValue()))));
                                // Definitions have a cumulative cap of 16 MiB.
                                if ((definitionBytes += source.encodedDefinitions.get(definition.getKey()).length) > 16 * 1024 * 1024) throw new IOException("Global train definitions exceed capacity");
                            }
                            Encoded encoded = new Encoded(capture.frame().sequence(), capture.frame().captureMillis(), encodedFrame, Map.copyOf(source.encodedDefinitions));
                            // Publishing on the server thread keeps subscriptions and pending on
                            // that thread only; a source replaced in the meantime is skipped, and
                            // latest is overwritten so a slow player jumps to the newest snapshot.
                            if (owner == server) server.execute(() -> {
                                if (owner != server || sources.get(dimension) != source) return;
                                source.pending = false; for (Subscription subscription : subscriptions.values()) if (subscription.source == source) subscription.latest = encoded;
                            });
                        } catch (Exception e) { failed(server, dimension, source, e); }
                    });
                } catch (Exception e) { failed(server, dimension, source, e); }
            });
        }
        // At most 4 MiB goes out per tick across all players.
        int serverBudget = 4 * 1024 * 1024;
        for (Subscription subscription : subscriptions.values()) {
            // Token bucket: refill at BYTES_PER_SECOND, capped at two chunks
            subscription.tokens = Math.min(196_608 * 2.0, subscription.tokens + (now - subscription.tokenTime) / 1_000_000_000.0 * BYTES_PER_SECOND);
            subscription.tokenTime = now;
            // A new snapshot starts only after the previous one is fully sent, so a frame always
            // follows the definitions it relies on.
            if (subscription.active == null && subscription.latest != null) { subscription.active = new Outbound(subscription.latest, subscription.known); subscription.latest = null; }
            // At most two chunks per player per tick; a chunk waits when it costs more than the
            // player's tokens or the remaining server budget.
            for (int sent = 0; subscription.active != null && sent < 2; sent++) {
                Outbound out = subscription.active; Message message = out.messages.get(out.message);
                int offset = out.part * 196_608, length = Math.min(196_608, message.bytes.length - offset);
                if (length > subscription.tokens || length > serverBudget) break;
                // Example: a 500,000-byte message has count 3 and is sent as 196,608, 196,608 and
                // 106,784 bytes.
                int count = (message.bytes.length + 196_608 - 1) / 196_608;
                // The sample age is now in milliseconds minus captureMillis, floored at 0.
                MTRNetwork.sendToPlayer(subscription.player, new TrainStreamChunk(subscription.generation, subscription.dimension, subscription.source.epoch, message.sequence, Math.max(0, now / 1_000_000L - out.snapshot.captureMillis), message.kind, out.part, count, message.bytes.length, Arrays.copyOfRange(message.bytes, offset, offset + length)));
                subscription.tokens -= length; serverBudget -= length;
                // After the last chunk of the last message, known becomes exactly the snapshot's
                // definition ids, so ids the source dropped are forgotten and are sent again if
                // they return.
                if (++out.part == count) { out.part = 0; if (++out.message == out.messages.size()) { subscription.known.clear(); subscription.known.addAll(out.snapshot.definitions.keySet()); subscription.active = null; } }
            }
        }
    }

    /**
     * Recovers on the server thread by clearing pending so sampling resumes next period; at most
     * once per five seconds it logs and sends code 2, which the client shows as an error while
     * keeping its last frame.
     */
    private static void failed(MinecraftServer server, String dimension, Source source, Exception e) {
        if (owner == server) server.execute(() -> { if (owner == server && sources.get(dimension) == source) {
            source.pending = false; long now = System.nanoTime();
            if (now - source.lastWarning > 5_000_000_000L) { source.lastWarning = now; MTRMap.LOGGER.warn("[MTRMap] Global train capture failed for {}", dimension, e); for (Subscription subscription : subscriptions.values()) if (subscription.source == source) status(subscription, 2, "Source/encoding failed; retaining last measured frame"); }
        }});
    }
    private static void status(Subscription subscription, int code, String message) { MTRNetwork.sendToPlayer(subscription.player, new TrainStreamStatus(subscription.generation, subscription.dimension, subscription.source.epoch, code, message)); }
    /**
     * Forgets the player's subscription and rate-limit time.
     */
    public static void disconnect(UUID player) { subscriptions.remove(player); requestTimes.remove(player); }
    /**
     * Clearing owner makes queued capture and encode tasks return early, and shutdownNow
     * interrupts the encoder and drops its queue.
     */
    public static void stop() { owner = null; subscriptions.clear(); sources.values().forEach(source -> source.cancelled = true); sources.clear(); requestTimes.clear(); if (encoder != null) { encoder.shutdownNow(); encoder = null; } }
}
