/* Stand-in for Minecraft's GameRule. */
package net.minecraft.world.level.gamerules;

public record GameRule<T>(String id, T defaultValue) {
}
