/* Stand-in for Minecraft's EntityType: the stand-in world's mobs, non-mob entities and the player. */
package net.minecraft.world.entity;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;

/**
 * Only these eight types are declared, where the real class has every entity in the game.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<Mob> ZOMBIE = register("zombie", Mob::new, true);
    public static final EntityType<Mob> SKELETON = register("skeleton", Mob::new, true);
    public static final EntityType<Mob> COW = register("cow", Mob::new, true);
    public static final EntityType<Mob> PIG = register("pig", Mob::new, true);
    public static final EntityType<AbstractVillager> VILLAGER = register("villager", AbstractVillager::new, false);
    public static final EntityType<LivingEntity> ARMOR_STAND = register("armor_stand", LivingEntity::new, true);
    public static final EntityType<ItemEntity> ITEM = register("item", (type, level) -> new ItemEntity(level, Vec3.ZERO, ItemStack.EMPTY), false);
    /** Players join the server; they are not created from their type. */
    public static final EntityType<ServerPlayer> PLAYER = register("player", (type, level) -> null, false);

    private final Factory<T> factory;
    private final Optional<ResourceKey<LootTable>> lootTable;

    private EntityType(Factory<T> factory, Optional<ResourceKey<LootTable>> lootTable) { this.factory = factory; this.lootTable = lootTable; }

    private static <T extends Entity> EntityType<T> register(String name, Factory<T> factory, boolean hasLoot) {
        Optional<ResourceKey<LootTable>> loot = hasLoot ? Optional.of(ResourceKey.create(Registries.LOOT_TABLE, Identifier.parse("entities/" + name))) : Optional.empty();
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.parse(name), new EntityType<>(factory, loot));
    }

    public static void bootstrap() {}

    public T create(ServerLevel level, EntitySpawnReason reason) { return factory.create(this, level); }
    public Optional<ResourceKey<LootTable>> getDefaultLootTable() { return lootTable; }
    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }

    @FunctionalInterface
    public interface Factory<T extends Entity> { T create(EntityType<T> type, ServerLevel level); }
}
