/*
 * Casting a Main to this interface reads its simulators field; remap is off because Main is MTR's
 * class, not Minecraft's.
 */
package com.lx862.mtrmap.mixin;

import it.unimi.dsi.fastutil.objects.ObjectImmutableList;
import org.mtr.core.Main;
import org.mtr.core.simulation.Simulator;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Main.class, remap = false)
public interface MainAccessorMixin {
    @Accessor("simulators")
    ObjectImmutableList<Simulator> getSimulators();
}
