/*
 * Runs the whole mod in the host, built once from example.json, so the tests share one world, one
 * config INSTANCE and the packet counters, and must put back what they change.
 */
package com.lx862.mtrmap;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.Gson;
import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.network.MTRNetwork;
import host.Host;
import java.nio.file.*;
import java.util.List;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.*;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Through the host, whose example has 13 cars in view. */
class MapJobsTest {
    @BeforeAll
    static void start() throws Exception { Host.start(new Gson().fromJson(Files.readString(Path.of("../stubs/host/example.json")), Host.Input.class)); }

    /** What the map drew last when open in a dimension for some seconds. */
    static List<String> map(String dimension, int seconds) throws InterruptedException {
        // Replacing field_1687 puts the player in another dimension, and press(77) queues the key
        // MTRMapClient bound, so the map opens during Host.run.
        class_310.method_1551().field_1687 = new class_638(new class_5321(new class_2960("minecraft", dimension))); class_304.press(77); Host.run(seconds);
        // drawn is taken before the screen closes, and the extra second lets the closing's
        // messages go out before the next test counts.
        List<String> drawn = Host.drawn.drawn(); class_310.method_1551().method_1507(null); Host.run(1); return drawn;
    }

    @Test
    void settingsFileWrittenWithDefaultsThenRead(@TempDir Path folder) throws Exception {
        Path file = folder.resolve("config/mtrmap.json");
        // The first load finds no file, so it returns defaults and writes them, false values
        // included.
        assertTrue(MTRMapConfig.load(file).enabled.get() && Files.readString(file).contains("\"debugLog\":false"));
        Files.writeString(file, "{\"trainCarsEnabled\": false, \"debugLog\": true}");
        MTRMapConfig read = MTRMapConfig.load(file);
        assertTrue(!read.trainCarsEnabled.get() && read.debugLog.get() && read.enabled.get());
    }

    @Test
    void liveMapUntilClosed() throws InterruptedException {
        // 604 trains make a frame of two chunks; the one with no cars is not located
        assertEquals("text \"mtrmap.train.global[604] mtrmap.train.unlocatable[1]\" at (8, 226) #92a9bd", map("overworld", 2).get(13));
        // With the map closed, a further second sends nothing, so streaming to this player has
        // stopped.
        int packets = ServerPlayNetworking.SENT.get(); Host.run(1);
        assertEquals(packets, ServerPlayNetworking.SENT.get());
    }

    @Test
    void nearbyWithoutSyncOrWithoutTheModOnTheServer() throws InterruptedException {
        MTRMapConfig.INSTANCE.networkSyncEnabled.set(false);
        assertTrue(map("overworld", 1).get(13).startsWith("text \"mtrmap.train.nearby"));
        MTRMapConfig.INSTANCE.networkSyncEnabled.set(true);
        // Removing the server's REQUEST receiver must also fall back to the nearby list; putting
        // it back keeps later tests on the streamed path.
        ServerPlayNetworking.PlayChannelHandler receiver = ServerPlayNetworking.RECEIVERS.remove(MTRNetwork.REQUEST);
        assertTrue(map("overworld", 1).get(13).startsWith("text \"mtrmap.train.nearby"));
        ServerPlayNetworking.RECEIVERS.put(MTRNetwork.REQUEST, receiver);
    }

    @Test
    void errorAndRetryInADimensionWithoutSimulator() throws InterruptedException {
        int requests = ClientPlayNetworking.SENT.get();
        // The example has no simulator in the_nether, so the first drawn line is the error text.
        assertTrue(map("the_nether", 5).get(0).startsWith("text \"mtrmap.train.error"));
        // At 0, 2 and 4 s, then the cancel
        assertEquals(4, ClientPlayNetworking.SENT.get() - requests);
    }
}
