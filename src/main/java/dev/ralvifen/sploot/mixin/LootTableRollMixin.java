/*
 * Hands every raw roll of a loot table to TableLoot.roll with the table, its context and the
 * caller's consumer; TableLoot decides whether the original roll runs and which consumer it fills.
 */
package dev.ralvifen.sploot.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralvifen.sploot.TableLoot;

import java.util.function.Consumer;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applies table rules to every roll of a registry loot table (chests, fishing, nested tables).
 */
@Mixin(LootTable.class)
public abstract class LootTableRollMixin {

    @WrapMethod(method = "getRandomItemsRaw(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)V")
    private void sploot$getRandomItemsRaw(LootContext context, Consumer<ItemStack> out, Operation<Void> original) {
        // The original runs only if TableLoot calls the lambda, and then into the consumer
        // TableLoot supplies, which may differ from out.
        TableLoot.roll((LootTable) (Object) this, context, out, consumer -> original.call(context, consumer));
    }
}
