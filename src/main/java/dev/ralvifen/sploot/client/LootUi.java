/*
 * Base screen for the loot UI. It draws a centered framed panel with a title and a note line, and
 * adds custom-painted buttons. Subclasses call layout during init to work out the panel geometry
 * and the number of list rows, then place widgets with button, tileButton, paging and footer, all
 * positioned relative to the panel. Menu builds a paged list from these pieces, re-reads its
 * entries on every rebuild, and returns to its parent screen on close.
 */
package dev.ralvifen.sploot.client;

import dev.ralvifen.spcore.client.compat.Screens;

import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Framed panel screen with gold-styled buttons shared by the loot screens. */
public abstract class LootUi extends Screen {
    /**
     * Set by layout. rows is the number of 25-pixel list rows that fit in the panel.
     */
    protected int left, top, panelWidth, panelHeight, rows;
    /**
     * Text drawn on the line just above the paging buttons.
     */
    protected String note = "";

    protected LootUi(String title) {
        super(Component.literal(title));
    }

    /** Rebuilds the widgets. */
    public void refresh() {
        rebuildWidgets();
    }

    protected void layout() {
        // The panel is capped at 520 by 320 and keeps a 6-pixel margin on each side. A 400 by 240
        // screen gives a 388 by 228 panel at left 6, top 6, with rows (228-106)/25 = 4.
        panelWidth = Math.min(520, width - 12);
        panelHeight = Math.min(320, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        // 106 pixels are reserved for the header, note, paging and footer areas. At least one row
        // is kept even on very small screens.
        rows = Math.max(1, (panelHeight - 106) / 25);
    }

    /** Adds a gold button with its label as tooltip and returns it. */
    protected Button button(String label, int x, int y, int w, Runnable action) {
        return button(label, x, y, w, 20, action);
    }

    protected Button button(String label, int x, int y, int w, int h, Runnable action) {
        // The label is also the tooltip, so labels clipped by the button width can still be read.
        GoldButton button = addRenderableWidget(new GoldButton(label, x, y, w, h, action));
        button.setTooltip(Tooltip.create(Component.literal(label)));
        return button;
    }

    /** Adds a gold button that draws no label. */
    protected Button tileButton(String label, int x, int y, int w, int h, Runnable action) {
        GoldButton button = new GoldButton(label, x, y, w, h, action);
        // Unlike button, a tile button gets no tooltip.
        button.drawLabel = false;
        return addRenderableWidget(button);
    }

    private final class GoldButton extends Button {
        boolean drawLabel = true;

        GoldButton(String label, int x, int y, int w, int h, Runnable action) {
            super(x, y, w, h, Component.literal(label),
                    clicked -> action.run(), Button.DEFAULT_NARRATION);
        }

        @Override
        protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
                float partialTick) {
            int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            boolean hovered = active && isHoveredOrFocused();
            // Three fills paint an outer border, an inner body and a one-pixel highlight line near
            // the top. Hovered buttons are brighter and inactive ones dimmer.
            graphics.fill(x, y, x + w, y + h,
                    active ? (hovered ? 0xFFF1D07A : 0xFF867344)
                            : 0xFF3F4747);
            graphics.fill(x + 1, y + 1, x + w - 1, y + h - 1,
                    active ? (hovered ? 0xFF3C3E2F : 0xFF29302C)
                            : 0xFF202629);
            graphics.fill(x + 2, y + 2, x + w - 2, y + 3,
                    active ? 0xFF53533B : 0xFF303638);
            if (drawLabel) {
                // The label is clipped to the width minus 8 so it stays inside the border. (h - 8)
                // / 2 centers 8-pixel-high text vertically.
                graphics.centeredText(LootUi.this.font, LootUi.this.font.plainSubstrByWidth(getMessage().getString(), w - 8),
                        x + w / 2, y + (h - 8) / 2, active ? 0xFFF3E6BF : 0xFF7C8585);
            }
        }
    }

    /** Draws one line of text clipped to the given width. */
    protected void line(GuiGraphicsExtractor graphics, String text, int x, int y, int wide, int color) {
        graphics.text(font, font.plainSubstrByWidth(text, wide), x, y, color);
    }

    protected void footer(String label, Runnable action) {
        button(label, left + panelWidth - 90, top + panelHeight - 27, 80, action);
    }

    protected void paging(int page, int total, int size, IntConsumer change) {
        // The previous button is disabled on the first page.
        button("<", left + 10, top + panelHeight - 53, 28, () -> change.accept(page - 1)).active =
                page > 0;
        // Shows the current page over the page count, rounded up and at least 1, as a disabled
        // button. Nine entries at four per page show "1 / 3".
        button((page + 1) + " / " + Math.max(1, (total + size - 1) / size),
                left + 42, top + panelHeight - 53, 65, () -> {}).active = false;
        // On the third page of nine entries, (2+1)*4 = 12 is at least 9, so the next button is
        // disabled.
        button(">", left + 111, top + panelHeight - 53, 28, () -> change.accept(page + 1)).active =
                (page + 1) * size < total;
    }

    protected void renderNote(GuiGraphicsExtractor graphics) {
        line(graphics, note, left + 10, top + panelHeight - 65, panelWidth - 20, 0xFFFFC780);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        graphics.fill(left - 2, top - 2, left + panelWidth + 2, top + panelHeight + 2, 0xFF9B824B);
        graphics.fill(left, top, left + panelWidth, top + panelHeight, 0xF7192024);
        graphics.fill(left + 8, top + 27, left + panelWidth - 8, top + 28, 0xFF6A6049);
        graphics.centeredText(font, title, width / 2, top + 10, 0xFFF4D788);
        renderNote(graphics);
        // Widgets are drawn after the panel so they appear on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    /** Paged list of named entries with a back button to the parent screen. */
    public static final class Menu extends LootUi {
        public record Entry(String name, Runnable run) {}
        private final Screen parent;
        private final Supplier<List<Entry>> entries;
        private int page;

        public Menu(String title, Screen parent, Supplier<List<Entry>> entries) {
            super(title);
            this.parent = parent;
            this.entries = entries;
        }

        @Override
        protected void init() {
            layout();
            List<Entry> current = entries.get();
            // Re-clamps the page in case the entries shrank. Five entries with four rows allow
            // pages 0 to (5-1)/4 = 1, and an empty list clamps to 0.
            page = Math.max(0, Math.min(page, Math.max(0, (current.size() - 1) / rows)));
            for (int i = 0; i < rows && page * rows + i < current.size(); i++) {
                Entry entry = current.get(page * rows + i);
                button(entry.name, left + 10, top + 37 + i * 25, panelWidth - 20, entry.run);
            }
            // Changing the page rebuilds the widgets, which runs init again and re-clamps the
            // page.
            paging(page, current.size(), rows, value -> { page = value; rebuildWidgets(); });
            footer("Back", this::onClose);
        }

        @Override
        public void onClose() {
            // Closing returns to the parent screen instead of leaving the UI, and the Back footer
            // uses the same path.
            Screens.open(minecraft, parent);
        }
    }
}
