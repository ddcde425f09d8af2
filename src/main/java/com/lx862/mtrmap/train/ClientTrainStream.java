/*
 * Keeps the client's side of a server train stream for the dimension a map screen is showing.
 * While that screen keeps calling touch (through cars), tick subscribes to the dimension and
 * renews the lease every second, and status and chunk handle the server's replies. Chunks are
 * gathered per kind and sequence into a TrainFrameAssembly and decoded on one daemon thread. The
 * result is handed back to the client thread through install into the shared TrainAnchorBuffer,
 * which cars and drawStatus read. Every cancel, resync or clear bumps generation, so late chunks
 * and late decode results from an older subscription or epoch fail current or matches and are
 * dropped.
 */
package com.lx862.mtrmap.train;

import com.lx862.mtrmap.MTRMap;
import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.mapdata.ClientTrainCollector;
import com.lx862.mtrmap.mapdata.MapCar;
import com.lx862.mtrmap.network.MTRNetworkClient;
import com.lx862.mtrmap.network.TrainStreamChunk;
import com.lx862.mtrmap.network.TrainStreamRequest;
import com.lx862.mtrmap.network.TrainStreamStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5250;

import org.mtr.mod.client.MinecraftClientData;

public final class ClientTrainStream {
    private static final TrainAnchorBuffer buffer = new TrainAnchorBuffer();
    /**
     * Keys an in-progress transfer, so a definitions message (kind 0) and a frame (kind 1) with
     * the same sequence are assembled separately.
     */
    private record Transfer(byte kind, long sequence) {}
    private static final Map<Transfer, TrainFrameAssembly> transfers = new HashMap<>();
    /**
     * One worker with a queue of four; when the queue is full, execute throws
     * RejectedExecutionException, which chunk catches as a RuntimeException and turns into a
     * resync.
     */
    private static final ThreadPoolExecutor decoder = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4), runnable -> {
        Thread thread = new Thread(runnable, "MTRMap-train-decoder");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * generation numbers each subscription attempt and goes out with every request; retryAt holds
     * back requests after an error, and lastSeen is when touch last ran.
     */
    private static long generation, lastSeen, lastRequest, retryAt;
    private static String viewed, subscribed;
    private static Object screen;
    private static UUID epoch;
    private static boolean unsupported, accepted, error;
    private static String errorMessage = "";
    /**
     * Inputs of the last cars computation, compared in cars to decide whether cached can be
     * returned unchanged.
     */
    private static long cachedTime, cachedSequence, lastDiagnostic;
    private static double cachedMinX, cachedMinZ, cachedMaxX, cachedMaxZ, cachedScale;
    private static List<MapCar> cached = List.of();

    private ClientTrainStream() {}

    public static void touch(String dimension) {
        if (dimension == null) return;
        // Remembering the open screen lets tick end the stream once a different screen, or none,
        // is showing.
        viewed = dimension; lastSeen = System.nanoTime(); screen = class_310.method_1551().field_1755;
    }

    public static void tick() {
        class_310 mc = class_310.method_1551();
        long now = System.nanoTime();
        // The stream stays up only while the screen that last called touch is still open, touch
        // ran within the last two seconds, and all three config switches are on.
        boolean visible = mc.method_1562() != null && mc.field_1724 != null && mc.field_1755 != null && mc.field_1755 == screen
                && now - lastSeen < 2_000_000_000L && MTRMapConfig.INSTANCE.enabled.get() && MTRMapConfig.INSTANCE.trainCarsEnabled.get() && MTRMapConfig.INSTANCE.networkSyncEnabled.get();
        if (!visible) {
            if (subscribed != null) cancel();
            return;
        }
        // Without server support, cars falls back to nearby trains and drawStatus shows the nearby
        // state.
        if (!MTRNetworkClient.canSendTrains()) {
            unsupported = true;
            return;
        }
        unsupported = false;
        // Switching dimension drops the old subscription and starts a fresh generation; zeroing
        // lastRequest makes the request go out on this same tick.
        if (!Objects.equals(viewed, subscribed)) {
            cancel(); subscribed = viewed; generation++; lastRequest = 0; retryAt = 0;
        }
        if (now < retryAt) return;
        // Renew the subscription lease once per second
        if (lastRequest == 0 || now - lastRequest >= 1_000_000_000L) {
            lastRequest = now;
            MTRNetworkClient.sendToServer(new TrainStreamRequest(generation, subscribed, true));
        }
        // A transfer still incomplete five seconds after its first chunk forces a full resync
        // instead of waiting for lost chunks.
        if (!transfers.isEmpty() && transfers.values().stream().anyMatch(transfer -> now - transfer.createdNanos > 5_000_000_000L)) {
            resync("Incomplete train frame timed out");
        }
    }

    public static void status(TrainStreamStatus message) {
        if (!current(message.generation(), message.dimension())) return;
        // Code 0 accepts the subscription; a new epoch means the server rebuilt its source, so
        // buffered trains, partial transfers and queued decodes from the old epoch are discarded.
        if (message.code() == 0) {
            if (!Objects.equals(epoch, message.epoch())) {
                buffer.clear(); transfers.clear(); decoder.getQueue().clear();
            }
            epoch = message.epoch(); accepted = true; error = false;
        } else {
            error = true; errorMessage = message.message();
            // Code 1 is a rejection: a new generation starts and no request is sent for two
            // seconds; other non-zero codes only set the error text and leave the stream accepted.
            if (message.code() == 1) { accepted = false; transfers.clear(); generation++; retryAt = System.nanoTime() + 2_000_000_000L; lastRequest = 0; }
        }
    }

    public static void chunk(TrainStreamChunk message) {
        if (!accepted || !current(message.generation(), message.dimension()) || !Objects.equals(epoch, message.epoch())) return;
        // Frames no newer than the buffer's last sequence are dropped silently, so a stale frame
        // is never assembled.
        if (message.kind() == 1 && message.sequence() <= buffer.sequence()) return;
        // Only kinds 0 and 1, positive sequences and sample ages from 0 to one day (86,400,000 ms)
        // pass.
        if (message.kind() != 0 && message.kind() != 1 || message.sequence() <= 0 || message.sampleAgeMillis() < 0 || message.sampleAgeMillis() > 86_400_000L) {
            resync("Invalid train frame type/age"); return;
        }
        try {
            Transfer key = new Transfer(message.kind(), message.sequence());
            // At most two transfers are open at once, for example the definitions and the frame of
            // one snapshot.
            if (!transfers.containsKey(key) && transfers.size() >= 2) throw new IllegalArgumentException("Too many train transfers");
            TrainFrameAssembly transfer = transfers.computeIfAbsent(key, ignored -> new TrainFrameAssembly(message.count(), message.totalBytes(), System.nanoTime()));
            // add returns true only once the last missing part has arrived; until then the partial
            // transfer stays in the map.
            if (!transfer.add(message.index(), message.count(), message.totalBytes(), message.data())) return;
            transfers.remove(key);
            byte[] payload = transfer.assemble();
            // Decode off-thread, then apply the result on the client thread
            decoder.execute(() -> {
                try {
                    Object value = message.kind() == 1 ? TrainFrameCodec.frame(payload) : TrainFrameCodec.definitions(payload);
                    class_310.method_1551().execute(() -> install(message, value));
                } catch (Exception e) {
                    // A decode failure forces a resync only if the message still belongs to the
                    // live subscription.
                    class_310.method_1551().execute(() -> { if (matches(message)) resync(e.getMessage()); });
                }
            });
        } catch (RuntimeException e) {
            resync(e.getMessage());
        }
    }

    /**
     * Runs on the client thread; matches is checked again because a resync, cancel or epoch change
     * may have happened while the payload was decoding.
     */
    private static void install(TrainStreamChunk message, Object value) {
        if (!matches(message)) return;
        try {
            if (message.kind() == 0) buffer.define((List) value);
            else {
                TrainSnapshot.Frame frame = (TrainSnapshot.Frame) value;
                if (frame.sequence() != message.sequence()) throw new IllegalArgumentException("Mismatched train sequence");
                // The sample age is converted to nanoseconds, so 250 ms becomes 250,000,000; after
                // an accepted frame cachedTime is zeroed to invalidate the cars cache.
                if (buffer.accept(frame, System.nanoTime(), message.sampleAgeMillis() * 1_000_000L)) {
                    error = false; cachedTime = 0; long now = System.nanoTime();
                    // With debug logging on, a summary is written at most once every five seconds.
                    if (MTRMapConfig.INSTANCE.debugLog.get() && now - lastDiagnostic > 5_000_000_000L) {
                        lastDiagnostic = now;
                        var first = frame.trains().stream().filter(pose -> pose.cars() > 0).findFirst();
                        MinecraftClientData nativeClient = MinecraftClientData.getInstance();
                        MTRMap.LOGGER.info("[MTRMap] Global trains: {} trains, {} cars, {} unlocatable, {} bytes/frame; native nearby={}{}", buffer.trains(), frame.trains().stream().mapToInt(TrainSnapshot.Pose::cars).sum(), buffer.unlocatable(), message.totalBytes(), nativeClient == null ? 0 : nativeClient.vehicles.size(), first.isEmpty() ? "" : ", first XYZ=" + first.get().x + "/" + first.get().y + "/" + first.get().z);
                    }
                }
            }
        } catch (RuntimeException e) { resync(e.getMessage()); }
    }

    private static boolean matches(TrainStreamChunk m) { return accepted && current(m.generation(), m.dimension()) && Objects.equals(epoch, m.epoch()); }
    private static boolean current(long value, String dimension) { return subscribed != null && generation == value && subscribed.equals(dimension); }
    /**
     * Drops all in-flight work and bumps generation, so the next request, sent no sooner than one
     * second later, opens a new subscription on the server.
     */
    private static void resync(String reason) {
        error = true; errorMessage = reason == null ? "Train stream error" : reason;
        MTRMap.LOGGER.debug("[MTRMap] Train stream resync: {}", errorMessage);
        accepted = false; epoch = null; transfers.clear(); decoder.getQueue().clear();
        generation++; lastRequest = 0; retryAt = System.nanoTime() + 1_000_000_000L;
    }
    /**
     * Tells the server, when it can be reached, that this generation is no longer wanted, then
     * forgets the subscription and every buffered train.
     */
    private static void cancel() {
        if (subscribed != null && MTRNetworkClient.canSendTrains()) MTRNetworkClient.sendToServer(new TrainStreamRequest(generation, subscribed, false));
        subscribed = null; generation++; accepted = false; epoch = null; error = false; buffer.clear();
        transfers.clear(); decoder.getQueue().clear(); cached = List.of(); cachedTime = 0;
    }
    /**
     * Unlike cancel, sends nothing; it also forgets the viewed dimension, the screen and the
     * timers, and resets unsupported.
     */
    public static void clear() {
        viewed = subscribed = null; screen = null;
        retryAt = lastRequest = lastSeen = 0; generation++; error = false; accepted = false; unsupported = false; epoch = null;
        buffer.clear();
        transfers.clear(); decoder.getQueue().clear(); cached = List.of(); cachedTime = 0;
    }

    public static List<MapCar> cars(String dimension, double minX, double minZ, double maxX, double maxZ, double scale) {
        touch(dimension);
        // Without network sync, the map shows only what ClientTrainCollector returns for the
        // dimension.
        if (!MTRMapConfig.INSTANCE.networkSyncEnabled.get() || unsupported) return ClientTrainCollector.get(dimension);
        // Until tick has subscribed to this dimension, no trains are shown.
        if (!Objects.equals(dimension, subscribed)) return List.of();
        long now = System.nanoTime();
        // While animating, recompute at most once per 60 Hz frame
        long time = buffer.animating(now) ? now / 16_666_667L : -1, sequence = buffer.sequence();
        // The cache key is the 60 Hz bucket (or -1 when nothing animates), the frame sequence and
        // the view bounds.
        if (cachedTime != time || cachedSequence != sequence || minX != cachedMinX || minZ != cachedMinZ || maxX != cachedMaxX || maxZ != cachedMaxZ || scale != cachedScale) {
            cached = buffer.cars(now, minX, minZ, maxX, maxZ, scale);
            cachedTime = time; cachedSequence = sequence; cachedMinX = minX; cachedMinZ = minZ; cachedMaxX = maxX; cachedMaxZ = maxZ; cachedScale = scale;
        }
        return cached;
    }

    public static void drawStatus(class_332 graphics, String dimension) {
        if (!MTRMapConfig.INSTANCE.trainCarsEnabled.get()) return;
        long age = buffer.ageNanos(System.nanoTime());
        // Precedence: nearby fallback, then error, then loading until a first frame for this
        // dimension arrives, then stale when the newest data is over three seconds old, then slow,
        // else global.
        String key = unsupported || !MTRMapConfig.INSTANCE.networkSyncEnabled.get() ? "nearby" : error ? "error" : !Objects.equals(dimension, subscribed) || buffer.sequence() == 0 ? "loading" : age > 3_000_000_000L ? "stale" : buffer.slow() ? "slow" : "global";
        class_5250 text = class_2561.method_43469("mtrmap.train." + key, buffer.trains());
        // The unlocatable count is appended only to the global and slow messages.
        if (buffer.unlocatable() > 0 && (key.equals("global") || key.equals("slow"))) text.method_10852(class_2561.method_43469("mtrmap.train.unlocatable", buffer.unlocatable()));
        // Drawn 14 pixels above the bottom-left corner, in the first colour for global and the
        // second for every other state.
        graphics.method_51439(class_310.method_1551().field_1772, text, 8, graphics.method_51443() - 14, key.equals("global") ? 0x92a9bd : 0xffad60, true);
    }
}
