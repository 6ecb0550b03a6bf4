/* Stand-in for Minecraft's DamageSource: what killed an entity. */
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public record DamageSource(Entity attacker) {
}
