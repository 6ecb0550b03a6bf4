/* Stand-in for Minecraft's EditBox: a value up to its maximum length, a hint, and a responder told of each change. */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    /** Text typed into the box at its end; an inactive box takes none. */
    public void insertText(String text) {
        // There is no cursor, selection or character filter here, while Minecraft inserts at the
        // cursor, replaces any selection and filters the characters.
        if (active) setValue(value + text);
    }

    public String getValue() { return value; }
    public void setHint(Component hint) { this.hint = hint; }
    public void setResponder(Consumer<String> responder) { this.responder = responder; }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), active ? 0xFFA0A0A0 : 0xFF505050);
        graphics.fill(getX() + 1, getY() + 1, getX() + getWidth() - 1, getY() + getHeight() - 1, 0xFF000000);
        boolean empty = value.isEmpty() && hint != null;
        graphics.text(font, font.plainSubstrByWidth(empty ? hint.getString() : value, getWidth() - 8), getX() + 4, getY() + (getHeight() - 8) / 2,
                empty ? 0xFF808080 : 0xFFE0E0E0);
    }
}
