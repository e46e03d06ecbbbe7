/*
 * Client screen that shows one treasury order or receipt from the menu's view: a header with
 * title, id and status, two columns of labelled fields, and a wrapped, scrollable description box.
 * The status picks one accent colour, which is used for the header rule, the description frame,
 * the label and the scrollbar. When the view asks for decision buttons, Approve and Decline work
 * in two steps: the first click arms a PendingDecision, and the second sends that decision's menu
 * button id through the game mode. The description is wrapped once in init, and its scroll offset
 * is shared and clamped by the wheel, scrollbar click, drag and render code. Each tick re-checks
 * whether a decision may still be submitted.
 */
package com.dravoro.client.gui;

import com.dravoro.gui.TextUtil;
import com.dravoro.gui.menu.TreasuryDocumentMenu;
import com.dravoro.registry.ModItems;
import com.dravoro.service.TreasuryService;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

public class TreasuryDocumentScreen extends TreasuryFullPageScreen<TreasuryDocumentMenu> {
	private static final int HEADER_TITLE_COLOR = 0xFFFFF3C4;
	private static final int HEADER_META_COLOR = 0xFFD8D0B8;
	private static final int LABEL_COLOR = 0xFFC9C0AD;
	private static final int BODY_COLOR = 0xFFF4F0E2;
	private static final int ORDER_ACCENT = 0xFF59B8B0;
	private static final int APPROVED_RECEIPT_ACCENT = 0xFF6BBD5D;
	private static final int RECEIPT_ACCENT = 0xFFE06C5F;
	private static final int CONTENT_FILL_COLOR = 0xF0353732;
	private static final int CONTENT_BORDER_COLOR = 0xFF777061;
	private static final int DESCRIPTION_FILL_COLOR = 0xFF171815;
	/**
	 * The receipt layout's right column steps 26 px per row (56, 82, 108, 134), while the order
	 * layout uses 32 px steps (56, 88, 120).
	 */
	private static final int TOP_ROW_Y = 56;
	private static final int MIDDLE_ROW_Y = 88;
	private static final int BOTTOM_ROW_Y = 120;
	private static final int RECEIPT_SECOND_ROW_Y = 82;
	private static final int RECEIPT_THIRD_ROW_Y = TOP_ROW_Y + 52;
	private static final int RECEIPT_FOURTH_ROW_Y = MIDDLE_ROW_Y + 46;
	private static final int DESCRIPTION_LABEL_Y = 146;
	private static final int RECEIPT_DESCRIPTION_LABEL_Y = 162;
	private static final int DESCRIPTION_BOX_LEFT = 22;
	private static final int DESCRIPTION_BOX_RIGHT = 236;
	private static final int DESCRIPTION_BOX_TOP = 156;
	private static final int RECEIPT_DESCRIPTION_BOX_TOP = 172;
	/**
	 * With buttons, the box ends at 194, which leaves the row from 194 to 204 for the confirmation
	 * prompt and places the buttons at ACTION_BUTTON_Y below it.
	 */
	private static final int DESCRIPTION_BOX_BOTTOM_WITH_BUTTONS = 194;
	private static final int DESCRIPTION_BOX_BOTTOM_NO_BUTTONS = 238;
	private static final int DESCRIPTION_TEXT_LEFT = 28;
	private static final int DESCRIPTION_TEXT_TOP = DESCRIPTION_BOX_TOP + 6;
	private static final int RECEIPT_DESCRIPTION_TEXT_TOP = RECEIPT_DESCRIPTION_BOX_TOP + 6;
	private static final int DESCRIPTION_TEXT_RIGHT = 224;
	private static final int DESCRIPTION_SCROLLBAR_X = 228;
	private static final int ACTION_BUTTON_Y = 204;
	private static final int WIDE_ACTION_BUTTON_WIDTH = 88;
	private static final int NAV_BUTTON_SIZE = 14;
	private static final int ICON_X = 224;
	private static final int STATUS_ICON_GAP = 8;
	private static final int HEADER_RULE_RIGHT = 238;
	private Button approveButton;
	private Button declineButton;
	private Button navigationButton;
	/**
	 * Index of the first wrapped description line that is drawn, kept within 0 and
	 * getMaxDescriptionScroll() by clampDescriptionScroll.
	 */
	private int descriptionScroll;
	private List<FormattedCharSequence> descriptionLines = List.of();
	/**
	 * Null when no decision is armed; otherwise the decision that the next primary click will
	 * send.
	 */
	private PendingDecision pendingDecision;
	private boolean draggingDescriptionScrollbar;
	/**
	 * Distance from the thumb top to the mouse at grab time, so dragging moves the thumb without
	 * making it jump under the cursor.
	 */
	private int descriptionScrollbarDragOffset;

