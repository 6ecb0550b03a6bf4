/* Stand-in for Minecraft's Button: pressing an active button runs its action. */
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class Button extends AbstractWidget {
    protected static final CreateNarration DEFAULT_NARRATION = message -> message;
    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message, OnPress onPress, CreateNarration narration) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    /** A click on the button; an inactive button ignores it. */
    public void onPress() {
        if (active) onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress { void onPress(Button button); }

    @FunctionalInterface
    public interface CreateNarration { Component createNarrationMessage(Component message); }
}
