/*
 * Finds a rolled table's registry ID through an identity map rebuilt by index, then looks up that
 * table's rule in the server's store. Without a rule, the original roll goes straight to the
 * output. With a rule, vanilla output is either dropped or passed through per-item overrides, and
 * custom drops are appended afterward. Publishing a whole new map through the volatile field means
 * each roll sees either the old index or the new one.
 */
package dev.ralvifen.sploot;

import dev.ralvifen.sploot.mixin.LootContextAccessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/**
 * Applies configured table rules around vanilla loot table rolls; tables without
 * a rule roll unchanged.
 */
public final class TableLoot {
	/** Loot table instances mapped to their registry IDs. */
	private static volatile Map<LootTable, String> keys = Map.of();

	private TableLoot() {
	}

	static void index(MinecraftServer server) {
		// Identity keys are the exact table instances from the reloadable registries. After a
		// reload, new instances are unknown until index runs again, which catalog does on every
		// successful reload.
		var next = new IdentityHashMap<LootTable, String>();
		var registries = server.reloadableRegistries();
		registries.lookup().lookupOrThrow(Registries.LOOT_TABLE).listElementIds().forEach(key ->
				next.put(registries.getLootTable(key), key.identifier().toString()));
		keys = Collections.unmodifiableMap(next);
	}

	static void clear() {
		keys = Map.of();
	}

	public static void roll(LootTable table, LootContext context, Consumer<ItemStack> out,
			Consumer<Consumer<ItemStack>> original) {
		var key = keys.get(table);
		var level = context.getLevel();
		// The store is consulted only for tables that have an indexed ID.
		var store = key == null ? null : SpLoot.store(level.getServer());
		var rule = store == null ? null : store.config().tables.get(key);
		if (rule == null) {
			original.accept(out);
			return;
		}
		// The ORIGIN parameter may be absent, and then the biome is null.
		var contextMap = ((LootContextAccessor) context).sploot$params().contextMap();
		var biome = SpLoot.biomeAt(level, contextMap.getOrDefault(LootContextParams.ORIGIN, null));
		var random = context.getRandom();
		// When vanillaDrops is false, original is never invoked, so the vanilla items are
		// discarded and only custom drops come out.
		if (rule.vanillaDrops) {
			// An item may appear as several entries; one decision per item ID covers
			// all its copies within this roll.
			var decisions = new HashMap<String, VanillaDecision>();
			original.accept(stack -> {
				var override = stack.isEmpty() ? null
						: rule.vanillaItems.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
				// Stacks with no override, or whose override's biome filter fails, pass through
				// unchanged.
				if (override == null || !SpLoot.biomeMatches(override.biomes, biome)) {
					out.accept(stack);
					return;
				}
				// The decisions map is local to this single roll.
				var decision = decisions.computeIfAbsent(
						BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
						id -> new VanillaDecision(override, random::nextDouble, random::nextInt));
				// The decision turns the stack's count into a new count, and emit re-splits it
				// into stacks; a result of zero removes the stack.
				SpLoot.emit(stack, decision.count(stack.getCount()), out);
			});
		}
		// The player is passed only when the context's this-entity is a ServerPlayer.
		var player = contextMap.getOrDefault(LootContextParams.THIS_ENTITY, null) instanceof ServerPlayer p
				? p : null;
		// Custom drops come after any vanilla output and use the same context random.
		SpLoot.rollCustom(rule.items, random, player,
				drop -> SpLoot.biomeMatches(drop.biomes, biome), out);
	}
}
