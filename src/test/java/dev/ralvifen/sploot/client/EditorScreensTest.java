/*
 * Drives the loot editor GUI end to end through Host. An admin runs /lootedit, then each test
 * presses buttons and fills boxes by their labels, reads the visible labels back, and checks what
 * the store holds after a global save. Host's press, box, labels and title act on whatever screen
 * is open at that moment. The closing test shows that unsaved edits are kept as a draft until they
 * are saved or discarded.
 */
package dev.ralvifen.sploot.client;

import static dev.ralvifen.sploot.Host.box;
import static dev.ralvifen.sploot.Host.labels;
import static dev.ralvifen.sploot.Host.press;
import static dev.ralvifen.sploot.Host.title;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvifen.sploot.Host;

import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EditorScreensTest {
    @TempDir Path dir;

    /**
     * Reads the status message of the open screen. The cast fails if that screen is not a LootUi.
     */
    private static String note() { return ((LootUi) Minecraft.getInstance().screen).note; }

    /**
     * Requires the global-save message after pressing Save global. A failed save therefore stops
     * the test here rather than at the later store checks.
     */
    private static void saveGlobal() throws InterruptedException {
        Thread.sleep(110);
        press("Save global");
        assertEquals("Saved globally for every world on this installation.", note());
    }

    @Test
    void customDropIsAddedWithThePickersAndSaved() throws Exception {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            press("minecraft:zombie [vanilla]");
            press("Add item");
            press("Choose item");
            box("Search").insertText("diam");
            // Only labels starting with minecraft: are compared, so other widgets on the picker do
            // not affect the match.
            assertEquals(List.of("minecraft:diamond"), labels().stream().filter(label -> label.startsWith("minecraft:")).toList());
            press("minecraft:diamond");
            assertEquals("minecraft:diamond", box("Item ID").getValue());
            // A non-numeric quantity makes Apply fail with a note, and the zombie is still absent
            // from the store afterwards.
            box("Min quantity").setValue("two");
            press("Apply");
            assertEquals("Enter valid numeric quantities and chance.", note());
            assertFalse(host.store().config().entities.containsKey("minecraft:zombie"));
            box("Min quantity").setValue("2");
            box("Max quantity").setValue("3");
            press("Choose biome");
            press("#minecraft:is_forest");
            assertEquals("#minecraft:is_forest", box("Biomes (empty = all)").getValue());
            press("Apply");
            // Rows read item | min–max | chance | biomes. The chance was left at its default and
            // shows as 100.0%.
            assertTrue(labels().contains("minecraft:diamond | 2–3 | 100.0% | #minecraft:is_forest"), labels().toString());
            press("Back");
            assertTrue(labels().contains("minecraft:zombie [1 custom; vanilla ON]"), labels().toString());
            saveGlobal();
            {
                // The braces keep drop local to this check. The saved entry holds min 2, max 3 and
                // the one biome tag.
                var drop = host.store().config().entities.get("minecraft:zombie").items.getFirst();
                assertEquals(List.of("minecraft:diamond", "2", "3", "[#minecraft:is_forest]"), List.of(drop.item, "" + drop.min, "" + drop.max, drop.biomes.toString()));
            }
            press("minecraft:zombie [1 custom; vanilla ON]");
            press("minecraft:diamond | 2–3 | 100.0% | #minecraft:is_forest");
            // After the form is laid out again at 640x200, the biome caption is gone from the
            // labels. box() still finds the field by that name.
            Minecraft.getInstance().screen.init(Minecraft.getInstance(), 640, 200);
            assertFalse(labels().contains("Biomes (empty = all)"), labels().toString());
            press("Choose biome");
            // Picking a biome appends to the existing text with ", ", which gives
            // "#minecraft:is_forest, minecraft:desert".
            press("minecraft:desert");
            assertEquals("#minecraft:is_forest, minecraft:desert", box("Biomes (empty = all)").getValue());
        }
    }

    @Test
    void vanillaItemsAreOverriddenAndRemoved() throws Exception {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            press("minecraft:zombie [vanilla]");
            press("Edit vanilla items (2)");
            press("minecraft:rotten_flesh [Original]");
            box("Keep chance %").setValue("50");
            // The quantity boxes stay inactive until Vanilla quantity switches the override on.
            // That override is saved as overrideQuantity true.
            assertFalse(box("Min quantity").active);
            press("Vanilla quantity");
            box("Min quantity").setValue("1");
            box("Max quantity").setValue("4");
            press("Apply");
            assertTrue(labels().contains("minecraft:rotten_flesh [Keep 50.0% | 1–4]"), labels().toString());
            // Other item... reaches an item that is not in the vanilla list, here bread. Its
            // editor title is its id.
            press("Other item...");
            press("minecraft:bread");
            assertEquals("minecraft:bread", title());
            // Remove drop saves the item with enabled false, and the list shows it as [Removed].
            press("Remove drop");
            assertTrue(labels().contains("minecraft:bread [Removed]"), labels().toString());
            press("Back");
            press("Back");
            saveGlobal();
            var items = host.store().config().entities.get("minecraft:zombie").vanillaItems;
            var flesh = items.get("minecraft:rotten_flesh");
            assertEquals(List.of(50.0, true, 1, 4), List.of(flesh.keepChance, flesh.overrideQuantity, flesh.min, flesh.max));
            assertFalse(items.get("minecraft:bread").enabled);
        }
    }

    @Test
    void vanillaTradeIsChangedAndATradeIsAdded() throws Exception {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            // The mode button names the current mode. Each press advances from Mobs to Loot tables
            // to Trades and back to Mobs, so these two presses reach the trade sets.
            press("Show: Mobs");
            press("Show: Loot tables");
            press("minecraft:farmer/level_1 [vanilla]");
            press("20 wheat → 1 emerald [Original]");
            // Typing none saves removeExtraCost true with no extraCostItem.
            box("Extra cost item (none = remove)").setValue("none");
            // A max uses value that is not a whole number blocks Apply with the note below.
            box("Max uses").setValue("x");
            press("Apply");
            assertEquals("Enter whole numbers for counts, uses and XP.", note());
            box("Max uses").setValue("5");
            press("Apply");
            assertTrue(labels().contains("20 wheat → 1 emerald [Changed]"), labels().toString());
            press("Add trade");
            box("Cost count").setValue("3");
            press(">");
            box("Chance %").setValue("50");
            press("Apply");
            assertTrue(labels().contains("Added: 3 emerald → 1 diamond | 50.0%"), labels().toString());
            press("Back");
            assertTrue(labels().contains("minecraft:farmer/level_1 [1 changed; 1 added]"), labels().toString());
            saveGlobal();
            var change = host.store().config().trades.get("minecraft:farmer/1/wheat_for_emerald");
            assertTrue(change.removeExtraCost && change.maxUses == 5 && change.extraCostItem == null);
            var added = host.store().config().tradeSets.get("minecraft:farmer/level_1").getFirst();
            assertEquals(List.of(3, 50.0), List.of(added.costCount, added.chance));
        }
    }

    @Test
    void browsingSwitchesModesSearchesAndPages() throws Exception {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            Minecraft.getInstance().screenshot(dir.resolve("editor.png"));
            var image = ImageIO.read(dir.resolve("editor.png").toFile());
            // Screenshot pixels are compared with exact ARGB values, so any change to how the
            // background is drawn fails here.
            assertEquals(0xFF9B824B, image.getRGB(59, 19));
            assertEquals(0xFF867344, image.getRGB(70, 81));
            press("Show: Mobs");
            assertTrue(labels().contains("minecraft:gameplay/fishing [vanilla]"), labels().toString());
            box("Search loot tables").insertText("chests");
            assertEquals(List.of("minecraft:chests/simple_dungeon [vanilla]", "minecraft:chests/village/village_weaponsmith [vanilla]"),
                    labels().stream().filter(label -> label.startsWith("minecraft:")).toList());
            press("Show: Loot tables");
            // The trade-set search starts empty; the chests text typed for loot tables is not
            // carried over.
            assertEquals("", box("Search trade sets").getValue());
            press("Show: Trades");
            press("minecraft:cow [vanilla]");
            press("Add item");
            press("Choose item");
            // widgets() and labels() share their order, so a label's index finds its button. The
            // item picker starts on page 1 of 4, with "<" inactive.
            assertTrue(labels().contains("1 / 4") && !Host.widgets().get(labels().indexOf("<")).active, labels().toString());
            press(">");
            press(">");
            press(">");
            // Three presses of > reach the last page, which lists spcore:treasure_gem, and there >
            // is inactive.
            assertTrue(labels().contains("spcore:treasure_gem") && labels().contains("4 / 4"), labels().toString());
            assertFalse(Host.widgets().get(labels().indexOf(">")).active);
        }
    }

    @Test
    void closingWithADraftAsksFirst() {
        try (Host host = new Host(dir)) {
            host.run(host.admin, "/lootedit");
            press("minecraft:pig [vanilla]");
            // The toggle turns vanilla drops off and leaves an unsaved draft, so Close asks first.
            press("Vanilla drops: ON");
            press("Back");
            press("Close");
            assertEquals("Close without saving your draft?", title());
            press("Cancel");
            assertTrue(labels().contains("minecraft:pig [0 custom; vanilla OFF]"), labels().toString());
            press("Close");
            press("Confirm");
            assertNull(Minecraft.getInstance().screen);
            // After Confirm the draft is gone, so a fresh editor closes at once without asking.
            host.run(host.admin, "/lootedit");
            press("Close");
            assertNull(Minecraft.getInstance().screen);
        }
    }
}
