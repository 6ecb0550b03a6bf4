/* Stand-in for Minecraft's Items: the stand-in world's items and item tags. */
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/**
 * Registers only these items, far fewer than the real class.
 */
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item BREAD = register("bread", 64);
    public static final Item WHEAT = register("wheat", 64);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item BONE = register("bone", 64);
    public static final Item ARROW = register("arrow", 64);
    public static final Item BEEF = register("beef", 64);
    public static final Item COOKED_BEEF = register("cooked_beef", 64);
    public static final Item PORKCHOP = register("porkchop", 64);
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", 64);
    public static final Item LEATHER = register("leather", 64);
    public static final Item COD = register("cod", 64);
    public static final Item SALMON = register("salmon", 64);
    public static final Item APPLE = register("apple", 64);
    public static final Item COAL = register("coal", 64);
    public static final Item PAPER = register("paper", 64);
    public static final Item BOOK = register("book", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item IRON_HELMET = register("iron_helmet", 1);

    static {
        // The real fishes tag also holds cooked cod, cooked salmon, pufferfish and tropical fish;
        // here it holds only the two raw fish.
        BuiltInRegistries.ITEM.bindTag(TagKey.create(Registries.ITEM, Identifier.parse("fishes")),
                List.of(Identifier.parse("cod"), Identifier.parse("salmon")));
    }

    private Items() {}

    public static void bootstrap() {}

    private static Item register(String name, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.parse(name), new Item(maxStackSize));
    }
}
