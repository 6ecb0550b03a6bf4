/* Stand-in for Minecraft's Component: plain text. */
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static Component literal(String text) { return new Literal(text); }

    record Literal(String getString) implements Component {}
}
