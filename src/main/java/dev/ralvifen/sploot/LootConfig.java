/*
 * LootConfig holds drop rules per entity and per loot table, changes to existing trades, and added
 * trades grouped into trade sets, each in a sorted map. validate checks the schema version, the
 * size caps and every key and row against the predicates in an Ids record, and throws
 * IllegalArgumentException at the first failure without changing anything. pruneUnknown instead
 * deletes entries that those predicates reject, changing the maps in place and returning one
 * report line per removal. Older files should pass through upgrade before validate, because
 * validate accepts only SCHEMA.
 */
package dev.ralvifen.sploot;

import dev.ralvifen.spcore.api.items.ItemRewardApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Loot, trade and biome-filter configuration model with bounded validation and
 * migration of older schema versions.
 */
public final class LootConfig {
	/**
	 * This is the only version validate accepts; upgrade raises versions 1 to 3 to it.
	 */
	public static final int SCHEMA = 4;
	public int schemaVersion = SCHEMA;
	/**
	 * These maps are public and can be replaced wholesale, so validate and prune check each one
	 * for null before reading it.
	 */
	public Map<String, Rule> entities = new TreeMap<>();
	public Map<String, Rule> tables = new TreeMap<>();
	public Map<String, TradeOverride> trades = new TreeMap<>();
	public Map<String, List<CustomTrade>> tradeSets = new TreeMap<>();

	/**
	 * These caps are inclusive. MAX_TRADE_COUNT is used both as the per-set limit on added trades
	 * and as the item-count bound in tradeCount.
	 */
	public static final int MAX_ENTITIES = 512, MAX_TABLES = 512, MAX_ROWS = 64,
			MAX_COUNT = 4096, MAX_BIOMES = 64, MAX_TRADES = 1024, MAX_TRADE_SETS = 256,
			MAX_TRADE_COUNT = 64, MAX_USES = 9999, MAX_XP = 9999;
	public static final double MAX_PRICE_MULTIPLIER = 10.0D;

	/**
	 * items holds extra drops. vanillaItems is keyed by item id, and its keys must pass the item
	 * predicate and must not be described by ItemRewardApi.
	 */
	public static class Rule {
		public boolean vanillaDrops = true;
		public List<Drop> items = new ArrayList<>();
		public Map<String, VanillaItem> vanillaItems = new TreeMap<>();
	}

	/**
	 * keepChance is a percentage from 0 to 100. validateVanilla requires 0 <= min <= max <=
	 * MAX_COUNT.
	 */
	public static class VanillaItem {
		public boolean enabled = true;
		public double keepChance = 100.0D;
		public boolean overrideQuantity = false;
		public int min = 1, max = 1;
		public List<String> biomes = new ArrayList<>();
	}

	public static class Drop {
		public String item = "minecraft:diamond";
		public int min = 1;
		public int max = 1;
		public double chance = 100.0D;
		public List<String> biomes = new ArrayList<>();

		/**
		 * unit is compared against chance scaled to 0..1. With chance 25, a unit of 0.2 rolls and
		 * a unit of 0.3 does not. A chance of 0 never rolls, even when unit is 0.
		 */
		public boolean rolls(double unit) { return chance > 0D && unit < chance / 100D; }
		/**
		 * The result stays within min..max only when offset is in 0..max-min. For example, min 2
		 * with offset 3 gives 5.
		 */
		public int quantity(int offset) { return min + offset; }
	}

	/**
	 * Every nullable field is optional, because validation skips null values. removeExtraCost
	 * cannot be combined with a non-null extraCostItem.
	 */
	public static class TradeOverride {
		public boolean enabled = true;
		public String costItem;
		public String extraCostItem;
		public String resultItem;
		public Integer costCount;
		public Integer extraCostCount;
		public Integer resultCount;
		public Integer maxUses;
		public Integer xp;
		public Double priceMultiplier;
		public boolean removeExtraCost;
	}

	/**
	 * An empty extraCostItem passes validation without an item lookup, but null is rejected.
	 * chance is a percentage from 0 to 100.
	 */
	public static class CustomTrade {
		public String costItem = "minecraft:emerald";
		public int costCount = 1;
		public String extraCostItem = "";
		public int extraCostCount = 1;
		public String resultItem = "minecraft:diamond";
		public int resultCount = 1;
		public int maxUses = 12;
		public int xp = 1;
		public double priceMultiplier = .05D;
		public double chance = 100D;
	}

	public record Ids(Predicate<String> entity, Predicate<String> table,
			Predicate<String> item, Predicate<String> biome,
			Predicate<String> trade, Predicate<String> tradeSet) {
		/**
		 * In this shorter form the trade and trade-set predicates reject everything, so any trade
		 * or trade-set key fails validation and is pruned.
		 */
		public Ids(Predicate<String> entity, Predicate<String> table,
				Predicate<String> item, Predicate<String> biome) {
			this(entity, table, item, biome, s -> false, s -> false);
		}
	}

