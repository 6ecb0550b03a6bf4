/* Stand-in for Minecraft's ItemCost: what a trade asks for. */
package net.minecraft.world.item.trading;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.world.item.Item;

public record ItemCost(Holder<Item> item, int count, DataComponentExactPredicate components) {
    public ItemCost(Item item, int count) { this(item.builtInRegistryHolder(), count, DataComponentExactPredicate.EMPTY); }

    @Override public String toString() { return count + " " + item.value(); }
}
