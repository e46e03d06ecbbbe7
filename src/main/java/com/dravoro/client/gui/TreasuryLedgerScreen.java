/*
 * Shows a scrollable, filterable list of ledger entries taken from the menu's view, using a fixed
 * pool of row widgets. init reads the starting filter and page from the view, builds the back
 * button, filter buttons, search field and rows, then calls rebuildFilteredEntries. Changing the
 * filter or the search text recomputes filteredEntryIndexes, clamps scrollOffset and refills the
 * rows. Wheel and scrollbar input only move scrollOffset and refill the rows. Clicking a row sends
 * an OpenLedgerEntryPayload that carries the active filter and current page, and the back button
 * sends menu button 0 to the server.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.TextUtil;
import com.dravoro.gui.TreasuryViews.LedgerEntrySummary;
import com.dravoro.gui.TreasuryViews.LedgerFilter;
import com.dravoro.gui.TreasuryViews.ReturnTarget;
import com.dravoro.gui.menu.TreasuryLedgerMenu;
import com.dravoro.ledger.LedgerAccessMode;
import com.dravoro.network.OpenLedgerEntryPayload;
import com.dravoro.registry.ModItems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

public class TreasuryLedgerScreen extends TreasuryFullPageScreen<TreasuryLedgerMenu> {
    private static final int HEADER_TITLE_COLOR = 0xFFFFF3C4;
    private static final int HEADER_SUBTITLE_COLOR = 0xFFD8D0B8;
    private static final int SECTION_COLOR = 0xFFFFD26A;
    private static final int BODY_COLOR = 0xFFF4F0E2;
    private static final int MUTED_COLOR = 0xFFA49B89;
    private static final int ENTRY_FILL_COLOR = 0xFF22231F;
    private static final int ENTRY_BORDER_COLOR = 0xFF777061;
    private static final int APPROVED_ACCENT = 0xFF6BBD5D;
    private static final int DECLINED_ACCENT = 0xFFE06C5F;
    private static final int PENDING_ACCENT = 0xFF59B8B0;
    private static final int FILTER_BUTTON_HEIGHT = 20;
    private static final int FILTER_BUTTON_GAP = 4;
    /**
     * Rows are 32 pixels tall and placed every 36 pixels (ENTRY_STEP), which leaves a 4 pixel gap
     * between neighbours.
     */
    private static final int ENTRY_HEIGHT = 32;
    private static final int ENTRY_STEP = 36;
    private static final int NAV_BUTTON_SIZE = 14;
    private static final int SCROLLBAR_WIDTH = 3;

    private final EnumMap<LedgerFilter, Button> filterButtons = new EnumMap<>(LedgerFilter.class);
    private final List<LedgerEntryWidget> entryWidgets = new ArrayList<>();
    /**
     * Positions into menu.view().entries() of the entries that pass the active filter and search
     * query, kept in list order.
     */
    private final List<Integer> filteredEntryIndexes = new ArrayList<>();

    private EditBox searchField;
    private Button backButton;
    private boolean showBackButton;
    private LedgerFilter activeFilter;
    /**
     * Index into filteredEntryIndexes of the entry shown in the first row, kept between 0 and
     * maxScroll() by every method that changes it.
     */
    private int scrollOffset;
    /**
     * Number of row widgets in the pool, fixed by calculateVisibleEntryCount at init. It is 4 for
     * the 270 pixel tall frame.
     */
    private int visibleEntryCount;
    private boolean draggingScrollbar;
    /**
     * Distance from the thumb top to the point where the mouse grabbed it, so dragging keeps that
     * point under the cursor.
     */
    private int scrollbarDragOffset;

    public TreasuryLedgerScreen(TreasuryLedgerMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, 430, 270);
    }

    @Override
    protected void init() {
        super.init();
        this.activeFilter = this.menu.view().initialFilter();
        this.visibleEntryCount = calculateVisibleEntryCount();
        // The stored page becomes a row offset, for example page 2 with 4 rows gives offset 8.
        // Offsets past the end are clamped later by rebuildFilteredEntries.
        this.scrollOffset = Math.max(0, this.menu.view().initialPage() * this.visibleEntryCount);
        this.draggingScrollbar = false;

        // The back button is shown only when the ledger was not opened as a physical ledger and
        // the view names a place to return to.
        this.showBackButton = this.menu.view().accessMode() != LedgerAccessMode.PHYSICAL_LEDGER
                && this.menu.view().returnTarget() != ReturnTarget.NONE;

        if (this.showBackButton) {
            this.backButton = this.addRenderableWidget(Button.builder(Component.literal("<"), button -> sendMenuButton(0))
                    .bounds(this.leftPos + 16, this.topPos + 15, NAV_BUTTON_SIZE, NAV_BUTTON_SIZE)
                    .build());
        }

        // Filter buttons are laid out left to right from x 16, each 52 wide with a 4 pixel gap, so
        // they start at 16, 72, 128 and so on. The search field starts at x 242.
        int filterX = this.leftPos + 16;
        int filterButtonWidth = filterButtonWidth();
        for (LedgerFilter filter : LedgerFilter.values()) {
            Button button = this.addRenderableWidget(Button.builder(Component.literal(filter.label()), ignored -> setActiveFilter(filter))
                    .bounds(filterX, this.topPos + filterButtonY(), filterButtonWidth, FILTER_BUTTON_HEIGHT)
                    .build());
            // On a repeated init the new button replaces the old one for the same filter, so the
            // map always points at the live widgets.
            this.filterButtons.put(filter, button);
            filterX += filterButtonWidth + FILTER_BUTTON_GAP;
        }

        this.searchField = this.addTextField(this.leftPos + 242, this.topPos + filterButtonY(), 164, 20, 64, "Search...");
        // Any text change jumps back to the top of the list before filtering again.
        this.searchField.setResponder(value -> {
            this.scrollOffset = 0;
            rebuildFilteredEntries();
        });

        // A fixed pool of visibleEntryCount rows is built here. Scrolling only reassigns their
        // entries, and rows without an entry are hidden. The rows of an earlier init are dropped
        // first.
        this.entryWidgets.clear();
        for (int i = 0; i < this.visibleEntryCount; i++) {
            LedgerEntryWidget widget = this.addRenderableWidget(new LedgerEntryWidget(
                    this.leftPos + contentLeft(),
                    this.topPos + entryY(i),
                    contentWidth() - scrollbarReserve(),
                    ENTRY_HEIGHT
            ));
            widget.visible = false;
            widget.active = false;
            this.entryWidgets.add(widget);
        }

        // Must run after the rows exist, because it ends by filling them through
        // refreshEntryWidgets.
        rebuildFilteredEntries();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int x, int y, float partialTick) {
        this.extractTransparentBackground(graphics);
        TreasuryScreenStyle.drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        TreasuryScreenStyle.drawHeaderRule(graphics, this.leftPos + 14, this.topPos + 40, this.imageWidth - 28);
        TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 16, this.topPos + listPanelTop(), this.leftPos + this.imageWidth - 16, this.topPos + listPanelBottom());

        if (this.searchField != null) {
            TreasuryScreenStyle.drawFieldBox(graphics, this.searchField);
        }

        // The receipt icon, like the title in extractLabels, moves 20 pixels right when the back
        // button occupies the top left corner.
        int iconX = this.showBackButton ? 38 : 18;
        graphics.item(new ItemStack(ModItems.RECEIPT_ITEM), this.leftPos + iconX, this.topPos + 14);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int titleX = this.showBackButton ? 60 : 40;
        graphics.text(this.font, Component.literal("Ledger"), titleX, 18, HEADER_TITLE_COLOR, false);
        graphics.text(this.font, TextUtil.currencyName(this.menu.view().currencyName()), titleX, 30, HEADER_SUBTITLE_COLOR, false);
        graphics.text(this.font, Component.literal("History"), contentLeft(), listPanelTop() + 8, SECTION_COLOR, false);

        // The empty message depends on whether a non-blank query is typed. The method returns
        // early, so no scrollbar is drawn for an empty list.
        if (this.filteredEntryIndexes.isEmpty()) {
            String emptyText = this.searchField != null && !this.searchField.getValue().trim().isEmpty()
                    ? "No ledger entries match your search query."
                    : "No ledger entries match the current filter.";
            graphics.textWithWordWrap(this.font, Component.literal(emptyText), contentLeft(), emptyTextY(), contentWidth(), MUTED_COLOR);
            return;
        }

        drawScrollbar(graphics);
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // While the search field has focus it takes every key. Escape only removes focus instead
        // of closing the screen, and the inventory key is swallowed so that typing its letter does
        // not close the screen.
        if (this.searchField != null && this.searchField.isFocused()) {
            if (keyEvent.key() == GLFW.GLFW_KEY_ESCAPE) {
                this.searchField.setFocused(false);
                return true;
            }
            if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
                return true;
            }
            this.searchField.keyPressed(keyEvent);
            return true;
        }

        // Without a focused search field, the inventory key's outcome is decided by
        // shouldConsumeInventoryKeyForFocusedField. Every other key goes to the parent handler.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
            return shouldConsumeInventoryKeyForFocusedField(keyEvent);
        }

        return super.keyPressed(keyEvent);
    }

    private void setActiveFilter(LedgerFilter filter) {
        // Choosing the filter that is already active keeps the current scroll position.
        if (this.activeFilter == filter) {
            return;
        }

        this.activeFilter = filter;
        this.scrollOffset = 0;
        rebuildFilteredEntries();
    }

    private void rebuildFilteredEntries() {
        this.filteredEntryIndexes.clear();
        // Matching is a case-insensitive substring test against the order id or the recipient
        // name, using Locale.ROOT so results do not change with the user's locale. An empty query
        // lets every entry that passes the filter through.
        String query = this.searchField != null ? this.searchField.getValue().trim().toLowerCase(Locale.ROOT) : "";

        for (int i = 0; i < this.menu.view().entries().size(); i++) {
            LedgerEntrySummary entry = this.menu.view().entries().get(i);
            if (entry.matchesFilter(this.activeFilter) && (query.isEmpty() ||
                    entry.orderId().toLowerCase(Locale.ROOT).contains(query) ||
                    entry.recipientName().toLowerCase(Locale.ROOT).contains(query))) {
                this.filteredEntryIndexes.add(i);
            }
        }

        // Clamping after the list shrinks keeps the first row on a real entry. For example, with
        // 10 matches and 4 rows, maxScroll is 6, so a previous offset of 9 becomes 6.
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, maxScroll()));
        refreshFilterButtons();
        refreshEntryWidgets();
    }

    private void refreshFilterButtons() {
        for (LedgerFilter filter : LedgerFilter.values()) {
            Button button = this.filterButtons.get(filter);
            if (button != null) {
                // The button of the selected filter is disabled, which marks it as current and
                // blocks a click on it.
                button.active = filter != this.activeFilter;
            }
        }
    }

    private void refreshEntryWidgets() {
        for (int i = 0; i < this.entryWidgets.size(); i++) {
            LedgerEntryWidget widget = this.entryWidgets.get(i);
            // Row i shows match number scrollOffset + i. With offset 3, row 0 shows the fourth
            // match, and rows past the last match are cleared and hidden.
            int filteredIndex = this.scrollOffset + i;
            if (filteredIndex < this.filteredEntryIndexes.size()) {
                int entryIndex = this.filteredEntryIndexes.get(filteredIndex);
                widget.setEntry(this.menu.view().entries().get(entryIndex));
            } else {
                widget.clearEntry();
            }
        }
    }

    private int maxScroll() {
        // Zero when everything fits. Otherwise it is the offset that puts the last match in the
        // bottom row.
        return Math.max(0, this.filteredEntryIndexes.size() - this.visibleEntryCount);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel only scrolls when the matches overflow the rows, and each notch moves one row.
        // A negative amount, wheel down, moves toward later entries.
        if (this.filteredEntryIndexes.size() > this.visibleEntryCount && verticalAmount != 0.0D) {
            int delta = verticalAmount < 0.0D ? 1 : -1;
            this.scrollOffset = Math.max(0, Math.min(maxScroll(), this.scrollOffset + delta));
            refreshEntryWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent mouseEvent, boolean doubleClick) {
        if (isMouseOverScrollbar(mouseEvent.x(), mouseEvent.y())) {
            int thumbTop = getScrollbarThumbTop();
            int thumbHeight = getScrollbarThumbHeight();
            int mouseY = (int) mouseEvent.y();

            // A press on the thumb keeps the grab point. A press elsewhere on the track first
            // centres the thumb on the cursor, and both cases then start dragging.
            if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
                this.draggingScrollbar = true;
                this.scrollbarDragOffset = mouseY - thumbTop;
            } else {
                this.scrollOffset = scrollForMouse(mouseY - thumbHeight / 2);
                this.draggingScrollbar = true;
                this.scrollbarDragOffset = thumbHeight / 2;
            }
            this.scrollOffset = Math.max(0, Math.min(maxScroll(), this.scrollOffset));
            refreshEntryWidgets();
            // Marks the screen as dragging so that later drag and release events reach
            // mouseDragged and mouseReleased.
            this.setDragging(true);
            return true;
        }
        return super.mouseClicked(mouseEvent, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent mouseEvent, double dragX, double dragY) {
        if (this.draggingScrollbar) {
            // The thumb top wanted by the cursor is turned back into a row offset. scrollForMouse
            // can return values outside the range, so the result is clamped on the next line.
            this.scrollOffset = scrollForMouse((int) mouseEvent.y() - this.scrollbarDragOffset);
            this.scrollOffset = Math.max(0, Math.min(maxScroll(), this.scrollOffset));
            refreshEntryWidgets();
            return true;
        }
        return super.mouseDragged(mouseEvent, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent mouseEvent) {
        if (this.draggingScrollbar) {
            this.draggingScrollbar = false;
            this.setDragging(false);
            return true;
        }
        return super.mouseReleased(mouseEvent);
    }

    private void sendMenuButton(int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            // Sends the button id with this menu's container id. The call is skipped when there is
            // no client or no game mode.
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

    private void openEntry(LedgerEntrySummary summary) {
        // Besides the entry's id and style, the payload carries the ledger's identity, the active
        // filter and the current page, enough for the ledger to be reopened at the same place.
        ClientPlayNetworking.send(new OpenLedgerEntryPayload(
                summary.orderId(),
                summary.documentStyle(),
                this.menu.view().currencyId(),
                this.menu.view().accessModeId(),
                this.menu.view().ledgerInstanceId(),
                this.menu.view().ledgerCreatedAt(),
                this.activeFilter.id(),
                currentPageForReturn()
        ));
    }

    private int currentPageForReturn() {
        // Converts the row offset back to a whole page by integer division. Offset 6 with 4 rows
        // gives page 1, so reopening starts at offset 4.
        return Math.max(0, this.scrollOffset / Math.max(1, this.visibleEntryCount));
    }

    /**
     * One pooled row. It is hidden and inactive while it has no summary, so empty rows neither
     * draw nor react to clicks.
     */
    private final class LedgerEntryWidget extends AbstractWidget {
        private LedgerEntrySummary summary;

        private LedgerEntryWidget(int x, int y, int width, int height) {
            super(x, y, width, height, Component.empty());
        }

        private void setEntry(LedgerEntrySummary summary) {
            this.summary = summary;
            this.visible = summary != null;
            this.active = summary != null;
            // The order id becomes the widget message, which updateWidgetNarration reads out.
            this.setMessage(summary == null ? Component.empty() : Component.literal(summary.orderId()));
            if (summary != null) {
                // Recipient and issuer names are registered with their UUIDs so that
                // OfflinePlayerCache can supply skins later. The UUID strings must be in standard
                // textual form, since UUID.fromString throws otherwise.
                if (summary.recipientUuid() != null && !summary.recipientUuid().isEmpty()) {
                    OfflinePlayerCache.register(summary.recipientName(), UUID.fromString(summary.recipientUuid()));
                }
                if (summary.issuerUuid() != null && !summary.issuerUuid().isEmpty()) {
                    OfflinePlayerCache.register(summary.issuerName(), UUID.fromString(summary.issuerUuid()));
                }
            }
        }

        private void clearEntry() {
            this.setEntry(null);
        }

        @Override
        protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            if (this.summary == null) {
                return;
            }

            // Hover or focus lightens the fill and draws the title in the status accent colour.
            int fillColor = this.isHoveredOrFocused() ? 0xFF2D3029 : ENTRY_FILL_COLOR;
            int accentColor = getEntryAccent(this.summary);
            int titleColor = this.isHoveredOrFocused() ? accentColor : BODY_COLOR;

            graphics.fill(this.getX(), this.getY(), this.getRight(), this.getBottom(), fillColor);
            // A 4 pixel accent strip on the left edge shows the entry status.
            graphics.fill(this.getX(), this.getY(), this.getX() + 4, this.getBottom(), accentColor);
            graphics.outline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), ENTRY_BORDER_COLOR);
            
            String title = "#" + this.summary.orderId();
            String amountText = this.summary.amount() + " " + menu.view().currencyId();
            String recipientName = this.summary.recipientName();
            String detailText = this.summary.detailText();
            
            // The first line, 7 pixels down, holds the order title trimmed to the row width minus
            // 14. The second line, 19 pixels down, is built left to right with xOffset advancing
            // after each piece.
            graphics.text(font, Component.literal(trimToWidth(title, this.getWidth() - 14)), this.getX() + 8, this.getY() + 7, titleColor, false);            
            int maxTotalWidth = this.getWidth() - 14;
            int xOffset = this.getX() + 8;
            
            graphics.text(font, Component.literal(amountText), xOffset, this.getY() + 19, MUTED_COLOR, false);
            xOffset += font.width(amountText);
            
            graphics.text(font, Component.literal(" | "), xOffset, this.getY() + 19, ENTRY_BORDER_COLOR, false);
            xOffset += font.width(" | ");
            
            graphics.text(font, Component.literal("Recipient: "), xOffset, this.getY() + 19, MUTED_COLOR, false);
            xOffset += font.width("Recipient: ");
            
            // When a skin is known, a 10 pixel face is drawn before the name and the name moves 14
            // pixels right.
            PlayerSkin skin = OfflinePlayerCache.getSkin(recipientName, this.summary.recipientUuid());
            if (skin != null) {
                PlayerFaceExtractor.extractRenderState(graphics, skin, xOffset, this.getY() + 18, 10);
                xOffset += 14;
            }
            
            graphics.text(font, Component.literal(recipientName), xOffset, this.getY() + 19, BODY_COLOR, false);
            xOffset += font.width(recipientName);
            
            // Only the detail text is trimmed to fit. It is drawn only when more than a
            // separator's width is left before the right limit at getX() + width - 14, and is then
            // trimmed to what remains after the separator.
            int remainingWidth = (this.getX() + maxTotalWidth) - xOffset;
            if (remainingWidth > font.width(" | ")) {
                graphics.text(font, Component.literal(" | "), xOffset, this.getY() + 19, ENTRY_BORDER_COLOR, false);
                xOffset += font.width(" | ");
                remainingWidth -= font.width(" | ");
                
                String trimmedDetailText = trimToWidth(detailText, remainingWidth);
                graphics.text(font, Component.literal(trimmedDetailText), xOffset, this.getY() + 19, MUTED_COLOR, false);
            }
            
            handleCursor(graphics);
        }

        @Override
        public void onClick(MouseButtonEvent mouseEvent, boolean doubleClick) {
            if (this.summary != null) {
                openEntry(this.summary);
            }
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
            this.defaultButtonNarrationText(narrationElementOutput);
        }
    }

    private static int getEntryAccent(LedgerEntrySummary summary) {
        // Status matching ignores case. Any status other than approved, declined or cancelled,
        // including an unknown one, gets the pending colour.
        return switch (summary.status().toUpperCase(Locale.ROOT)) {
            case "APPROVED" -> APPROVED_ACCENT;
            case "DECLINED", "CANCELLED" -> DECLINED_ACCENT;
            default -> PENDING_ACCENT;
        };
    }

    private int calculateVisibleEntryCount() {
        // Space from the first row to 8 pixels above the panel bottom, 140 pixels for this frame.
        // Adding the 4 pixel gap lets the last row fit without a gap after it: (140 + 4) / 36 = 4
        // rows. At least one row is always made.
        int availableHeight = Math.max(ENTRY_STEP, listPanelBottom() - entryY(0) - 8);
        return Math.max(1, (availableHeight + (ENTRY_STEP - ENTRY_HEIGHT)) / ENTRY_STEP);
    }

    private int contentLeft() {
        return 24;
    }

    private int contentRight() {
        return this.imageWidth - 24;
    }

    private int contentWidth() {
        return contentRight() - contentLeft();
    }

    private int filterButtonY() {
        return 52;
    }

    private int filterButtonWidth() {
        return 52;
    }

    private EditBox addTextField(int x, int y, int width, int height, int maxLength, String hint) {
        // The field is 6 pixels shorter and 3 pixels lower than the requested box, so a 20 pixel
        // request yields a 14 pixel field centred on the filter button row.
        EditBox field = this.addRenderableWidget(new EditBox(this.font, x, y + 3, width, height - 6, Component.literal(hint)));
        field.setMaxLength(maxLength);
        TreasuryScreenStyle.configureTextField(field);
        return field;
    }

    private int listPanelTop() {
        return 80;
    }

    private int listPanelBottom() {
        return this.imageHeight - 14;
    }

    private int entryY(int index) {
        // The first row sits 28 pixels below the panel top, under the History heading. Later rows
        // follow every 36 pixels.
        return listPanelTop() + 28 + index * ENTRY_STEP;
    }

    private int emptyTextY() {
        return listPanelTop() + 44;
    }

    private String trimToWidth(String text, int maxWidth) {
        return TreasuryScreenStyle.trimToWidth(this.font, text, maxWidth);
    }

    private int scrollbarReserve() {
        return 12;
    }

    /**
     * Drawn in frame-local coordinates from extractLabels. With 20 matches and 4 rows, the thumb
     * is 28 pixels on a 140 pixel track, travel is 112 and maxScroll is 16, so offset 8 puts the
     * thumb 56 pixels down.
     */
    private void drawScrollbar(GuiGraphicsExtractor graphics) {
        if (this.filteredEntryIndexes.size() <= this.visibleEntryCount) {
            return;
        }

        // The track is 3 pixels wide at local x 400 to 403, which lies inside the hit area used by
        // isMouseOverScrollbar.
        int x = contentRight() - 6;
        int y = entryY(0);
        int height = Math.max(1, listPanelBottom() - y - 8);
        int thumbHeight = getScrollbarThumbHeight();
        int thumbTravel = Math.max(1, height - thumbHeight);
        int thumbTop = y + (this.scrollOffset * thumbTravel / Math.max(1, maxScroll()));

        graphics.fill(x, y, x + SCROLLBAR_WIDTH, y + height, 0x66000000);
        graphics.fill(x, thumbTop, x + SCROLLBAR_WIDTH, thumbTop + thumbHeight, MUTED_COLOR);
    }

    private int getScrollbarTrackTop() {
        return this.topPos + entryY(0);
    }

    private int getScrollbarTrackBottom() {
        return this.topPos + listPanelBottom() - 8;
    }

    private int getScrollbarThumbHeight() {
        int trackHeight = Math.max(1, getScrollbarTrackBottom() - getScrollbarTrackTop());
        // Thumb length is proportional to the share of matches visible, but never below 12 pixels.
        return Math.max(12, trackHeight * this.visibleEntryCount / Math.max(1, this.filteredEntryIndexes.size()));
    }

    private int getScrollbarThumbTop() {
        int trackTop = getScrollbarTrackTop();
        int thumbTravel = Math.max(0, getScrollbarTrackBottom() - trackTop - getScrollbarThumbHeight());
        int maxScroll = maxScroll();
        // Screen-space counterpart of the thumb position in drawScrollbar. It gives the track top
        // when nothing can scroll.
        return trackTop + (maxScroll == 0 ? 0 : this.scrollOffset * thumbTravel / maxScroll);
    }

    // Maps a screen-space thumb top position to a scroll offset.
    private int scrollForMouse(int thumbTop) {
        int trackTop = getScrollbarTrackTop();
        int thumbTravel = Math.max(1, getScrollbarTrackBottom() - trackTop - getScrollbarThumbHeight());
        int relativeThumbTop = thumbTop - trackTop;
        // Inverse of getScrollbarThumbTop. On the 140 pixel track with a 28 pixel thumb and
        // maxScroll 16, a thumb top 56 pixels down gives 56 * 16 / 112 = 8. A position above the
        // track or past its end gives an offset outside the valid range.
        return relativeThumbTop * Math.max(1, maxScroll()) / thumbTravel;
    }

    private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
        // The scrollbar only takes clicks while it is drawn, which happens when matches outnumber
        // rows.
        if (this.filteredEntryIndexes.size() <= this.visibleEntryCount) {
            return false;
        }

        // The hit area runs from 9 pixels to 1 pixel left of the content edge. That is slightly
        // wider than the 3 pixel track drawn 6 pixels in, so it is easier to grab.
        double left = this.leftPos + contentRight() - 9;
        double right = this.leftPos + contentRight() - 1;
        return mouseX >= left && mouseX <= right && mouseY >= getScrollbarTrackTop() && mouseY <= getScrollbarTrackBottom();
    }
}
