/*
 * Mixin accessor that lets code read the params field of a LootContext by casting it to this
 * interface.
 */
package dev.ralvifen.sploot.mixin;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LootContext.class)
public interface LootContextAccessor {

    /**
     * Mixin generates this method's body at load time to return the target field.
     */
    @Accessor("params")
    LootParams sploot$params();
}
