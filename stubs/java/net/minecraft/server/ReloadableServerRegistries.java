/* Stand-in for Minecraft's ReloadableServerRegistries: the loot tables, read anew on each datapack reload. */
package net.minecraft.server;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {}

    public static final class Holder {
        private final RegistryAccess lookup;

        public Holder(RegistryAccess lookup) { this.lookup = lookup; }
        public HolderLookup.Provider lookup() { return lookup; }

        /** An unknown table rolls nothing. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable table = lookup.lookupOrThrow(Registries.LOOT_TABLE).getValue(key.identifier());
            return table == null ? LootTable.EMPTY : table;
        }
    }
}