	/**
	 * Tables and biomes are rejected here, so any table rule or any non-empty biome list makes
	 * this overload throw.
	 */
	public void validate(Predicate<String> entityExists, Predicate<String> itemExists) {
		validate(new Ids(entityExists, s -> false, itemExists, s -> false));
	}

	/**
	 * The checks run in this order: schema, entity and table caps, entity rules, table rules,
	 * trades, then trade sets. The first bad value throws.
	 */
	public void validate(Ids ids) {
		if (schemaVersion != SCHEMA) throw new IllegalArgumentException("Unsupported schema " + schemaVersion);
		if (entities == null || entities.size() > MAX_ENTITIES) throw new IllegalArgumentException("Invalid or too many entity rules (max " + MAX_ENTITIES + ")");
		if (tables == null || tables.size() > MAX_TABLES) throw new IllegalArgumentException("Invalid or too many loot table rules (max " + MAX_TABLES + ")");
		for (var e : entities.entrySet()) {
			// The null test comes first, so the predicates never receive a null key.
			if (e.getKey() == null || !ids.entity().test(e.getKey())) throw new IllegalArgumentException("Unknown or unsupported entity: " + e.getKey());
			validateRule(e.getValue(), ids);
		}
		for (var e : tables.entrySet()) {
			if (e.getKey() == null || !ids.table().test(e.getKey())) throw new IllegalArgumentException("Unknown or unsupported loot table: " + e.getKey());
			validateRule(e.getValue(), ids);
		}
		if (trades == null || trades.size() > MAX_TRADES) throw new IllegalArgumentException("Invalid or too many trade changes (max " + MAX_TRADES + ")");
		for (var e : trades.entrySet()) {
			if (e.getKey() == null || !ids.trade().test(e.getKey())) throw new IllegalArgumentException("Unknown trade: " + e.getKey());
			validateTradeOverride(e.getValue(), ids.item());
		}
		if (tradeSets == null || tradeSets.size() > MAX_TRADE_SETS) throw new IllegalArgumentException("Invalid or too many trade sets (max " + MAX_TRADE_SETS + ")");
		for (var e : tradeSets.entrySet()) {
			if (e.getKey() == null || !ids.tradeSet().test(e.getKey())) throw new IllegalArgumentException("Unknown trade set: " + e.getKey());
			// A null list is rejected, but an empty list is allowed.
			if (e.getValue() == null || e.getValue().size() > MAX_TRADE_COUNT) throw new IllegalArgumentException("Invalid or too many added trades (max " + MAX_TRADE_COUNT + " per trade set)");
			for (CustomTrade t : e.getValue()) validateCustomTrade(t, ids.item());
		}
	}

	/**
	 * An id is refused if it is null, if the item predicate rejects it, or if
	 * ItemRewardApi.describe returns a value for it.
	 */
	private static boolean tradeItem(String id, Predicate<String> item) {
		return id != null && item.test(id) && ItemRewardApi.describe(id).isEmpty();
	}

	/**
	 * A null count means the value is left out and passes. Otherwise the range is 1 to 64
	 * inclusive, so 0 or 65 throws.
	 */
	private static void tradeCount(Integer value, String what) {
		if (value != null && (value < 1 || value > MAX_TRADE_COUNT))
			throw new IllegalArgumentException(what + " must be between 1 and " + MAX_TRADE_COUNT);
	}

	public static void validateTradeOverride(TradeOverride t, Predicate<String> item) {
		if (t == null) throw new IllegalArgumentException("Invalid trade change");
		// Null item ids are skipped, so only the items being overridden are checked.
		for (String id : new String[]{ t.costItem, t.extraCostItem, t.resultItem })
			if (id != null && !tradeItem(id, item)) throw new IllegalArgumentException("Unknown trade item: " + id);
		tradeCount(t.costCount, "Cost count");
		tradeCount(t.extraCostCount, "Extra cost count");
		tradeCount(t.resultCount, "Result count");
		if (t.maxUses != null && (t.maxUses < 1 || t.maxUses > MAX_USES)) throw new IllegalArgumentException("Max uses must be between 1 and " + MAX_USES);
		if (t.xp != null && (t.xp < 0 || t.xp > MAX_XP)) throw new IllegalArgumentException("XP must be between 0 and " + MAX_XP);
		if (t.priceMultiplier != null && (!Double.isFinite(t.priceMultiplier) || t.priceMultiplier < 0 || t.priceMultiplier > MAX_PRICE_MULTIPLIER))
			throw new IllegalArgumentException("Price multiplier must be between 0 and " + MAX_PRICE_MULTIPLIER);
		if (t.removeExtraCost && t.extraCostItem != null)
			throw new IllegalArgumentException("Choose either an extra cost item or no extra cost");
	}

