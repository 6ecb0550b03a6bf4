/*
 * Stand-in for Minecraft's AbstractVillager: a trading mob whose offers are generated from a
 * trade set, one offer per trade that gives one, in the set's order.
 */
package net.minecraft.world.entity.npc.villager;

import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class AbstractVillager extends Mob {
    private final MerchantOffers offers = new MerchantOffers();

    public AbstractVillager(EntityType<? extends AbstractVillager> type, ServerLevel level) { super(type, level); }

    public MerchantOffers getOffers() { return offers; }

    /** Adds the offers of a trade set, as gaining a level does. */
    public void updateTrades(ResourceKey<TradeSet> tradeSet) { addOffersFromTradeSet(level(), offers, tradeSet); }

    protected void addOffersFromTradeSet(ServerLevel level, MerchantOffers offers, ResourceKey<TradeSet> tradeSet) {
        TradeSet set = level.getServer().registryAccess().lookupOrThrow(Registries.TRADE_SET).getValue(tradeSet.identifier());
        if (set == null) return;
        LootContext context = new LootContext(new LootParams(level, new ContextMap(Map.of(
                LootContextParams.THIS_ENTITY, this, LootContextParams.ORIGIN, position()))), getRandom());
        set.trades().forEach(trade -> {
            var offer = trade.value().getOffer(context);
            if (offer != null) offers.add(offer);
        });
    }
}
