package dev.ralvifen.sploot;

import java.util.List;
import java.util.function.Predicate;

/** Pure biome-filter logic with no Minecraft types. */
public final class BiomeFilter {
	private BiomeFilter() {
	}

	/**
	 * An empty filter applies everywhere (including unknown biomes). Otherwise it lists
	 * biome ids ({@code minecraft:desert}) or biome tags ({@code #minecraft:is_overworld}),
	 * and only applies in a listed biome.
	 */
	public static boolean matches(List<String> filters, String biomeId, Predicate<String> inTag) {
		if (filters == null || filters.isEmpty()) return true;
		if (biomeId == null) return false;
		for (String f : filters) {
			if (f == null) continue;
			// A leading # marks a tag, tested without the #; other entries must equal the biome id
			// exactly. Null entries are skipped.
			if (f.startsWith("#") ? inTag.test(f.substring(1)) : f.equals(biomeId)) return true;
		}
		return false;
	}
}