	public TreasuryDocumentScreen(TreasuryDocumentMenu menu, Inventory inventory, Component title) {
		super(menu, inventory, title, 256, 256);
	}

	@Override
	protected void init() {
		super.init();
		// UUID.fromString throws on a malformed string, so each UUID in the view is either null,
		// empty or well formed; each one present is registered with OfflinePlayerCache together
		// with its name.
		if (menu.view().recipientUuid() != null && !menu.view().recipientUuid().isEmpty()) {
			OfflinePlayerCache.register(menu.view().recipientName(),
					UUID.fromString(menu.view().recipientUuid()));
		}
		if (menu.view().issuerUuid() != null && !menu.view().issuerUuid().isEmpty()) {
			OfflinePlayerCache.register(menu.view().issuerName(),
					UUID.fromString(menu.view().issuerUuid()));
		}
		if (menu.view().officerUuid() != null && !menu.view().officerUuid().isEmpty()) {
			OfflinePlayerCache.register(menu.view().officerName(),
					UUID.fromString(menu.view().officerUuid()));
		}

		// The back button sits left of the title, and extractLabels moves the title from x 20 to
		// 40 (20 + 14 + 6) to make room for it.
		if (menu.view().hasReturnNavigation()) {
			navigationButton = addRenderableWidget(Button
					.builder(Component.literal("<"), button -> handleNavigationButton())
					.bounds(leftPos + 16, topPos + 15,
							NAV_BUTTON_SIZE, NAV_BUTTON_SIZE)
					.build());
		}

		// The buttons are only created here, so on views without decisions both fields stay null
		// and refreshDecisionButtons returns at once.
		if (menu.view().showDecisionButtons()) {
			approveButton = addRenderableWidget(Button
					.builder(Component.literal("Approve"), button -> handlePrimaryDecisionButton())
					.bounds(leftPos + DESCRIPTION_BOX_LEFT, topPos + ACTION_BUTTON_Y, WIDE_ACTION_BUTTON_WIDTH, 20)
					.build());
			declineButton = addRenderableWidget(Button
					.builder(Component.literal("Decline"), button -> handleSecondaryDecisionButton())
					.bounds(leftPos + 126, topPos + ACTION_BUTTON_Y, WIDE_ACTION_BUTTON_WIDTH, 20)
					.build());
		}

		// Wrapping needs the font, which is ready after super.init; the buttons are then set to
		// match eligibility before the first frame, so they do not start out active when no
		// decision may be submitted.
		rebuildDescriptionLines();
		refreshDecisionButtons();
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
		extractTransparentBackground(gg);
		boolean receiptLayout = menu.view().isReceiptStyle();
		int accent = getAccentColor();
		int descriptionBottom = getDescriptionBottom();

		TreasuryScreenStyle.drawFrame(gg, leftPos, topPos, imageWidth, imageHeight);

		// ORing in 0xFF000000 forces full alpha on the accent; the second, one-pixel translucent
		// black fill draws a shadow line under the rule.
		gg.fill(leftPos + 18, topPos + 40, leftPos + HEADER_RULE_RIGHT, topPos + 42, accent | 0xFF000000);
		gg.fill(leftPos + 18, topPos + 42, leftPos + HEADER_RULE_RIGHT, topPos + 43, 0x66000000);

		// The outer panel runs from just above the first field row down to the description bottom,
		// so it frames both the fields and the description box.
		drawPanel(gg, leftPos + 18, topPos + TOP_ROW_Y - 4, leftPos + HEADER_RULE_RIGHT, topPos + descriptionBottom,
				CONTENT_FILL_COLOR, CONTENT_BORDER_COLOR);
		gg.fill(leftPos + DESCRIPTION_BOX_LEFT, topPos + getDescriptionBoxTop(),
				leftPos + DESCRIPTION_BOX_RIGHT, topPos + descriptionBottom, DESCRIPTION_FILL_COLOR);
		gg.outline(leftPos + DESCRIPTION_BOX_LEFT, topPos + getDescriptionBoxTop(),
				DESCRIPTION_BOX_RIGHT - DESCRIPTION_BOX_LEFT, descriptionBottom - getDescriptionBoxTop(), accent);
		drawDescriptionScrollbar(gg, accent, descriptionBottom);

		ItemStack iconStack = new ItemStack(receiptLayout ? ModItems.RECEIPT_ITEM : ModItems.ORDER_ITEM);
		gg.item(iconStack, leftPos + ICON_X, topPos + 16);
	}

