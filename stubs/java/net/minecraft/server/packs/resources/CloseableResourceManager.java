/* Stand-in for Minecraft's CloseableResourceManager (no member is used). */
package net.minecraft.server.packs.resources;

public interface CloseableResourceManager {
}
