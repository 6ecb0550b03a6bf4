/* Stand-in for Minecraft's DataComponentExactPredicate: the stand-in items carry no components. */
package net.minecraft.core.component;

public final class DataComponentExactPredicate {
    public static final DataComponentExactPredicate EMPTY = new DataComponentExactPredicate();

    private DataComponentExactPredicate() {}
}