	@Override
	protected void extractLabels(GuiGraphicsExtractor gg, int mouseX, int mouseY) {
		boolean receiptLayout = menu.view().isReceiptStyle();
		int accent = getAccentColor();
		String status = menu.view().status();
		// The status text is right-aligned to end at x 216, left of the icon, but never starts
		// left of 126: a width of 40 gives 176, while a width of 120 gives 96 and is clamped to
		// 126.
		int statusX = Math.max(126,
				216 - font.width(status));
		int titleX = menu.view().hasReturnNavigation() ? 20 + NAV_BUTTON_SIZE + 6 : 20;
		gg.text(font, Component.literal(getHeaderTitle(receiptLayout)),
				titleX, 18, HEADER_TITLE_COLOR, false);
		gg.text(font, Component.literal("#" + menu.view().orderId()),
				titleX, 30, HEADER_META_COLOR, false);
		gg.text(font, Component.literal(status), statusX, 20, getStatusColor(status), false);

		// The left column is 84 px wide at x 22, and the right column is 104 px wide at x 128;
		// maxLines caps how many wrapped lines each value may take.
		drawField(gg, "Amount", Integer.toString(menu.view().amount()), DESCRIPTION_BOX_LEFT, TOP_ROW_Y, 84, 1);
		drawComponentField(gg, "Currency", TextUtil.currencyName(menu.view().currencyName()), DESCRIPTION_BOX_LEFT,
				MIDDLE_ROW_Y, 84, 2);
		drawIdentityField(gg, "Recipient", menu.view().recipientName(), DESCRIPTION_BOX_LEFT, BOTTOM_ROW_Y, 84, 1);

		drawField(gg, "Issued", menu.view().issuedAt(), 128, TOP_ROW_Y, 104, 2);
		// Receipts fill four right-hand rows; orders show Due only when a due timestamp is set,
		// and otherwise move Issuer up into the middle row.
		if (receiptLayout) {
			drawField(gg, "Executed", menu.view().executedAt(), 128, RECEIPT_SECOND_ROW_Y, 104, 2);
			drawIdentityField(gg, "Issuer", menu.view().issuerName(), 128, RECEIPT_THIRD_ROW_Y, 104, 1);
			drawIdentityField(gg, "Officer", menu.view().officerName(), 128, RECEIPT_FOURTH_ROW_Y, 104, 1);
		} else {
			if (menu.view().dueTimestampMillis() > 0L) {
				drawField(gg, "Due", getDueDisplay(), 128, MIDDLE_ROW_Y, 104, 2);
				drawIdentityField(gg, "Issuer", menu.view().issuerName(), 128, BOTTOM_ROW_Y, 104, 1);
			} else {
				drawIdentityField(gg, "Issuer", menu.view().issuerName(), 128, MIDDLE_ROW_Y, 104, 1);
			}
		}

		gg.text(font, Component.literal("Description"),
				DESCRIPTION_BOX_LEFT, getDescriptionLabelY(), accent, false);

		drawVisibleDescriptionLines(gg);

		// The prompt is drawn at the description box's bottom edge with buttons, in the gap above
		// the buttons; pendingDecision is only set by those buttons' handlers.
		if (pendingDecision != null) {
			gg.text(font, Component.literal(pendingDecision.prompt()),
					DESCRIPTION_BOX_LEFT, DESCRIPTION_BOX_BOTTOM_WITH_BUTTONS, accent, false);
		}
	}

	@Override
	protected void containerTick() {
		super.containerTick();
		// Refreshing each tick catches a due time passing or a change in the main-hand match while
		// the screen stays open, and disarms any pending decision that is no longer allowed.
		clampDescriptionScroll();
		refreshDecisionButtons();
	}

