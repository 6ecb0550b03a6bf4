/*
 * Decides once, at construction, whether a vanilla drop survives a rule, and rolls a fixed count
 * that count returns for the first stack only.
 */
package dev.ralvifen.sploot;

import java.util.function.DoubleSupplier;
import java.util.function.IntUnaryOperator;

public final class VanillaDecision {
    private final boolean keep;
    private final boolean override;
    private final int quantity;
    private boolean used;

    public VanillaDecision(LootConfig.VanillaItem rule, DoubleSupplier random, IntUnaryOperator nextInt) {
        // keepChance is a percentage: 100 or above keeps without drawing, 0 or below never draws,
        // 25 keeps when the draw is under 0.25.
        keep = rule.enabled && (rule.keepChance >= 100.0 || rule.keepChance > 0.0 && random.getAsDouble() < rule.keepChance / 100.0);
        override = rule.overrideQuantity;
        // With min 2 and max 4, nextInt receives bound 3.
        quantity = keep && override ? rule.min + nextInt.applyAsInt(rule.max - rule.min + 1) : 0;
    }

    public int count(int vanilla) {
        if (!keep) return 0;
        if (!override) return vanilla;
        // An overridden quantity is handed out only once; later stacks of the same item are suppressed
        if (used) return 0;
        used = true;
        return quantity;
    }
}
