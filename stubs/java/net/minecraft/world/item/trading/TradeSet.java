/* Stand-in for Minecraft's TradeSet: the villager trades a villager draws its offers from. */
package net.minecraft.world.item.trading;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;

public class TradeSet {
    private final HolderSet<VillagerTrade> trades;

    public TradeSet(HolderSet<VillagerTrade> trades) { this.trades = trades; }

    public Stream<Holder<VillagerTrade>> trades() { return trades.stream(); }
}
