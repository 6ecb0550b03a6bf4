package dev.ralvifen.sploot.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralvifen.sploot.SpLoot;
import dev.ralvifen.sploot.VanillaDrops;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Applies mob rules to a death: vanilla item overrides to the drops spawned during it, the vanilla
 * drops toggle to its loot-table drop, and the custom drops once after it.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityDeathMixin {

    @WrapMethod(method = "dropAllDeathLoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;)V")
    private void sploot$dropAllDeathLoot(ServerLevel level, DamageSource source, Operation<Void> original) {
        LivingEntity self = (LivingEntity) (Object) this;
        VanillaDrops.duringDeath(self, level, () -> original.call(level, source));
        // Custom drops are spawned after the death's context is gone, so vanilla item overrides
        // never change them.
        SpLoot.custom(self, level);
    }

    @WrapWithCondition(method = "dropAllDeathLoot(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/LivingEntity;dropFromLootTable(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/damagesource/DamageSource;Z)V"))
    private boolean sploot$vanillaDrops(LivingEntity self, ServerLevel level, DamageSource source, boolean playerKill) {
        return SpLoot.vanilla(self, level);
    }
}
