/*
 * Hands each stack an entity spawns at its location to VanillaDrops.spawn together with that
 * entity; any stack VanillaDrops forwards is then spawned by the wrapped original in the same
 * level.
 */
package dev.ralvifen.sploot.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralvifen.sploot.VanillaDrops;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Passes every spawned drop through the vanilla item overrides of a running death.
 */
@Mixin(Entity.class)
public abstract class EntitySpawnMixin {

    @WrapMethod(method = "spawnAtLocation(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/ItemStack;)Lnet/minecraft/world/entity/item/ItemEntity;")
    private ItemEntity sploot$spawnAtLocation(ServerLevel level, ItemStack stack, Operation<ItemEntity> original) {
        // Casting through Object is needed because the mixin class does not extend Entity at
        // compile time; at runtime this is the target entity.
        return VanillaDrops.spawn((Entity) (Object) this, stack, next -> original.call(level, next));
    }
}
