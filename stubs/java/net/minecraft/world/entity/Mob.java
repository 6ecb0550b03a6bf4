/* Stand-in for Minecraft's Mob. */
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, ServerLevel level) { super(type, level); }
}
