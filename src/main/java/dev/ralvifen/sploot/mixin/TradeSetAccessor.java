/*
 * Mixin accessor that exposes the trades holder set of a TradeSet through a cast to this
 * interface.
 */
package dev.ralvifen.sploot.mixin;

import net.minecraft.core.HolderSet;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.item.trading.VillagerTrade;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(TradeSet.class)
public interface TradeSetAccessor {

    /**
     * Mixin supplies the body at load time; the method only reads the field.
     */
    @Accessor("trades")
    HolderSet<VillagerTrade> sploot$trades();
}
