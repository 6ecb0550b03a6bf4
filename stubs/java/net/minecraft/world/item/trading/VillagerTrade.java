/*
 * Stand-in for Minecraft's VillagerTrade: kept as its JSON ("wants", "additional_wants", "gives"
 * as {id, count}; "max_uses", "xp", "price_multiplier"), which CODEC encodes back; getOffer builds
 * the offer, or none when an item is unknown.
 */
package net.minecraft.world.item.trading;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;

public class VillagerTrade {
    public static final Codec<VillagerTrade> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, VillagerTrade trade) { return LootTable.encodeJson(ops, trade.json); }
    };
    private final JsonObject json;

    public VillagerTrade(JsonObject json) { this.json = json; }

    public MerchantOffer getOffer(LootContext context) {
        ItemStack wants = stack(json.get("wants"), context), gives = stack(json.get("gives"), context);
        if (wants.isEmpty() || gives.isEmpty()) return null;
        Optional<ItemCost> extra = Optional.empty();
        if (json.has("additional_wants")) {
            ItemStack stack = stack(json.get("additional_wants"), context);
            if (stack.isEmpty()) return null;
            extra = Optional.of(new ItemCost(stack.getItem(), stack.getCount()));
        }
        return new MerchantOffer(new ItemCost(wants.getItem(), wants.getCount()), extra, gives, 0,
                json.has("max_uses") ? json.get("max_uses").getAsInt() : 12,
                json.has("xp") ? json.get("xp").getAsInt() : 1,
                json.has("price_multiplier") ? json.get("price_multiplier").getAsFloat() : 0.05F);
    }

    private static ItemStack stack(JsonElement element, LootContext context) {
        if (element == null || !element.isJsonObject()) return ItemStack.EMPTY;
        JsonObject stack = element.getAsJsonObject();
        Identifier id = Identifier.tryParse(stack.get("id").getAsString());
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return ItemStack.EMPTY;
        Item item = BuiltInRegistries.ITEM.getValue(id);
        return new ItemStack(item, stack.has("count") ? LootTable.number(stack.get("count"), context.getRandom()) : 1);
    }
}
