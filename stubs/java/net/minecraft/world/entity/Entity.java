/* Stand-in for Minecraft's Entity: type, level, position, random and UUID; items it spawns enter its level. */
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class Entity {
    private final EntityType<?> type;
    private final ServerLevel level;
    private final UUID uuid = UUID.randomUUID();
    private final RandomSource random = RandomSource.create();
    private Vec3 position = Vec3.ZERO;

    public Entity(EntityType<?> type, ServerLevel level) { this.type = type; this.level = level; }

    public EntityType<?> getType() { return type; }
    public ServerLevel level() { return level; }
    public UUID getUUID() { return uuid; }
    public RandomSource getRandom() { return random; }
    public Vec3 position() { return position; }
    public void setPos(Vec3 position) { this.position = position; }

    /**
     * The item sits at the entity's exact position, with none of the pickup delay the real method
     * sets.
     */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, position, stack);
        level.addFreshEntity(item);
        return item;
    }
}