	public static void validateCustomTrade(CustomTrade t, Predicate<String> item) {
		if (t == null) throw new IllegalArgumentException("Invalid added trade");
		if (!tradeItem(t.costItem, item)) throw new IllegalArgumentException("Unknown cost item: " + t.costItem);
		// Because && binds tighter than ||, this throws when the value is null, or when it is
		// non-empty and fails tradeItem. An empty string passes.
		if (t.extraCostItem == null || !t.extraCostItem.isEmpty() && !tradeItem(t.extraCostItem, item))
			throw new IllegalArgumentException("Unknown extra cost item: " + t.extraCostItem);
		if (!tradeItem(t.resultItem, item)) throw new IllegalArgumentException("Unknown result item: " + t.resultItem);
		// extraCostCount is checked even when there is no extra cost, and its default of 1 passes.
		tradeCount(t.costCount, "Cost count");
		tradeCount(t.extraCostCount, "Extra cost count");
		tradeCount(t.resultCount, "Result count");
		if (t.maxUses < 1 || t.maxUses > MAX_USES) throw new IllegalArgumentException("Max uses must be between 1 and " + MAX_USES);
		if (t.xp < 0 || t.xp > MAX_XP) throw new IllegalArgumentException("XP must be between 0 and " + MAX_XP);
		if (!Double.isFinite(t.priceMultiplier) || t.priceMultiplier < 0 || t.priceMultiplier > MAX_PRICE_MULTIPLIER)
			throw new IllegalArgumentException("Price multiplier must be between 0 and " + MAX_PRICE_MULTIPLIER);
		if (!Double.isFinite(t.chance) || t.chance < 0 || t.chance > 100)
			throw new IllegalArgumentException("Chance must be between 0 and 100%");
	}

	private static void validateRule(Rule r, Ids ids) {
		if (r == null || r.items == null || r.items.size() > MAX_ROWS) throw new IllegalArgumentException("Invalid rule or too many items (max " + MAX_ROWS + " per rule)");
		// validateDrop runs first, so a null drop throws before d.biomes is read.
		for (Drop d : r.items) { validateDrop(d, ids.item()); validateBiomes(d.biomes, ids.biome()); }
		if (r.vanillaItems == null || r.vanillaItems.size() > MAX_ROWS) throw new IllegalArgumentException("Invalid vanilla overrides (max " + MAX_ROWS + " per rule)");
		for (var override : r.vanillaItems.entrySet()) {
			// As in tradeItem, an id that ItemRewardApi.describe returns a value for is refused as
			// a vanilla override key.
			if (override.getKey() == null || ItemRewardApi.describe(override.getKey()).isPresent() || !ids.item().test(override.getKey()))
				throw new IllegalArgumentException("Unknown vanilla item: " + override.getKey());
			// A null override value throws inside validateVanilla, before its biomes field is read
			// on the next line.
			validateVanilla(override.getValue());
			validateBiomes(override.getValue().biomes, ids.biome());
		}
	}

	/**
	 * An empty list passes. BiomeFilter.matches treats an empty list as matching every biome.
	 */
	public static void validateBiomes(List<String> biomes, Predicate<String> biome) {
		if (biomes == null || biomes.size() > MAX_BIOMES) throw new IllegalArgumentException("Invalid biome list (max " + MAX_BIOMES + ")");
		for (var id : biomes) if (id == null || !biome.test(id)) throw new IllegalArgumentException("Unknown biome or biome tag: " + id);
	}

	/** Removes references to unknown ids, returning a report of what was removed.
	 * Entries whose biome filter loses every known biome are removed as well. */
	public List<String> pruneUnknown(Ids ids) {
		// Report lines are added in this order: entities, tables, trades, trade sets.
		ArrayList<String> removed = new ArrayList<>();
		prune(entities, "entity ", ids.entity(), ids, removed);
		prune(tables, "loot table ", ids.table(), ids, removed);
		// A trade with an unknown key is dropped. A trade with a null value is kept for validate
		// to reject. If any of its three item ids is unknown, the whole trade change is dropped.
		// ItemRewardApi is not consulted here, so validate can still fail afterward.
		if (trades != null) trades.entrySet().removeIf(entry -> {
			if (entry.getKey() != null && !ids.trade().test(entry.getKey())) {
				removed.add("trade " + entry.getKey()); return true;
			}
			TradeOverride t = entry.getValue();
			if (t == null) return false;
			for (String id : new String[]{t.costItem, t.extraCostItem, t.resultItem})
				if (id != null && !ids.item().test(id)) { removed.add("trade " + entry.getKey() + " item " + id); return true; }
			return false;
		});
		if (tradeSets != null) tradeSets.entrySet().removeIf(entry -> {
			if (entry.getKey() != null && !ids.tradeSet().test(entry.getKey())) {
				removed.add("trade set " + entry.getKey()); return true;
			}
			// Only individual added trades are removed. The set itself stays, even if it ends up
			// empty. Empty extra-cost ids are skipped so that they are not treated as unknown.
			if (entry.getValue() != null) entry.getValue().removeIf(t -> {
				if (t == null) return false;
				for (String id : new String[]{t.costItem, t.extraCostItem, t.resultItem})
					if (id != null && !id.isEmpty() && !ids.item().test(id)) { removed.add(entry.getKey() + " added trade item " + id); return true; }
				return false;
			});
			return false;
		});
		return removed;
	}

