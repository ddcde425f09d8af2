/*
 * Reads Init's static main; Mixin replaces the body, so it throws only if the mixin was not
 * applied.
 */
package com.lx862.mtrmap.mixin;

import org.mtr.core.Main;
import org.mtr.mod.Init;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Init.class, remap = false)
public interface MTRAccessorMixin {
    @Accessor("main")
    static Main getMain() { throw new AssertionError(); }
}
