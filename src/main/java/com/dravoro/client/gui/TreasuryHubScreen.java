/*
 * Builds the order-issuing screen for one currency. When the menu's view allows it, the screen has
 * recipient, amount, execution delay and description fields and an Issue Order button, alongside
 * Back and Ledger buttons that pass menu button ids to the game mode. Small offset helpers
 * measured from the 280 by 220 image place the widgets in init and position the background and
 * label drawing. Typing or picking a suggestion clears that field's feedback, submitting clears
 * all feedback and sends the typed text, and handleTreasuryFeedback stores the reply that the
 * labels and field borders then show.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.PlayerProfile;
import com.dravoro.gui.TextUtil;
import com.dravoro.gui.menu.TreasuryHubMenu;
import com.dravoro.network.CreateOrderPayload;
import com.dravoro.registry.ModItems;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

public class TreasuryHubScreen extends TreasuryFullPageScreen<TreasuryHubMenu> implements TreasuryFeedbackScreen {
    private static final int MAX_DESCRIPTION_LENGTH = 32767;
    private static final int RECIPIENT_PREVIEW_SIZE = 16;

    /**
     * Edit boxes are 12 tall and placed 3 below their row top, so each 18-tall row keeps its text
     * inset; getFieldVisualTop undoes the offset.
     */
    private static final int FIELD_TEXT_HEIGHT = 12;
    private static final int FIELD_TEXT_INSET_Y = 3;
    private static final int PANEL_GAP = 12;

    private static final int HEADER_TITLE_COLOR = 0xFFFFF3C4;
    private static final int HEADER_SUBTITLE_COLOR = 0xFFD8D0B8;
    private static final int LABEL_COLOR = 0xFFC9C0AD;
    private static final int MUTED_COLOR = 0xFFA49B89;
    private static final int FIELD_FILL_FOCUSED_COLOR = 0xFF20221D;
    private static final int FIELD_BORDER_COLOR = 0xFF8A7A58;
    private static final int MAX_RECIPIENT_SUGGESTIONS = 5;

    /**
     * Set only through handleTreasuryFeedback, it drives both the feedback line and the error
     * state of field borders.
     */
    private final TreasuryFeedbackState feedback = new TreasuryFeedbackState();

    /**
     * The fields, the Issue Order button and the suggestions stay null when the view forbids
     * creating orders, which is why the draw and submit paths check for null.
     */
    private EditBox recipientField;
    private EditBox amountField;
    private EditBox descriptionField;
    private EditBox delayField;
    private Button createButton;
    private Button ledgerButton;
    private Button backButton;
    private PlayerNameSuggestions recipientSuggestions;

    public TreasuryHubScreen(TreasuryHubMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title, 280, 220);
    }

    @Override
    protected void init() {
        super.init();
        for (PlayerProfile profile : menu.view().knownPlayers()) {
            OfflinePlayerCache.register(profile.name(), profile.uuid());
        }

        // Back passes button id 1 and Ledger passes id 0 through sendMenuButton; this screen does
        // nothing else with them.
        this.backButton = this.addRenderableWidget(Button.builder(Component.literal("<"), button -> sendMenuButton(1))
                .bounds(this.leftPos + 16, this.topPos + 15, 14, 14)
                .build());

        if (this.menu.view().canCreateOrders()) {
            // With imageWidth 280 the content area starts at x 24 and is 232 wide, so the
            // recipient field starts 20 further right at x 44 and is 212 wide, leaving room for
            // the face preview.
            this.recipientField = this.addTextField(this.leftPos + this.recipientFieldLeft(), this.topPos + this.recipientFieldY(), this.recipientFieldWidth(), 18, 16, "Recipient");
            this.recipientField.setResponder(value -> {
                this.feedback.clearField("recipient");
                this.updateRecipientSuggestions();
            });

            int fieldGap = 12;
            // Two fields share one row: (232 - 12) / 2 = 110 each, so amount sits at x 24 and
            // delay at 24 + 110 + 12 = 146.
            int fieldWidth = (this.issueContentWidth() - fieldGap) / 2;
            this.amountField = this.addTextField(this.leftPos + this.issueContentLeft(), this.topPos + this.amountDelayFieldY(), fieldWidth, 18, 8, "Amount");
            this.amountField.setResponder(value -> this.feedback.clearField("amount"));
            this.delayField = this.addTextField(this.leftPos + this.issueContentLeft() + fieldWidth + fieldGap, this.topPos + this.amountDelayFieldY(), fieldWidth, 18, 8, "Execution Delay");
            this.delayField.setResponder(value -> this.feedback.clearField("delay"));

            // The description has no responder, so feedback aimed at it is not cleared while
            // typing.
            this.descriptionField = this.addTextField(this.leftPos + this.issueContentLeft(), this.topPos + this.descriptionFieldY(), this.issueContentWidth(), 18, MAX_DESCRIPTION_LENGTH, "Description");

            this.createButton = this.addRenderableWidget(Button.builder(Component.literal("Issue Order"), button -> this.submitOrder())
                    .bounds(this.leftPos + this.contentLeft(), this.topPos + this.panelBottom() - 24, 110, 20)
                    .build());
        }

        this.ledgerButton = this.addRenderableWidget(Button.builder(Component.literal("Ledger"), button -> sendMenuButton(0))
                .bounds(this.leftPos + this.contentLeft() + 122, this.topPos + this.panelBottom() - 24, 110, 20)
                .build());
        // The Ledger button is always added, but it is disabled when the view denies ledger
        // access.
        this.ledgerButton.active = this.menu.view().canOpenLedger();

        if (this.menu.view().canCreateOrders()) {
            // Built after the recipient field exists, with a dropdown at least 180 wide (216
            // here); picking an entry clears recipient feedback and removes focus.
            this.recipientSuggestions = new PlayerNameSuggestions(
                    this.recipientField,
                    Math.max(180, this.recipientFieldWidth() + 4),
                    this.menu.view().knownPlayers(),
                    MAX_RECIPIENT_SUGGESTIONS,
                    () -> {
                        this.feedback.clearField("recipient");
                        this.clearFocus();
                    }
            );
            this.updateRecipientSuggestions();
        }
    }

    /**
     * Draws the frame, a rule under the header, the issue panel from y 42 to 208, the field boxes,
     * the preview and the order item icon, all in absolute screen coordinates.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.extractTransparentBackground(graphics);
        TreasuryScreenStyle.drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
        TreasuryScreenStyle.drawHeaderRule(graphics, this.leftPos + 14, this.topPos + 40, this.imageWidth - 28);
        TreasuryScreenStyle.drawPanel(graphics, this.leftPos + this.issuePanelLeft(), this.topPos + this.panelTop(), this.leftPos + this.issuePanelRight(), this.topPos + this.panelBottom());

        this.drawFieldBox(graphics, this.recipientField, "recipient");
        this.drawFieldBox(graphics, this.amountField, "amount");
        this.drawFieldBox(graphics, this.delayField, "delay");
        // The description box is drawn without a field id, so it never shows the error state.
        this.drawFieldBox(graphics, this.descriptionField);
        this.drawRecipientPreview(graphics);
        graphics.item(new ItemStack(ModItems.ORDER_ITEM), this.leftPos + 38, this.topPos + 14);
    }

    /**
     * Label coordinates here are relative to the image origin, so the delay label subtracts
     * leftPos from the field's absolute x; suggestions are drawn last and are given leftPos and
     * topPos.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(this.font, Component.literal("Mint Desk"), 60, 14, HEADER_TITLE_COLOR, false);
        graphics.text(this.font, TextUtil.currencyName(this.menu.view().currencyName()), 60, 26, HEADER_SUBTITLE_COLOR, false);

        if (this.menu.view().canCreateOrders()) {
            graphics.text(this.font, Component.literal("Recipient"), this.recipientFieldLeft(), this.recipientFieldY() - 12, LABEL_COLOR, false);
            graphics.text(this.font, Component.literal("Amount"), this.issueContentLeft(), this.amountDelayFieldY() - 12, LABEL_COLOR, false);
            graphics.text(this.font, Component.literal("Execution Delay"), this.delayField.getX() - this.leftPos, this.amountDelayFieldY() - 12, LABEL_COLOR, false);
            graphics.text(this.font, Component.literal("Description"), this.issueContentLeft(), this.descriptionFieldY() - 12, LABEL_COLOR, false);
            if (this.feedback.hasMessage()) {
                // The feedback line sits at y 170, which is 38 above the panel bottom and 14 above
                // the buttons.
                TreasuryScreenStyle.drawFeedbackLine(graphics, this.font, this.feedback.message(), this.issueContentLeft(), this.feedbackY(), this.issueContentWidth(), this.feedback.isError());
            }
        } else {
            graphics.textWithWordWrap(this.font, Component.literal("No permission to issue orders for this currency."), this.issueContentLeft(), this.panelTop() + 24, this.issueContentWidth(), MUTED_COLOR);
        }

        if (this.recipientSuggestions != null) {
            this.recipientSuggestions.extract(graphics, this.font, mouseX, mouseY, this.leftPos, this.topPos);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshing every tick updates the list even when the recipient text has not changed.
        this.updateRecipientSuggestions();
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // The dropdown gets the first claim on keys, scrolling and clicks, so input it takes never
        // reaches the fields or the base screen.
        if (this.recipientSuggestions != null && this.recipientSuggestions.handleKey(keyEvent)) {
            return true;
        }

        // The inventory key never reaches super here; it reports handled only while a focused edit
        // box has focus.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
            return this.shouldConsumeInventoryKeyForFocusedField(keyEvent);
        }

        return super.keyPressed(keyEvent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (this.recipientSuggestions != null && this.recipientSuggestions.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent mouseEvent, boolean doubleClick) {
        // A click that the dropdown takes also skips the base class, so no cursor position is
        // remembered for it.
        if (this.recipientSuggestions != null && this.recipientSuggestions.mouseClicked(mouseEvent)) {
            return true;
        }

        return super.mouseClicked(mouseEvent, doubleClick);
    }

    /**
     * Returns null for a negative position or an empty size instead of adding a widget; otherwise
     * the box is placed FIELD_TEXT_INSET_Y below y and is FIELD_TEXT_HEIGHT tall, whatever height
     * is passed.
     */
    private EditBox addTextField(int x, int y, int width, int height, int maxLength, String hint) {
        if (x < 0 || y < 0 || width <= 0 || height <= 0) {
            return null;
        }

        EditBox field = this.addRenderableWidget(new EditBox(this.font, x, y + FIELD_TEXT_INSET_Y, width, FIELD_TEXT_HEIGHT, Component.literal(hint)));
        field.setMaxLength(maxLength);
        TreasuryScreenStyle.configureTextField(field);
        return field;
    }

    private void drawFieldBox(GuiGraphicsExtractor graphics, EditBox field) {
        if (field == null) {
            return;
        }

        TreasuryScreenStyle.drawFieldBox(graphics, field);
    }

    private void drawFieldBox(GuiGraphicsExtractor graphics, EditBox field, String fieldId) {
        if (field == null) {
            return;
        }

        // Error styling applies only when the stored feedback is an error on exactly this field
        // id.
        TreasuryScreenStyle.drawFieldBox(graphics, field, this.feedback.isFieldError(fieldId));
    }

    private void drawRecipientPreview(GuiGraphicsExtractor graphics) {
        if (this.recipientField == null) {
            return;
        }

        // The 16-pixel preview sits 20 left of the field, at the content's left edge, and 2 below
        // the row top, so in an 18-pixel row its bottom meets the row bottom.
        int previewLeft = this.recipientField.getX() - RECIPIENT_PREVIEW_SIZE - 4;
        int previewTop = this.getFieldVisualTop(this.recipientField) + 2;
        TreasuryScreenStyle.drawInputPreviewBox(graphics, previewLeft, previewTop, RECIPIENT_PREVIEW_SIZE, FIELD_BORDER_COLOR);

        // A face is drawn only when the suggestions report an exact match for the typed name;
        // otherwise the box stays empty.
        PlayerNameSuggestions.PlayerSuggestion selectedRecipient = this.recipientSuggestions == null ? null : this.recipientSuggestions.exactMatch();
        if (selectedRecipient != null) {
            PlayerFaceExtractor.extractRenderState(graphics, selectedRecipient.skin(), previewLeft + 1, previewTop + 1, RECIPIENT_PREVIEW_SIZE - 2);
        }
    }

    private void updateRecipientSuggestions() {
        if (this.recipientSuggestions != null) {
            this.recipientSuggestions.update();
        }
    }

    private void submitOrder() {
        if (this.recipientField == null || this.amountField == null || this.descriptionField == null || this.delayField == null) {
            return;
        }

        // Clearing first removes any old message until a new reply arrives; the text of each field
        // is sent as typed, with no parsing done here.
        this.feedback.clear();
        ClientPlayNetworking.send(new CreateOrderPayload(this.menu.view().currencyId(), this.recipientField.getValue(), this.amountField.getValue(), this.descriptionField.getValue(), this.delayField.getValue()));
    }

    @Override
    public void handleTreasuryFeedback(String formId, String fieldId, String message, boolean error) {
        // Only replies for form id "hub" are kept, and each one replaces any earlier message.
        if ("hub".equals(formId)) {
            this.feedback.set(fieldId, message, error);
        }
    }

    private int getFieldVisualTop(EditBox field) {
        return field.getY() - FIELD_TEXT_INSET_Y;
    }

    private boolean isRecipientDropdownVisible() {
        return this.recipientSuggestions != null && this.recipientSuggestions.isDropdownVisible();
    }

    /**
     * The panel offsets are relative to the image: top 42, bottom 220 - 12 = 208, and the issue
     * panel spans x 16 to 264.
     */
    private int panelTop() {
        return 42;
    }

    private int panelBottom() {
        return this.imageHeight - 12;
    }

    private int contentLeft() {
        return 18;
    }

    private int contentRight() {
        return this.imageWidth - 18;
    }

    private int issuePanelLeft() {
        return 16;
    }

    private int issuePanelRight() {
        return this.imageWidth - 16;
    }

    private int issueContentLeft() {
        return this.issuePanelLeft() + 8;
    }

    private int issueContentWidth() {
        return this.issuePanelRight() - this.issueContentLeft() - 8;
    }

    /**
     * Rows sit 38 apart below the panel top: recipient at 62, amount and delay at 100, description
     * at 138, each with its label 12 above.
     */
    private int recipientFieldY() {
        return this.panelTop() + 20;
    }

    private int recipientFieldLeft() {
        return this.issueContentLeft() + RECIPIENT_PREVIEW_SIZE + 4;
    }

    private int recipientFieldWidth() {
        return this.issueContentWidth() - RECIPIENT_PREVIEW_SIZE - 4;
    }

    private int amountDelayFieldY() {
        return this.panelTop() + 58;
    }

    private int descriptionFieldY() {
        return this.panelTop() + 96;
    }

    private int feedbackY() {
        return this.panelBottom() - 38;
    }

    private void sendMenuButton(int buttonId) {
        // Nothing is sent while there is no game mode; otherwise the id goes with this menu's
        // container id.
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }
}
