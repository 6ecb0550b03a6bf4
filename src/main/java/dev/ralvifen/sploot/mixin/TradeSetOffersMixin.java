/*
 * Wraps the villager method that fills a MerchantOffers list from a trade set, so that after the
 * normal offers are built, Trades.addCustom receives the same level, offer list and trade-set key
 * plus the villager's random source.
 */
package dev.ralvifen.sploot.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralvifen.sploot.Trades;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Appends custom trades whenever the vanilla trade-set offer builder runs.
 */
@Mixin(AbstractVillager.class)
public abstract class TradeSetOffersMixin {

    /**
     * The full descriptor pins the exact overload that WrapMethod wraps.
     */
    @WrapMethod(method = "addOffersFromTradeSet(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/item/trading/MerchantOffers;Lnet/minecraft/resources/ResourceKey;)V")
    private void sploot$addOffers(
            ServerLevel level,
            MerchantOffers offers,
            ResourceKey<TradeSet> tradeSet,
            Operation<Void> original
    ) {
        // Running the original first puts the normal offers in the list before anything
        // Trades.addCustom adds.
        original.call(level, offers, tradeSet);
        // The cast through Object compiles because this mixin class does not extend
        // AbstractVillager; at runtime this is the villager.
        Trades.addCustom(level, offers, tradeSet, ((AbstractVillager)(Object)this).getRandom());
    }
}
