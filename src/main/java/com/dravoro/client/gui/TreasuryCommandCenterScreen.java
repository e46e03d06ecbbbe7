/*
 * Shows a paged, searchable list of the currencies in the menu's view, with one row per currency
 * and Manage, Mint Desk and Ledger buttons under each row. Typing in the search field rebuilds the
 * filtered list, and the row buttons are then re-pointed at whichever entries the current scroll
 * offset shows. Scrolling can come from the mouse wheel, from clicking the scrollbar track, or
 * from dragging the thumb; each path clamps the offset to maxScroll and calls refreshButtons.
 * Clicks reach the server as menu button ids: 0 for create, and 1000, 2000 or 3000 plus the
 * currency's index in the unfiltered list.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.TextUtil;
import com.dravoro.gui.TreasuryAdminViews;
import com.dravoro.gui.menu.TreasuryCommandCenterMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import org.lwjgl.glfw.GLFW;

public final class TreasuryCommandCenterScreen extends TreasuryFullPageScreen<TreasuryCommandCenterMenu> {
    private static final int ROW_HEIGHT = 34;
    private static final int ACTION_BUTTON_HEIGHT = 18;
    private static final int ACTION_BUTTON_GAP = 6;

    private final List<Button> manageButtons = new ArrayList<>();
    private final List<Button> mintDeskButtons = new ArrayList<>();
    private final List<Button> ledgerButtons = new ArrayList<>();
    private Button createButton;
    private EditBox searchField;
    /**
     * Holds the view's currencies that match the search, in their original order; rows and
     * scrollbar math read only this list.
     */
    private final List<TreasuryAdminViews.ManagedCurrencySummary> filteredCurrencies = new ArrayList<>();
    /**
     * Index in filteredCurrencies of the entry drawn in row 0, kept in the range 0 to maxScroll().
     */
    private int scrollOffset;
    private int visibleCurrencyCount;
    private boolean draggingScrollbar;
    private int scrollbarDragOffset;

    public TreasuryCommandCenterScreen(
            final TreasuryCommandCenterMenu menu,
            final Inventory inventory,
            final Component title
    ) {
        super(menu, inventory, title, 420, 230);
    }

    @SuppressWarnings("null")
    @Override
    protected void init() {
        // Every init, including one after a window resize, starts the list at the top again.
        super.init();
        this.scrollOffset = 0;
        this.visibleCurrencyCount = this.calculateVisibleCurrencyCount();

        this.createButton = this.addRenderableWidget(Button.builder(
                Component.literal("Create Currency"),
                button -> this.sendMenuButton(0)
        ).bounds(this.leftPos + this.contentRight() - 118, this.topPos + 15, 118, 20).build());
        // Both the visibility and the enabled state follow the same view flag, so a player who may
        // not create currencies never sees this button.
        this.createButton.visible = this.menu.view().canCreateCurrency();
        this.createButton.active = this.menu.view().canCreateCurrency();

        // The field must exist before filterCurrencies runs, because that method reads its value.
        this.searchField = this.addTextField(this.leftPos + this.contentLeft() + 4, this.topPos + 52, this.contentWidth() - 8, 18, 64, "Search Currencies...");
        // On every edit the list is filtered again and the row buttons are re-bound, so the scroll
        // offset is clamped before any button reads it.
        this.searchField.setResponder(s -> {
            this.filterCurrencies();
            this.refreshButtons();
        });

        this.filterCurrencies();
        this.manageButtons.clear();
        this.mintDeskButtons.clear();
        this.ledgerButtons.clear();

        int btnWidth = this.actionButtonWidth();
        // Buttons are made once per visible row slot, not once per currency. Their handlers read
        // scrollOffset when clicked, so the same button follows whatever entry scrolling has moved
        // into its row.
        for (int i = 0; i < this.visibleCurrencyCount; i++) {
            final int idx = i;
            // Buttons sit 12 px below the row's text line. Row 3, for example, has its text at 74
            // + 3 × 34 = 176 and its buttons at 188–206, which is above listBottom (214).
            int btnTop = this.currencyRowTop(i) + 12;
            int curLeft = this.contentLeft();

            this.manageButtons.add(this.addRenderableWidget(Button.builder(
                    Component.literal("Manage Currency"),
                    button -> {
                        int actualIndex = this.scrollOffset + idx;
                        if (actualIndex >= 0 && actualIndex < this.filteredCurrencies.size()) {
                            // The id is built from the position in the view's full list, not in
                            // the filtered list, so a search does not change which currency an id
                            // refers to.
                            int originalIndex = this.menu.view().currencies().indexOf(this.filteredCurrencies.get(actualIndex));
                            this.sendMenuButton(1000 + originalIndex);
                        }
                    }
            ).bounds(this.leftPos + curLeft, this.topPos + btnTop, btnWidth, ACTION_BUTTON_HEIGHT).build()));

            curLeft += btnWidth + ACTION_BUTTON_GAP;
            this.mintDeskButtons.add(this.addRenderableWidget(Button.builder(
                    Component.literal("Mint Desk"),
                    button -> {
                        int actualIndex = this.scrollOffset + idx;
                        if (actualIndex >= 0 && actualIndex < this.filteredCurrencies.size()) {
                            int originalIndex = this.menu.view().currencies().indexOf(this.filteredCurrencies.get(actualIndex));
                            this.sendMenuButton(2000 + originalIndex);
                        }
                    }
            ).bounds(this.leftPos + curLeft, this.topPos + btnTop, btnWidth, ACTION_BUTTON_HEIGHT).build()));

            curLeft += btnWidth + ACTION_BUTTON_GAP;
            this.ledgerButtons.add(this.addRenderableWidget(Button.builder(
                    Component.literal("Ledger"),
                    button -> {
                        int actualIndex = this.scrollOffset + idx;
                        if (actualIndex >= 0 && actualIndex < this.filteredCurrencies.size()) {
                            int originalIndex = this.menu.view().currencies().indexOf(this.filteredCurrencies.get(actualIndex));
                            this.sendMenuButton(3000 + originalIndex);
                        }
                    }
            ).bounds(this.leftPos + curLeft, this.topPos + btnTop, btnWidth, ACTION_BUTTON_HEIGHT).build()));
        }
        this.refreshButtons();
    }

    /**
     * Places the text box 3 px lower and 6 px shorter than the box it is given. With height 18 the
     * input is 12 px tall, inset inside the area that drawFieldBox frames. The hint becomes the
     * widget's message.
     */
    private EditBox addTextField(int x, int y, int width, int height, int maxLength, String hint) {
        @SuppressWarnings("null")
        EditBox field = this.addRenderableWidget(new EditBox(this.font, x, y + 3, width, height - 6, Component.literal(hint)));
        field.setMaxLength(maxLength);
        TreasuryScreenStyle.configureTextField(field);
        return field;
    }

    private void filterCurrencies() {
        // The match is a case-insensitive substring test on the display name's visible text or on
        // the id. An empty or all-space query keeps every currency.
        String query = this.searchField.getValue().trim().toLowerCase(Locale.ROOT);
        this.filteredCurrencies.clear();
        for (TreasuryAdminViews.ManagedCurrencySummary currency : this.menu.view().currencies()) {
            if (query.isEmpty()
                    || TextUtil.visibleText(currency.displayName()).toLowerCase(Locale.ROOT).contains(query)
                    || currency.currencyId().toLowerCase(Locale.ROOT).contains(query)) {
                this.filteredCurrencies.add(currency);
            }
        }
        // Clamps the offset after the list shrinks. For example, offset 6 with 10 matches becomes
        // 1 when only 5 matches remain.
        this.scrollOffset = Math.max(0, Math.min(this.scrollOffset, this.maxScroll()));
    }

    private int maxScroll() {
        // Largest offset of the first shown row. For example, 10 matches with 4 rows gives 6; 3
        // matches gives 0.
        return Math.max(0, this.filteredCurrencies.size() - this.visibleCurrencyCount);
    }

    @SuppressWarnings("null")
    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int x, final int y, final float partialTick) {
        this.extractTransparentBackground(graphics);
        TreasuryScreenStyle.drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        TreasuryScreenStyle.drawHeaderRule(graphics, this.leftPos + 14, this.topPos + 40, this.imageWidth - 28);
        TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 16, this.topPos + this.listTop(), this.leftPos + this.imageWidth - 16, this.topPos + this.listBottom());

        TreasuryScreenStyle.drawFieldBox(graphics, this.searchField);
    }

    /**
     * Draws nothing unless there are more matches than rows. Coordinates here are relative, like
     * those of the labels that call it, while the hit testing below adds leftPos and topPos.
     */
    private void drawScrollbar(final GuiGraphicsExtractor graphics) {
        if (this.filteredCurrencies.size() <= this.visibleCurrencyCount) {
            return;
        }

        int scrollbarX = this.contentRight() - 6;
        int top = 74; // Below header and search field
        // The track runs from 74 to listBottom − 4, which is 136 px with the default 230 px
        // height. This equals the span used by getScrollbarTrackTop and getScrollbarTrackBottom.
        int height = this.listBottom() - top - 4;
        int barWidth = 3;

        // Background track
        graphics.fill(scrollbarX, top, scrollbarX + barWidth, top + height, 0x66000000);

        // Thumb
        int totalItems = this.filteredCurrencies.size();
        // The thumb height is proportional to the share of entries shown, with a floor of 12. For
        // 10 matches, 136 × 4 / 10 = 54.
        int thumbHeight = Math.max(12, (height * this.visibleCurrencyCount) / totalItems);
        // Offset 3 of maxScroll 6 with a 54 px thumb gives 74 + 3 × 82 / 6 = 74 + 41.
        int thumbTop = top + (this.scrollOffset * Math.max(1, height - thumbHeight)) / Math.max(1, (totalItems - this.visibleCurrencyCount));

        graphics.fill(scrollbarX, thumbTop, scrollbarX + barWidth, thumbTop + thumbHeight, 0xFFA49B89);
    }

    @SuppressWarnings("null")
    @Override
    protected void extractLabels(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        graphics.text(this.font, Component.literal("Treasury"), this.contentLeft(), 14, 0xFFFFF3C4, false);
        graphics.text(this.font, Component.literal("Command Center"), this.contentLeft(), 26, 0xFFD8D0B8, false);

        if (this.filteredCurrencies.isEmpty()) {
            // Picks among three messages: no currencies at all for a creator, none for a
            // non-creator, or none matching the search.
            String message = this.menu.view().currencies().isEmpty()
                    ? (this.menu.view().canCreateCurrency() ? "No administrated currencies yet. Create one to begin." : "No currencies are currently assigned to this player.")
                    : "No currencies match your search query.";
            graphics.textWithWordWrap(this.font, Component.literal(message), this.contentLeft() + 8, 86, this.contentWidth() - 16, 0xFFA49B89);
            return;
        }

        for (int i = 0; i < this.visibleCurrencyCount; i++) {
            int actualIndex = this.scrollOffset + i;
            // The last page can be partly empty when fewer matches remain than there are rows.
            if (actualIndex >= this.filteredCurrencies.size()) {
                break;
            }

            TreasuryAdminViews.ManagedCurrencySummary currency = this.filteredCurrencies.get(actualIndex);
            int rowTop = this.currencyRowTop(i);
            String backingTypeLabel = currency.backingTypeLabel();
            Component displayName = TextUtil.currencyName(currency.displayName());
            int typeWidth = this.font.width(backingTypeLabel);
            // The backing type label is right-aligned at contentRight − 4, and the name gets the
            // space to its left less an 8 px gap, but never less than 24 px.
            int backingX = this.contentRight() - 4 - typeWidth;
            int availableNameWidth = Math.max(24, backingX - (this.contentLeft() + 4) - 8);
            if (this.font.width(displayName) <= availableNameWidth) {
                graphics.text(this.font, displayName, this.contentLeft() + 4, rowTop, 0xFFF4F0E2, false);
            } else {
                // A name that is too long is cut from its plain visible text, so it loses the
                // styling that the full component would have had.
                graphics.text(this.font, Component.literal(this.trimToWidth(TextUtil.visibleText(currency.displayName()), availableNameWidth)), this.contentLeft() + 4, rowTop, 0xFFF4F0E2, false);
            }
            graphics.text(this.font, Component.literal(backingTypeLabel), backingX, rowTop, 0xFFA49B89, false);
        }

        this.drawScrollbar(graphics);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // The wheel is consumed only when the list overflows. Otherwise it goes on to the parent.
        if (this.filteredCurrencies.size() > this.visibleCurrencyCount) {
            if (verticalAmount != 0) {
                // A negative vertical amount (wheel turned down) moves one row further down the
                // list, and a positive one moves one row up.
                int delta = verticalAmount < 0 ? 1 : -1;
                this.scrollOffset = Math.max(0, Math.min(this.maxScroll(), this.scrollOffset + delta));
                this.refreshButtons();
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @SuppressWarnings("null")
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean isDoubleClick) {
        if (this.isMouseOverScrollbar(event.x(), event.y())) {
            int thumbTop = this.getScrollbarThumbTop();
            int thumbHeight = this.getScrollbarThumbHeight();
            int mouseY = (int) event.y();
            
            // Pressing on the thumb keeps the grab point. Pressing elsewhere on the track first
            // centres the thumb on the pointer, then starts a drag from the thumb's middle.
            if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
                this.draggingScrollbar = true;
                this.scrollbarDragOffset = mouseY - thumbTop;
            } else {
                this.scrollOffset = this.scrollForMouse(mouseY - (thumbHeight / 2));
                this.draggingScrollbar = true;
                this.scrollbarDragOffset = thumbHeight / 2;
            }
            this.scrollOffset = Math.max(0, Math.min(this.maxScroll(), this.scrollOffset));
            this.refreshButtons();
            // Marks the container as dragging so that later move and release events arrive at
            // mouseDragged and mouseReleased.
            this.setDragging(true);
            return true;
        }
        return super.mouseClicked(event, isDoubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.draggingScrollbar) {
            // Subtracting the grab offset keeps the same point of the thumb under the pointer.
            // scrollForMouse can return values outside the range, so the next line clamps them.
            this.scrollOffset = this.scrollForMouse((int) event.y() - this.scrollbarDragOffset);
            this.scrollOffset = Math.max(0, Math.min(this.maxScroll(), this.scrollOffset));
            this.refreshButtons();
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.draggingScrollbar) {
            this.draggingScrollbar = false;
            this.setDragging(false);
            return true;
        }
        return super.mouseReleased(event);
    }

    private int getScrollbarTrackTop() {
        return this.topPos + 74;
    }

    private int getScrollbarTrackBottom() {
        return this.topPos + this.listBottom() - 4;
    }

    /**
     * Uses the same formula as the drawn thumb. The max(1, …) guards keep the division safe when
     * the list is empty.
     */
    private int getScrollbarThumbHeight() {
        int trackHeight = Math.max(1, this.getScrollbarTrackBottom() - this.getScrollbarTrackTop());
        return Math.max(12, (trackHeight * this.visibleCurrencyCount) / Math.max(1, this.filteredCurrencies.size()));
    }

    private int getScrollbarThumbTop() {
        int trackTop = this.getScrollbarTrackTop();
        int thumbHeight = this.getScrollbarThumbHeight();
        // With maxScroll 0 the thumb stays at the top, which avoids dividing by zero.
        int remainingTrack = Math.max(0, this.getScrollbarTrackBottom() - trackTop - thumbHeight);
        int maxScroll = this.maxScroll();
        return trackTop + (maxScroll == 0 ? 0 : (this.scrollOffset * remainingTrack) / maxScroll);
    }

    /**
     * The inverse of getScrollbarThumbTop. A thumb top 41 px below the track with 82 px of free
     * track and maxScroll 6 gives 41 × 6 / 82 = 3. Above the track the result is negative.
     */
    private int scrollForMouse(int mouseY) {
        int trackTop = this.getScrollbarTrackTop();
        int thumbHeight = this.getScrollbarThumbHeight();
        int remainingTrack = Math.max(1, this.getScrollbarTrackBottom() - trackTop - thumbHeight);
        int mouseOffset = mouseY - trackTop;
        return (mouseOffset * Math.max(1, this.maxScroll())) / remainingTrack;
    }

    private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
        if (this.filteredCurrencies.size() <= this.visibleCurrencyCount) {
            return false;
        }
        // The hit area spans 8 px starting 3 px left of the drawn 3 px bar, so it is easier to
        // grab than the bar looks.
        double scrollbarX = this.leftPos + this.contentRight() - 6 - 3;
        return mouseX >= scrollbarX && mouseX <= scrollbarX + 8
                && mouseY >= this.getScrollbarTrackTop() && mouseY <= this.getScrollbarTrackBottom();
    }

    @SuppressWarnings("null")
    @Override
    public boolean keyPressed(@SuppressWarnings("null") KeyEvent keyEvent) {
        // While the search field has focus, Escape only removes focus instead of closing the
        // screen. The inventory key is swallowed, so typing its letter does not close the screen.
        if (this.searchField != null && this.searchField.isFocused()) {
            if (keyEvent.key() == GLFW.GLFW_KEY_ESCAPE) {
                this.searchField.setFocused(false);
                return true;
            }
            if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
                return true;
            }
            return super.keyPressed(keyEvent);
        }

        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
            // Without field focus, the inherited shouldConsumeInventoryKeyForFocusedField decides
            // whether the inventory key is consumed.
            return this.shouldConsumeInventoryKeyForFocusedField(keyEvent);
        }
        return super.keyPressed(keyEvent);
    }

    /**
     * Assumes the three button lists each hold visibleCurrencyCount entries, as built in init.
     * Slots past the end of the filtered list are hidden and disabled. Manage is always enabled
     * for a shown entry, while Mint Desk and Ledger follow the entry's own permission flags.
     */
    private void refreshButtons() {
        for (int i = 0; i < this.visibleCurrencyCount; i++) {
            int actualIndex = this.scrollOffset + i;
            boolean visible = actualIndex < this.filteredCurrencies.size();
            var manage = this.manageButtons.get(i);
            var mint = this.mintDeskButtons.get(i);
            var ledger = this.ledgerButtons.get(i);

            manage.visible = visible;
            mint.visible = visible;
            ledger.visible = visible;

            if (!visible) {
                manage.active = false;
                mint.active = false;
                ledger.active = false;
            } else {
                TreasuryAdminViews.ManagedCurrencySummary currency = this.filteredCurrencies.get(actualIndex);
                manage.active = true;
                mint.active = currency.canOpenMintDesk();
                ledger.active = currency.canOpenLedger();
            }
        }
    }

    private int calculateVisibleCurrencyCount() {
        return 4;
    }

    private int actionButtonWidth() {
        // With the 420 px width the content is 372 px, so each button is (372 − 8 − 12) / 3 = 117
        // px. The three buttons plus their gaps fill 363 px.
        return Math.max(72, (this.contentWidth() - 8 - (2 * ACTION_BUTTON_GAP)) / 3);
    }

    private int currencyRowTop(final int rowIndex) {
        // Rows are 34 px apart and start at y 74, below the 18 px search box placed at y 52.
        return 74 + rowIndex * ROW_HEIGHT;
    }

    private int listTop() {
        return 48;
    }

    private int listBottom() {
        return this.imageHeight - 16;
    }

    private int contentLeft() {
        return 24;
    }

    private int contentRight() {
        return this.imageWidth - 24;
    }

    private int contentWidth() {
        return this.contentRight() - this.contentLeft();
    }

    private String trimToWidth(final String text, final int maxWidth) {
        return TreasuryScreenStyle.trimToWidth(this.font, text, maxWidth);
    }

    /**
     * Sends the id through the game mode as an inventory button click on this menu's container.
     * Nothing is sent when the client or its game mode is null.
     */
    private void sendMenuButton(final int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }
}
