/* Stand-in for Minecraft's BuiltInRegistries: the items and entity types of the stand-in world. */
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM, Identifier.parse("air"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>(Registries.ENTITY_TYPE, Identifier.parse("pig"));

    static {
        Items.bootstrap();
        EntityType.bootstrap();
    }

    private BuiltInRegistries() {}
}
