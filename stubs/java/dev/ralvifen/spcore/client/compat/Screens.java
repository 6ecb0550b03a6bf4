/* Stand-in for SpCore's Screens: opens a screen (null closes it) and tells the open one. */
package dev.ralvifen.spcore.client.compat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    public static void open(Minecraft minecraft, Screen screen) { minecraft.setScreen(screen); }
    public static Screen current(Minecraft minecraft) { return minecraft.screen; }
}