	@Override
	public boolean keyPressed(KeyEvent input) {
		// The inventory key skips super.keyPressed, whose container handling would close the
		// screen; whether the key is consumed is left to shouldConsumeInventoryKeyForFocusedField.
		if (this.minecraft != null && this.minecraft.options.keyInventory.matches(input)) {
			return shouldConsumeInventoryKeyForFocusedField(input);
		}
		return super.keyPressed(input);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrolledX, double scrolledY) {
		// A negative scrolledY (wheel down) moves one line further into the text and a positive
		// one moves back; the event is only taken while the mouse is over the box and there is
		// something to scroll.
		if (isMouseOverDescription(mouseX, mouseY) && getMaxDescriptionScroll() > 0 && scrolledY != 0.0D) {
			if (scrolledY < 0.0D) {
				descriptionScroll++;
			} else {
				descriptionScroll--;
			}
			clampDescriptionScroll();
			return true;
		}
		return super.mouseScrolled(mouseX, mouseY, scrolledX, scrolledY);
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent mouseButtonEvent, boolean doubleClick) {
		// A press on the thumb keeps its grab offset; a press elsewhere on the track centres the
		// thumb on the mouse by solving the scroll for mouseY minus half the thumb, and keeps that
		// half-height offset for later drags.
		if (isMouseOverScrollbar(mouseButtonEvent.x(), mouseButtonEvent.y()) && getMaxDescriptionScroll() > 0) {
			int thumbTop = getScrollbarThumbTop();
			int thumbHeight = getScrollbarThumbHeight();
			int mouseY = (int) mouseButtonEvent.y();
			if (mouseY >= thumbTop && mouseY <= thumbTop + thumbHeight) {
				draggingDescriptionScrollbar = true;
				descriptionScrollbarDragOffset = mouseY - thumbTop;
			} else {
				descriptionScroll = scrollForMouse(mouseY - thumbHeight / 2);
				draggingDescriptionScrollbar = true;
				descriptionScrollbarDragOffset = thumbHeight / 2;
			}
			clampDescriptionScroll();
			setDragging(true);
			return true;
		}
		return super.mouseClicked(mouseButtonEvent, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent mouseButtonEvent, double deltaX, double deltaY) {
		if (draggingDescriptionScrollbar) {
			// The dragged thumb top is turned back into a line offset with scrollForMouse, then
			// clamped.
			descriptionScroll = scrollForMouse((int) mouseButtonEvent.y() - descriptionScrollbarDragOffset);
			clampDescriptionScroll();
			return true;
		}
		return super.mouseDragged(mouseButtonEvent, deltaX, deltaY);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent mouseButtonEvent) {
		if (draggingDescriptionScrollbar) {
			draggingDescriptionScrollbar = false;
			setDragging(false);
			return true;
		}
		return super.mouseReleased(mouseButtonEvent);
	}

	private void drawField(GuiGraphicsExtractor gg, String label, String value, int x, int y, int width,
			int maxLines) {
		gg.text(font, Component.literal(label), x, y, LABEL_COLOR, false);
		// The label is always drawn; a non-empty value is wrapped 12 px below it.
		if (!value.isEmpty()) {
			drawWrappedValue(gg, value, x, y + 12, width, maxLines, BODY_COLOR);
		}
	}

	private void drawComponentField(GuiGraphicsExtractor gg, String label, Component value, int x, int y, int width,
			int maxLines) {
		gg.text(font, Component.literal(label), x, y, LABEL_COLOR, false);
		drawWrappedComponent(gg, value, x, y + 12, width, maxLines, BODY_COLOR);
	}

	private void drawIdentityField(GuiGraphicsExtractor gg, String label, String playerName, int x, int y, int width,
			int maxLines) {
		gg.text(font, Component.literal(label), x, y, LABEL_COLOR, false);
		if (playerName == null || playerName.isBlank()) {
			return;
		}

		// When a skin resolves, a 10 px face is drawn and the name moves 14 px right (face plus a
		// 4 px gap), narrowing its wrap width, so 104 becomes 90.
		PlayerSkin playerSkin = resolvePlayerSkin(playerName);
		int textX = x;
		int textWidth = width;
		if (playerSkin != null) {
			PlayerFaceExtractor.extractRenderState(gg, playerSkin, x, y + 11, 10);
			textX += 14;
			textWidth -= 14;
		}
		drawWrappedValue(gg, playerName, textX, y + 12, textWidth, maxLines, BODY_COLOR);
	}

	private void drawWrappedValue(GuiGraphicsExtractor gg, String value, int x, int y, int width, int maxLines,
			int color) {
		if (value == null || value.isBlank()) {
			return;
		}
		List<FormattedCharSequence> lines = font.split(Component.literal(value), width);
		drawWrappedLines(gg, lines, x, y, maxLines, color);
	}

	private void drawWrappedComponent(GuiGraphicsExtractor gg, Component value, int x, int y, int width, int maxLines,
			int color) {
		if (value == null || value.getString().isBlank()) {
			return;
		}
		List<FormattedCharSequence> lines = font.split(value, width);
		drawWrappedLines(gg, lines, x, y, maxLines, color);
	}

	private void drawWrappedLines(GuiGraphicsExtractor gg, List<FormattedCharSequence> lines, int x, int y, int maxLines,
			int color) {
		// Lines past maxLines are dropped with no ellipsis, and each line takes 9 px, so Currency
		// with maxLines 2 takes at most 18 px.
		int renderedLines = Math.min(lines.size(), maxLines);
		for (int index = 0; index < renderedLines; index++) {
			gg.text(font, lines.get(index), x, y + index * 9, color, false);
		}
	}

	private void drawVisibleDescriptionLines(GuiGraphicsExtractor gg) {
		// Clamping before indexing keeps descriptionScroll + index inside descriptionLines even
		// after the visible line count changes with the layout.
		clampDescriptionScroll();
		int visibleLineCount = getVisibleDescriptionLineCount();
		// At most the visible count is drawn, and fewer near the end: 10 lines, 3 visible and
		// scroll 8 draw 2.
		int renderedLineCount = Math.min(visibleLineCount, Math.max(0, descriptionLines.size() - descriptionScroll));
		for (int index = 0; index < renderedLineCount; index++) {
			gg.text(font, descriptionLines.get(descriptionScroll + index), DESCRIPTION_TEXT_LEFT,
					getDescriptionTextTop() + index * 9, BODY_COLOR, false);
		}
	}

	private void drawDescriptionScrollbar(GuiGraphicsExtractor gg, int accent, int descriptionBottom) {
		int maxScroll = getMaxDescriptionScroll();
		if (maxScroll <= 0) {
			return;
		}

		int trackTop = getScrollbarTrackTop();
		int trackBottom = getScrollbarTrackBottom();
		int trackHeight = Math.max(1, trackBottom - trackTop);
		int visibleLines = getVisibleDescriptionLineCount();
		// The thumb is sized by the share of lines visible but is at least 12 px: a 70 px track
		// with 8 of 20 lines visible gives 28, while a 26 px track with 3 of 12 visible gives 6,
		// raised to 12.
		int thumbHeight = Math.max(12, trackHeight * visibleLines / Math.max(1, descriptionLines.size()));
		int thumbTop = getScrollbarThumbTop();
		// The track is 2 px wide, and the thumb is 4 px wide with one extra pixel on each side of
		// it.
		gg.fill(leftPos + DESCRIPTION_SCROLLBAR_X, trackTop,
				leftPos + DESCRIPTION_SCROLLBAR_X + 2, trackBottom, 0x559A7A49);
		gg.fill(leftPos + DESCRIPTION_SCROLLBAR_X - 1, thumbTop,
				leftPos + DESCRIPTION_SCROLLBAR_X + 3, thumbTop + thumbHeight, accent);
	}

	private void rebuildDescriptionLines() {
		// The wrap width is 196 px (224 - 28); scroll resets to the top for the new text.
		descriptionLines = this.font.split(Component.literal(menu.view().description()), getDescriptionTextWidth());
		descriptionScroll = 0;
		clampDescriptionScroll();
	}

	/**
	 * Once a decision is armed, this button reads Confirm and sends whichever decision is armed,
	 * so after Decline was armed it sends id 1 and not 0.
	 */
	private void handlePrimaryDecisionButton() {
		if (pendingDecision == null) {
			pendingDecision = PendingDecision.APPROVE;
			refreshDecisionButtons();
			return;
		}

		sendMenuButton(pendingDecision.buttonId());
	}

	/**
	 * With nothing armed this arms DECLINE; when armed, the button reads Back and clears the
	 * pending decision without sending anything.
	 */
	private void handleSecondaryDecisionButton() {
		if (pendingDecision == null) {
			pendingDecision = PendingDecision.DECLINE;
		} else {
			pendingDecision = null;
		}
		refreshDecisionButtons();
	}

	private void refreshDecisionButtons() {
		if (approveButton == null || declineButton == null) {
			return;
		}

		// A pending decision only survives while a submission is still allowed.
		if (!canSubmitDecision()) {
			pendingDecision = null;
		}

		if (pendingDecision == null) {
			approveButton.setMessage(Component.literal("Approve"));
			declineButton.setMessage(Component.literal("Decline"));
			approveButton.active = canSubmitDecision();
			declineButton.active = canSubmitDecision();
			return;
		}

		approveButton.setMessage(Component.literal("Confirm"));
		declineButton.setMessage(Component.literal("Back"));
		// Both stay active while armed, which is reachable only when canSubmitDecision passed just
		// above.
		approveButton.active = true;
		declineButton.active = true;
	}

	/**
	 * Both view flags must hold, and then either the view allows execution or the due time has
	 * been reached.
	 */
	private boolean canSubmitDecision() {
		return menu.view().showDecisionButtons()
				&& menu.view().mainHandMatches()
				&& (menu.view().canExecute() || isDueReached());
	}

	private boolean isDueReached() {
		// A due timestamp of zero or less means no due time, which counts as already reached.
		return menu.view().dueTimestampMillis() <= 0L
				|| System.currentTimeMillis() >= menu.view().dueTimestampMillis();
	}

	private String getDueDisplay() {
		if (menu.view().dueTimestampMillis() <= 0L) {
			return "Now";
		}

		// The countdown is recomputed on every frame, so the shown time keeps moving while the
		// screen is open, and it becomes Now once the due time passes.
		long remainingMillis = menu.view().dueTimestampMillis() - System.currentTimeMillis();
		if (remainingMillis <= 0L) {
			return "Now";
		}
		return "In " + TreasuryService.formatDuration(remainingMillis);
	}

	private int getDescriptionBottom() {
		return menu.view().showDecisionButtons() ? DESCRIPTION_BOX_BOTTOM_WITH_BUTTONS
				: DESCRIPTION_BOX_BOTTOM_NO_BUTTONS;
	}

	private int getDescriptionBoxTop() {
		return menu.view().isReceiptStyle() ? RECEIPT_DESCRIPTION_BOX_TOP : DESCRIPTION_BOX_TOP;
	}

	private int getDescriptionLabelY() {
		return menu.view().isReceiptStyle() ? RECEIPT_DESCRIPTION_LABEL_Y : DESCRIPTION_LABEL_Y;
	}

	private int getDescriptionTextTop() {
		return menu.view().isReceiptStyle() ? RECEIPT_DESCRIPTION_TEXT_TOP : DESCRIPTION_TEXT_TOP;
	}

	private int getDescriptionTextWidth() {
		return DESCRIPTION_TEXT_RIGHT - DESCRIPTION_TEXT_LEFT;
	}

	private int getVisibleDescriptionLineCount() {
		// Four pixels of bottom padding are kept: an order with buttons has 194 - 162 - 4 = 28 px,
		// giving 3 lines, while a receipt with buttons has 194 - 178 - 4 = 12 px, giving 1; at
		// least 1 is always returned.
		int textHeight = getDescriptionBottom() - getDescriptionTextTop() - 4;
		return Math.max(1, textHeight / 9);
	}

	private int getMaxDescriptionScroll() {
		// Zero when everything fits; 10 lines with 3 visible allow offsets 0 to 7.
		return Math.max(0, descriptionLines.size() - getVisibleDescriptionLineCount());
	}

	private void clampDescriptionScroll() {
		descriptionScroll = Math.max(0, Math.min(descriptionScroll, getMaxDescriptionScroll()));
	}

	private boolean isMouseOverScrollbar(double mouseX, double mouseY) {
		if (getMaxDescriptionScroll() <= 0) {
			return false;
		}
		// The hit area is 8 px wide around the 2 px track, and it only exists while scrolling is
		// possible.
		double left = leftPos + DESCRIPTION_SCROLLBAR_X - 3;
		double right = leftPos + DESCRIPTION_SCROLLBAR_X + 5;
		return mouseX >= left && mouseX <= right
				&& mouseY >= getScrollbarTrackTop() && mouseY <= getScrollbarTrackBottom();
	}

	private int getScrollbarTrackTop() {
		return topPos + getDescriptionBoxTop() + 6;
	}

	private int getScrollbarTrackBottom() {
		return topPos + getDescriptionBottom() - 6;
	}

	private int getScrollbarThumbHeight() {
		int trackHeight = Math.max(1, getScrollbarTrackBottom() - getScrollbarTrackTop());
		return Math.max(12, trackHeight * getVisibleDescriptionLineCount()
				/ Math.max(1, descriptionLines.size()));
	}

	/**
	 * The thumb top moves linearly with the scroll: a 70 px track with a 28 px thumb has 42 px of
	 * travel, so offset 6 of 12 puts it 21 px down.
	 */
	private int getScrollbarThumbTop() {
		int trackTop = getScrollbarTrackTop();
		int thumbTravel = Math.max(0, getScrollbarTrackBottom() - trackTop - getScrollbarThumbHeight());
		int maxScroll = getMaxDescriptionScroll();
		return trackTop + (maxScroll == 0 ? 0 : descriptionScroll * thumbTravel / maxScroll);
	}

	/**
	 * This inverts getScrollbarThumbTop: a thumb 21 px down on 42 px of travel with a maximum of
	 * 12 gives 21 * 12 / 42 = 6; a travel floor of 1 avoids division by zero.
	 */
	private int scrollForMouse(int thumbTop) {
		int trackTop = getScrollbarTrackTop();
		int thumbTravel = Math.max(1, getScrollbarTrackBottom() - trackTop - getScrollbarThumbHeight());
		int relativeThumbTop = Math.max(0, Math.min(thumbTravel, thumbTop - trackTop));
		return relativeThumbTop * Math.max(1, getMaxDescriptionScroll()) / thumbTravel;
	}

	private boolean isMouseOverDescription(double mouseX, double mouseY) {
		double left = leftPos + DESCRIPTION_BOX_LEFT;
		double right = leftPos + DESCRIPTION_BOX_RIGHT;
		double top = topPos + getDescriptionBoxTop();
		double bottom = topPos + getDescriptionBottom();
		return mouseX >= left && mouseX <= right && mouseY >= top && mouseY <= bottom;
	}

	private void drawPanel(GuiGraphicsExtractor gg, int left, int top, int right, int bottom, int fillColor,
			int borderColor) {
		gg.fill(left, top, right, bottom, fillColor);
		gg.outline(left, top, right - left, bottom - top, borderColor);
	}

	private PlayerSkin resolvePlayerSkin(String playerName) {
		return TreasuryScreenStyle.resolvePlayerSkin(playerName);
	}

	private int getAccentColor() {
		return getStatusColor(menu.view().status());
	}

	private int getStatusColor(String status) {
		// Matching ignores case, and a null or unknown status falls back to the order accent.
		return switch (status == null ? "" : status.toUpperCase(Locale.ROOT)) {
			case "APPROVED" -> APPROVED_RECEIPT_ACCENT;
			case "DECLINED", "CANCELLED" -> RECEIPT_ACCENT;
			default -> ORDER_ACCENT;
		};
	}

	private String getHeaderTitle(boolean receiptLayout) {
		if (receiptLayout) {
			return "Treasury Receipt";
		}

		// Non-receipt documents read Redemption Claim only for a REDEMPTION order type, in any
		// case; every other type reads Mint Order.
		return "REDEMPTION".equalsIgnoreCase(menu.view().orderType()) ? "Redemption Claim" : "Mint Order";
	}

	private void sendMenuButton(int buttonId) {
		// handleInventoryButtonClick sends the button id for this container to the server; without
		// a game mode the click is dropped.
		if (this.minecraft != null && this.minecraft.gameMode != null) {
			this.minecraft.gameMode.handleInventoryButtonClick(menu.containerId, buttonId);
		}
	}

	private void handleNavigationButton() {
		// Id 2 asks for the return navigation and is kept apart from the decision ids 0 and 1.
		sendMenuButton(2);
	}

	/**
	 * Pairs each armable decision with the menu button id sent on confirm and the prompt shown
	 * while it is armed.
	 */
	private enum PendingDecision {
		APPROVE(0, "Confirm approval?"),
		DECLINE(1, "Confirm decline?");

		private final int buttonId;
		private final String prompt;

		PendingDecision(int buttonId, String prompt) {
			this.buttonId = buttonId;
			this.prompt = prompt;
		}

		private int buttonId() {
			return buttonId;
		}

		private String prompt() {
			return prompt;
		}
	}
}
