/*
 * Client screen for a shop block's container, where the menu's current mode decides the window
 * width, which widgets exist and what the background and label passes draw. Construction sizes the
 * window from the mode, and init clears and rebuilds every widget from the menu data. Almost every
 * button sends its numeric id through handleInventoryButtonClick; Save sends the two text fields
 * as a ShopTextPayload, and Apply sends the typed material id as a ShopDisplayBlockPayload. The
 * background and label passes reread the same menu data every frame, so theme colours, icons and
 * current choices follow whatever the menu holds. In material-selection modes, a suggestion list
 * attached to the item ID field gets the first chance at key, scroll and mouse events before the
 * inherited handling.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.TextUtil;
import com.dravoro.gui.menu.ShopMenu;
import com.dravoro.network.ShopDisplayBlockPayload;
import com.dravoro.network.ShopTextPayload;
import com.dravoro.shop.ShopBuySound;
import com.dravoro.shop.ShopDisplayType;
import com.dravoro.shop.ShopMenuMode;
import com.dravoro.shop.ShopService;
import com.dravoro.shop.ShopTheme;

import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Layout constants are pixel offsets from leftPos and topPos. The widget fields refer to widgets
 * that only some modes create, so they are null in every other mode, and each drawing or input
 * path checks them for null before use.
 */
public final class ShopScreen extends TreasuryFullPageScreen<ShopMenu> {
	/**
	 * Width for every mode except STOCK, THEME_SELECT and SOUND_SELECT, which get their own
	 * narrower widths from screenWidth.
	 */
	private static final int WIDTH = 456;
	private static final int STOCK_WIDTH = 240;
	private static final int THEME_PICKER_WIDTH = 308;
	private static final int SOUND_PICKER_WIDTH = 338;
	private static final int HEADER_RULE_Y = 32;
	private static final int PANEL_TOP = 38;
	private static final int SUBMENU_SECTION_Y = 52;
	private static final int LEFT_PANEL_LEFT = 30;
	private static final int LEFT_PANEL_TEXT_WIDTH = 150;
	private static final int OWNER_STATE_WIDTH = 190;
	private static final int ACTION_LEFT = 208;
	private static final int ACTION_SECOND_LEFT = 306;
	private static final int ACTION_WIDTH = 92;
	private static final int TRADE_ACTION_LEFT = 326;
	private static final int TRADE_ACTION_WIDTH = 96;
	private static final int SELL_LABEL_LEFT = 44;
	private static final int BUY_LABEL_LEFT = 134;
	private static final int ITEMS_LABEL_LEFT = 224;
	private static final int TRADE_LABEL_Y = 56;
	private static final int INVENTORY_LABEL_X = 86;
	private static final int INVENTORY_LABEL_Y = 158;
	private static final int STOCK_SLOT_LEFT = 38;
	private static final int STOCK_SLOT_TOP = 62;
	private static final int STOCK_INVENTORY_SLOT_TOP = 200;
	private static final int STOCK_LABEL_GAP = 12;
	private static final int OWNER_STATE_X = 226;
	private static final int OWNER_STATE_Y = 204;
	private static final int PICKER_LEFT = 30;
	private static final int PICKER_SECOND_LEFT = 220;
	private static final int PICKER_WIDTH = 170;
	private static final int SOUND_PICKER_SECOND_LEFT = 172;
	private static final int SOUND_PICKER_BUTTON_WIDTH = 122;
	private static final int MATERIAL_FIELD_TOP = 84;
	private static final int MATERIAL_PRESET_TOP = 146;
	private static final int MATERIAL_GLASS_WIDTH = 120;
	private static final int MATERIAL_GLASS_STEP = 128;
	private static final int SINGLE_PICKER_LEFT = 94;
	private static final int SINGLE_PICKER_WIDTH = 150;
	private static final int BUTTON_HEIGHT = 20;
	private static final int BUTTON_STEP = 23;
	private static final int FIELD_HEIGHT = 18;
	private static final int BACK_BUTTON_SIZE = 14;
	private static final int TOGGLE_WIDTH = 54;

	/**
	 * Static because the constructor calls it inside the super(...) arguments, where no instance
	 * method can run yet, so the width is fixed from the mode at construction.
	 */
	private static int screenWidth(ShopMenu menu) {
		return switch (menu.mode()) {
			case STOCK -> STOCK_WIDTH;
			case THEME_SELECT -> THEME_PICKER_WIDTH;
			case SOUND_SELECT -> SOUND_PICKER_WIDTH;
			default -> WIDTH;
		};
	}

	/**
	 * Set only by addOwnerTextFields in TEXT_SETTINGS, and reset to null on every init so a
	 * rebuilt screen never draws or sends a field from an earlier layout.
	 */
	private EditBox customNameField;
	private EditBox saleTextField;
	private EditBox displayItemField;
	private Button applyDisplayItemButton;
	/**
	 * Exists only in the three material-selection modes; every input override tests it for null
	 * before delegating.
	 */
	private BackingAssetSuggestions displayItemSuggestions;

