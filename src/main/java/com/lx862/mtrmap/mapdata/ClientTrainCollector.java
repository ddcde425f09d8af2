/*
 * Builds one MapCar per car straight from MinecraftClientData's vehicles, and gives the
 * namespace/path key by which callers compare worlds.
 */
package com.lx862.mtrmap.mapdata;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.mtr.mod.client.MinecraftClientData;

/** The cars of MTR's client vehicles, those near the player, when dimension is the player's. */
public final class ClientTrainCollector {
    private ClientTrainCollector() {}
    public static List<MapCar> get(String dimension) {
        class_638 world = class_310.method_1551().field_1687; List<MapCar> cars = new ArrayList<>();
        // With no world, or in a dimension other than the one asked for, the list stays empty:
        // asking for "minecraft/overworld" while elsewhere gives no cars.
        if (world != null && dimension(world).equals(dimension)) MinecraftClientData.getInstance().vehicles.forEach(vehicle -> vehicle.getVehicleCarsAndPositions().forEach(car -> cars.add(MapCar.of(car))));
        return cars;
    }
    /** In MTR's form, namespace/path. */
    public static String dimension(class_638 world) { class_2960 id = world.method_27983().method_29177(); return id.method_12836() + "/" + id.method_12832(); }
}
