/*
 * Shows an ATM page: a paged list of currency buttons on the left and, on the right, the carried
 * amount and bank balance for the chosen currency, an amount box, and Deposit and Withdraw
 * buttons. Both panels read the menu's view. The selection is stored only as a currency id string
 * and is looked up again in the view's currency list each time it is needed. A transaction goes
 * out as an AtmTransactionPayload holding the raw amount text. Feedback tagged "atm" comes back
 * through handleTreasuryFeedback and is drawn in the footer strip. init must run before the
 * refresh methods, because they use the widgets it creates.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.TextUtil;
import com.dravoro.gui.TreasuryViews;
import com.dravoro.gui.menu.AtmMenu;
import com.dravoro.network.AtmTransactionPayload;
import com.dravoro.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public final class AtmScreen extends TreasuryFullPageScreen<AtmMenu> implements TreasuryFeedbackScreen {
    private static final int CURRENCY_ROW_HEIGHT = 22;

    private final List<Button> currencyButtons = new ArrayList<>();
    private final TreasuryFeedbackState feedback = new TreasuryFeedbackState();
    private EditBox amountField;
    private Button depositButton;
    private Button withdrawButton;
    private Button previousPageButton;
    private Button nextPageButton;
    private Button headerActionButton;
    private int page;
    private int visibleCurrencyCount;
    private String selectedCurrencyId = "";

    public AtmScreen(AtmMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 420, 250);
    }

    @Override
    protected void init() {
        super.init();
        this.page = 0;
        // Worked out before any row buttons are made. It is at least 1, so the division in
        // totalPages can never divide by zero.
        this.visibleCurrencyCount = this.calculateVisibleCurrencyCount();
        this.selectedCurrencyId = this.menu.view().selectedCurrencyId();
        // A null or blank id from the view falls back to the first currency's id, or to "" when
        // there are none.
        if (this.selectedCurrencyId == null || this.selectedCurrencyId.isBlank()) {
            this.selectedCurrencyId = this.menu.view().currencies().isEmpty()
                ? ""
                : this.menu.view().currencies().getFirst().currencyId();
        }
        if (this.menu.view().showHeaderButton()) {
            // Any unrecognised header type still adds the button, but with an empty label.
            Component buttonLabel = switch (this.menu.view().headerButtonType()) {
                case "TREASURY" -> Component.literal("Treasury");
                case "MANAGE" -> Component.literal("Manage Currency");
                case "CREATE" -> Component.literal("Create Currency");
                default -> Component.empty();
            };
            // Button id 100 goes to the menu as a container button click. The button is 110 wide
            // and right-aligned 14 pixels inside the frame edge.
            this.headerActionButton = this.addRenderableWidget(Button.builder(
                    buttonLabel,
                    ignored -> this.sendMenuButton(100))
                .bounds(this.leftPos + this.imageWidth - 14 - 110, this.topPos + 14, 110, 20)
                .build());
        }
        // Input is capped at 8 characters.
        this.amountField = this.addTextField(this.leftPos + this.detailLeft(), this.topPos + this.amountFieldY(), Math.min(180, this.detailWidth()), 18, 8, "Amount");
        this.amountField.setValue("");
        // Editing the amount clears any error highlight on the "amount" field.
        this.amountField.setResponder(value -> this.feedback.clearField("amount"));

        // The two action buttons share the detail column with a 10-pixel gap, and each is at least
        // 86 wide. If imageWidth is 420, detailWidth is 226, so each button is max(86, 216 / 2) =
        // 108.
        int actionWidth = Math.max(86, (this.detailWidth() - 10) / 2);
        int actionY = this.amountFieldY() + 26;
        this.depositButton = this.addRenderableWidget(Button.builder(
                Component.literal("Deposit"),
                ignored -> this.submitTransaction(true))
            .bounds(this.leftPos + this.detailLeft(), this.topPos + actionY, actionWidth, 20)
            .build());
        this.withdrawButton = this.addRenderableWidget(Button.builder(
                Component.literal("Withdraw"),
                ignored -> this.submitTransaction(false))
            .bounds(this.leftPos + this.detailLeft() + actionWidth + 10, this.topPos + actionY, actionWidth, 20)
            .build());

        this.previousPageButton = this.addRenderableWidget(Button.builder(
                Component.literal("<"),
                ignored -> this.changePage(-1))
            .bounds(this.leftPos + this.listLeft(), this.topPos + this.pageButtonY(), 24, 20)
            .build());
        // The "<" and ">" buttons sit 76 pixels apart, which leaves room for the page indicator
        // drawn at listLeft + 32.
        this.nextPageButton = this.addRenderableWidget(Button.builder(
                Component.literal(">"),
                ignored -> this.changePage(1))
            .bounds(this.leftPos + this.listLeft() + 76, this.topPos + this.pageButtonY(), 24, 20)
            .build());

        // Each row captures its own page-relative index. The currency it stands for is worked out
        // at click time from the current page. The rows of an earlier init are dropped first.
        this.currencyButtons.clear();
        for (int index = 0; index < this.visibleCurrencyCount; index++) {
            int relativeIndex = index;
            Button button = this.addRenderableWidget(Button.builder(
                    Component.empty(),
                    ignored -> this.selectVisibleCurrency(relativeIndex))
                .bounds(this.leftPos + this.listLeft(), this.topPos + this.currencyRowY(index), this.listWidth(), 20)
                .build());
            this.currencyButtons.add(button);
        }
        // Sets the first row labels, page button states and action button states, so the first
        // frame is already correct.
        this.refreshCurrencyButtons();
        this.refreshActionButtons();
    }

    /**
     * Draws the frame, a header rule at y 40, the list and detail panels, and a footer strip 34 to
     * 10 pixels above the bottom. It also draws the amount box, error-styled when "amount" is
     * flagged, and the ATM item as an icon.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.extractTransparentBackground(graphics);
        TreasuryScreenStyle.drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        TreasuryScreenStyle.drawHeaderRule(graphics, this.leftPos + 14, this.topPos + 40, this.imageWidth - 28);
        TreasuryScreenStyle.drawAltPanel(graphics, this.leftPos + this.listPanelLeft(), this.topPos + this.panelTop(), this.leftPos + this.listPanelRight(), this.topPos + this.panelBottom());
        TreasuryScreenStyle.drawPanel(graphics, this.leftPos + this.detailPanelLeft(), this.topPos + this.panelTop(), this.leftPos + this.detailPanelRight(), this.topPos + this.panelBottom());
        TreasuryScreenStyle.drawAltPanel(graphics, this.leftPos + 16, this.topPos + this.imageHeight - 34, this.leftPos + this.imageWidth - 16, this.topPos + this.imageHeight - 10);
        TreasuryScreenStyle.drawFieldBox(graphics, this.amountField, this.feedback.isFieldError("amount"));
        graphics.item(new ItemStack(ModBlocks.ATM_ITEM), this.leftPos + 18, this.topPos + 14);
    }

    /**
     * Coordinates here are relative to the frame origin and do not add leftPos or topPos, unlike
     * extractBackground.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, Component.literal("Automated Teller Machine"), 44, 14, -3132, false);
        graphics.text(this.font, Component.literal("Deposit and withdraw"), 44, 26, -2568008, false);
        graphics.text(this.font, Component.literal("Currencies"), this.listLeft(), this.panelTop() + 8, -11670, false);
        graphics.text(this.font, Component.literal("Selected Currency"), this.detailLeft(), this.panelTop() + 8, -11670, false);

        TreasuryViews.AtmCurrencySummary selected = this.selectedCurrency();
        // With no currencies, only help text is drawn. The early return also skips the page
        // indicator.
        if (this.menu.view().currencies().isEmpty()) {
            graphics.textWithWordWrap(this.font, Component.literal("No active currency found in inventory or bank."), this.listLeft(), this.panelTop() + 30, this.listWidth(), -5989495);
            graphics.textWithWordWrap(this.font, Component.literal("Carry an active currency item or keep an active bank balance to use this ATM."), this.detailLeft(), this.panelTop() + 30, this.detailWidth(), -5989495);
            return;
        }

        if (selected != null) {
            graphics.textWithWordWrap(this.font, this.currencyNameWithId(selected), this.detailLeft(), this.panelTop() + 30, this.detailWidth(), -724766);
            graphics.text(this.font, Component.literal("Carried amount: " + selected.carriedAmount()), this.detailLeft(), this.panelTop() + 52, -724766, false);
            this.drawBankBalance(graphics, selected);
            graphics.text(this.font, Component.literal("Transaction Amount"), this.detailLeft(), this.amountFieldY() - 12, -3555155, false);
            // The footer shows the latest feedback message if there is one, and otherwise the
            // per-transaction limit from the view.
            if (this.feedback.hasMessage()) {
                TreasuryScreenStyle.drawFeedbackLine(graphics, this.font, this.feedback.message(), 18, this.imageHeight - 27, this.imageWidth - 36, this.feedback.isError());
            } else {
                graphics.textWithWordWrap(this.font, Component.literal("Per transaction limit: " + this.menu.view().maxTransactionAmount()), 18, this.imageHeight - 27, this.imageWidth - 36, -5989495);
            }
        }

        int totalPages = this.totalPages();
        if (totalPages > 1) {
            graphics.text(this.font, Component.literal((this.page + 1) + " / " + totalPages), this.listLeft() + 32, this.pageButtonY() + 6, -3555155, false);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Runs every tick, so Deposit and Withdraw follow changes in the view's carried amount and
        // bank balance without any click.
        this.refreshActionButtons();
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // The inventory key never reaches super.keyPressed. Whether it is consumed depends only on
        // shouldConsumeInventoryKeyForFocusedField.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
            return this.shouldConsumeInventoryKeyForFocusedField(keyEvent);
        }
        return super.keyPressed(keyEvent);
    }

    /**
     * Sends the field text as typed, without parsing it or checking it against the carried amount,
     * the balance or the limit. The old feedback is cleared after sending and the field keeps its
     * text.
     */
    private void submitTransaction(boolean deposit) {
        TreasuryViews.AtmCurrencySummary selected = this.selectedCurrency();
        if (selected == null) {
            return;
        }
        if (this.amountField == null) {
            return;
        }
        ClientPlayNetworking.send(new AtmTransactionPayload(selected.currencyId(), this.amountField.getValue(), deposit));
        this.feedback.clear();
    }

    @Override
    public void handleTreasuryFeedback(String formId, String fieldId, String message, boolean error) {
        // Messages for other form ids are ignored. fieldId decides which field gets the error
        // highlight.
        if ("atm".equals(formId)) {
            this.feedback.set(fieldId, message, error);
        }
    }

    private void selectVisibleCurrency(int relativeIndex) {
        // Maps a row to a list position. On page 1 with 4 rows, row 2 is 1 * 4 + 2 = 6. A position
        // past the end of the list is ignored.
        int absoluteIndex = this.page * this.visibleCurrencyCount + relativeIndex;
        if (absoluteIndex < 0 || absoluteIndex >= this.menu.view().currencies().size()) {
            return;
        }
        this.selectedCurrencyId = this.menu.view().currencies().get(absoluteIndex).currencyId();
        this.refreshCurrencyButtons();
        this.refreshActionButtons();
    }

    private void changePage(int delta) {
        // Clamps to the range 0 to totalPages() - 1. With 2 pages, pressing ">" on page 1 stays on
        // page 1. The selection does not change, so the selected currency may lie on another page.
        this.page = Math.max(0, Math.min(this.totalPages() - 1, this.page + delta));
        this.refreshCurrencyButtons();
    }

    private void refreshCurrencyButtons() {
        for (int index = 0; index < this.currencyButtons.size(); index++) {
            Button button = this.currencyButtons.get(index);
            // Rows past the end of the list are hidden and inactive. The selected row is shown but
            // disabled to mark it. Ids are compared ignoring case, as in selectedCurrency.
            int absoluteIndex = this.page * this.visibleCurrencyCount + index;
            if (absoluteIndex < this.menu.view().currencies().size()) {
                TreasuryViews.AtmCurrencySummary summary = this.menu.view().currencies().get(absoluteIndex);
                boolean selected = summary.currencyId().equalsIgnoreCase(this.selectedCurrencyId);
                button.visible = true;
                button.active = !selected;
                button.setMessage(TextUtil.currencyName(summary.displayName()));
            } else {
                button.visible = false;
                button.active = false;
                button.setMessage(Component.empty());
            }
        }
        this.previousPageButton.visible = this.totalPages() > 1;
        this.previousPageButton.active = this.totalPages() > 1 && this.page > 0;
        this.nextPageButton.visible = this.totalPages() > 1;
        this.nextPageButton.active = this.totalPages() > 1 && this.page < this.totalPages() - 1;
    }

    private void refreshActionButtons() {
        TreasuryViews.AtmCurrencySummary selected = this.selectedCurrency();
        boolean hasSelection = selected != null;
        // Deposit needs a carried amount above zero and Withdraw needs a bank balance above zero.
        // The amount box is editable only when some currency resolves.
        this.depositButton.active = hasSelection && selected.carriedAmount() > 0L;
        this.withdrawButton.active = hasSelection && selected.bankBalance() > 0L;
        this.amountField.active = hasSelection;
        this.amountField.setEditable(hasSelection);
    }

    /**
     * Matches the stored id ignoring case. If the id is missing from the current view, the first
     * currency is returned instead, but selectedCurrencyId keeps its old value, so no list row
     * shows as selected. Returns null only when the list is empty.
     */
    private TreasuryViews.AtmCurrencySummary selectedCurrency() {
        for (TreasuryViews.AtmCurrencySummary summary : this.menu.view().currencies()) {
            if (summary.currencyId().equalsIgnoreCase(this.selectedCurrencyId)) {
                return summary;
            }
        }
        return this.menu.view().currencies().isEmpty() ? null : this.menu.view().currencies().getFirst();
    }

    private Component currencyNameWithId(TreasuryViews.AtmCurrencySummary selected) {
        return Component.empty()
            .append(TextUtil.currencyName(selected.displayName()))
            .append(Component.literal(" (" + selected.currencyId() + ")"));
    }

    /**
     * The label and the number are drawn separately so the number can have its own colour. The
     * number starts at the label's pixel width.
     */
    private void drawBankBalance(GuiGraphicsExtractor graphics, TreasuryViews.AtmCurrencySummary selected) {
        String label = "Bank Balance: ";
        int x = this.detailLeft();
        int y = this.panelTop() + 66;
        graphics.text(this.font, Component.literal(label), x, y, -724766, false);
        graphics.text(this.font, Component.literal(Long.toString(selected.bankBalance())), x + this.font.width(label), y, -11141291, false);
    }

    private int totalPages() {
        // Ceiling division with a floor of 1. Seven currencies at 4 per page give (7 + 3) / 4 = 2
        // pages, and an empty list still counts as one page, so totalPages() - 1 is never negative
        // in changePage.
        return Math.max(1, (this.menu.view().currencies().size() + this.visibleCurrencyCount - 1) / this.visibleCurrencyCount);
    }

    private int calculateVisibleCurrencyCount() {
        // Fits as many rows as there is room for between the first row and the page buttons, minus
        // an 8-pixel gap. With imageHeight 250: pageButtonY is 182 and the first row is at 80, so
        // (182 - 80 - 8) / 22 = 4 rows. There is always at least one row.
        int availableHeight = Math.max(CURRENCY_ROW_HEIGHT, this.pageButtonY() - this.currencyRowY(0) - 8);
        return Math.max(1, availableHeight / CURRENCY_ROW_HEIGHT);
    }

    private int panelTop() {
        return 50;
    }

    private int panelBottom() {
        return this.imageHeight - 40;
    }

    private int listPanelLeft() {
        return 16;
    }

    private int listPanelRight() {
        return this.detailPanelLeft() - 8;
    }

    private int detailPanelLeft() {
        return this.detailLeft() - 8;
    }

    private int detailPanelRight() {
        return this.imageWidth - 16;
    }

    private int listLeft() {
        return 24;
    }

    private int listWidth() {
        // Takes a third of the content width, clamped to 118 to 200. A 420-wide frame gives 372 /
        // 3 = 124.
        return Math.min(200, Math.max(118, this.contentWidth() / 3));
    }

    private int detailLeft() {
        // The detail column starts 22 pixels to the right of the list. With a list 124 wide that
        // is 170, and the detail panel border is 8 pixels further left.
        return this.listLeft() + this.listWidth() + 22;
    }

    private int detailWidth() {
        // Never narrower than 80, even if that makes it run past the frame's right margin.
        return Math.max(80, this.imageWidth - 24 - this.detailLeft());
    }

    private int amountFieldY() {
        // Sits 92 below the panel top, but never less than 50 above the panel bottom. With
        // imageHeight 250: min(160, 142) = 142.
        return Math.min(this.panelBottom() - 50, this.panelTop() + 92);
    }

    private int pageButtonY() {
        return this.panelBottom() - 28;
    }

    private int currencyRowY(int index) {
        // Rows begin 30 below the panel top, under the "Currencies" heading, and are spaced 22
        // apart.
        return this.panelTop() + 30 + index * CURRENCY_ROW_HEIGHT;
    }

    private int contentWidth() {
        return this.imageWidth - 48;
    }

    private EditBox addTextField(int x, int y, int width, int height, int maxLength, String hint) {
        // The box is inset 3 pixels at the top and is 6 pixels shorter than the given height, so a
        // height of 18 gives a 12-pixel box.
        EditBox field = this.addRenderableWidget(new EditBox(this.font, x, y + 3, width, height - 6, Component.literal(hint)));
        field.setMaxLength(maxLength);
        TreasuryScreenStyle.configureTextField(field);
        return field;
    }

    private void sendMenuButton(int buttonId) {
        // Nothing is sent if the client or its game mode is not available yet.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

}
