/* Stand-in for Minecraft's LootParams: the level and context values of a roll. */
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.context.ContextMap;

public class LootParams {
    private final ServerLevel level;
    private final ContextMap contextMap;

    public LootParams(ServerLevel level, ContextMap contextMap) { this.level = level; this.contextMap = contextMap; }

    public ServerLevel getLevel() { return level; }
    public ContextMap contextMap() { return contextMap; }
}
