/* Stand-in for Minecraft's ItemEntity: a dropped stack in a level. */
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private final ItemStack stack;

    public ItemEntity(ServerLevel level, Vec3 position, ItemStack stack) {
        super(EntityType.ITEM, level);
        setPos(position);
        this.stack = stack;
    }

    public ItemStack getItem() { return stack; }
}
