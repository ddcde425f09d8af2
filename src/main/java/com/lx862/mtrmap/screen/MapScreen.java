/*
 * On each draw, places the cars that ClientTrainStream gives for a view centred on field_1724 as
 * one box per car, then hands the same dimension key to ClientTrainStream.drawStatus.
 */
package com.lx862.mtrmap.screen;

import com.lx862.mtrmap.config.MTRMapConfig;
import com.lx862.mtrmap.mapdata.ClientTrainCollector;
import com.lx862.mtrmap.mapdata.MapCar;
import com.lx862.mtrmap.train.ClientTrainStream;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** The map around the player, at a fixed scale. */
public class MapScreen extends class_437 {
    private static final double PIXELS_PER_BLOCK = 0.5;

    public MapScreen() { super(class_2561.method_43471("mtrmap.screen.map")); }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        class_310 client = class_310.method_1551();
        String dimension = ClientTrainCollector.dimension(client.field_1687);
        // At 0.5 pixels a block, field_22789 pixels span twice as many blocks, so with 240 the
        // view starts 240 blocks below method_23317().
        double minX = client.field_1724.method_23317() - field_22789 / 2.0 / PIXELS_PER_BLOCK, minZ = client.field_1724.method_23321() - field_22790 / 2.0 / PIXELS_PER_BLOCK;
        // Passing PIXELS_PER_BLOCK as scale makes TrainAnchorBuffer's 8-pixel margin 16 blocks
        // here; nothing is asked for while trainCarsEnabled is off.
        if (MTRMapConfig.INSTANCE.trainCarsEnabled.get()) for (MapCar car : ClientTrainStream.cars(dimension, minX, minZ, minX + field_22789 / PIXELS_PER_BLOCK, minZ + field_22790 / PIXELS_PER_BLOCK, PIXELS_PER_BLOCK)) {
            double[] box = car.box(0); graphics.method_25294(pixel(box[0], minX), pixel(box[1], minZ), pixel(box[2], minX), pixel(box[3], minZ), 0xffe04040);
        }
        ClientTrainStream.drawStatus(graphics, dimension);
    }

    /**
     * A block 20 past min lands on pixel 10, and rounding puts fractional edges on the nearest
     * pixel.
     */
    private static int pixel(double block, double min) { return (int) Math.round((block - min) * PIXELS_PER_BLOCK); }
}