	/**
	 * The predicates reject every table, biome, trade and trade set. This removes all such
	 * entries, along with any row whose biome list was non-empty.
	 */
	public List<String> pruneUnknown(Predicate<String> entityExists, Predicate<String> itemExists) {
		return pruneUnknown(new Ids(entityExists, s -> false, itemExists, s -> false));
	}

	private static void prune(Map<String, Rule> rules, String kind,
			Predicate<String> keyExists, Ids ids, List<String> removed) {
		if (rules == null) return;
		Iterator<Map.Entry<String, Rule>> rows = rules.entrySet().iterator();
		while (rows.hasNext()) {
			var entry = rows.next();
			String key = entry.getKey();
			// Null keys are kept and reported later by validate. A removed entry's rows are not
			// inspected.
			if (key != null && !keyExists.test(key)) {
				removed.add(kind + key);
				rows.remove();
				continue;
			}
			Rule r = entry.getValue();
			if (r == null) continue;
			if (r.items != null) r.items.removeIf(d -> {
				if (d == null) return false;
				if (d.item != null && !ids.item().test(d.item)) {
					removed.add(key + " custom item " + d.item);
					return true;
				}
				// A row is removed only when a non-empty biome list is emptied by pruning. For
				// example, ["minecraft:desert", "#unknown"] becomes ["minecraft:desert"] and the
				// row is kept. A list that started empty applies everywhere and is also kept.
				if (pruneBiomes(d.biomes, ids.biome())) {
					removed.add(key + " custom item " + d.item + " (no known biome left)");
					return true;
				}
				return false;
			});
			if (r.vanillaItems != null) r.vanillaItems.entrySet().removeIf(override -> {
				String item = override.getKey();
				if (item != null && !ids.item().test(item)) {
					removed.add(key + " vanilla item " + item);
					return true;
				}
				if (override.getValue() != null && pruneBiomes(override.getValue().biomes, ids.biome())) {
					removed.add(key + " vanilla item " + item + " (no known biome left)");
					return true;
				}
				return false;
			});
		}
	}

	/**
	 * Returns true only when a non-empty list loses every entry. Null entries are never removed,
	 * so a list holding a null is never emptied here and validate rejects it later.
	 */
	private static boolean pruneBiomes(List<String> biomes, Predicate<String> biome) {
		if (biomes == null || biomes.isEmpty()) return false;
		biomes.removeIf(id -> id != null && !biome.test(id));
		return biomes.isEmpty();
	}

	public static void validateDrop(Drop d, Predicate<String> item) {
		if (d == null || d.item == null || !item.test(d.item)) throw new IllegalArgumentException("Unknown item (air is not allowed)");
		// A minimum of zero is allowed, so min 0 with max 0 passes.
		if (d.min < 0 || d.max < d.min || d.max > MAX_COUNT) throw new IllegalArgumentException("Quantity must satisfy 0 <= min <= max <= " + MAX_COUNT);
		if (!Double.isFinite(d.chance) || d.chance < 0 || d.chance > 100) throw new IllegalArgumentException("Chance must be between 0 and 100%");
	}
	public static void validateVanilla(VanillaItem vanilla) {
		// A null override fails here and is reported with the keep-chance message.
		if (vanilla == null || !Double.isFinite(vanilla.keepChance) || vanilla.keepChance < 0 || vanilla.keepChance > 100) throw new IllegalArgumentException("Keep chance must be between 0 and 100%");
		if (vanilla.min < 0 || vanilla.max < vanilla.min || vanilla.max > MAX_COUNT) throw new IllegalArgumentException("Quantity must satisfy 0 <= min <= max <= " + MAX_COUNT);
	}

	/** Moves older schema versions up to the current one in place. */
	public void upgrade() {
		// Versions 0, negative and above SCHEMA are left unchanged, so validate rejects them. Only
		// the version number changes; no fields are rewritten.
		if (schemaVersion >= 1 && schemaVersion < SCHEMA)
			schemaVersion = SCHEMA;
	}
}
