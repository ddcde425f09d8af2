/*
 * Casting a Siding to this interface, as CoreTrainAdapter does, reads its vehicles field, the set
 * of vehicles that siding holds.
 */
package com.lx862.mtrmap.mixin;

import it.unimi.dsi.fastutil.objects.ObjectArraySet;
import org.mtr.core.data.Siding;
import org.mtr.core.data.Vehicle;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Siding.class, remap = false)
public interface SidingAccessorMixin {
    @Accessor("vehicles")
    ObjectArraySet<Vehicle> getVehicles();
}