	public ShopScreen(ShopMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, screenWidth(menu), menu.screenHeight());
	}

	@Override
	protected void init() {
		super.init();
		// Init can run more than once on the same screen, so old widgets are cleared and the
		// mode-specific references reset before the current mode's widgets are added again.
		clearWidgets();
		this.customNameField = null;
		this.saleTextField = null;
		this.displayItemField = null;
		this.applyDisplayItemButton = null;
		this.displayItemSuggestions = null;
		if (hasBackButton()) {
			addBackButton();
		}
		// Trade-template modes place buttons in one column where the slot is the row, so CREATE
		// gets a single Create button, id 1, in the first row.
		if (this.menu.mode() == ShopMenuMode.CREATE) {
			addActionButton("Create", 0, 1);
			return;
		}
		if (this.menu.mode() == ShopMenuMode.BUY) {
			// actionRow packs the offer buttons upward. With the sell offer disabled, Sell takes
			// row 0. Edit Shop stays at row 6, which is topPos + 76 + 6 * 23 = topPos + 214.
			int actionRow = 0;
			if (this.menu.data().sellOfferEnabled()) {
				addActionButton("Buy", actionRow++, 3);
			}
			if (this.menu.data().buyOfferEnabled()) {
				addActionButton("Sell", actionRow, 34);
			}
			if (this.menu.data().canEditShop()) {
				addActionButton("Edit Shop", 6, 36);
			}
			return;
		}
		// STOCK adds no action buttons; only the back button and the menu's own item slots appear.
		if (this.menu.mode() == ShopMenuMode.STOCK) {
			return;
		}
		if (isSelectionMode()) {
			addSelectionButtons();
			return;
		}
		switch (this.menu.mode()) {
			case TEXT_SETTINGS -> {
				addOwnerTextFields();
				addActionButton("Save", 0, 27);
			}
			case APPEARANCE_SETTINGS -> {
				addActionButton("Theme", 0, 12);
				addActionButton("Sounds", 1, 13);
			}
			// Action buttons use their slot as an index into a two-column grid, but toggles use
			// theirs directly as a row. Slot 2 therefore puts Glass Material at column 0, row 1
			// (208, 93), while the slot 2 toggle sits at row 2 (344, 116).
			case DISPLAY_SETTINGS -> {
				addDisplayModeToggle();
				if (displayType() == ShopDisplayType.GLASS) {
					addActionButton("Glass Material", 2, 19);
					addActionButton("Base Material", 3, 20);
					addToggleButton("Display Light", 2, 17, this.menu.data().displayLightEnabled());
				} else if (displayType() == ShopDisplayType.FRAME) {
					addActionButton("Frame Material", 2, 21);
					addActionButton("Remove Frame", 3, 29);
					addToggleButton("Item Position", 2, 18, this.menu.data().displayMovedToTop(), "Top", "Center");
					addToggleButton("Display Light", 3, 17, this.menu.data().displayLightEnabled());
				}
			}
			case OPTIONS_SETTINGS -> {
				// Toggle rows 0 to 2 line up with the drawToggleLabel rows in extractLabels, which
				// draws the text labels the toggle buttons lack.
				addToggleButton("Notifications", 0, 7, this.menu.data().buyNotificationsEnabled());
				addToggleButton("Stock Warnings", 1, 8, this.menu.data().stockWarningsEnabled());
				if (this.menu.data().canToggleAdminShop()) {
					addToggleButton("Unlimited", 2, 11, this.menu.data().adminShop());
				}
				// Grid slot 6 is column 0, row 3. This places it below the toggle rows 0 to 2.
				addActionButton("Delete Shop", 6, 9);
			}
			// Reached by OWNER and any other mode not named above. OWNER is a trade-template mode,
			// so these five slots become five stacked rows in the column at x 326.
			default -> {
				addActionButton("Stock", 0, 5);
				addActionButton("Shop Text", 1, 30);
				addActionButton("Appearance", 2, 31);
				addActionButton("Display", 3, 32);
				addActionButton("Shop Options", 4, 33);
			}
		}
	}

	/**
	 * Draw order is backdrop, frame, header rule, mode panels, field boxes and icons, then slot
	 * boxes last so the slot squares sit on top of the panels.
	 */
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		extractTransparentBackground(graphics);
		ShopTheme theme = ShopTheme.fromId(this.menu.data().themeId());
		TreasuryScreenStyle.drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.imageHeight);
		// The rule uses readableAccent rather than the raw accent, so a very light theme accent is
		// replaced before drawing.
		graphics.fill(this.leftPos + 14, this.topPos + HEADER_RULE_Y, this.leftPos + this.imageWidth - 14, this.topPos + HEADER_RULE_Y + 3,
			readableAccent(theme));
		drawModeBackground(graphics, theme);
		if (this.customNameField != null && this.customNameField.visible) {
			TreasuryScreenStyle.drawFieldBox(graphics, this.customNameField);
		}
		if (this.saleTextField != null && this.saleTextField.visible) {
			TreasuryScreenStyle.drawFieldBox(graphics, this.saleTextField);
		}
		if (this.displayItemField != null && this.displayItemField.visible) {
			TreasuryScreenStyle.drawFieldBox(graphics, this.displayItemField);
			// The preview box lands 20 px left of the field. addMaterialSearchControls shifted the
			// field 20 px right of LEFT_PANEL_LEFT for it, and getY() - 3 undoes the 3 px inset
			// from addTextField, so the box starts 2 px below the row top.
			int iconX = this.displayItemField.getX() - 20;
			int iconY = this.displayItemField.getY() - 3 + 2;
			TreasuryScreenStyle.drawInputPreviewBox(graphics, iconX, iconY, 16, TreasuryScreenStyle.FIELD_BORDER);
			// Resolved from the typed text every frame, so the icon follows typing; an empty stack
			// leaves the empty preview box.
			ItemStack icon = TreasuryScreenStyle.resolveBackingAsset(this.displayItemField.getValue());
			if (!icon.isEmpty()) {
				graphics.item(icon, iconX, iconY - 1);
			}
		}
		// Preset icons are drawn at the same grid positions the preset buttons use, 6 px in from
		// each button's left edge, inside the five leading spaces that selectedLabel puts before
		// every label.
		if (isSelectionMode() && isMaterialSelectionMode()) {
			if (this.menu.mode() == ShopMenuMode.BASE_SELECT || this.menu.mode() == ShopMenuMode.FRAME_SELECT) {
				String[] options = this.menu.mode() == ShopMenuMode.BASE_SELECT ? ShopService.baseBlockOptions() : ShopService.frameBlockOptions();
				// Two columns here, as in addPickerButtonAtTop: option 3 gives column 1, row 1, so
				// x = leftPos + 220 and y = topPos + 146 + 23 = topPos + 169.
				for (int i = 0; i < options.length; i++) {
					int column = i % 2;
					int row = i / 2;
					int x = this.leftPos + (column == 0 ? PICKER_LEFT : PICKER_SECOND_LEFT);
					int y = this.topPos + MATERIAL_PRESET_TOP + row * BUTTON_STEP;
					ItemStack icon = TreasuryScreenStyle.resolveBackingAsset(options[i]);
					if (!icon.isEmpty()) {
						graphics.item(icon, x + 6, y + 2);
					}
				}
			} else if (this.menu.mode() == ShopMenuMode.GLASS_SELECT) {
				String[] options = ShopService.glassBlockOptions();
				// Three columns as in addGlassPickerButton: option 4 gives column 1, row 1, so x =
				// leftPos + 30 + 128 = leftPos + 158 and y = topPos + 169.
				for (int i = 0; i < options.length; i++) {
					int column = i % 3;
					int row = i / 3;
					int x = this.leftPos + LEFT_PANEL_LEFT + column * MATERIAL_GLASS_STEP;
					int y = this.topPos + MATERIAL_PRESET_TOP + row * BUTTON_STEP;
					ItemStack icon = TreasuryScreenStyle.resolveBackingAsset(options[i]);
					if (!icon.isEmpty()) {
						graphics.item(icon, x + 6, y + 2);
					}
				}
			}
		}
		// These icons sit beside the material names that extractLabels draws at y 120 and 154, and
		// the text there is indented 20 px only when the same id resolves to a non-empty stack.
		if (this.menu.mode() == ShopMenuMode.DISPLAY_SETTINGS) {
			if (displayType() == ShopDisplayType.GLASS) {
				ItemStack glassIcon = TreasuryScreenStyle.resolveBackingAsset(this.menu.data().glassBlockId());
				if (!glassIcon.isEmpty()) {
					graphics.item(glassIcon, this.leftPos + LEFT_PANEL_LEFT, this.topPos + 117);
				}
				ItemStack baseIcon = TreasuryScreenStyle.resolveBackingAsset(this.menu.data().baseBlockId());
				if (!baseIcon.isEmpty()) {
					graphics.item(baseIcon, this.leftPos + LEFT_PANEL_LEFT, this.topPos + 151);
				}
			} else if (displayType() == ShopDisplayType.FRAME) {
				ItemStack frameIcon = TreasuryScreenStyle.resolveBackingAsset(this.menu.data().frameBlockId());
				if (!frameIcon.isEmpty()) {
					graphics.item(frameIcon, this.leftPos + LEFT_PANEL_LEFT, this.topPos + 117);
				}
			}
		}
		drawSlotBoxes(graphics);
	}

	/**
	 * Coordinates in this pass are relative to the screen's top-left, while extractBackground adds
	 * leftPos and topPos itself.
	 */
	protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
		// The title moves right to x 38 when the back button occupies x 16 to 30.
		int headerLeft = hasBackButton() ? 38 : 18;
		graphics.text(this.font, this.title, headerLeft, headerTitleY(), TreasuryScreenStyle.TITLE, false);
		// Selection modes return early, so they never get the Actions heading drawn at the end.
		if (isSelectionMode()) {
			graphics.text(this.font, Component.literal(selectionState()), LEFT_PANEL_LEFT, SUBMENU_SECTION_Y, TreasuryScreenStyle.SECTION, false);
			if (this.menu.mode() == ShopMenuMode.THEME_SELECT) {
				drawThemePreviewSwatches(graphics);
			}
			if (this.menu.mode() == ShopMenuMode.SOUND_SELECT) {
				graphics.text(this.font, Component.literal("Buy Sound"), LEFT_PANEL_LEFT, 76, TreasuryScreenStyle.LABEL, false);
				graphics.text(this.font, Component.literal("Sell Sound"), SOUND_PICKER_SECOND_LEFT, 76, TreasuryScreenStyle.LABEL, false);
			}
			if (isMaterialSelectionMode()) {
				graphics.text(this.font, Component.literal("Item ID"), LEFT_PANEL_LEFT, 72, TreasuryScreenStyle.LABEL, false);
				graphics.text(this.font, Component.literal("Quick Presets"), LEFT_PANEL_LEFT, 132, TreasuryScreenStyle.LABEL, false);
				// Drawn only after addMaterialSearchControls has built the list; it is given both
				// the mouse position and the screen origin.
				if (this.displayItemSuggestions != null) {
					this.displayItemSuggestions.extract(graphics, this.font, mouseX, mouseY, this.leftPos, this.topPos);
				}
			}
			return;
		}
		switch (this.menu.mode()) {
			case STOCK -> {
				graphics.text(this.font, Component.literal("Stock"), STOCK_SLOT_LEFT, STOCK_SLOT_TOP - STOCK_LABEL_GAP, TreasuryScreenStyle.SECTION, false);
				graphics.text(this.font, Component.literal("Inventory"), STOCK_SLOT_LEFT, STOCK_INVENTORY_SLOT_TOP - STOCK_LABEL_GAP, TreasuryScreenStyle.LABEL, false);
			}
			case TEXT_SETTINGS -> {
				graphics.text(this.font, Component.literal("Text Settings"), LEFT_PANEL_LEFT, SUBMENU_SECTION_Y, TreasuryScreenStyle.SECTION, false);
				drawTextPreview(graphics);
				graphics.text(this.font, Component.literal("Shop Name"), ACTION_LEFT, 66, TreasuryScreenStyle.LABEL, false);
				graphics.text(this.font, Component.literal("Sale Text"), ACTION_LEFT, 104, TreasuryScreenStyle.LABEL, false);
			}
			case APPEARANCE_SETTINGS -> {
				graphics.text(this.font, Component.literal("Appearance"), LEFT_PANEL_LEFT, SUBMENU_SECTION_Y, TreasuryScreenStyle.SECTION, false);
				graphics.text(this.font, Component.literal("Theme"), LEFT_PANEL_LEFT, 74, TreasuryScreenStyle.LABEL, false);
				graphics.text(this.font, Component.literal(titleCase(this.menu.data().themeId())), LEFT_PANEL_LEFT, 86, TreasuryScreenStyle.BODY, false);
				graphics.text(this.font, Component.literal("Buy Sound"), LEFT_PANEL_LEFT, 108, TreasuryScreenStyle.LABEL, false);
				graphics.text(this.font, Component.literal(titleCase(this.menu.data().buySoundId())), LEFT_PANEL_LEFT, 120, TreasuryScreenStyle.BODY, false);
				graphics.text(this.font, Component.literal("Sell Sound"), LEFT_PANEL_LEFT, 142, TreasuryScreenStyle.LABEL, false);
				graphics.text(this.font, Component.literal(titleCase(this.menu.data().sellSoundId())), LEFT_PANEL_LEFT, 154, TreasuryScreenStyle.BODY, false);
			}
			case DISPLAY_SETTINGS -> {
				graphics.text(this.font, Component.literal("Display Settings"), LEFT_PANEL_LEFT, SUBMENU_SECTION_Y, TreasuryScreenStyle.SECTION, false);
				graphics.text(this.font, Component.literal("Mode"), LEFT_PANEL_LEFT, 74, TreasuryScreenStyle.LABEL, false);
				graphics.text(this.font, Component.literal(displayModeSummary()), LEFT_PANEL_LEFT, 86, TreasuryScreenStyle.BODY, false);
				drawToggleLabel(graphics, "Display Mode", 0);
				if (displayType() == ShopDisplayType.GLASS) {
					graphics.text(this.font, Component.literal("Glass"), LEFT_PANEL_LEFT, 108, TreasuryScreenStyle.LABEL, false);
					// With an icon, the text starts 20 px further right, and the trim width
					// shrinks by the same 20: 150 - 20 = 130 px of room for the short id.
					int glassTextX = LEFT_PANEL_LEFT + (TreasuryScreenStyle.resolveBackingAsset(this.menu.data().glassBlockId()).isEmpty() ? 0 : 20);
					graphics.text(this.font, Component.literal(TreasuryScreenStyle.trimToWidth(this.font, shortId(this.menu.data().glassBlockId()), LEFT_PANEL_TEXT_WIDTH - (glassTextX - LEFT_PANEL_LEFT))), glassTextX, 120, TreasuryScreenStyle.BODY, false);
					graphics.text(this.font, Component.literal("Base"), LEFT_PANEL_LEFT, 142, TreasuryScreenStyle.LABEL, false);
					int baseTextX = LEFT_PANEL_LEFT + (TreasuryScreenStyle.resolveBackingAsset(this.menu.data().baseBlockId()).isEmpty() ? 0 : 20);
					graphics.text(this.font, Component.literal(TreasuryScreenStyle.trimToWidth(this.font, shortId(this.menu.data().baseBlockId()), LEFT_PANEL_TEXT_WIDTH - (baseTextX - LEFT_PANEL_LEFT))), baseTextX, 154, TreasuryScreenStyle.BODY, false);
					drawToggleLabel(graphics, "Display Light", 2);
				} else if (displayType() == ShopDisplayType.FRAME) {
					graphics.text(this.font, Component.literal("Frame"), LEFT_PANEL_LEFT, 108, TreasuryScreenStyle.LABEL, false);
					int frameTextX = LEFT_PANEL_LEFT + (TreasuryScreenStyle.resolveBackingAsset(this.menu.data().frameBlockId()).isEmpty() ? 0 : 20);
					graphics.text(this.font, Component.literal(TreasuryScreenStyle.trimToWidth(this.font, shortId(this.menu.data().frameBlockId()), LEFT_PANEL_TEXT_WIDTH - (frameTextX - LEFT_PANEL_LEFT))), frameTextX, 120, TreasuryScreenStyle.BODY, false);
					graphics.text(this.font, Component.literal("Item Position"), LEFT_PANEL_LEFT, 142, TreasuryScreenStyle.LABEL, false);
					graphics.text(this.font, Component.literal(this.menu.data().displayMovedToTop() ? "Top" : "Center"), LEFT_PANEL_LEFT, 154, TreasuryScreenStyle.BODY, false);
					drawToggleLabel(graphics, "Item Position", 2);
					drawToggleLabel(graphics, "Display Light", 3);
				}
			}
			case OPTIONS_SETTINGS -> {
				graphics.text(this.font, Component.literal("Shop Options"), LEFT_PANEL_LEFT, SUBMENU_SECTION_Y, TreasuryScreenStyle.SECTION, false);
				// The summary mentions unlimited stock only when the Unlimited toggle is also
				// shown.
				String summary = this.menu.data().canToggleAdminShop()
					? "Buy alerts, stock warnings, and unlimited stock."
					: "Buy alerts and stock warnings.";
				graphics.textWithWordWrap(this.font, Component.literal(summary), LEFT_PANEL_LEFT, 76, LEFT_PANEL_TEXT_WIDTH, TreasuryScreenStyle.BODY);
				drawToggleLabel(graphics, "Notifications", 0);
				drawToggleLabel(graphics, "Stock Warnings", 1);
				if (this.menu.data().canToggleAdminShop()) {
					drawToggleLabel(graphics, "Unlimited", 2);
				}
			}
			// Covers CREATE, OWNER and BUY. In BUY the two grid headings read from the customer's
			// side, "Buy Cost" and "Shop Pays", rather than "Sell Price" and "Buy Price".
			default -> {
				graphics.text(this.font, Component.literal(sellGridLabel()), SELL_LABEL_LEFT, TRADE_LABEL_Y, TreasuryScreenStyle.SECTION, false);
				graphics.text(this.font, Component.literal(buyGridLabel()), BUY_LABEL_LEFT, TRADE_LABEL_Y, TreasuryScreenStyle.SECTION, false);
				graphics.text(this.font, Component.literal("Items"), ITEMS_LABEL_LEFT, TRADE_LABEL_Y, TreasuryScreenStyle.SECTION, false);
				graphics.text(this.font, Component.literal("Inventory"), INVENTORY_LABEL_X, INVENTORY_LABEL_Y, TreasuryScreenStyle.LABEL, false);
			}
		}
		// Placed 18 px above the first action row: at y 58 in trade modes, 154 in TEXT_SETTINGS
		// and 52 elsewhere.
		if (this.menu.mode() != ShopMenuMode.STOCK) {
			graphics.text(this.font, Component.literal("Actions"), actionsLabelX(), actionsLabelY(), TreasuryScreenStyle.SECTION, false);
		}
	}

	/**
	 * Trade-template modes stack buttons in one column at x 326 with the slot as the row. Other
	 * modes use a two-column grid: slot 5 is column 1, row 2, at (306, 70 + 46 = 116). Every
	 * callback sends buttonId through sendMenuButton.
	 */
	private void addActionButton(String label, int slot, int buttonId) {
		if (isTradeTemplateMode()) {
			this.addRenderableWidget(Button.builder(Component.literal(label), button -> sendMenuButton(buttonId))
				.bounds(this.leftPos + TRADE_ACTION_LEFT, this.topPos + actionTop() + slot * BUTTON_STEP,
					TRADE_ACTION_WIDTH, BUTTON_HEIGHT)
				.build());
			return;
		}
		int column = slot % 2;
		int row = slot / 2;
		this.addRenderableWidget(Button.builder(Component.literal(label), button -> sendMenuButton(buttonId))
			.bounds(this.leftPos + (column == 0 ? ACTION_LEFT : ACTION_SECOND_LEFT),
				this.topPos + actionTop() + row * BUTTON_STEP, ACTION_WIDTH, BUTTON_HEIGHT)
			.build());
	}

	/**
	 * Plain toggles read ON or OFF for the state passed in.
	 */
	private void addToggleButton(String label, int slot, int buttonId, boolean enabled) {
		addToggleButton(label, slot, buttonId, enabled, "ON", "OFF");
	}

	/**
	 * Right-aligned to the second action column at 306 + 92 - 54 = 344, with its caption drawn
	 * separately by drawToggleLabel. The text is fixed when built, so a new state shows only after
	 * init rebuilds the widgets.
	 */
	private void addToggleButton(String label, int slot, int buttonId, boolean enabled, String onLabel, String offLabel) {
		int left = this.leftPos + ACTION_SECOND_LEFT + ACTION_WIDTH - TOGGLE_WIDTH;
		int top = this.topPos + actionTop() + slot * BUTTON_STEP;
		Button button = Button.builder(Component.literal(enabled ? onLabel : offLabel), ignored -> sendMenuButton(buttonId))
			.bounds(left, top, TOGGLE_WIDTH, BUTTON_HEIGHT)
			.build();
		this.addRenderableWidget(button);
	}

	/**
	 * Always in row 0. It sends id 35 and shows the current display type rather than a state word.
	 */
	private void addDisplayModeToggle() {
		int left = this.leftPos + ACTION_SECOND_LEFT + ACTION_WIDTH - TOGGLE_WIDTH;
		int top = this.topPos + actionTop();
		Button button = Button.builder(Component.literal(displayModeToggleLabel()), ignored -> sendMenuButton(35))
			.bounds(left, top, TOGGLE_WIDTH, BUTTON_HEIGHT)
			.build();
		this.addRenderableWidget(button);
	}

	/**
	 * Sends id 2 from a 14 px square at (16, 10), in the modes listed by hasBackButton.
	 */
	private void addBackButton() {
		this.addRenderableWidget(Button.builder(Component.literal("<"), button -> sendMenuButton(2))
			.bounds(this.leftPos + 16, this.topPos + 10, BACK_BUTTON_SIZE, BACK_BUTTON_SIZE)
			.build());
	}

	/**
	 * Button ids carry the option's position: themes 1000 + i, buy sounds 1100 + i, sell sounds
	 * 1150 + i, glass 1200 + i, base 1300 + i, frame 1400 + i. Reordering values() or an options
	 * array therefore changes which id a choice sends, and the buy range stays clear of 1150 only
	 * while ShopBuySound has at most 50 values.
	 */
	private void addSelectionButtons() {
		switch (this.menu.mode()) {
			case THEME_SELECT -> {
				ShopTheme[] themes = ShopTheme.values();
				for (int i = 0; i < themes.length; i++) {
					ShopTheme theme = themes[i];
					addSinglePickerButton(selectedLabel(theme.id(), this.menu.data().themeId()), i, 1000 + i);
				}
			}
			case SOUND_SELECT -> {
				ShopBuySound[] sounds = ShopBuySound.values();
				for (int i = 0; i < sounds.length; i++) {
					ShopBuySound sound = sounds[i];
					// Each sound gets two buttons in the same row: buy in column 0 at x 30 and
					// sell in column 1 at x 172, each marked against its own current id.
					addSoundPickerButton(selectedLabel(sound.id(), this.menu.data().buySoundId()), 0, i,
						1100 + i);
					addSoundPickerButton(selectedLabel(sound.id(), this.menu.data().sellSoundId()), 1, i,
						1150 + i);
				}
			}
			case GLASS_SELECT -> {
				addMaterialSearchControls();
				addGlassMaterialButtons(ShopService.glassBlockOptions(), this.menu.data().glassBlockId(), 1200);
			}
			case BASE_SELECT -> {
				addMaterialSearchControls();
				addMaterialButtons(ShopService.baseBlockOptions(), this.menu.data().baseBlockId(), 1300);
			}
			case FRAME_SELECT -> {
				addMaterialSearchControls();
				addMaterialButtons(ShopService.frameBlockOptions(), this.menu.data().frameBlockId(), 1400);
			}
			default -> {
			}
		}
	}

	/**
	 * The field starts 20 px right of the panel edge and is 260 px wide, ending at panel + 280,
	 * with Apply just after at panel + 288. The responder is attached after the starting value is
	 * set, and refreshMaterialControls runs once at the end so Apply starts disabled when the
	 * current id is blank.
	 */
	private void addMaterialSearchControls() {
		int fieldWidth = 280;
		int fieldLeft = this.leftPos + LEFT_PANEL_LEFT + 20;
		this.displayItemField = addTextField(fieldLeft, this.topPos + MATERIAL_FIELD_TOP, fieldWidth - 20, FIELD_HEIGHT, 96, "Item ID");
		this.displayItemField.setValue(currentMaterialId());
		this.displayItemField.setResponder(value -> {
			updateDisplayItemSuggestions();
			refreshMaterialControls();
		});
		this.applyDisplayItemButton = this.addRenderableWidget(Button.builder(Component.literal("Apply"), button -> sendDisplayItemField())
			.bounds(this.leftPos + LEFT_PANEL_LEFT + fieldWidth + 8, this.topPos + MATERIAL_FIELD_TOP, 72, BUTTON_HEIGHT)
			.build());
		// The suggestions get the field, the refresh callback for Apply and a scope that narrows
		// to glass block items only in GLASS_SELECT.
		this.displayItemSuggestions = new BackingAssetSuggestions(this.displayItemField, this::refreshMaterialControls, materialSuggestionScope());
		refreshMaterialControls();
	}

	/**
	 * Presets use the two-column picker grid starting at MATERIAL_PRESET_TOP, with ids baseId + i.
	 */
	private void addMaterialButtons(String[] options, String selectedId, int baseId) {
		for (int i = 0; i < options.length; i++) {
			addPickerButtonAtTop(selectedLabel(options[i], selectedId), i, baseId + i, MATERIAL_PRESET_TOP);
		}
	}

	/**
	 * Glass presets use a three-column grid of 120 px buttons spaced 128 px apart.
	 */
	private void addGlassMaterialButtons(String[] options, String selectedId, int baseId) {
		for (int i = 0; i < options.length; i++) {
			addGlassPickerButton(selectedGlassLabel(options[i], selectedId), i, baseId + i);
		}
	}

	private void addPickerButton(String label, int slot, int buttonId) {
		addPickerButtonAtTop(label, slot, buttonId, STOCK_SLOT_TOP);
	}

	/**
	 * Splits a linear slot into slot % 2 columns and slot / 2 rows, so slot 5 is column 1, row 2.
	 */
	private void addPickerButtonAtTop(String label, int slot, int buttonId, int top) {
		addPickerButton(label, slot % 2, slot / 2, buttonId, top);
	}

	private void addPickerButton(String label, int column, int row, int buttonId) {
		addPickerButton(label, column, row, buttonId, STOCK_SLOT_TOP);
	}

	/**
	 * Column 0 is at x 30 and any other column at x 220, with rows every 23 px below the given
	 * top.
	 */
	private void addPickerButton(String label, int column, int row, int buttonId, int top) {
		int left = this.leftPos + (column == 0 ? PICKER_LEFT : PICKER_SECOND_LEFT);
		int buttonTop = this.topPos + top + row * BUTTON_STEP;
		this.addRenderableWidget(Button.builder(Component.literal(label), button -> sendMenuButton(buttonId))
			.bounds(left, buttonTop, PICKER_WIDTH, BUTTON_HEIGHT)
			.build());
	}

	private void addGlassPickerButton(String label, int slot, int buttonId) {
		int column = slot % 3;
		int row = slot / 3;
		this.addRenderableWidget(Button.builder(Component.literal(label), button -> sendMenuButton(buttonId))
			.bounds(this.leftPos + LEFT_PANEL_LEFT + column * MATERIAL_GLASS_STEP, this.topPos + MATERIAL_PRESET_TOP + row * BUTTON_STEP,
				MATERIAL_GLASS_WIDTH, BUTTON_HEIGHT)
			.build());
	}

	/**
	 * One column at x 94, with row i at y 68 + 23i. The theme swatches drawn in extractLabels sit
	 * at x 70 in the same rows.
	 */
	private void addSinglePickerButton(String label, int slot, int buttonId) {
		this.addRenderableWidget(Button.builder(Component.literal(label), button -> sendMenuButton(buttonId))
			.bounds(this.leftPos + SINGLE_PICKER_LEFT, this.topPos + STOCK_SLOT_TOP + 6 + slot * BUTTON_STEP, SINGLE_PICKER_WIDTH,
				BUTTON_HEIGHT)
			.build());
	}

	/**
	 * Sound rows start at y 88, 12 px below the Buy Sound and Sell Sound headings at y 76.
	 */
	private void addSoundPickerButton(String label, int column, int slot, int buttonId) {
		int left = this.leftPos + (column == 0 ? PICKER_LEFT : SOUND_PICKER_SECOND_LEFT);
		int top = this.topPos + 88 + slot * BUTTON_STEP;
		this.addRenderableWidget(Button.builder(Component.literal(label), button -> sendMenuButton(buttonId))
			.bounds(left, top, SOUND_PICKER_BUTTON_WIDTH, BUTTON_HEIGHT)
			.build());
	}

	/**
	 * Both fields are 190 px wide at x 208, accept up to 256 characters and start from the menu's
	 * current values. Their headings at y 66 and 104 sit above them.
	 */
	private void addOwnerTextFields() {
		int fieldWidth = OWNER_STATE_WIDTH;
		this.customNameField = addTextField(this.leftPos + ACTION_LEFT, this.topPos + 80, fieldWidth, FIELD_HEIGHT, 256, "Shop Name");
		this.customNameField.setValue(this.menu.data().customName());
		this.saleTextField = addTextField(this.leftPos + ACTION_LEFT, this.topPos + 118, fieldWidth, FIELD_HEIGHT, 256, "Sale Text");
		this.saleTextField.setValue(this.menu.data().saleText());
	}

	/**
	 * The box is inset 3 px from the top and 6 px shorter than requested, so FIELD_HEIGHT 18 gives
	 * a 12 px box at y + 3 inside the frame that drawFieldBox draws.
	 */
	private EditBox addTextField(int x, int y, int width, int height, int maxLength, String label) {
		EditBox field = this.addRenderableWidget(new EditBox(this.font, x, y + 3, width, height - 6, Component.literal(label)));
		field.setMaxLength(maxLength);
		TreasuryScreenStyle.configureTextField(field);
		return field;
	}

	/**
	 * Rows start at 76 in trade-template modes and at 172 below the text fields. Elsewhere they
	 * start at 70.
	 */
	private int actionTop() {
		if (isTradeTemplateMode()) {
			return 76;
		}
		return this.menu.mode() == ShopMenuMode.TEXT_SETTINGS
			? 172
			: 70;
	}

	/**
	 * Trade-template modes get their own card layout. STOCK and selection modes get one full-width
	 * panel. Every other mode gets a subtle left panel from 14 to 190 beside a stronger right
	 * panel from 198, each with its own accent bar.
	 */
	private void drawModeBackground(GuiGraphicsExtractor graphics, ShopTheme theme) {
		int accent = readableAccent(theme);
		// The main fill mixes 28 % of the primary colour into the neutral, and the subtle fill 18
		// % of the secondary colour.
		int panelFill = themedPanelFill(theme.primaryColor(), false);
		int subtleFill = themedPanelFill(theme.secondaryColor(), true);
		if (isTradeTemplateMode()) {
			drawTradeTemplateBackground(graphics, theme);
			return;
		}
		switch (this.menu.mode()) {
			case STOCK -> {
				TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 14, this.topPos + PANEL_TOP,
					this.leftPos + this.imageWidth - 14, this.topPos + this.imageHeight - 10, panelFill);
				drawPanelAccent(graphics, 16, this.imageHeight - 15, this.imageWidth - 32, accent);
				return;
			}
			case THEME_SELECT, SOUND_SELECT, GLASS_SELECT, BASE_SELECT, FRAME_SELECT -> {
				TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 14, this.topPos + PANEL_TOP,
					this.leftPos + this.imageWidth - 14, this.topPos + this.imageHeight - 10, panelFill);
				if (isMaterialSelectionMode()) {
					drawMaterialSelectorDividers(graphics, theme);
				}
				drawPanelAccent(graphics, 16, this.imageHeight - 15, this.imageWidth - 32, accent);
				return;
			}
			default -> {
			}
		}
		TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 14, this.topPos + PANEL_TOP,
			this.leftPos + 190, this.topPos + this.imageHeight - 10, subtleFill);
		TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 198, this.topPos + PANEL_TOP,
			this.leftPos + this.imageWidth - 14, this.topPos + this.imageHeight - 10, panelFill);
		// The left bar is 172 px wide from x 16; the right bar starts at x 200 and is imageWidth -
		// 216 wide, which is 240 px when the width is 456.
		drawPanelAccent(graphics, 16, this.imageHeight - 15, 172, accent);
		drawPanelAccent(graphics, 200, this.imageHeight - 15, this.imageWidth - 216,
			accent);
	}

	/**
	 * Draws headings and word-wrapped previews of both fields, wrapped at LEFT_PANEL_TEXT_WIDTH,
	 * from x 30.
	 */
	private void drawTextPreview(GuiGraphicsExtractor graphics) {
		graphics.text(this.font, Component.literal("Shop Name Result"), LEFT_PANEL_LEFT, 76, TreasuryScreenStyle.LABEL, false);
		graphics.textWithWordWrap(this.font, previewComponent(this.customNameField, Component.literal("Default shop name")),
			LEFT_PANEL_LEFT, 90, LEFT_PANEL_TEXT_WIDTH, TreasuryScreenStyle.BODY);
		graphics.text(this.font, Component.literal("Sale Text Result"), LEFT_PANEL_LEFT, 134, TreasuryScreenStyle.LABEL, false);
		graphics.textWithWordWrap(this.font, previewComponent(this.saleTextField, Component.literal("No sale text")),
			LEFT_PANEL_LEFT, 148, LEFT_PANEL_TEXT_WIDTH, TreasuryScreenStyle.BODY);
	}

	/**
	 * A null or blank field shows the fallback. Otherwise the live text is parsed by
	 * TextUtil.parseMini each frame, so the preview follows typing.
	 */
	private Component previewComponent(EditBox field, Component fallback) {
		if (field == null || field.getValue().isBlank()) {
			return fallback;
		}
		return TextUtil.parseMini(field.getValue());
	}

	/**
	 * Three cards at x 34, 124 and 214, each 84 × 88, sit under the grid headings drawn 10 px
	 * inside them at 44, 134 and 224. The right panel from 316 holds the action column at 326, and
	 * the lower panel from y 150 surrounds the inventory.
	 */
	private void drawTradeTemplateBackground(GuiGraphicsExtractor graphics, ShopTheme theme) {
		int accent = readableAccent(theme);
		int panelFill = themedPanelFill(theme.primaryColor(), false);
		int subtleFill = themedPanelFill(theme.secondaryColor(), true);
		TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 14, this.topPos + PANEL_TOP,
			this.leftPos + this.imageWidth - 14, this.topPos + this.imageHeight - 10, subtleFill);

		drawTradeCard(graphics, 34, 50, 84, 88, panelFill, accent);
		drawTradeCard(graphics, 124, 50, 84, 88, panelFill, accent);
		drawTradeCard(graphics, 214, 50, 84, 88, panelFill, accent);
		TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 316, this.topPos + 50,
			this.leftPos + 432, this.topPos + this.imageHeight - 18, panelFill);
		TreasuryScreenStyle.drawPanel(graphics, this.leftPos + LEFT_PANEL_LEFT - 4, this.topPos + 150,
			this.leftPos + 308, this.topPos + this.imageHeight - 18, panelFill);
	}

	/**
	 * Converts the card's relative position to screen coordinates and draws an accent bar inset 2
	 * px from its top-left.
	 */
	private void drawTradeCard(GuiGraphicsExtractor graphics, int relX, int relY, int width, int height, int fill, int accent) {
		int x = this.leftPos + relX;
		int y = this.topPos + relY;
		TreasuryScreenStyle.drawPanel(graphics, x, y, x + width, y + height, fill);
		drawAccentBar(graphics, x + 2, y + 2, width - 4, accent);
	}

	/**
	 * Each swatch is a 16 × 10 tile split into primary, secondary and readable accent, placed 5 px
	 * down in the row of its theme's picker button so it is centred in the 20 px height.
	 */
	private void drawThemePreviewSwatches(GuiGraphicsExtractor graphics) {
		ShopTheme[] themes = ShopTheme.values();
		for (int i = 0; i < themes.length; i++) {
			ShopTheme theme = themes[i];
			int y = STOCK_SLOT_TOP + 6 + i * BUTTON_STEP + 5;
			int x = LEFT_PANEL_LEFT + 40;
			graphics.fill(x, y, x + 16, y + 10, 0xFF171815);
			graphics.fill(x + 1, y + 1, x + 6, y + 9, opaque(theme.primaryColor()));
			graphics.fill(x + 6, y + 1, x + 11, y + 9, opaque(theme.secondaryColor()));
			graphics.fill(x + 11, y + 1, x + 15, y + 9, readableAccent(theme));
			// The outline colour differs only for the theme whose id equals the menu's current
			// theme id.
			graphics.outline(x, y, 16, 10, theme.id().equals(this.menu.data().themeId()) ? 0xFFFFF3C4 : 0xFF777061);
		}
	}

	private void drawAccentBar(GuiGraphicsExtractor graphics, int x, int y, int width, int color) {
		graphics.fill(x, y, x + width, y + 3, color);
	}

	/**
	 * A translucent band from y 64 to 116 sits behind the search field, and a 2 px accent line at
	 * y 124 sits above the Quick Presets heading.
	 */
	private void drawMaterialSelectorDividers(GuiGraphicsExtractor graphics, ShopTheme theme) {
		int accent = readableAccent(theme);
		graphics.fill(this.leftPos + 24, this.topPos + 64, this.leftPos + this.imageWidth - 24, this.topPos + 116, 0x33000000);
		graphics.fill(this.leftPos + 24, this.topPos + 124, this.leftPos + this.imageWidth - 24, this.topPos + 126, accent);
	}

	private void drawPanelAccent(GuiGraphicsExtractor graphics, int x, int y, int width, int color) {
		drawAccentBar(graphics, this.leftPos + x, this.topPos + y, width, color);
	}

	/**
	 * Accents brighter than 0.72 luminance are replaced with 0xFFE0A82E. For example, 0xFFFF00
	 * scores (0.2126 × 255 + 0.7152 × 255) / 255 ≈ 0.93 and is replaced, while 0x3366CC scores
	 * about 0.39 and is kept.
	 */
	private int readableAccent(ShopTheme theme) {
		int color = opaque(theme.accentColor());
		return relativeLuminance(color) > 0.72D ? 0xFFE0A82E : color;
	}

	/**
	 * Alpha is forced to 0xF0 because mixRgb returns only RGB. For example, neutral 0x353732 mixed
	 * with 0xFF0000 at 0.28 gives 0xF06E2824.
	 */
	private int themedPanelFill(int themeColor, boolean subtle) {
		int neutral = subtle ? 0xF02B2D29 : 0xF0353732;
		double strength = subtle ? 0.18D : 0.28D;
		return 0xF0000000 | mixRgb(neutral, themeColor, strength);
	}

	/**
	 * Linear interpolation per channel, rounded: weight 0 returns the first colour's RGB and
	 * weight 1 the second's. The alpha byte is dropped from the result.
	 */
	private int mixRgb(int firstColor, int secondColor, double secondWeight) {
		int firstR = firstColor >> 16 & 0xFF;
		int firstG = firstColor >> 8 & 0xFF;
		int firstB = firstColor & 0xFF;
		int secondR = secondColor >> 16 & 0xFF;
		int secondG = secondColor >> 8 & 0xFF;
		int secondB = secondColor & 0xFF;
		int mixedR = (int) Math.round(firstR + (secondR - firstR) * secondWeight);
		int mixedG = (int) Math.round(firstG + (secondG - firstG) * secondWeight);
		int mixedB = (int) Math.round(firstB + (secondB - firstB) * secondWeight);
		return (mixedR << 16) | (mixedG << 8) | mixedB;
	}

	private int opaque(int color) {
		// Because & binds tighter than |, this keeps the RGB bits and sets alpha to 0xFF.
		return 0xFF000000 | color & 0x00FFFFFF;
	}

	/**
	 * Applies the Rec. 709 weights directly to the 0–255 channel values without linearising them,
	 * so the result runs from 0 for black to 1 for white.
	 */
	private double relativeLuminance(int argb) {
		int red = argb >> 16 & 0xFF;
		int green = argb >> 8 & 0xFF;
		int blue = argb & 0xFF;
		return (0.2126D * red + 0.7152D * green + 0.0722D * blue) / 255.0D;
	}

	private int actionsLabelY() {
		return actionTop() - 18;
	}

	private int actionsLabelX() {
		return isTradeTemplateMode() ? TRADE_ACTION_LEFT : ACTION_LEFT;
	}

	private int headerTitleY() {
		return 12;
	}

	/**
	 * Drawn at x 208 in the given row, 6 px below the row top to sit level with the text of the 20
	 * px toggle at x 344.
	 */
	private void drawToggleLabel(GuiGraphicsExtractor graphics, String label, int row) {
		int x = ACTION_LEFT;
		int y = actionTop() + row * BUTTON_STEP + 6;
		graphics.text(this.font, Component.literal(label), x, y, TreasuryScreenStyle.LABEL, false);
	}

	/**
	 * Parsed from the id string on every call, so each frame reflects the menu's current data.
	 */
	private ShopDisplayType displayType() {
		return ShopDisplayType.fromId(this.menu.data().displayTypeId());
	}

	/**
	 * NONE reads "Clear" on the toggle but "Off" in displayModeSummary, and any type other than
	 * FRAME or NONE shows "Glass".
	 */
	private String displayModeToggleLabel() {
		return switch (displayType()) {
			case FRAME -> "Frame";
			case NONE -> "Clear";
			default -> "Glass";
		};
	}

	private String displayModeSummary() {
		return switch (displayType()) {
			case FRAME -> "Frame Display";
			case GLASS -> "Glass Display";
			default -> "Off";
		};
	}

	/**
	 * CREATE, OWNER, BUY and any mode not listed get no back button, and extractLabels then starts
	 * the title at x 18.
	 */
	private boolean hasBackButton() {
		return switch (this.menu.mode()) {
			case STOCK, THEME_SELECT, SOUND_SELECT, TEXT_SETTINGS, APPEARANCE_SETTINGS, DISPLAY_SETTINGS,
				OPTIONS_SETTINGS, GLASS_SELECT, BASE_SELECT, FRAME_SELECT -> true;
			default -> false;
		};
	}

	/**
	 * Each slot gets an 18 px dark square and outline starting 1 px up and left of the slot
	 * position, framing the 16 px item area.
	 */
	private void drawSlotBoxes(GuiGraphicsExtractor graphics) {
		for (Slot slot : this.menu.slots) {
			int x = this.leftPos + slot.x - 1;
			int y = this.topPos + slot.y - 1;
			graphics.fill(x, y, x + 18, y + 18, 0xFF171815);
			graphics.outline(x, y, 18, 18, 0xFF6D6A5E);
		}
	}

	private void sendMenuButton(int buttonId) {
		// The save button sends the text fields as a payload instead of a menu click
		if (buttonId == 27) {
			sendTextFields();
			return;
		}
		// Without a client or game mode, the click is dropped.
		if (this.minecraft == null || this.minecraft.gameMode == null) {
			return;
		}
		// Sends the container id with the button id, so these integer ids are what the other side
		// of the menu receives.
		this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
	}

	/**
	 * Both fields are required because the payload carries the shop's dimension, position and both
	 * texts together; outside TEXT_SETTINGS the fields are null and nothing is sent.
	 */
	private void sendTextFields() {
		if (this.customNameField == null || this.saleTextField == null) {
			return;
		}
		ClientPlayNetworking.send(new ShopTextPayload(this.menu.data().dimension(), this.menu.data().pos(),
			this.customNameField.getValue(), this.saleTextField.getValue()));
	}

	/**
	 * A blank id is never sent, which matches Apply being disabled while the field is blank.
	 * selectionPart names which part of the display the id is for.
	 */
	private void sendDisplayItemField() {
		if (this.displayItemField == null || this.displayItemField.getValue().isBlank()) {
			return;
		}
		ClientPlayNetworking.send(new ShopDisplayBlockPayload(this.menu.data().dimension(), this.menu.data().pos(),
			selectionPart(), this.displayItemField.getValue()));
	}

	@Override
	public boolean keyPressed(KeyEvent event) {
		// The suggestion list gets each key first while it exists, and a handled key goes no
		// further.
		if (isMaterialSelectionMode() && this.displayItemSuggestions != null && this.displayItemSuggestions.handleKey(event)) {
			return true;
		}
		// The inventory key never reaches super.keyPressed here; only the inherited helper's
		// result decides whether the event counts as handled.
		if (this.minecraft != null && this.minecraft.options.keyInventory.matches(event)) {
			return shouldConsumeInventoryKeyForFocusedField(event);
		}
		return super.keyPressed(event);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
		if (isMaterialSelectionMode() && this.displayItemSuggestions != null && this.displayItemSuggestions.mouseScrolled(mouseX, mouseY, verticalAmount)) {
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// When the click starts a scrollbar drag, the screen's dragging flag is set so its drag
		// state matches the list's until mouseReleased clears it.
		if (isMaterialSelectionMode() && this.displayItemSuggestions != null && this.displayItemSuggestions.mouseClicked(event)) {
			if (this.displayItemSuggestions.isDraggingScrollbar()) {
				setDragging(true);
			}
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
		if (isMaterialSelectionMode() && this.displayItemSuggestions != null && this.displayItemSuggestions.mouseDragged(event, dragX, dragY)) {
			return true;
		}
		return super.mouseDragged(event, dragX, dragY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (isMaterialSelectionMode() && this.displayItemSuggestions != null && this.displayItemSuggestions.mouseReleased(event)) {
			setDragging(false);
			return true;
		}
		return super.mouseReleased(event);
	}

	/**
	 * Apply is active only for a non-blank id. This runs from the field responder, from the
	 * suggestion list's callback and once when the controls are built.
	 */
	private void refreshMaterialControls() {
		if (this.applyDisplayItemButton != null && this.displayItemField != null) {
			this.applyDisplayItemButton.active = !this.displayItemField.getValue().isBlank();
		}
	}

	private void updateDisplayItemSuggestions() {
		if (this.displayItemSuggestions != null) {
			this.displayItemSuggestions.update();
		}
	}

	/**
	 * "minecraft:oak_planks" becomes "oak_planks". An id ending in its first colon, such as
	 * "foo:", is returned whole, and null or blank gives "none".
	 */
	private String shortId(String id) {
		if (id == null || id.isBlank()) {
			return "none";
		}
		int separator = id.indexOf(':');
		return separator >= 0 && separator + 1 < id.length() ? id.substring(separator + 1) : id;
	}

	/**
	 * These modes share the card layout, the single action column at x 326 and action rows
	 * starting at y 76.
	 */
	private boolean isTradeTemplateMode() {
		return switch (this.menu.mode()) {
			case CREATE, OWNER, BUY -> true;
			default -> false;
		};
	}

	private String sellGridLabel() {
		return this.menu.mode() == ShopMenuMode.BUY ? "Buy Cost" : "Sell Price";
	}

	private String buyGridLabel() {
		return this.menu.mode() == ShopMenuMode.BUY ? "Shop Pays" : "Buy Price";
	}

	private boolean isSelectionMode() {
		return switch (this.menu.mode()) {
			case THEME_SELECT, SOUND_SELECT, GLASS_SELECT, BASE_SELECT, FRAME_SELECT -> true;
			default -> false;
		};
	}

	/**
	 * The subset of selection modes that has the item ID field, suggestions and preset grids.
	 */
	private boolean isMaterialSelectionMode() {
		return switch (this.menu.mode()) {
			case GLASS_SELECT, BASE_SELECT, FRAME_SELECT -> true;
			default -> false;
		};
	}

	/**
	 * Material names go through shortId before titleCase, so the namespace never appears in the
	 * heading.
	 */
	private String selectionState() {
		return switch (this.menu.mode()) {
			case THEME_SELECT -> "Current Theme: " + titleCase(this.menu.data().themeId());
			case SOUND_SELECT -> "Current Sounds";
			case GLASS_SELECT -> "Current Glass: " + titleCase(shortId(this.menu.data().glassBlockId()));
			case BASE_SELECT -> "Current Base: " + titleCase(shortId(this.menu.data().baseBlockId()));
			case FRAME_SELECT -> "Current Frame: " + titleCase(shortId(this.menu.data().frameBlockId()));
			default -> "";
		};
	}

	/**
	 * Seeds the item ID field, giving an empty string in any other mode.
	 */
	private String currentMaterialId() {
		return switch (this.menu.mode()) {
			case GLASS_SELECT -> this.menu.data().glassBlockId();
			case BASE_SELECT -> this.menu.data().baseBlockId();
			case FRAME_SELECT -> this.menu.data().frameBlockId();
			default -> "";
		};
	}

	/**
	 * Sent in the display-block payload to say which material the typed id replaces, and empty
	 * outside the three material modes.
	 */
	private String selectionPart() {
		return switch (this.menu.mode()) {
			case GLASS_SELECT -> "glass";
			case BASE_SELECT -> "base";
			case FRAME_SELECT -> "frame";
			default -> "";
		};
	}

	private BackingAssetSuggestions.Scope materialSuggestionScope() {
		return this.menu.mode() == ShopMenuMode.GLASS_SELECT
			? BackingAssetSuggestions.Scope.GLASS_BLOCK_ITEMS
			: BackingAssetSuggestions.Scope.BLOCK_ITEMS;
	}

	/**
	 * "minecraft:oak_planks" when selected becomes "     [x] Oak Planks". The five leading spaces
	 * keep room for the icon that the background pass draws at x + 6.
	 */
	private String selectedLabel(String id, String selectedId) {
		String name = titleCase(shortId(id));
		String prefix = id != null && id.equals(selectedId) ? "[x] " : "";
		return "     " + prefix + name;
	}

	private String selectedGlassLabel(String id, String selectedId) {
		String name = glassLabel(shortId(id));
		String prefix = id != null && id.equals(selectedId) ? "[x] " : "";
		return "     " + prefix + name;
	}

	/**
	 * "glass" reads Clear, "tinted_glass" reads Tinted, and other ids lose "_stained_glass" before
	 * title-casing, so "red_stained_glass" becomes "Red".
	 */
	private String glassLabel(String shortId) {
		if (shortId == null || shortId.isBlank()) {
			return "None";
		}
		return switch (shortId) {
			case "glass" -> "Clear";
			case "tinted_glass" -> "Tinted";
			default -> titleCase(shortId.replace("_stained_glass", ""));
		};
	}

	/**
	 * Hyphens are treated as underscores, so "light-blue_wool" gives "Light Blue Wool". Empty
	 * pieces from doubled separators are skipped, and a value made only of separators yields no
	 * words and returns "None".
	 */
	private String titleCase(String value) {
		if (value == null || value.isBlank()) {
			return "None";
		}
		String[] words = value.replace('-', '_').split("_");
		StringBuilder builder = new StringBuilder();
		for (String word : words) {
			if (word.isBlank()) {
				continue;
			}
			if (!builder.isEmpty()) {
				builder.append(' ');
			}
			builder.append(word.substring(0, 1).toUpperCase(Locale.ROOT));
			if (word.length() > 1) {
				builder.append(word.substring(1).toLowerCase(Locale.ROOT));
			}
		}
		return builder.isEmpty() ? "None" : builder.toString();
	}
}
