/* Stand-in for Minecraft's CommandBuildContext (no member is used). */
package net.minecraft.commands;

public final class CommandBuildContext {
}
