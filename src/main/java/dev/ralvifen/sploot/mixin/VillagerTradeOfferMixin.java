/*
 * Hands each offer a villager trade builds to Trades.offer, with the trade, its loot context and a
 * deferred call to the original; the offer Trades.offer returns, possibly null, is what the
 * villager gets.
 */
package dev.ralvifen.sploot.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralvifen.sploot.Trades;

import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.VillagerTrade;
import net.minecraft.world.level.storage.loot.LootContext;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Applies trade overrides to each offer a villager trade builds; null means no offer.
 */
@Mixin(VillagerTrade.class)
public abstract class VillagerTradeOfferMixin {

    @WrapMethod(method = "getOffer(Lnet/minecraft/world/level/storage/loot/LootContext;)Lnet/minecraft/world/item/trading/MerchantOffer;")
    private MerchantOffer sploot$getOffer(LootContext context, Operation<MerchantOffer> original) {
        // Deferring the original lets Trades.offer skip building the vanilla offer.
        return Trades.offer((VillagerTrade) (Object) this, context, () -> original.call(context));
    }
}
