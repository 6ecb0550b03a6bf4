/*
 * Stand-in for Minecraft's LootTable: kept as its JSON, which DIRECT_CODEC encodes back, and
 * rolled from it: pools with rolls, weighted entries of type item, tag (every item of the tag),
 * loot_table (a nested table) and empty, the set_count function, and the random_chance
 * condition; any other function is skipped and any other condition fails.
 */
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public static final LootTable EMPTY = new LootTable(new JsonObject());
    public static final Codec<LootTable> DIRECT_CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootTable table) { return encodeJson(ops, table.json); }
    };
    private final JsonObject json;

    public LootTable(JsonObject json) { this.json = json; }

    /** Encodes kept JSON for a JSON format; other formats are refused. */
    @SuppressWarnings("unchecked")
    public static <T> DataResult<T> encodeJson(DynamicOps<T> ops, JsonObject json) {
        DynamicOps<T> format = ops instanceof RegistryOps<T> registryOps ? registryOps.delegate() : ops;
        return format == JsonOps.INSTANCE ? DataResult.success((T) json.deepCopy()) : DataResult.error("Only JSON is supported");
    }

    /** A number provider: a constant, {"value": n}, or a uniform {"min": a, "max": b}. */
    public static int number(JsonElement element, RandomSource random) {
        if (element.isJsonPrimitive()) return (int) Math.floor(element.getAsDouble());
        JsonObject object = element.getAsJsonObject();
        if (object.has("value")) return (int) Math.floor(object.get("value").getAsDouble());
        int min = (int) Math.floor(object.get("min").getAsDouble()), max = (int) Math.floor(object.get("max").getAsDouble());
        return min + random.nextInt(max - min + 1);
    }

    public void getRandomItems(LootParams params, Consumer<ItemStack> out) {
        // Rolls with a new unseeded random source on each call and never splits oversized stacks,
        // both unlike the real method.
        getRandomItemsRaw(new LootContext(params, RandomSource.create()), out);
    }

    public void getRandomItemsRaw(LootContext context, Consumer<ItemStack> out) {
        if (!json.has("pools")) return;
        RandomSource random = context.getRandom();
        // Table and pool functions are never run here; the real table applies them to each stack.
        for (JsonElement element : json.getAsJsonArray("pools")) {
            JsonObject pool = element.getAsJsonObject();
            if (!conditions(pool, random)) continue;
            int rolls = pool.has("rolls") ? number(pool.get("rolls"), random) : 1;
            for (int roll = 0; roll < rolls; roll++) {
                List<JsonObject> entries = new ArrayList<>();
                int total = 0;
                for (JsonElement entry : pool.getAsJsonArray("entries"))
                    if (conditions(entry.getAsJsonObject(), random)) {
                        entries.add(entry.getAsJsonObject());
                        // Weight counts only the weight field; the real table also adds quality
                        // times the luck in the context.
                        total += weight(entry.getAsJsonObject());
                    }
                if (total <= 0) break;
                int pick = random.nextInt(total);
                for (JsonObject entry : entries) {
                    pick -= weight(entry);
                    if (pick < 0) {
                        expand(entry, context, out);
                        break;
                    }
                }
            }
        }
    }

    private static int weight(JsonObject entry) { return entry.has("weight") ? entry.get("weight").getAsInt() : 1; }

    private static void expand(JsonObject entry, LootContext context, Consumer<ItemStack> out) {
        switch (entry.get("type").getAsString()) {
            case "minecraft:item" -> emit(entry, new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(entry.get("name").getAsString()))), context, out);
            // A tag entry gives every item even when expand is true, where the real entry would
            // pick one.
            case "minecraft:tag" -> BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, Identifier.parse(entry.get("name").getAsString())))
                    .ifPresent(tag -> tag.forEach(holder -> emit(entry, new ItemStack(holder.value()), context, out)));
            case "minecraft:loot_table" -> context.getLevel().getServer().reloadableRegistries()
                    .getLootTable(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(entry.get("value").getAsString())))
                    .getRandomItemsRaw(context, out);
            // Alternatives, group, sequence and other entry types give nothing here, where the
            // real table expands them.
            default -> { }
        }
    }

    private static void emit(JsonObject entry, ItemStack stack, LootContext context, Consumer<ItemStack> out) {
        if (entry.has("functions"))
            for (JsonElement element : entry.getAsJsonArray("functions")) {
                JsonObject function = element.getAsJsonObject();
                if (function.get("function").getAsString().equals("minecraft:set_count") && conditions(function, context.getRandom()))
                    stack = stack.copyWithCount(number(function.get("count"), context.getRandom()));
            }
        if (!stack.isEmpty()) out.accept(stack);
    }

    private static boolean conditions(JsonObject holder, RandomSource random) {
        if (!holder.has("conditions")) return true;
        for (JsonElement element : holder.getAsJsonArray("conditions")) {
            JsonObject condition = element.getAsJsonObject();
            if (!condition.get("condition").getAsString().equals("minecraft:random_chance")
                    || random.nextDouble() >= condition.get("chance").getAsDouble()) return false;
        }
        return true;
    }
}
