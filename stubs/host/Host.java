/*
 * Builds MTR's Main from the input's trains, runs the entrypoints listed in fabric.mod.json, and
 * drives play at 20 ticks a second. Unlike Minecraft, where the server has its own thread,
 * everything here takes turns in one thread in a fixed order: server tasks and ticks, simulators,
 * client tasks and ticks, then the screen's drawing.
 */
package host;

import com.google.gson.*;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.io.InputStreamReader;
import java.nio.file.*;
import java.util.*;
import net.fabricmc.api.*;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.*;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.fabricmc.fabric.api.networking.v1.*;
import net.minecraft.*;
import net.minecraft.server.MinecraftServer;
import org.mtr.core.Main;
import org.mtr.core.data.*;
import org.mtr.core.simulation.Simulator;
import org.mtr.core.tool.Vector;
import org.mtr.mod.Init;
import org.mtr.mod.client.MinecraftClientData;

/** Stand-in for the game, a short example: the mod, MTR with the input's trains and a player who opens the map. */
public final class Host {
    /** copies stand side by side, 10 blocks apart. */
    public record Train(double x, double y, double z, double heading, double speed, int cars, double carLength, double width, int copies) {}
    public record Input(boolean serverHasMod, String dimension, double x, double z, int seconds, Map<String, List<Train>> simulators) {}
    private static final class_310 client = class_310.method_1551();
    private static final MinecraftServer server = new MinecraftServer();
    private static final List<Simulator> simulators = new ArrayList<>();
    private static int tick;
    /** The last tick's. */
    public static class_332 drawn;

    public static void main(String[] args) throws Exception {
        Input input = new Gson().fromJson(Files.readString(Path.of(args[0])), Input.class); start(input); run(input.seconds);
        System.out.println("The map closes"); client.method_1507(null); run(3);
        System.out.println("The player leaves, and the server stops"); class_3244 handler = client.method_1562().server(); handler.field_14140.disconnected = true;
        ServerPlayConnectionEvents.DISCONNECT.listeners.forEach(listener -> listener.onPlayDisconnect(handler, server)); ClientPlayConnectionEvents.DISCONNECT.listeners.forEach(listener -> listener.onPlayDisconnect(client.networkHandler, client));
        ServerLifecycleEvents.SERVER_STOPPED.listeners.forEach(listener -> listener.onServerStopped(server)); System.exit(0);
    }

    public static void start(Input input) throws ReflectiveOperationException {
        long id = 0;
        for (Map.Entry<String, List<Train>> entry : input.simulators.entrySet()) {
            List<Vehicle> vehicles = new ArrayList<>();
            for (Train train : entry.getValue()) for (int copy = 0; copy < Math.max(1, train.copies); copy++) {
                vehicles.add(new Vehicle(++id, new Vector(train.x + copy * 10, train.y, train.z), train.heading, train.speed, new ObjectArrayList<>(Collections.nCopies(train.cars, new VehicleCar(train.carLength, train.width)))));
                // MTR's client has the vehicles within 128 blocks of the player
                if (entry.getKey().equals(input.dimension) && Math.hypot(train.x + copy * 10 - input.x, train.z - input.z) < 128) MinecraftClientData.getInstance().vehicles.add(vehicles.get(vehicles.size() - 1));
            }
            simulators.add(new Simulator(entry.getKey().replace(':', '/'))); simulators.get(simulators.size() - 1).sidings.add(new Siding(vehicles.toArray(Vehicle[]::new)));
        }
        Init.start(new Main(simulators.toArray(Simulator[]::new)));
        JsonObject entrypoints = new Gson().fromJson(new InputStreamReader(Host.class.getResourceAsStream("/fabric.mod.json")), JsonObject.class).getAsJsonObject("entrypoints");
        if (input.serverHasMod) for (JsonElement name : entrypoints.getAsJsonArray("main")) ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        for (JsonElement name : entrypoints.getAsJsonArray("client")) ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
        String[] dimension = input.dimension.split(":");
        client.networkHandler = new class_634(new class_3244(new class_3222(server, UUID.randomUUID()))); client.field_1724 = new class_746(input.x, input.z); client.field_1687 = new class_638(new class_5321(new class_2960(dimension[0], dimension[1])));
        System.out.printf("The player joins %s with %d of %d trains nearby and presses M%n", input.dimension, MinecraftClientData.getInstance().vehicles.size(), id);
        class_304.press(77);
    }

    public static void run(int seconds) throws InterruptedException {
        for (long end = tick + seconds * 20, next = System.nanoTime(); tick < end; Thread.sleep(Math.max(0, (next += 50_000_000L) - System.nanoTime()) / 1_000_000L)) {
            server.runTasks(); ServerTickEvents.END_SERVER_TICK.listeners.forEach(listener -> listener.onEndTick(server)); simulators.forEach(Simulator::tick);
            client.runTasks(); ClientTickEvents.END_CLIENT_TICK.listeners.forEach(listener -> listener.onEndTick(client));
            drawn = new class_332(240, new ArrayList<>()); if (client.field_1755 != null) client.field_1755.method_25394(drawn, 0, 0, 0);
            if (++tick % 20 > 0) continue;
            System.out.printf("[%ds] %d requests to the server and %d packets to the client so far; %s%n", tick / 20, ClientPlayNetworking.SENT.get(), ServerPlayNetworking.SENT.get(), client.field_1755 == null ? "no screen open" : "the map draws:");
            drawn.drawn().forEach(line -> System.out.println("    " + line));
        }
    }
}
