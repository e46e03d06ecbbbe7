/*
 * Client-side form for registering a treasury currency. The player picks demand or resource
 * backing and types an ID and a display name; in resource mode they also give a backing asset and
 * a ratio, and submitting sends a CreateCurrencyPayload. Every field responder clears that field's
 * error, clamps the ratio to a limit estimated from the asset and then calls refreshControls,
 * which decides what is visible, editable and enabled. Server replies come back through
 * handleTreasuryFeedback. In resource mode, input events go to the asset suggestion dropdown
 * before the base screen gets them.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.menu.TreasuryCurrencyCreateMenu;
import com.dravoro.network.CreateCurrencyPayload;
import com.dravoro.service.TreasuryService;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/** Full-page currency creation form. */
public final class TreasuryCurrencyCreateScreen extends TreasuryFullPageScreen<TreasuryCurrencyCreateMenu>
        implements TreasuryFeedbackScreen {
    /**
     * addTextField builds each EditBox 3 pixels lower and 6 pixels shorter than this, so every row
     * of 18 pixels holds a 12-pixel box.
     */
    private static final int FIELD_HEIGHT = 18;
    private static final int FIELD_GAP = 12;

    /**
     * Holds one message and per-field error flags keyed by "currency_id", "display_name",
     * "backing_item" and "backing_amount"; editing a field clears its key.
     */
    private final TreasuryFeedbackState feedback = new TreasuryFeedbackState();

    private Button backButton;
    private Button demandButton;
    private Button resourceButton;
    private EditBox currencyIdField;
    private EditBox displayNameField;
    private EditBox backingItemField;
    private EditBox backingAmountField;
    private Button createButton;
    /**
     * Set back to false on every init, so a rebuilt screen always opens in demand mode.
     */
    private boolean resourceBacked;
    /**
     * Re-entrancy guard: setValue in enforceBackingAmountLimit can fire the amount field's
     * responder, which calls enforceBackingAmountLimit again; this flag makes that inner call
     * return at once.
     */
    private boolean updatingBackingAmountField;
    /**
     * Stays null until near the end of init, which is why every use checks for null.
     */
    private BackingAssetSuggestions backingAssetSuggestions;

    public TreasuryCurrencyCreateScreen(TreasuryCurrencyCreateMenu menu, Inventory inventory, Component title) {
        // Fixed image size of 430 by 260; every layout value below is worked from these numbers.
        super(menu, inventory, title, 430, 260);
    }

    @Override
    protected void init() {
        super.init();
        this.resourceBacked = false;
        // Menu button id 0 goes to the server through the game mode rather than closing the screen
        // locally.
        this.backButton = addRenderableWidget(Button.builder(Component.literal("<"),
                button -> sendMenuButton(0)
        ).bounds(this.leftPos + 14, this.topPos + 14, 14, 14).build());

        // With imageWidth 430 the content width is 390, so each mode button is (390 - 12) / 2 =
        // 189 pixels wide.
        int modeWidth = (contentWidth() - FIELD_GAP) / 2;
        // Each mode button is disabled while its own mode is active, so only the other mode can be
        // clicked.
        this.demandButton = addRenderableWidget(Button.builder(Component.literal("Demand Backed"), button -> {
            resourceBacked = false;
            refreshControls();
        }).bounds(this.leftPos + contentLeft(), this.topPos + backingTypeButtonY(), modeWidth, 20).build());
        this.resourceButton = addRenderableWidget(Button.builder(Component.literal("Resource Backed"), button -> {
            resourceBacked = true;
            refreshControls();
        }).bounds(this.leftPos + contentLeft() + modeWidth + FIELD_GAP, this.topPos + backingTypeButtonY(),
                modeWidth, 20).build());

        // Clamped to 84..110 pixels; at width 430 this is 390 / 4 = 97. The 3-character limit
        // matches the hint drawn at the bottom.
        int idWidth = Math.min(110, Math.max(84, contentWidth() / 4));
        this.currencyIdField = addTextField(this.leftPos + contentLeft(), this.topPos + identityFieldY(), idWidth,
                FIELD_HEIGHT, 3, "Currency ID");
        this.currencyIdField.setResponder(value -> feedback.clearField("currency_id"));

        // Takes the rest of the row: 390 - 97 - 12 = 281 pixels.
        this.displayNameField = addTextField(this.leftPos + contentLeft() + idWidth + FIELD_GAP, this.topPos + identityFieldY(),
                contentWidth() - idWidth - FIELD_GAP, FIELD_HEIGHT, 256, "Display Name");
        this.displayNameField.setResponder(value -> feedback.clearField("display_name"));

        int amountWidth = Math.min(128, Math.max(92, contentWidth() / 4));
        // Starts 20 pixels right of the content edge to leave room for the 16-pixel item preview
        // drawn in extractBackground.
        this.backingItemField = addTextField(this.leftPos + contentLeft() + 20, this.topPos + backingFieldY(),
                contentWidth() - amountWidth - FIELD_GAP - 20, FIELD_HEIGHT, 96, "Backing Asset");
        // A new asset can change the ratio limit, so both backing errors are cleared and the
        // existing ratio is clamped against the new limit before the controls are refreshed.
        this.backingItemField.setResponder(value -> {
            feedback.clearField("backing_item");
            feedback.clearField("backing_amount");
            enforceBackingAmountLimit();
            updateBackingAssetSuggestions();
            refreshControls();
        });

        this.backingAmountField = addTextField(this.leftPos + contentRight() - amountWidth, this.topPos + backingFieldY(),
                amountWidth, FIELD_HEIGHT, 8, "Backing Ratio");
        this.backingAmountField.setResponder(value -> {
            feedback.clearField("backing_amount");
            enforceBackingAmountLimit();
            refreshControls();
        });

        int createButtonY = actionButtonY();
        this.createButton = addRenderableWidget(Button.builder(Component.literal("Create Currency"),
                button -> submitCreate()
        ).bounds(this.leftPos + contentRight() - 160, this.topPos + createButtonY, 160, 20).build());

        // The callback repeats the asset responder's steps except the suggestion update.
        this.backingAssetSuggestions = new BackingAssetSuggestions(backingItemField, () -> {
            feedback.clearField("backing_item");
            feedback.clearField("backing_amount");
            enforceBackingAmountLimit();
            refreshControls();
        });

        // Sets visibility and enabled state before the first frame; without it both backing fields
        // would show in demand mode.
        refreshControls();
    }

    /**
     * Field boxes get an error style from the feedback flags; the backing boxes and the preview
     * are drawn only in resource mode.
     */
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        TreasuryScreenStyle.drawFrame(graphics, leftPos, topPos, imageWidth, imageHeight);
        TreasuryScreenStyle.drawHeaderRule(graphics, leftPos + 14, topPos + 40, imageWidth - 28);
        TreasuryScreenStyle.drawAltPanel(graphics, leftPos + 12, topPos + 48,
                leftPos + imageWidth - 12, topPos + 84);
        TreasuryScreenStyle.drawPanel(graphics, leftPos + 12, topPos + 90,
                leftPos + imageWidth - 12, topPos + imageHeight - 12);
        TreasuryScreenStyle.drawFieldBox(graphics, currencyIdField, feedback.isFieldError("currency_id"));
        TreasuryScreenStyle.drawFieldBox(graphics, displayNameField, feedback.isFieldError("display_name"));

        if (resourceBacked) {
            TreasuryScreenStyle.drawFieldBox(graphics, backingItemField, feedback.isFieldError("backing_item"));
            TreasuryScreenStyle.drawFieldBox(graphics, backingAmountField, feedback.isFieldError("backing_amount"));

            int previewX = backingItemField.getX() - 20;
            // The field sits 3 below its row, so the preview box lands 2 pixels below the row top
            // and the item is drawn one pixel higher; an empty resolved stack leaves the box
            // blank.
            int previewY = backingItemField.getY() - 3 + 2;
            TreasuryScreenStyle.drawInputPreviewBox(graphics, previewX, previewY, 16, TreasuryScreenStyle.FIELD_BORDER);
            ItemStack asset = TreasuryScreenStyle.resolveBackingAsset(backingItemField.getValue());
            if (!asset.isEmpty()) {
                graphics.item(asset, previewX, previewY - 1);
            }
        }
    }

    /**
     * Coordinates here are relative to the image, which is why leftPos is subtracted from widget X
     * positions.
     */
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.text(font, Component.literal("Create Currency"), 38, 14, TreasuryScreenStyle.TITLE, false);
        graphics.text(font, Component.literal("Register a treasury denomination"), 38, 26,
                TreasuryScreenStyle.SUBTITLE, false);
        graphics.text(font, Component.literal("Backing Type"), contentLeft(), 50, TreasuryScreenStyle.SECTION, false);

        // Without permission only this notice replaces the form labels; refreshControls has
        // already disabled the inputs.
        if (!menu.view().canCreateCurrency()) {
            graphics.textWithWordWrap(font,
                    Component.literal("This player does not have permission to create currencies."),
                    contentLeft(), 110, contentWidth(), TreasuryScreenStyle.MUTED);
            return;
        }

        graphics.text(font, Component.literal("Currency ID"), contentLeft(), identityFieldY() - 12,
                TreasuryScreenStyle.LABEL, false);
        graphics.text(font, Component.literal("Display Name"), displayNameField.getX() - leftPos, identityFieldY() - 12,
                TreasuryScreenStyle.LABEL, false);

        if (resourceBacked) {
            graphics.text(font, Component.literal("Backing Asset"), contentLeft(), backingFieldY() - 12,
                    TreasuryScreenStyle.LABEL, false);
            graphics.text(font, Component.literal("Backing Ratio"), backingAmountField.getX() - leftPos,
                    backingFieldY() - 12, TreasuryScreenStyle.LABEL, false);
            // The "Maximum" hint appears only for a positive limit; a limit of 0 also keeps the
            // ratio field disabled.
            int maxRatio = currentBackingRatioLimit();
            if (maxRatio > 0) {
                graphics.text(font, Component.literal("Maximum: " + maxRatio), backingAmountField.getX() - leftPos,
                        backingFieldY() + 24, TreasuryScreenStyle.MUTED, false);
            }
        } else {
            graphics.textWithWordWrap(font,
                    Component.literal("Demand-backed currencies do not require a backing asset or reserve ratio."),
                    contentLeft(), backingFieldY() - 12, contentWidth(), TreasuryScreenStyle.MUTED);
        }

        // A server or local message replaces the default ID hint in the same spot.
        if (feedback.hasMessage()) {
            TreasuryScreenStyle.drawFeedbackLine(graphics, font, feedback.message(), contentLeft(), imageHeight - 27,
                    contentWidth(), feedback.isError());
        } else {
            graphics.text(font, Component.literal("Currency ID must be exactly 3 letters."), contentLeft(),
                    imageHeight - 27, TreasuryScreenStyle.MUTED, false);
        }

        // Drawn last so the dropdown overlays the labels beneath it.
        if (backingAssetSuggestions != null && resourceBacked) {
            backingAssetSuggestions.extract(graphics, font, mouseX, mouseY, leftPos, topPos);
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The suggestion dropdown gets first claim on keys, so navigation keys can act on it
        // before the form sees them.
        if (resourceBacked && backingAssetSuggestions != null && backingAssetSuggestions.handleKey(event)) {
            return true;
        }
        // The inventory key never reaches super.keyPressed;
        // shouldConsumeInventoryKeyForFocusedField decides the result.
        if (minecraft != null && minecraft.options.keyInventory.matches(event)) {
            return shouldConsumeInventoryKeyForFocusedField(event);
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (resourceBacked && backingAssetSuggestions != null
                && backingAssetSuggestions.mouseScrolled(mouseX, mouseY, verticalAmount)) {
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (resourceBacked && backingAssetSuggestions != null
                && backingAssetSuggestions.mouseClicked(event)) {
            // Marks the screen as dragging when the click grabbed the dropdown scrollbar, so the
            // following drag events reach mouseDragged.
            if (backingAssetSuggestions.isDraggingScrollbar()) {
                setDragging(true);
            }
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (resourceBacked && backingAssetSuggestions != null
                && backingAssetSuggestions.mouseDragged(event, dragX, dragY)) {
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (resourceBacked && backingAssetSuggestions != null
                && backingAssetSuggestions.mouseReleased(event)) {
            // Ends the drag state set in mouseClicked.
            setDragging(false);
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Single place where enabled and visible state is worked out; every responder and both mode
     * buttons call it after a change.
     */
    private void refreshControls() {
        demandButton.active = resourceBacked;
        resourceButton.active = !resourceBacked;
        boolean canCreate = menu.view().canCreateCurrency();

        currencyIdField.active = canCreate;
        currencyIdField.setEditable(canCreate);
        displayNameField.active = canCreate;
        displayNameField.setEditable(canCreate);
        backingItemField.visible = resourceBacked;
        backingItemField.active = canCreate && resourceBacked;
        backingItemField.setEditable(canCreate && resourceBacked);
        int maxRatio = currentBackingRatioLimit();
        boolean allowBackingAmount = canCreate && resourceBacked && maxRatio > 0;
        backingAmountField.visible = resourceBacked;
        backingAmountField.active = allowBackingAmount;
        backingAmountField.setEditable(allowBackingAmount);
        // Demand mode needs only permission; resource mode also needs a ratio above zero and
        // within the limit, e.g. ratio "5" with limit 4 keeps the button disabled.
        createButton.active = canCreate && (!resourceBacked || hasValidBackingRatio());
        updateBackingAssetSuggestions();
    }

    private void submitCreate() {
        // Repeats the ratio check so a click in an invalid resource state sets a local field error
        // instead of sending.
        if (resourceBacked && !hasValidBackingRatio()) {
            feedback.set("backing_amount", "Select a valid backing asset and ratio.", true);
            return;
        }
        feedback.clear();
        // The mode string tells the server which fields matter; in demand mode the backing fields
        // are sent as they stand.
        ClientPlayNetworking.send(new CreateCurrencyPayload(
                resourceBacked ? "resource" : "demand",
                currencyIdField.getValue(),
                displayNameField.getValue(),
                backingItemField.getValue(),
                backingAmountField.getValue()
        ));
    }

    @Override
    public void handleTreasuryFeedback(String formId, String field, String message, boolean isError) {
        // Feedback for other treasury forms is ignored.
        if (!"currency_create".equals(formId)) {
            return;
        }
        feedback.set(field, message, isError);
    }

    /**
     * Returns 0 in demand mode, which makes hasValidBackingRatio false and gives clamp a limit of
     * 0.
     */
    private int currentBackingRatioLimit() {
        return resourceBacked
                ? TreasuryService.estimateBackingRatioLimit(backingItemField.getValue())
                : 0;
    }

    private boolean hasValidBackingRatio() {
        return TreasuryBackingRatioInput.isPositiveWithinLimit(backingAmountField.getValue(), currentBackingRatioLimit());
    }

    private void enforceBackingAmountLimit() {
        // The null check covers the asset responder, which is attached before the amount field
        // exists.
        if (updatingBackingAmountField || backingAmountField == null) {
            return;
        }
        int limit = currentBackingRatioLimit();
        String bounded = TreasuryBackingRatioInput.clamp(backingAmountField.getValue(), limit);
        // Skips setValue when the text is already within bounds, so no redundant responder call
        // follows.
        if (bounded.equals(backingAmountField.getValue())) {
            return;
        }
        updatingBackingAmountField = true;
        backingAmountField.setValue(bounded);
        updatingBackingAmountField = false;
    }

    private void updateBackingAssetSuggestions() {
        if (backingAssetSuggestions != null) {
            backingAssetSuggestions.update();
        }
    }

    /**
     * The layout helpers below return positions relative to the image origin.
     */
    private int contentLeft() {
        return 20;
    }

    private int contentRight() {
        return imageWidth - 20;
    }

    private int contentWidth() {
        return contentRight() - contentLeft();
    }

    private int backingTypeButtonY() {
        return 60;
    }

    private int identityFieldY() {
        return 116;
    }

    private int backingFieldY() {
        return 166;
    }

    /**
     * 260 - 58 = 202, which puts the create button 38 pixels above the image's bottom edge.
     */
    private int actionButtonY() {
        return imageHeight - 58;
    }

    private void sendMenuButton(int buttonId) {
        // Sends nothing when the client has no game mode.
        if (minecraft != null && minecraft.gameMode != null) {
            minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
        }
    }

    private EditBox addTextField(int x, int y, int width, int height, int maxLength, String hint) {
        // The widget is inset 3 pixels top and bottom inside the requested height; the hint text
        // becomes the widget's message.
        EditBox field = addRenderableWidget(new EditBox(font, x, y + 3, width, height - 6, Component.literal(hint)));
        field.setMaxLength(maxLength);
        TreasuryScreenStyle.configureTextField(field);
        return field;
    }
}
