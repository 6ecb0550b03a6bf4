/*
 * Connects the loot manager to the Fabric server lifecycle. On start it builds per-server catalogs
 * of mobs, editable loot tables, biomes and trades, then opens a LootStore whose config IDs are
 * checked by the valid* predicates. Those predicates read the static ID sets that the catalog
 * fills, so the catalog must be built before the store. A datapack reload rebuilds only the
 * catalogs, and a server stop drops the per-server state and indexes. Mob drop hooks call vanilla
 * and custom, which look up the entity type's rule and roll drops through rollCustom and emit;
 * TableLoot uses those two as well.
 */
package dev.ralvifen.sploot;

import dev.ralvifen.spcore.api.items.ItemRewardApi;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SpLoot implements ModInitializer {
	public static final Logger LOG = LoggerFactory.getLogger("SP Loot Manager");
	/**
	 * Keyed by server identity. A server with no entry, because startup failed or the server
	 * stopped, makes store return null, and the rule lookups here, in TableLoot and in Trades then
	 * fall back to vanilla behavior.
	 */
	private static final Map<MinecraftServer, LootStore> STORES = new IdentityHashMap<>();
	/**
	 * These sorted ID sets are shared by all servers rather than keyed per server. Each catalog
	 * run replaces their contents wholesale, and SERVER_STOPPED does not clear them.
	 */
	private static final Set<String> MOB_IDS = new TreeSet<>();
	private static final Set<String> TABLE_IDS = new TreeSet<>();
	private static final Set<String> BIOME_FILTERS = new TreeSet<>();
	private static final Set<String> TRADE_IDS = new TreeSet<>();
	private static final Set<String> TRADE_SET_IDS = new TreeSet<>();

	/**
	 * Maps each mob ID and each table ID to the item list the scanner found. biomes holds plain
	 * biome IDs and "#"-prefixed tag IDs in sorted order.
	 */
	public record Catalog(Map<String, List<String>> mobs, Map<String, List<String>> tables,
			List<String> biomes, Trades.Catalog trades) {
		/**
		 * Returned by catalogFor before the first catalog is built and after the server stops.
		 */
		static final Catalog EMPTY = new Catalog(Map.of(), Map.of(), List.of(),
				Trades.Catalog.EMPTY);
	}

	private static final Map<MinecraftServer, Catalog> CATALOGS = new IdentityHashMap<>();

	@Override
	public void onInitialize() {
		LootNetwork.register();
		// The catalog runs first so that the ID predicates passed to LootStore see filled sets. If
		// the store cannot be built, it is never registered, and this server then keeps only
		// vanilla loot and trades.
		ServerLifecycleEvents.SERVER_STARTED.register(server -> {
			catalog(server);
			try {
				var ids = new LootConfig.Ids(SpLoot::validEntity, SpLoot::validTable,
						SpLoot::validItem, SpLoot::validBiome, SpLoot::validTrade,
						SpLoot::validTradeSet);
				// The first path is the global file in the config directory and the second is a
				// file of the same name in the world root. The log line below describes migrated()
				// as the world file having been imported into the global one.
				var store = new LootStore(
						FabricLoader.getInstance().getConfigDir().resolve("sp-loot-manager.json"),
						server.getWorldPath(LevelResource.ROOT)
								.resolve("sp-loot-manager.json"),
						ids);
				STORES.put(server, store);
				// Pruned entries are those whose IDs failed the predicates above. They are only
				// reported here.
				if (!store.pruned().isEmpty()) {
					LOG.warn("Ignoring {} loot rule entries whose IDs are no longer registered: {}. "
							+ "They remain in the file until the next Save global, which removes them.", store.pruned().size(), store.pruned());
				}
				if (store.migrated()) {
					LOG.info("Imported this world's legacy loot settings into global config/sp-loot-manager.json; original world file preserved.");
				}
			} catch (Exception exception) {
				LOG.error("SP Loot Manager disabled; existing configuration preserved", exception);
			}
		});
		ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, managers, success) -> {
			// A failed reload leaves the previous catalog and indexes in place.
			if (success)
				catalog(server);
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			// TableLoot and Trades are cleared along with the maps, so their identity lookups miss
			// and later rolls stay vanilla.
			STORES.remove(server);
			CATALOGS.remove(server);
			TableLoot.clear();
			Trades.clear();
			LootNetwork.clear(server);
		});
	}

	/**
	 * Entity loot tables are edited through the mob rows, so they are not offered
	 * as editable tables.
	 */
	public static boolean editableTable(Identifier id) {
		// For example, a path of "entities/zombie" is excluded, while "chests/simple_dungeon"
		// stays editable.
		return !id.getPath().startsWith("entities/");
	}

	/**
	 * Rebuilds the mob, table, biome and trade catalogs; runs on server start and
	 * after a successful datapack reload.
	 */
	private static void catalog(MinecraftServer server) {
		var scanner = new VanillaCatalog(server);
		var mobs = new TreeMap<String, List<String>>();
		var mobIds = new TreeSet<String>();
		// Each entity type is instantiated in the overworld only to learn whether it is a Mob. A
		// type that throws is logged and skipped without stopping the scan, and the player type is
		// skipped before it is ever instantiated.
		for (var type : BuiltInRegistries.ENTITY_TYPE) {
			var id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
			if (id.equals("minecraft:player"))
				continue;
			try {
				if (type.create(server.overworld(), EntitySpawnReason.COMMAND) instanceof Mob mob) {
					mobIds.add(id);
					mobs.put(id, scanner.items(mob));
				}
			} catch (Exception exception) {
				LOG.warn("Cannot inspect mob type {}: {}", id, exception.getMessage());
			}
		}
		var tables = new TreeMap<String, List<String>>();
		// Loot tables come from the reloadable registries, so this list follows datapack reloads.
		// Entity tables are filtered out through editableTable.
		server.reloadableRegistries().lookup().lookupOrThrow(Registries.LOOT_TABLE).listElementIds()
				.forEach(key -> {
					if (editableTable(key.identifier()))
						tables.put(key.identifier().toString(), scanner.items(key));
				});
		var biomeLookup = server.registryAccess().lookupOrThrow(Registries.BIOME);
		var biomes = new TreeSet<String>();
		biomeLookup.listElementIds().forEach(key -> biomes.add(key.identifier().toString()));
		// Tags are stored with a "#" prefix, which is the exact string that validBiome accepts.
		biomeLookup.listTagIds().forEach(tag -> biomes.add("#" + tag.location()));
		// The shared sets are replaced only after all scans finish, so an exception escaping an
		// earlier lookup leaves the previous contents intact.
		MOB_IDS.clear();
		MOB_IDS.addAll(mobIds);
		TABLE_IDS.clear();
		TABLE_IDS.addAll(tables.keySet());
		BIOME_FILTERS.clear();
		BIOME_FILTERS.addAll(biomes);
		// The trade ID sets are filled from the result that Trades.index returns, which also
		// becomes the trades part of the catalog.
		TableLoot.index(server);
		var trades = Trades.index(server);
		TRADE_IDS.clear();
		TRADE_IDS.addAll(trades.labels().keySet());
		TRADE_SET_IDS.clear();
		TRADE_SET_IDS.addAll(trades.sets().keySet());
		// Copying the TreeSet keeps the biome list in sorted order and makes it unmodifiable.
		CATALOGS.put(server, new Catalog(mobs, tables, List.copyOf(biomes),
				trades));
	}

	public static Catalog catalogFor(MinecraftServer server) {
		return CATALOGS.getOrDefault(server, Catalog.EMPTY);
	}

	public static LootStore store(MinecraftServer server) {
		// Returns null when no store exists for the server, and every caller checks for that.
		return STORES.get(server);
	}

	public static boolean admin(ServerPlayer player) {
		return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
	}

	public static boolean validItem(String id) {
		// Reward-API IDs are accepted first, even if no registry item has that ID. Otherwise the
		// ID must parse, name a registered item, and not resolve to air.
		if (ItemRewardApi.describe(id).isPresent())
			return true;
		var key = id == null ? null : Identifier.tryParse(id);
		return key != null && BuiltInRegistries.ITEM.containsKey(key)
				&& BuiltInRegistries.ITEM.getValue(key) != Items.AIR;
	}

	public static boolean validEntity(String id) {
		// The ID must be in canonical form and belong to a type that the last catalog run found to
		// be a Mob.
		return canonical(id) && MOB_IDS.contains(id);
	}

	public static boolean validTable(String id) {
		return canonical(id) && TABLE_IDS.contains(id);
	}

	public static boolean validBiome(String id) {
		// No canonical check is made here because tag filters start with "#" and are not
		// identifiers; exact set membership is the only test.
		return id != null && BIOME_FILTERS.contains(id);
	}

	public static boolean validTrade(String id) {
		return canonical(id) && TRADE_IDS.contains(id);
	}

	public static boolean validTradeSet(String id) {
		return canonical(id) && TRADE_SET_IDS.contains(id);
	}

	/**
	 * The parsed ID must print back exactly as given. For example, "stone" parses with the default
	 * namespace to "minecraft:stone", which differs from the input, so it is rejected; null is
	 * also rejected.
	 */
	private static boolean canonical(String id) {
		var key = id == null ? null : Identifier.tryParse(id);
		return key != null && id.equals(key.toString());
	}

	/** The biome at the given position, or null when there is no position. */
	public static Holder<Biome> biomeAt(ServerLevel level, Vec3 position) {
		// BlockPos.containing floors each coordinate to find the block that holds the position.
		return position == null ? null : level.getBiome(BlockPos.containing(position));
	}

	/** A biome passes when no filters exist, its ID is selected, or one of its tags is. */
	public static boolean biomeMatches(List<String> filters, Holder<Biome> biome) {
		if (filters == null || filters.isEmpty())
			return true;
		// A biome without a registry key, or a null holder, yields a null ID for the ID check.
		var id = biome == null ? null
				: biome.unwrapKey().map(key -> key.identifier().toString()).orElse(null);
		return BiomeFilter.matches(filters, id,
				tag -> {
					// The tag predicate parses whatever string BiomeFilter hands it, and an
					// unparsable tag never matches.
					var tagId = Identifier.tryParse(tag);
					return tagId != null && biome.is(TagKey.create(Registries.BIOME, tagId));
				});
	}

	public static LootConfig.Rule rule(LivingEntity entity, ServerLevel level) {
		// Only Mob entities can have a rule, and rules are keyed by the entity type's ID string.
		if (!(entity instanceof Mob))
			return null;
		var store = store(level.getServer());
		return store == null ? null
				: store.config().entities.get(
						BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString());
	}

	public static boolean vanilla(LivingEntity entity, ServerLevel level) {
		var rule = rule(entity, level);
		// Vanilla drops are kept whenever no rule applies.
		return rule == null || rule.vanillaDrops;
	}

	public static void custom(LivingEntity entity, ServerLevel level) {
		var rule = rule(entity, level);
		// Custom drops follow the mobDrops game rule; with no rule or drops disabled, nothing
		// extra drops.
		if (rule == null || !level.getGameRules().get(GameRules.MOB_DROPS))
			return;
		var biome = biomeAt(level, entity.position());
		// The killer is passed only when the last player to hurt the entity is a ServerPlayer, and
		// reward generation receives null otherwise.
		rollCustom(rule.items, entity.getRandom(),
				entity.getLastHurtByPlayer() instanceof ServerPlayer killer ? killer : null,
				drop -> biomeMatches(drop.biomes, biome),
				stack -> entity.spawnAtLocation(level, stack));
	}

	/**
	 * Rolls each applicable drop's chance and quantity; reward-API items are generated
	 * one at a time, registry items are emitted in stacks.
	 */
	public static void rollCustom(List<LootConfig.Drop> drops, RandomSource random,
			ServerPlayer player, Predicate<LootConfig.Drop> applies,
			Consumer<ItemStack> out) {
		for (var drop : drops) {
			// The biome filter is checked before any random draw, so a filtered-out drop consumes
			// no randomness. Each applicable drop then draws its chance, followed by a quantity
			// offset.
			if (!applies.test(drop) || !drop.rolls(random.nextDouble()))
				continue;
			// The offset lies in 0..max-min. This needs max >= min, because nextInt rejects a
			// bound that is not positive.
			int count = drop.quantity(random.nextInt(drop.max - drop.min + 1));
			if (ItemRewardApi.describe(drop.item).isPresent()) {
				// Each reward item is generated separately, with its own seed from the shared
				// random and the possibly null player.
				for (int i = 0; i < count; i++)
					out.accept(ItemRewardApi.generate(drop.item, player, random.nextLong()));
				continue;
			}
			// Identifier.parse throws on a malformed ID. The resulting single template stack is
			// then split by emit.
			emit(new ItemStack(BuiltInRegistries.ITEM
					.getValue(Identifier.parse(drop.item))), count, out);
		}
	}

	/** Splits the count into stacks no larger than the template's max stack size. */
	public static void emit(ItemStack template, int count, Consumer<ItemStack> out) {
		// For example, a count of 130 with a stack size of 64 emits stacks of 64, 64 and 2. A
		// count of zero or less emits nothing.
		while (count > 0) {
			int size = Math.min(count, template.getMaxStackSize());
			out.accept(template.copyWithCount(size));
			count -= size;
		}
	}
}
