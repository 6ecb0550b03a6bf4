/*
 * Builds a sorted list of the item IDs a loot table can yield by encoding each table to JSON
 * through the server's reloadable registries and then walking that JSON recursively. The public
 * items methods start a fresh result set and visited set, table encodes and caches each table, and
 * walk looks for item, tag and nested loot_table entries, with nested tables looping back into
 * table. The JSON cache lives as long as the instance, while the visited set lasts only for one
 * call. Any exception during a walk is logged, and the items collected up to that point are still
 * returned.
 */
package dev.ralvifen.sploot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.storage.loot.LootTable;

/** Collects the item IDs that vanilla loot tables may produce, including smelted and tag-expanded items. */
public final class VanillaCatalog {
    /**
     * Raw-to-cooked ID pairs. An item entry gains its cooked ID only when the entry's JSON text
     * mentions furnace_smelt and its raw ID is a key here.
     */
    private static final Map<String, String> COOKED = Map.of(
            "minecraft:beef", "minecraft:cooked_beef",
            "minecraft:porkchop", "minecraft:cooked_porkchop",
            "minecraft:chicken", "minecraft:cooked_chicken",
            "minecraft:mutton", "minecraft:cooked_mutton",
            "minecraft:rabbit", "minecraft:cooked_rabbit",
            "minecraft:cod", "minecraft:cooked_cod",
            "minecraft:salmon", "minecraft:cooked_salmon");
    private final MinecraftServer server;
    /**
     * Encoded JSON per table key, filled on first use and never cleared, so later calls reuse the
     * first encoding of each table.
     */
    private final Map<ResourceKey<LootTable>, JsonElement> tables = new HashMap<>();

    /** Creates a catalog bound to a running server. */
    public VanillaCatalog(MinecraftServer server) {
        this.server = server;
    }

    /** Returns all item IDs that vanilla may generate for mob. */
    public List<String> items(Mob mob) {
        TreeSet<String> result = new TreeSet<>();
        try {
            // A mob without a loot table leaves the result empty.
            mob.getLootTable().ifPresent(key -> table(key, result, new HashSet<>(), 0));
        } catch (Exception exception) {
            SpLoot.LOG.warn("Partial loot catalog for {}: {}", mob.getType(), exception.getMessage());
        }
        // The TreeSet yields IDs in natural string order, and List.copyOf makes the returned list
        // unmodifiable.
        return List.copyOf(result);
    }

    /** Returns all item IDs that a generic loot table may generate. */
    public List<String> items(ResourceKey<LootTable> table) {
        TreeSet<String> result = new TreeSet<>();
        try {
            table(table, result, new HashSet<>(), 0);
        } catch (Exception exception) {
            SpLoot.LOG.warn("Partial loot catalog for {}: {}", table.identifier(), exception.getMessage());
        }
        return List.copyOf(result);
    }

    private void table(ResourceKey<LootTable> key, Set<String> result, Set<ResourceKey<LootTable>> tables, int depth) {
        // Stops past depth 32, after 256 distinct tables, or on a table already visited in this
        // call, which breaks reference cycles between tables.
        if (depth > 32 || tables.size() >= 256 || !tables.add(key))
            return;
        // getOrThrow throws when encoding fails. computeIfAbsent then records no entry, and the
        // exception reaches the items method.
        JsonElement json = this.tables.computeIfAbsent(key, id -> LootTable.DIRECT_CODEC.encodeStart(server.reloadableRegistries().lookup()
                .createSerializationContext(JsonOps.INSTANCE), server.reloadableRegistries().getLootTable(id)).getOrThrow());
        // Depth keeps rising through both table and walk, so nesting inside a nested table counts
        // against the same limits.
        walk(json, result, tables, depth + 1);
    }

    private void walk(JsonElement element, Set<String> result, Set<ResourceKey<LootTable>> tables, int depth) {
        // Nodes deeper than 64 combined levels are skipped without notice.
        if (depth > 64 || element == null || element.isJsonNull())
            return;
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) walk(child, result, tables, depth + 1);
            return;
        }
        if (!element.isJsonObject())
            return;
        JsonObject object = element.getAsJsonObject();
        // string returns an empty value for missing or non-string fields, so the equals checks
        // below simply fail for them.
        String type = string(object, "type");
        String name = string(object, "name");
        if ("minecraft:item".equals(type) && SpLoot.validItem(name)) {
            result.add(name);
            // The whole entry's text is searched. An entry for minecraft:beef whose functions list
            // contains minecraft:furnace_smelt therefore adds both beef and cooked_beef.
            if (object.toString().contains("minecraft:furnace_smelt") && COOKED.containsKey(name))
                result.add(COOKED.get(name));
        } else if ("minecraft:tag".equals(type)) {
            // Without an items field the tag is looked up in the item registry. An items field
            // given as an array or a string lists members directly.
            JsonElement expanded = object.get("items");
            if (expanded == null) {
                addTag(name, result);
            } else if (expanded.isJsonArray()) {
                for (JsonElement member : expanded.getAsJsonArray())
                    if (member.isJsonPrimitive() && member.getAsJsonPrimitive().isString()) addMember(member.getAsString(), result);
            } else if (expanded.isJsonPrimitive() && expanded.getAsJsonPrimitive().isString()) {
                addMember(expanded.getAsString(), result);
            }
        } else if ("minecraft:loot_table".equals(type)) {
            String value = string(object, "value");
            // Values that do not parse as identifiers are skipped, so Identifier.parse below only
            // sees parseable input.
            if (Identifier.tryParse(value) != null)
                table(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse(value)), result, tables, depth + 1);
        }
        // Every field value is walked as well, which reaches entries nested in pools, children or
        // alternatives. Plain string values return early in walk.
        for (Map.Entry<String, JsonElement> child : object.entrySet()) walk(child.getValue(), result, tables, depth + 1);
    }

    private static void addMember(String id, Set<String> result) {
        // A leading # marks a nested tag, so "#minecraft:logs" expands the tag minecraft:logs.
        if (id.startsWith("#"))
            addTag(id.substring(1), result);
        else if (SpLoot.validItem(id))
            result.add(id);
    }

    private static void addTag(String id, Set<String> result) {
        Identifier identifier = Identifier.tryParse(id);
        if (identifier == null) return;
        // An unknown tag adds nothing. Members of a known tag are added by their registry key
        // without the validItem check used for plain items.
        BuiltInRegistries.ITEM.get(TagKey.create(Registries.ITEM, identifier))
                .ifPresent(tag -> tag.forEach(holder -> result.add(BuiltInRegistries.ITEM.getKey(holder.value()).toString())));
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()
                ? "" : value.getAsString();
    }
}
