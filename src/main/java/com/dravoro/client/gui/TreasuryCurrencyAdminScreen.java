/*
 * Presents one treasury currency for administration across Overview, Officers, Settings and
 * Reserve tabs, plus a delete confirmation page, all read from the menu's view record. Each tab
 * change clears every widget and re-runs init, which rebuilds the widgets (reserve inputs only
 * while the Reserve tab is active), sizes the frame for the new tab and then lets refreshAll hide
 * or disable whatever the tab and the viewer's rights rule out. Edits stay local until a button
 * sends a payload through ClientPlayNetworking, or a numbered menu button for navigation. Server
 * answers arrive through handleTreasuryFeedback into a shared feedback state that the tab drawers
 * print. Typed field text is carried across rebuilds by switchTab, while selection, permission
 * edits and holder toggles live in fields that init leaves alone.
 */
package com.dravoro.client.gui;

import com.dravoro.client.gui.PlayerNameSuggestions.PlayerSuggestion;
import com.dravoro.gui.PlayerProfile;
import com.dravoro.gui.TextUtil;
import com.dravoro.gui.TreasuryAdminViews.CurrencyStatsView;
import com.dravoro.gui.TreasuryAdminViews.OfficerSummary;
import com.dravoro.gui.menu.TreasuryCurrencyAdminMenu;
import com.dravoro.item.CurrencyItemData;
import com.dravoro.network.AdjustReservePayload;
import com.dravoro.network.DeleteCurrencyPayload;
import com.dravoro.network.RedeemCurrencyPayload;
import com.dravoro.network.SaveCurrencySettingsPayload;
import com.dravoro.network.TransferCurrencyOwnershipPayload;
import com.dravoro.network.UpdateOfficerGrantPayload;
import com.dravoro.registry.ModItems;
import com.dravoro.service.TreasuryService;
import com.dravoro.storage.CurrencyPermission;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

public final class TreasuryCurrencyAdminScreen extends TreasuryFullPageScreen<TreasuryCurrencyAdminMenu>
    implements TreasuryFeedbackScreen {
	/**
	 * Text colours for the tab drawers, in ARGB form with alpha in the top byte.
	 */
	private static final int HEADER_TITLE_COLOR = 0xFFFFF3C4;
	private static final int HEADER_SUBTITLE_COLOR = 0xFFD8D0B8;
	private static final int SECTION_COLOR = 0xFFFFD26A;
	private static final int BODY_COLOR = 0xFFF4F0E2;
	private static final int MUTED_COLOR = 0xFFA49B89;
	private static final int LABEL_COLOR = 0xFFC9C0AD;
	/**
	 * Officer rows per page; it sizes the row button pool and is the page size in
	 * officerTotalPages, selectOfficer and the draw loops, so changing it changes all of them
	 * together.
	 */
	private static final int VISIBLE_OFFICER_COUNT = 5;
	/**
	 * Lower bound on the dropdown width for both player-name suggestion lists; the field width
	 * plus 4 is used when that is larger.
	 */
	private static final int OFFICER_SEARCH_DROPDOWN_MIN_WIDTH = 220;
	/**
	 * Cap on entries shown by both the officer and the owner suggestion lists.
	 */
	private static final int MAX_OFFICER_SUGGESTIONS = 5;
	/**
	 * Width of the holder Redeem and Mint ON/OFF toggles.
	 */
	private static final int TOGGLE_WIDTH = 54;

	/**
	 * Fixed pool of row buttons for the visible officer page; row i maps to officer officerPage *
	 * VISIBLE_OFFICER_COUNT + i, and refreshOfficerControls relabels the rows instead of
	 * rebuilding them.
	 */
	private final List<Button> officerRowButtons = new ArrayList<>();
    /**
     * One toggle per enum constant; MANAGE_RESERVES has no entry for currencies that are not
     * resource-backed, so every lookup must allow null.
     */
    private final EnumMap<CurrencyPermission, Button> permissionButtons = new EnumMap<>(CurrencyPermission.class);
    /**
     * Holds the current message and which field is flagged; filled by handleTreasuryFeedback or
     * local checks, and cleared on tab change and before each send.
     */
    private final TreasuryFeedbackState feedback = new TreasuryFeedbackState();

    private Button backButton;
    private Button overviewTabButton;
    private Button officersTabButton;
    private Button settingsTabButton;
	private Button reserveTabButton;
    private Button mintDeskButton;
    private Button ledgerButton;
	private Button deleteCurrencyButton;
	private Button cancelDeleteButton;
	private Button confirmDeleteButton;

	/**
	 * Reserve widgets are created only while the Reserve tab is active, so they are null until
	 * that tab is first opened; afterwards they keep the last instances, which
	 * refreshReserveControls hides on other tabs.
	 */
	private EditBox reserveAmountField;
	private Button reserveDepositButton;
	private Button reserveWithdrawButton;
	private Button reserveRedeemButton;

	private EditBox officerNameField;
    private Button newOfficerButton;
    private Button saveOfficerButton;
    private Button removeOfficerButton;
    private Button previousOfficerPageButton;
    private Button nextOfficerPageButton;

    private EditBox backingItemField;
    private EditBox backingAmountField;
    private Button holderRedeemButton;
    private Button holderMintButton;
	private Button saveSettingsButton;
	private EditBox ownerNameField;
	private Button transferOwnerButton;

	/**
	 * Starts on Overview and persists across the rebuilds that switchTab triggers.
	 */
	private ActiveTab activeTab = ActiveTab.OVERVIEW;
	/**
	 * Frame height for the current tab, from calculateRequiredHeight; it drives topPos, the frame
	 * and panel sizes, and the feedback and danger rows.
	 */
	private int activeHeight = 360;
	/**
	 * Zero-based page of the officer list, kept within 0 to officerTotalPages() - 1 by
	 * changeOfficerPage.
	 */
	private int officerPage = 0;
	/**
	 * UUID text of the officer being edited; empty means a new grant, and selectedOfficer resolves
	 * it against the current officer list.
	 */
	private String selectedOfficerUuidText = "";
	/**
	 * Working permission set for the grant being edited; toggles change it in place and it is only
	 * sent when the grant is saved.
	 */
	private EnumSet<CurrencyPermission> editingPermissions = CurrencyPermission.none();
	/**
	 * Unsaved holder exchange toggles, seeded from the view in the constructor and sent by
	 * submitSettings; init does not reset them, so they survive tab switches.
	 */
	private boolean holderRedeemEnabled;
	private boolean holderMintEnabled;
	/**
	 * Set by the first Transfer click so that the second click sends; cleared on tab change and
	 * whenever the owner name changes.
	 */
	private boolean transferConfirmationPending;
	/**
	 * Re-entry guard: setting the ratio field fires its responder, which would call
	 * enforceBackingAmountLimit again.
	 */
	private boolean updatingBackingAmountField;
	/**
	 * Dropdown helpers built in init for the asset, officer and owner fields; they are null until
	 * then, which every caller checks.
	 */
	private BackingAssetSuggestions backingAssetSuggestions;
	private PlayerNameSuggestions officerSuggestions;
	private PlayerNameSuggestions ownerSuggestions;

    public TreasuryCurrencyAdminScreen(
        TreasuryCurrencyAdminMenu menu,
        Inventory inventory,
        Component title
    ) {
        // A fixed 500 by 360 size is passed up; init then uses a per-tab height in activeHeight
        // for layout.
        super(menu, inventory, title, 500, 360);
        this.holderRedeemEnabled = menu.view().holderRedeemEnabled();
        this.holderMintEnabled = menu.view().holderMintEnabled();
    }

    @Override
    protected void init() {
		// The height must be known before any widget is placed, since feedbackY and
		// settingsDangerButtonY derive from it.
		this.activeHeight = this.calculateRequiredHeight();
        super.init();
		// topPos is recomputed after super.init to centre the per-tab height; a 480-high window on
		// the Overview tab gives (480 - 320) / 2 = 80.
		this.topPos = (this.height - this.activeHeight) / 2;
        // Known players, officers and the creator are registered with OfflinePlayerCache so their
        // name and UUID pairs are there when the draw code asks it for skins.
        for (PlayerProfile knownPlayer : this.menu.view().knownPlayers()) {
            OfflinePlayerCache.register(knownPlayer.name(), knownPlayer.uuid());
        }
        // Officers and a creator with blank UUID text are skipped, since UUID.fromString throws on
        // text it cannot parse.
        for (OfficerSummary officer : this.menu.view().officers()) {
            if (officer.playerUuidText() != null && !officer.playerUuidText().isBlank()) {
                OfflinePlayerCache.register(officer.playerName(), UUID.fromString(officer.playerUuidText()));
            }
        }
        if (this.menu.view().creatorUuid() != null && !this.menu.view().creatorUuid().isBlank()) {
            OfflinePlayerCache.register(this.menu.view().creatorName(), UUID.fromString(this.menu.view().creatorUuid()));
        }
        // init runs again on every tab switch after clearWidgets, so both collections are emptied
        // here, or stale buttons from the previous build would pile up.
        this.officerRowButtons.clear();
        this.permissionButtons.clear();

		// Button ids 0, 1 and 2 go to the open menu through sendMenuButton for back, Mint Desk and
		// Ledger.
		this.backButton = this.addRenderableWidget(
				Button.builder(Component.literal("<"), button -> this.sendMenuButton(0))
						.bounds(this.leftPos + 16, this.topPos + 15, 14, 14)
						.build()
		);
		// Tabs share one row at y 48; if imageWidth is 500 (content 452 wide), four tabs are each
		// (452 - 12) / 4 = 110 wide and tabX(1) is 24 + 114 = 138.
		this.overviewTabButton = this.addRenderableWidget(
            Button.builder(Component.literal("Overview"), button -> this.switchTab(ActiveTab.OVERVIEW))
                .bounds(this.leftPos + this.tabX(0), this.topPos + 48, this.tabButtonWidth(), 18)
                .build()
        );
		this.officersTabButton = this.addRenderableWidget(
            Button.builder(Component.literal("Officers"), button -> this.switchTab(ActiveTab.OFFICERS))
                .bounds(this.leftPos + this.tabX(1), this.topPos + 48, this.tabButtonWidth(), 18)
                .build()
        );
		this.settingsTabButton = this.addRenderableWidget(
            Button.builder(Component.literal("Settings"), button -> this.switchTab(ActiveTab.SETTINGS))
                .bounds(this.leftPos + this.tabX(2), this.topPos + 48, this.tabButtonWidth(), 18)
                .build()
        );
		// The Reserve tab button is always built; tabButtonWidth counts it only when
		// canManageReserves is true, and refreshAll hides it otherwise.
		this.reserveTabButton = this.addRenderableWidget(
				Button.builder(Component.literal("Reserve"), button -> this.switchTab(ActiveTab.RESERVE))
						.bounds(this.leftPos + this.tabX(3), this.topPos + 48, this.tabButtonWidth(), 18)
						.build()
		);
        this.mintDeskButton = this.addRenderableWidget(
            Button.builder(Component.literal("Mint Desk"), button -> this.sendMenuButton(1))
                .bounds(this.leftPos + this.contentLeft(), this.topPos + this.overviewActionY(), 132, 20)
                .build()
        );
        this.ledgerButton = this.addRenderableWidget(
            Button.builder(Component.literal("Ledger"), button -> this.sendMenuButton(2))
                .bounds(this.leftPos + this.contentLeft() + 140, this.topPos + this.overviewActionY(), 118, 20)
                .build()
        );
		// Right-aligned in the Settings danger row, which sits 34 above the bottom of the frame.
		this.deleteCurrencyButton = this.addRenderableWidget(
				Button.builder(Component.literal("Delete Currency"), button -> this.handleDeleteCurrency())
						.bounds(this.leftPos + this.contentRight() - 148, this.topPos + this.settingsDangerButtonY(), 148, 20)
						.build()
		);
			// Both confirmation buttons share a row 110 below the confirmation panel top, at 220;
			// they exist on every tab, but refreshAll shows them only on DELETE_CONFIRM.
			int deleteConfirmButtonY = this.deleteConfirmPanelTop() + 110;
			// Cancel returns to Settings through switchTab, which also rebuilds all widgets.
			this.cancelDeleteButton = this.addRenderableWidget(
					Button.builder(Component.literal("Cancel"), button -> this.switchTab(ActiveTab.SETTINGS))
							.bounds(this.leftPos + this.deleteConfirmPanelLeft() + 28, this.topPos + deleteConfirmButtonY, 132, 20)
							.build()
			);
			// DangerButton changes only the look; the press still goes through the permission
			// check in confirmDeleteCurrency.
			this.confirmDeleteButton = this.addRenderableWidget(
				new DangerButton(
					this.leftPos + this.deleteConfirmPanelRight() - 180,
					this.topPos + deleteConfirmButtonY,
					152,
					20,
					Component.literal("Delete Permanently"),
					button -> this.confirmDeleteCurrency()
				)
			);

		// The field starts 20 right of the edit column to leave room for the face preview drawn at
		// getX() - 20, and is 92 + 20 narrower so New Officer fits beside it; a 220-wide edit
		// column gives 108. Names are capped at 16 characters.
		this.officerNameField = this.addTextField(this.leftPos + this.officerEditLeft() + 20, this.topPos + 124, this.officerEditWidth() - 92 - 20, 18, 16, "Username");
		// Each edit drops the officer error flag, refilters the dropdown and re-evaluates whether
		// Save Grant is allowed.
		this.officerNameField.setResponder(value -> {
			this.feedback.clearField("officer");
			this.updateOfficerSuggestions();
			this.refreshOfficerControls();
		});
        // New Officer sits at the right edge of the name row, 82 wide.
        this.newOfficerButton = this.addRenderableWidget(
            Button.builder(Component.literal("New Officer"), button -> this.startNewOfficer())
                .bounds(this.leftPos + this.contentRight() - 82, this.topPos + 124, 82, 20)
                .build()
        );

		// Save and Remove split the edit column with an 8 gap and are at least 92 each; a 220-wide
		// column gives (220 - 8) / 2 = 106.
		int officerActionButtonWidth = Math.max(92, (this.officerEditWidth() - 8) / 2);
		this.saveOfficerButton = this.addRenderableWidget(
            Button.builder(Component.literal("Save Grant"), button -> this.submitOfficerUpdate())
			.bounds(this.leftPos + this.officerEditLeft(), this.topPos + 148, officerActionButtonWidth, 20)
                .build()
        );
        this.removeOfficerButton = this.addRenderableWidget(
            Button.builder(Component.literal("Remove Grant"), button -> this.removeSelectedOfficer())
			.bounds(this.leftPos + this.officerEditLeft() + officerActionButtonWidth + 8, this.topPos + 148, officerActionButtonWidth, 20)
                .build()
        );
        // The page arrows are 76 apart so the page counter fits between them at x + 32.
        this.previousOfficerPageButton = this.addRenderableWidget(
            Button.builder(Component.literal("<"), button -> this.changeOfficerPage(-1))
                .bounds(this.leftPos + this.contentLeft(), this.topPos + this.officerPageY(), 24, 18)
                .build()
        );
        this.nextOfficerPageButton = this.addRenderableWidget(
            Button.builder(Component.literal(">"), button -> this.changeOfficerPage(1))
                .bounds(this.leftPos + this.contentLeft() + 76, this.topPos + this.officerPageY(), 24, 18)
                .build()
        );

        // Row buttons are built on every tab and hidden by refreshOfficerControls; relativeIndex
        // is a per-iteration copy so each lambda captures its own row.
        for (int index = 0; index < VISIBLE_OFFICER_COUNT; index++) {
            int relativeIndex = index;
            this.officerRowButtons.add(
                this.addRenderableWidget(
                    Button.builder(Component.empty(), button -> this.selectOfficer(relativeIndex))
                        .bounds(this.leftPos + this.contentLeft(), this.topPos + 96 + index * 16, this.officerListWidth(), 15)
                        .build()
                )
            );
        }
				// Permission toggles fill a two-column grid with rows 18 apart from
				// permissionsTop; permissionIndex counts only placed buttons, so skipping
				// MANAGE_RESERVES leaves no gap. With 222-wide buttons, placed index 3 lands in
				// column 1, row 1, at x 24 + 230 and y 210 + 18.
				int permissionIndex = 0;
				for (CurrencyPermission permission : CurrencyPermission.values()) {
					if (permission == CurrencyPermission.MANAGE_RESERVES && !this.menu.view().resourceBacked()) {
						continue;
					}
					CurrencyPermission currentPermission = permission;
					int column = permissionIndex % 2;
					int row = permissionIndex / 2;
            Button button = this.addRenderableWidget(
						Button.builder(Component.empty(), ignored -> this.togglePermission(currentPermission))
					.bounds(this.leftPos + this.contentLeft() + column * (this.permissionButtonWidth() + 8), this.topPos + this.permissionsTop() + row * 18, this.permissionButtonWidth(), 16)
                    .build()
            );
            this.permissionButtons.put(permission, button);
					permissionIndex++;
			}

			// Picking a suggestion clears the officer error, drops focus from the field and
			// re-evaluates the officer controls.
			this.officerSuggestions = new PlayerNameSuggestions(
				this.officerNameField,
				Math.max(OFFICER_SEARCH_DROPDOWN_MIN_WIDTH, this.officerNameField.getWidth() + 4),
				this.menu.view().knownPlayers(),
				MAX_OFFICER_SUGGESTIONS,
				() -> {
					this.feedback.clearField("officer");
					this.clearFocus();
					this.refreshOfficerControls();
				}
			);

			// The ratio field takes a quarter of the content width, clamped to 82 to 120 (452 / 4
			// = 113), and the asset field fills the rest after a 12 gap and the 20-wide preview
			// slot: 452 - 113 - 32 = 307.
			int settingsActionButtonWidth = 132;
			int backingRatioWidth = Math.min(120, Math.max(82, this.contentWidth() / 4));
			this.backingItemField = this.addTextField(this.leftPos + this.contentLeft() + 20, this.topPos + this.settingsBackingFieldY(), this.contentWidth() - backingRatioWidth - 12 - 20, 18, 96, "Backing Asset");
			// The stored value is set before the responder is attached, so this initial fill does
			// not run the responder; later setValue calls, such as those in switchTab, do.
			this.backingItemField.setValue(this.menu.view().backingItemId());
			// Changing the asset clears both backing errors and re-clamps the ratio, because the
			// ratio ceiling is looked up from the asset text.
			this.backingItemField.setResponder(value -> {
				this.feedback.clearField("backing_item");
				this.feedback.clearField("backing_amount");
				this.enforceBackingAmountLimit();
				this.updateBackingAssetSuggestions();
				this.refreshSettingsControls();
			});
			// Ratio text is capped at 8 characters and seeded from the stored amount per unit.
			this.backingAmountField = this.addTextField(this.leftPos + this.contentRight() - backingRatioWidth, this.topPos + this.settingsBackingFieldY(), backingRatioWidth, 18, 8, "Backing Ratio");
        this.backingAmountField.setValue(Integer.toString(this.menu.view().backingAmountPerUnit()));
		// Ratio edits are clamped at once to the current ceiling; the clamp calls setValue, which
		// re-enters this responder and is stopped by updatingBackingAmountField.
		this.backingAmountField.setResponder(value -> {
			this.feedback.clearField("backing_amount");
			this.enforceBackingAmountLimit();
			this.refreshSettingsControls();
		});
        // The toggles only flip the local flag and relabel; nothing is sent until Save Settings.
        this.holderRedeemButton = this.addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                this.holderRedeemEnabled = !this.holderRedeemEnabled;
				this.refreshSettingsControls();
            }).bounds(this.leftPos + this.contentLeft() + 72, this.topPos + this.settingsHolderRowY(), TOGGLE_WIDTH, 20).build()
        );
        this.holderMintButton = this.addRenderableWidget(
            Button.builder(Component.empty(), button -> {
                this.holderMintEnabled = !this.holderMintEnabled;
				this.refreshSettingsControls();
            }).bounds(this.leftPos + this.contentLeft() + 180, this.topPos + this.settingsHolderRowY(), TOGGLE_WIDTH, 20).build()
        );
        // Save Settings sits at the top right of the backing panel, 10 below its top.
        this.saveSettingsButton = this.addRenderableWidget(
            Button.builder(Component.literal("Save Settings"), button -> this.submitSettings())
				.bounds(this.leftPos + this.contentRight() - settingsActionButtonWidth, this.topPos + this.settingsBackingPanelTop() + 10, settingsActionButtonWidth, 20)
                .build()
        );
		// Choosing a backing asset suggestion runs the same clearing and clamping as typing into
		// the asset field.
		this.backingAssetSuggestions = new BackingAssetSuggestions(this.backingItemField, () -> {
			this.feedback.clearField("backing_item");
			this.feedback.clearField("backing_amount");
			this.enforceBackingAmountLimit();
			this.refreshSettingsControls();
		});
			// The owner field leaves 32 for the preview slot and gap beside the 136-wide Transfer
			// button: 452 - 136 - 32 = 284.
			int transferButtonWidth = 136;
			this.ownerNameField = this.addTextField(this.leftPos + this.contentLeft() + 20, this.topPos + this.settingsTransferFieldY(), this.contentWidth() - transferButtonWidth - 32, 18, 16, "New Owner");
			// Any change to the target name disarms a pending transfer, so a confirmation always
			// applies to the name currently shown.
			this.ownerNameField.setResponder(value -> {
				this.transferConfirmationPending = false;
				this.feedback.clearField("owner");
				this.updateOwnerSuggestions();
				this.refreshSettingsControls();
			});
			// Transfer is right-aligned on the owner row.
			this.transferOwnerButton = this.addRenderableWidget(
					Button.builder(Component.literal("Transfer"), button -> this.handleTransferOwnership())
							.bounds(this.leftPos + this.contentRight() - transferButtonWidth, this.topPos + this.settingsTransferFieldY(), transferButtonWidth, 20)
							.build()
			);
			// Picking a suggested owner also disarms a pending transfer before refreshing.
			this.ownerSuggestions = new PlayerNameSuggestions(
				this.ownerNameField,
				Math.max(OFFICER_SEARCH_DROPDOWN_MIN_WIDTH, this.ownerNameField.getWidth() + 4),
				this.menu.view().knownPlayers(),
				MAX_OFFICER_SUGGESTIONS,
				() -> {
					this.transferConfirmationPending = false;
					this.feedback.clearField("owner");
					this.clearFocus();
					this.refreshSettingsControls();
				}
			);

			// Reserve inputs exist only on the Reserve tab: the left column holds the amount field
			// with Deposit and Withdraw, the right column Redeem. Content 452 wide gives columns
			// of 216, buttons of (216 - 8) / 2 = 104 and a right column at x 260.
			if (this.activeTab == ActiveTab.RESERVE) {
				int columnWidth = (this.contentWidth() - 20) / 2;
				int rightColX = this.contentLeft() + columnWidth + 20;
				
				this.reserveAmountField = this.addTextField(this.leftPos + this.contentLeft(), this.topPos + 216, columnWidth, 18, 8, "Amount");
				this.reserveAmountField.setResponder(value -> {
					this.feedback.clearField("amount");
					this.refreshReserveControls();
				});

				int btnWidth = (columnWidth - 8) / 2;
				this.reserveDepositButton = this.addRenderableWidget(
						Button.builder(Component.literal("Deposit"), button -> this.submitReserveAdjust(true))
								.bounds(this.leftPos + this.contentLeft(), this.topPos + 244, btnWidth, 20)
								.build()
				);
				this.reserveWithdrawButton = this.addRenderableWidget(
						Button.builder(Component.literal("Withdraw"), button -> this.submitReserveAdjust(false))
								.bounds(this.leftPos + this.contentLeft() + btnWidth + 8, this.topPos + 244, btnWidth, 20)
								.build()
				);
				this.reserveRedeemButton = this.addRenderableWidget(
						Button.builder(Component.literal("Redeem"), button -> this.submitRedeem())
								.bounds(this.leftPos + rightColX, this.topPos + 244, columnWidth, 20)
								.build()
				);
			}

			// The ratio is clamped once against the ceiling of the initial asset, then every
			// widget's visibility and enablement is set; refreshAll dereferences the other
			// widgets, so it must run after all are built.
			this.enforceBackingAmountLimit();
			this.refreshAll();
	}

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		// Everything here is in absolute screen coordinates, so leftPos and topPos are added; the
		// frame and main panel follow activeHeight.
		this.extractTransparentBackground(graphics);
			TreasuryScreenStyle.drawFrame(graphics, this.leftPos, this.topPos, this.imageWidth, this.activeHeight);
			TreasuryScreenStyle.drawHeaderRule(graphics, this.leftPos + 14, this.topPos + 40, this.imageWidth - 28);
			TreasuryScreenStyle.drawPanel(graphics, this.leftPos + 16, this.topPos + 72, this.leftPos + this.imageWidth - 16, this.topPos + this.activeHeight - 10);

		// Officers backdrop: the edit column panel, the name field box flagged on officer errors,
		// and the 16-pixel preview slot left of the field.
		if (this.activeTab == ActiveTab.OFFICERS) {
			TreasuryScreenStyle.drawAltPanel(graphics, this.leftPos + this.officerEditLeft() - 4, this.topPos + 108, this.leftPos + this.contentRight(), this.topPos + 172);
			TreasuryScreenStyle.drawFieldBox(graphics, this.officerNameField, this.feedback.isFieldError("officer"));
				int previewLeft = this.officerNameField.getX() - 20;
				int previewTop = this.officerNameField.getY() - 3 + 2;
				TreasuryScreenStyle.drawInputPreviewBox(graphics, previewLeft, previewTop, 16, TreasuryScreenStyle.FIELD_BORDER);
			// Faces for visible rows use the same page arithmetic as refreshOfficerControls; a
			// selected row's face shifts 10 right to follow its "> " prefix.
			int pageStart = this.officerPage * VISIBLE_OFFICER_COUNT;
			for (int index = 0; index < this.officerRowButtons.size(); index++) {
				int absoluteIndex = pageStart + index;
				if (absoluteIndex >= this.menu.view().officers().size()) {
					break;
				}
				Button rowButton = this.officerRowButtons.get(index);
				if (!rowButton.visible) {
					continue;
				}
				OfficerSummary summary = this.menu.view().officers().get(absoluteIndex);
				PlayerSkin skin = OfflinePlayerCache.getSkin(summary.playerName(), summary.playerUuidText());
				if (skin != null) {
					int prefixOffset = summary.playerUuidText().equals(this.selectedOfficerUuidText) ? 10 : 0;
					PlayerFaceExtractor.extractRenderState(graphics, skin, rowButton.getX() + 6 + prefixOffset, rowButton.getY() + 3, 10);
				}
			}
			// The selected officer's face goes beside the Selected Grant heading, and an exact
			// suggestion match shows its face in the preview slot.
			OfficerSummary selected = this.selectedOfficer();
			if (selected != null) {
				PlayerSkin skin = OfflinePlayerCache.getSkin(selected.playerName(), selected.playerUuidText());
				if (skin != null) {
					PlayerFaceExtractor.extractRenderState(graphics, skin, this.leftPos + this.officerEditLeft(), this.topPos + 93, 10);
				}
			}
			PlayerSuggestion matchedPlayer = this.officerSuggestions == null ? null : this.officerSuggestions.exactMatch();
			if (matchedPlayer != null) {
				PlayerFaceExtractor.extractRenderState(graphics, matchedPlayer.skin(), previewLeft + 1, previewTop + 1, 14);
			}
		} else if (this.activeTab == ActiveTab.SETTINGS) {
				// The backing and ownership panels appear only for resource-backed currencies or
				// viewers who may grant administrative permissions, matching the widgets
				// refreshSettingsControls shows.
				if (this.menu.view().resourceBacked()) {
					TreasuryScreenStyle.drawAltPanel(graphics, this.leftPos + this.contentLeft() - 6, this.topPos + this.settingsBackingPanelTop(), this.leftPos + this.contentRight() + 6, this.topPos + this.settingsBackingPanelBottom());
				}
				if (this.menu.view().canGrantAdministrativePermissions()) {
					TreasuryScreenStyle.drawAltPanel(graphics, this.leftPos + this.contentLeft() - 6, this.topPos + this.settingsOwnershipPanelTop(), this.leftPos + this.contentRight() + 6, this.topPos + this.settingsOwnershipPanelBottom());
				}
				if (this.menu.view().resourceBacked()) {
					TreasuryScreenStyle.drawFieldBox(graphics, this.backingItemField, this.feedback.isFieldError("backing_item"));
					TreasuryScreenStyle.drawFieldBox(graphics, this.backingAmountField, this.feedback.isFieldError("backing_amount"));
					int previewLeft = this.backingItemField.getX() - 20;
					int previewTop = this.backingItemField.getY() - 3 + 2;
					TreasuryScreenStyle.drawInputPreviewBox(graphics, previewLeft, previewTop, 16, TreasuryScreenStyle.FIELD_BORDER);
					// The preview resolves whatever is typed, so it follows the field live; an
					// empty stack leaves the slot blank.
					ItemStack stack = TreasuryScreenStyle.resolveBackingAsset(this.backingItemField.getValue());
					if (!stack.isEmpty()) {
						graphics.item(stack, previewLeft, previewTop - 1);
					}
				}
				if (this.menu.view().canGrantAdministrativePermissions()) {
					TreasuryScreenStyle.drawFieldBox(graphics, this.ownerNameField, this.feedback.isFieldError("owner"));
					int previewLeft = this.ownerNameField.getX() - 20;
					int previewTop = this.ownerNameField.getY() - 3 + 2;
					TreasuryScreenStyle.drawInputPreviewBox(graphics, previewLeft, previewTop, 16, TreasuryScreenStyle.FIELD_BORDER);
					PlayerSuggestion selectedOwner = this.ownerSuggestions == null ? null : this.ownerSuggestions.exactMatch();
					if (selectedOwner != null) {
						PlayerFaceExtractor.extractRenderState(graphics, selectedOwner.skin(), previewLeft + 1, previewTop + 1, 14);
					}
				}
			} else if (this.activeTab == ActiveTab.DELETE_CONFIRM) {
				// The confirmation page draws its own tinted panel over the main one.
				TreasuryScreenStyle.drawPanel(graphics, this.leftPos + this.deleteConfirmPanelLeft(), this.topPos + this.deleteConfirmPanelTop(), this.leftPos + this.deleteConfirmPanelRight(), this.topPos + this.deleteConfirmPanelBottom(), 0xF0381717);
			} else if (this.activeTab == ActiveTab.OVERVIEW) {
				// Overview icons line up with label rows in drawOverview: the creator face beside
				// Owner and the backing item beside Backing.
				String creatorName = this.menu.view().creatorName();
				PlayerSkin creatorSkin = OfflinePlayerCache.getSkin(creatorName, this.menu.view().creatorUuid());
				if (creatorSkin != null) {
					PlayerFaceExtractor.extractRenderState(graphics, creatorSkin, this.leftPos + this.contentLeft(), this.topPos + 137, 10);
				}
				
				ItemStack backingStack = TreasuryScreenStyle.resolveBackingAsset(this.menu.view().backingItemId());
				if (!backingStack.isEmpty()) {
					graphics.item(backingStack, this.leftPos + this.contentLeft(), this.topPos + 164);
				}
			} else if (this.activeTab == ActiveTab.RESERVE) {
				if (this.menu.view().resourceBacked()) {
					ItemStack backingStack = TreasuryScreenStyle.resolveBackingAsset(this.menu.view().backingItemId());
					if (!backingStack.isEmpty()) {
						graphics.item(backingStack, this.leftPos + this.contentLeft(), this.topPos + 182);
					}
				}
				
				// A one-unit stack of this currency is built each frame only to draw its icon
				// beside the held amount.
				ItemStack currencyStack = new ItemStack(ModItems.CURRENCY);
				CurrencyItemData.writeCurrencyData(currencyStack, this.menu.view().currencyId(), 1L);
				graphics.item(currencyStack, this.leftPos + this.contentLeft() + ((this.contentWidth() - 20) / 2) + 20, this.topPos + 104);
				// The amount field box is drawn only once the field exists, that is after the
				// Reserve tab has been built.
				if (this.reserveAmountField != null) {
					TreasuryScreenStyle.drawFieldBox(graphics, this.reserveAmountField, this.feedback.isFieldError("amount"));
				}
			}
		}

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
			// Labels are drawn relative to the frame origin, which is why drawSettings subtracts
			// leftPos from a widget's absolute x.
			graphics.text(
				this.font,
				TextUtil.currencyNameWithSuffix(this.menu.view().displayName(), " Admin"),
            38,
            18,
				HEADER_TITLE_COLOR,
            false
        );
        // The subtitle joins the id and backing type, trimmed with an ellipsis to 84 less than the
        // frame width.
        graphics.text(
            this.font,
            Component.literal(
                this.trimToWidth(
                    this.menu.view().currencyId() + "  " + this.menu.view().backingTypeLabel(),
                    this.imageWidth - 84
                )
            ),
            38,
            30,
				HEADER_SUBTITLE_COLOR,
            false
        );

        // Exactly one tab body is drawn per frame.
        switch (this.activeTab) {
            case OVERVIEW -> this.drawOverview(graphics);
            case OFFICERS -> this.drawOfficers(graphics, mouseX, mouseY);
            case SETTINGS -> this.drawSettings(graphics);
				case RESERVE -> this.drawReserve(graphics);
				case DELETE_CONFIRM -> this.drawDeleteConfirmation(graphics);
				}
			// Dropdowns draw after the tab body so they cover it; each is drawn only on the tab,
			// and under the same condition, where its field is shown.
			if (this.backingAssetSuggestions != null
					&& this.activeTab == ActiveTab.SETTINGS
					&& this.menu.view().resourceBacked()) {
				this.backingAssetSuggestions.extract(graphics, this.font, mouseX, mouseY, this.leftPos, this.topPos);
			}
			if (this.ownerSuggestions != null
					&& this.activeTab == ActiveTab.SETTINGS
					&& this.menu.view().canGrantAdministrativePermissions()) {
				this.ownerSuggestions.extract(graphics, this.font, mouseX, mouseY, this.leftPos, this.topPos);
			}
			if (this.officerSuggestions != null && this.activeTab == ActiveTab.OFFICERS) {
				this.officerSuggestions.extract(graphics, this.font, mouseX, mouseY, this.leftPos, this.topPos);
			}
		}

		@Override
		public boolean keyPressed(KeyEvent keyEvent) {
			// The dropdown of the current tab sees keys first, so a key it handles is consumed
			// before the focused field or the screen gets it.
			if (this.activeTab == ActiveTab.OFFICERS
					&& this.officerSuggestions != null
					&& this.officerSuggestions.handleKey(keyEvent)) {
				return true;
			}
			if (this.activeTab == ActiveTab.SETTINGS
					&& this.ownerSuggestions != null
					&& this.ownerSuggestions.handleKey(keyEvent)) {
				return true;
			}
			if (this.activeTab == ActiveTab.SETTINGS
					&& this.menu.view().resourceBacked()
					&& this.backingAssetSuggestions != null
					&& this.backingAssetSuggestions.handleKey(keyEvent)) {
				return true;
			}
			// For the inventory key the result comes only from
			// shouldConsumeInventoryKeyForFocusedField and super is skipped, so the key never
			// reaches the container screen's own handling.
			if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
				return this.shouldConsumeInventoryKeyForFocusedField(keyEvent);
			}
			return super.keyPressed(keyEvent);
		}

		@Override
		public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
			// Scrolling goes to the current tab's dropdown before the screen.
			if (this.activeTab == ActiveTab.OFFICERS && this.officerSuggestions != null) {
				if (this.officerSuggestions.mouseScrolled(mouseX, mouseY, verticalAmount)) {
					return true;
				}
			}
			if (this.activeTab == ActiveTab.SETTINGS && this.ownerSuggestions != null) {
				if (this.ownerSuggestions.mouseScrolled(mouseX, mouseY, verticalAmount)) {
					return true;
				}
			}
			if (this.activeTab == ActiveTab.SETTINGS && this.menu.view().resourceBacked() && this.backingAssetSuggestions != null) {
				if (this.backingAssetSuggestions.mouseScrolled(mouseX, mouseY, verticalAmount)) {
					return true;
				}
			}
			return super.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount);
		}

		@Override
		public boolean mouseClicked(MouseButtonEvent mouseEvent, boolean doubleClick) {
			// Clicks go to the visible dropdowns first. When the backing dropdown's scrollbar is
			// grabbed the screen is marked dragging, so drag events keep coming to mouseDragged
			// until mouseReleased clears it.
			if (this.activeTab == ActiveTab.OFFICERS && this.officerSuggestions != null) {
				if (this.officerSuggestions.mouseClicked(mouseEvent)) {
					return true;
				}
			}
			if (this.activeTab == ActiveTab.SETTINGS && this.ownerSuggestions != null) {
				if (this.ownerSuggestions.mouseClicked(mouseEvent)) {
					return true;
				}
			}
			if (this.activeTab == ActiveTab.SETTINGS && this.menu.view().resourceBacked() && this.backingAssetSuggestions != null) {
				if (this.backingAssetSuggestions.mouseClicked(mouseEvent)) {
					if (this.backingAssetSuggestions.isDraggingScrollbar()) {
						this.setDragging(true);
					}
					return true;
				}
			}
			return super.mouseClicked(mouseEvent, doubleClick);
		}

		@Override
		public boolean mouseDragged(MouseButtonEvent mouseEvent, double dragX, double dragY) {
			// Only the backing asset dropdown takes part in dragging.
			if (this.activeTab == ActiveTab.SETTINGS && this.menu.view().resourceBacked() && this.backingAssetSuggestions != null) {
				if (this.backingAssetSuggestions.mouseDragged(mouseEvent, dragX, dragY)) {
					return true;
				}
			}
			return super.mouseDragged(mouseEvent, dragX, dragY);
		}

		@Override
		public boolean mouseReleased(MouseButtonEvent mouseEvent) {
			if (this.activeTab == ActiveTab.SETTINGS && this.menu.view().resourceBacked() && this.backingAssetSuggestions != null) {
				if (this.backingAssetSuggestions.mouseReleased(mouseEvent)) {
					this.setDragging(false);
					return true;
				}
			}
			return super.mouseReleased(mouseEvent);
		}

		/**
		 * Two columns, each (contentWidth - 20) / 2 wide with a 20 gap; content 452 wide gives 216
		 * and a right column at x 260. The left column shows stored settings and the right column
		 * the stats record.
		 */
		private void drawOverview(GuiGraphicsExtractor graphics) {
		int columnWidth = (this.contentWidth() - 20) / 2;
		int rightColX = this.contentLeft() + columnWidth + 20;

		graphics.text(this.font, Component.literal("Overview"), this.contentLeft(), 80, SECTION_COLOR, false);
		
		// Left Column
		graphics.text(this.font, Component.literal("Display Name"), this.contentLeft(), 96, LABEL_COLOR, false);
		graphics.text(this.font, TextUtil.currencyName(this.menu.view().displayName()), this.contentLeft(), 108, BODY_COLOR, false);
		graphics.text(this.font, Component.literal("Owner"), this.contentLeft(), 126, LABEL_COLOR, false);
		String creatorName = this.menu.view().creatorName();
		// Name and backing text shift right only when an icon resolves, and their trim width
		// shrinks by the same shift.
		boolean hasCreatorSkin = TreasuryScreenStyle.resolvePlayerSkin(creatorName) != null;
		int creatorX = this.contentLeft() + (hasCreatorSkin ? 14 : 0);
		graphics.text(this.font, Component.literal(this.trimToWidth(creatorName, columnWidth - (creatorX - this.contentLeft()))), creatorX, 138, BODY_COLOR, false);
		
		graphics.text(this.font, Component.literal("Backing"), this.contentLeft(), 156, LABEL_COLOR, false);
		boolean hasBackingIcon = !TreasuryScreenStyle.resolveBackingAsset(this.menu.view().backingItemId()).isEmpty();
		int backingX = this.contentLeft() + (hasBackingIcon ? 20 : 0);
		graphics.text(this.font, Component.literal(this.trimToWidth(this.backingSummary(), columnWidth - (backingX - this.contentLeft()))), backingX, 168, BODY_COLOR, false);

		// Shows the stored policy from the view, not the unsaved toggles on the Settings tab.
		graphics.text(this.font, Component.literal("Holder Policy"), this.contentLeft(), 186, LABEL_COLOR, false);
		graphics.text(this.font, Component.literal(this.trimToWidth(this.holderPolicySummary(), columnWidth)), this.contentLeft(), 198, BODY_COLOR, false);

		// Stats are printed as stored numbers with no local arithmetic.
		CurrencyStatsView stats = this.menu.view().stats();
		graphics.text(this.font, Component.literal("Active Ledger"), this.contentLeft(), 216, LABEL_COLOR, false);
		// Without an active ledger the line reads none in the muted colour and the issue time row
		// is omitted.
		graphics.text(
				this.font,
				Component.literal(stats.hasActiveLedger()
						? this.trimToWidth(stats.activeLedgerInstanceId(), columnWidth)
						: "none"),
				this.contentLeft(),
				228,
				stats.hasActiveLedger() ? BODY_COLOR : MUTED_COLOR,
				false
		);
		if (stats.hasActiveLedger()) {
			graphics.text(this.font, Component.literal("Issued " + TreasuryService.formatTimestamp(stats.activeLedgerCreatedAt())), this.contentLeft(), 240, MUTED_COLOR, false);
		}

		// Right Column
		graphics.text(this.font, Component.literal("Statistics"), rightColX, 80, SECTION_COLOR, false);
		
		graphics.text(this.font, Component.literal("Circulating Supply"), rightColX, 96, LABEL_COLOR, false);
		graphics.text(this.font, Component.literal(Long.toString(stats.circulatingSupply())), rightColX, 108, BODY_COLOR, false);
		
		graphics.text(this.font, Component.literal("Reserve Balance"), rightColX, 126, LABEL_COLOR, false);
		graphics.text(this.font, Component.literal(Long.toString(stats.reserveBalance())), rightColX, 138, BODY_COLOR, false);
		
		graphics.text(this.font, Component.literal("Required Reserve"), rightColX, 156, LABEL_COLOR, false);
		graphics.text(this.font, Component.literal(Long.toString(stats.requiredReserve())), rightColX, 168, BODY_COLOR, false);
		
		graphics.text(this.font, Component.literal("Reserve Shortfall"), rightColX, 186, LABEL_COLOR, false);
		graphics.text(this.font, Component.literal(Long.toString(stats.reserveShortfall())), rightColX, 198, BODY_COLOR, false);

		// Order counts and the officer count complete the right column down to y 264.
		graphics.text(this.font, Component.literal("Activity & Officers"), rightColX, 216, SECTION_COLOR, false);
		graphics.text(this.font, Component.literal("Pending Orders: " + stats.pendingOrders()), rightColX, 228, BODY_COLOR, false);
		graphics.text(this.font, Component.literal("Approved Orders: " + stats.approvedOrders()), rightColX, 240, BODY_COLOR, false);
		graphics.text(this.font, Component.literal("Declined Orders: " + stats.declinedOrders()), rightColX, 252, BODY_COLOR, false);
		graphics.text(this.font, Component.literal("Officer Count: " + stats.totalOfficers()), rightColX, 264, BODY_COLOR, false);
		}

    /**
     * The empty-list note wraps inside the list column; the rows themselves are buttons labelled
     * by refreshOfficerControls.
     */
    private void drawOfficers(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
	    graphics.text(this.font, Component.literal("Current Officers"), this.contentLeft(), 80, SECTION_COLOR, false);
        if (this.menu.view().officers().isEmpty()) {
            graphics.textWithWordWrap(
                this.font,
                Component.literal("No officers are configured for this currency."),
                this.contentLeft(),
                98,
                this.officerListWidth(),
				MUTED_COLOR
            );
        }

	    graphics.text(this.font, Component.literal("Selected Grant"), this.officerEditLeft(), 80, SECTION_COLOR, false);
        OfficerSummary selected = this.selectedOfficer();
			// With no selection the column reads New officer, since a save then creates a grant
			// for the typed name.
			int selectedX = this.officerEditLeft();
			int selectedY = 94;
			if (selected == null) {
				graphics.text(this.font, Component.literal("New officer"), selectedX, selectedY, BODY_COLOR, false);
			} else {
				String nameText = this.officerDisplayName(selected);
				// The name shifts 14 only when a skin resolves for it, leaving room for the face
				// drawn in extractBackground.
				boolean hasSkin = TreasuryScreenStyle.resolvePlayerSkin(nameText) != null;
				if (hasSkin) {
					selectedX += 14;
				}
				graphics.text(this.font, Component.literal(this.trimToWidth(nameText, this.officerEditWidth() - (selectedX - this.officerEditLeft()))), selectedX, selectedY, BODY_COLOR, false);
			}
	    graphics.text(this.font, Component.literal("Player Username"), this.officerEditLeft(), 112, LABEL_COLOR, false);

        // The page counter appears only with more than one page, shown one-based between the arrow
        // buttons.
        int totalPages = this.officerTotalPages();
	    graphics.text(this.font, Component.literal("Permissions"), this.contentLeft(), this.permissionsTop() - 12, SECTION_COLOR, false);
        if (totalPages > 1) {
            graphics.text(
                this.font,
                Component.literal((this.officerPage + 1) + " / " + totalPages),
                this.contentLeft() + 32,
                this.officerPageY() + 5,
				LABEL_COLOR,
                false
            );
        }

        // The bottom line shows feedback when there is any, otherwise help for the hovered
        // permission toggle.
        if (this.feedback.hasMessage()) {
            TreasuryScreenStyle.drawFeedbackLine(graphics, this.font, this.feedback.message(), this.contentLeft(), this.feedbackY(), this.contentWidth(), this.feedback.isError());
        } else {
            TreasuryScreenStyle.drawFeedbackLine(graphics, this.font, this.hoveredPermissionHelp(mouseX, mouseY), this.contentLeft(), this.feedbackY(), this.contentWidth(), false);
        }
    }

		/**
		 * Headings follow the same panels and widgets as refreshSettingsControls; the Maximum line
		 * appears only when the asset gives a positive ceiling.
		 */
		private void drawSettings(GuiGraphicsExtractor graphics) {
			if (this.menu.view().resourceBacked()) {
					graphics.text(this.font, Component.literal("Backing"), this.contentLeft(), 92, SECTION_COLOR, false);
				graphics.text(this.font, Component.literal("Backing Asset"), this.contentLeft(), this.settingsBackingFieldY() - 12, LABEL_COLOR, false);
				graphics.text(this.font, Component.literal("Backing Ratio"), this.backingAmountField.getX() - this.leftPos, this.settingsBackingFieldY() - 12, LABEL_COLOR, false);
					int ratioLimit = this.currentBackingRatioLimit();
					if (ratioLimit > 0) {
						graphics.text(this.font, Component.literal("Maximum: " + ratioLimit), this.backingAmountField.getX() - this.leftPos, this.settingsBackingFieldY() + 24, MUTED_COLOR, false);
					}
				graphics.text(this.font, Component.literal("Holder Exchange"), this.contentLeft(), this.settingsHolderRowY() - 22, SECTION_COLOR, false);
				graphics.text(this.font, Component.literal("Redeem"), this.contentLeft(), this.settingsHolderRowY() + 6, LABEL_COLOR, false);
				graphics.text(this.font, Component.literal("Mint"), this.contentLeft() + 144, this.settingsHolderRowY() + 6, LABEL_COLOR, false);
		}
		if (this.menu.view().canGrantAdministrativePermissions()) {
				graphics.text(this.font, Component.literal("Ownership"), this.contentLeft(), this.settingsOwnershipPanelTop(), SECTION_COLOR, false);
				graphics.text(this.font, Component.literal("New Owner Username"), this.contentLeft() + 20, this.settingsTransferFieldY() - 12, LABEL_COLOR, false);
		}
			// The danger heading sits 12 above the delete button and is drawn whether or not that
			// button is shown.
			graphics.text(this.font, Component.literal("Danger Zone"), this.contentLeft(), this.settingsDangerButtonY() - 12, SECTION_COLOR, false);
		if (this.feedback.hasMessage()) {
			TreasuryScreenStyle.drawFeedbackLine(graphics, this.font, this.feedback.message(), this.contentLeft(), this.feedbackY(), this.contentWidth(), this.feedback.isError());
		}
		}

		/**
		 * Text is placed inside the confirmation panel with a 20 margin on each side.
		 */
		private void drawDeleteConfirmation(GuiGraphicsExtractor graphics) {
			int panelLeft = this.deleteConfirmPanelLeft();
			int panelWidth = this.deleteConfirmPanelRight() - panelLeft;
			graphics.text(this.font, Component.literal("Delete Currency"), panelLeft + 20, this.deleteConfirmPanelTop() + 18, 0xFFFF6B6B, false);
			// The prompt joins the raw id with the formatted display name component.
			graphics.textWithWordWrap(
					this.font,
					Component.empty()
							.append(Component.literal("Are you sure you want to delete " + this.menu.view().currencyId() + " ("))
							.append(TextUtil.currencyName(this.menu.view().displayName()))
							.append(Component.literal(")?")),
					panelLeft + 20,
					this.deleteConfirmPanelTop() + 42,
					panelWidth - 40,
					BODY_COLOR
			);
			graphics.textWithWordWrap(
					this.font,
					Component.literal("This permanently removes the currency, its officer grants, bank balances, and related orders. This cannot be undone."),
					panelLeft + 20,
					this.deleteConfirmPanelTop() + 70,
					panelWidth - 40,
					0xFFFF9A9A
			);
		}

		/**
		 * Selecting the current tab does nothing. Otherwise the pending transfer and feedback are
		 * reset, each field's typed text is read, all widgets are dropped and rebuilt by init for
		 * the new tab, and the text is written back; missing fields fall back to the stored
		 * backing values or empty text.
		 */
		private void switchTab(ActiveTab tab) {
			if (this.activeTab == tab) {
				return;
			}
			this.activeTab = tab;
			this.transferConfirmationPending = false;
			this.feedback.clear();
			// Values are read before clearWidgets, from whichever instances the last init left
			// behind.
			String currentOfficerName = this.officerNameField != null ? this.officerNameField.getValue() : "";
			String currentBackingItem = this.backingItemField != null ? this.backingItemField.getValue() : this.menu.view().backingItemId();
			String currentBackingAmount = this.backingAmountField != null ? this.backingAmountField.getValue() : Integer.toString(this.menu.view().backingAmountPerUnit());
			String currentOwnerName = this.ownerNameField != null ? this.ownerNameField.getValue() : "";
			String currentReserveAmount = this.reserveAmountField != null ? this.reserveAmountField.getValue() : "";
			// init builds fresh EditBoxes and reseeds the backing fields from the view, so without
			// the values read above any unsaved typing would be lost.
			this.clearWidgets();
			this.init();
			// Writing back fires each responder, so the ratio is re-clamped and the dropdowns
			// refilter on the restored text.
			if (this.officerNameField != null) {
				this.officerNameField.setValue(currentOfficerName);
			}
			if (this.backingItemField != null) {
				this.backingItemField.setValue(currentBackingItem);
			}
			if (this.backingAmountField != null) {
				this.backingAmountField.setValue(currentBackingAmount);
			}
			if (this.ownerNameField != null) {
				this.ownerNameField.setValue(currentOwnerName);
			}
			if (this.reserveAmountField != null) {
				this.reserveAmountField.setValue(currentReserveAmount);
			}
		}

    /**
     * Sets visibility and enablement for the tab row, overview actions and delete buttons, then
     * for each tab's controls. The confirmation page hides the tab row, and the current tab's
     * button is disabled to mark it.
     */
    private void refreshAll() {
		boolean deleteConfirmTab = this.activeTab == ActiveTab.DELETE_CONFIRM;
			this.overviewTabButton.visible = !deleteConfirmTab;
			this.officersTabButton.visible = !deleteConfirmTab;
			this.settingsTabButton.visible = !deleteConfirmTab;
			// The Reserve tab appears only for viewers who may manage reserves.
			this.reserveTabButton.visible = !deleteConfirmTab && this.menu.view().canManageReserves();
        this.overviewTabButton.active = this.activeTab != ActiveTab.OVERVIEW;
        this.officersTabButton.active = this.activeTab != ActiveTab.OFFICERS;
			this.settingsTabButton.active = this.activeTab != ActiveTab.SETTINGS;
			this.reserveTabButton.active = this.activeTab != ActiveTab.RESERVE;
        this.mintDeskButton.visible = this.activeTab == ActiveTab.OVERVIEW;
        this.mintDeskButton.active = this.activeTab == ActiveTab.OVERVIEW && this.menu.view().canOpenMintDesk();
        this.ledgerButton.visible = this.activeTab == ActiveTab.OVERVIEW;
        this.ledgerButton.active = this.activeTab == ActiveTab.OVERVIEW && this.menu.view().canOpenLedger();
			// Delete, Cancel and Confirm appear only where they apply; Confirm also needs the
			// administrative right.
			this.deleteCurrencyButton.visible = this.activeTab == ActiveTab.SETTINGS && this.menu.view().canGrantAdministrativePermissions();
			this.deleteCurrencyButton.active = this.activeTab == ActiveTab.SETTINGS && this.menu.view().canGrantAdministrativePermissions();
			this.cancelDeleteButton.visible = deleteConfirmTab;
			this.cancelDeleteButton.active = deleteConfirmTab;
			this.confirmDeleteButton.visible = deleteConfirmTab;
			this.confirmDeleteButton.active = deleteConfirmTab && this.menu.view().canGrantAdministrativePermissions();
        this.refreshOfficerControls();
        this.refreshSettingsControls();
			this.refreshReserveControls();
    }

    /**
     * Relabels the row pool for the current page and hides rows past the end; on page 1 with 7
     * officers, rows 0 and 1 show officers 5 and 6 and rows 2 to 4 are hidden.
     */
    private void refreshOfficerControls() {
        boolean officersTab = this.activeTab == ActiveTab.OFFICERS;
        int pageStart = this.officerPage * VISIBLE_OFFICER_COUNT;
        for (int index = 0; index < this.officerRowButtons.size(); index++) {
            Button rowButton = this.officerRowButtons.get(index);
            int absoluteIndex = pageStart + index;
            // A row is shown and clickable only on the Officers tab and only when an officer
            // exists at its index.
            boolean visible = officersTab && absoluteIndex < this.menu.view().officers().size();
            rowButton.visible = visible;
            rowButton.active = visible;
            if (!visible) {
                continue;
            }
            OfficerSummary summary = this.menu.view().officers().get(absoluteIndex);
					boolean hasSkin = TreasuryScreenStyle.resolvePlayerSkin(summary.playerName()) != null;
            // The selected row gets a "> " prefix and rows with a skin get four spaces for the
            // face; the trim width loses 14 for that face.
            String prefix = summary.playerUuidText().equals(this.selectedOfficerUuidText) ? "> " : "";
					String spacing = prefix + (hasSkin ? "    " : "");
					rowButton.setMessage(Component.literal(spacing + this.trimToWidth(this.officerDisplayName(summary), rowButton.getWidth() - 18 - (hasSkin ? 14 : 0))));
        }

		// Editing needs the manage-officers right; Remove also needs a selection the viewer may
		// edit, and Save needs canSaveOfficer.
		boolean canManageOfficers = officersTab && this.menu.view().canManageOfficers();
		boolean canEditSelectedOfficer = this.canEditSelectedOfficer();
            this.officerNameField.visible = officersTab;
			this.officerNameField.active = canManageOfficers;
			this.officerNameField.setEditable(canManageOfficers);
            this.newOfficerButton.visible = officersTab;
			this.newOfficerButton.active = canManageOfficers;
            this.saveOfficerButton.visible = officersTab;
			this.saveOfficerButton.active = canManageOfficers && this.canSaveOfficer();
            this.removeOfficerButton.visible = officersTab;
			this.removeOfficerButton.active = canManageOfficers && this.selectedOfficer() != null && canEditSelectedOfficer;
        // Page arrows appear only with more than one page and are disabled at either end.
        this.previousOfficerPageButton.visible = officersTab && this.officerTotalPages() > 1;
        this.previousOfficerPageButton.active = officersTab && this.officerTotalPages() > 1 && this.officerPage > 0;
        this.nextOfficerPageButton.visible = officersTab && this.officerTotalPages() > 1;
        this.nextOfficerPageButton.active = officersTab && this.officerTotalPages() > 1 && this.officerPage < this.officerTotalPages() - 1;

		// A toggle needs the manage-officers right, and the administrative toggles, or any toggle
		// of an officer who already holds one, also need the right to grant administrative
		// permissions. Without that right, a plain officer on a resource-backed currency leaves
		// six toggles usable, and an officer holding Manage Officers leaves none.
		boolean canGrantAdministrativePermissions = this.menu.view().canGrantAdministrativePermissions();
		boolean selectedOfficerIsAdmin = this.selectedOfficerHasAdministrativePermissions();
        for (CurrencyPermission permission : CurrencyPermission.values()) {
            Button button = this.permissionButtons.get(permission);
            if (button == null) {
                continue;
            }
            boolean visible = officersTab;
					boolean canEditPermission = canManageOfficers
							&& (!this.isAdministrativePermission(permission) || canGrantAdministrativePermissions)
							&& (!selectedOfficerIsAdmin || canGrantAdministrativePermissions);
            button.visible = visible;
					button.active = visible && canEditPermission;
            button.setMessage(Component.literal(this.permissionButtonLabel(permission)));
        }
			this.updateOfficerSuggestions();
    }

    /**
     * Backing widgets appear only on Settings for resource-backed currencies and are editable only
     * with the settings right. The ratio field locks when the asset gives no positive ceiling, and
     * Save needs a ratio that hasValidBackingRatio accepts.
     */
    private void refreshSettingsControls() {
        boolean settingsTab = this.activeTab == ActiveTab.SETTINGS;
		boolean editable = settingsTab && this.menu.view().canManageSettings();
	    // Visibility needs the Settings tab and resource backing; editing also needs the settings
	    // right.
	    this.backingItemField.visible = settingsTab && this.menu.view().resourceBacked();
	    this.backingItemField.active = editable && this.menu.view().resourceBacked();
	    this.backingItemField.setEditable(editable && this.menu.view().resourceBacked());
			int ratioLimit = this.currentBackingRatioLimit();
			boolean canEditRatio = editable && this.menu.view().resourceBacked() && ratioLimit > 0;
	    this.backingAmountField.visible = settingsTab && this.menu.view().resourceBacked();
			this.backingAmountField.active = canEditRatio;
			this.backingAmountField.setEditable(canEditRatio);
	    this.holderRedeemButton.visible = settingsTab && this.menu.view().resourceBacked();
	    this.holderRedeemButton.active = editable && this.menu.view().resourceBacked();
        this.holderRedeemButton.setMessage(Component.literal(this.holderRedeemEnabled ? "ON" : "OFF"));
	    this.holderMintButton.visible = settingsTab && this.menu.view().resourceBacked();
	    this.holderMintButton.active = editable && this.menu.view().resourceBacked();
        this.holderMintButton.setMessage(Component.literal(this.holderMintEnabled ? "ON" : "OFF"));
	    this.saveSettingsButton.visible = settingsTab && this.menu.view().resourceBacked();
		this.saveSettingsButton.active = editable && this.menu.view().resourceBacked() && this.hasValidBackingRatio();
			// Ownership transfer is offered only to viewers who may grant administrative
			// permissions; the button relabels while a confirmation is pending.
			boolean canTransferOwnership = settingsTab && this.menu.view().canGrantAdministrativePermissions();
			this.ownerNameField.visible = canTransferOwnership;
			this.ownerNameField.active = canTransferOwnership;
			this.ownerNameField.setEditable(canTransferOwnership);
			this.transferOwnerButton.visible = canTransferOwnership;
			this.transferOwnerButton.active = canTransferOwnership && this.canSubmitOwnershipTransfer();
			this.transferOwnerButton.setMessage(Component.literal(this.transferConfirmationPending ? "Confirm Transfer" : "Transfer"));
			this.updateBackingAssetSuggestions();
			this.updateOwnerSuggestions();
    }

    /**
     * Maps a row to an officer on the current page, so page 1 row 2 is officer 7; rows outside the
     * list are ignored.
     */
    private void selectOfficer(int relativeIndex) {
        int absoluteIndex = this.officerPage * VISIBLE_OFFICER_COUNT + relativeIndex;
        if (absoluteIndex < 0 || absoluteIndex >= this.menu.view().officers().size()) {
            return;
        }
        OfficerSummary summary = this.menu.view().officers().get(absoluteIndex);
		this.feedback.clearField("officer");
        // Loads the officer's UUID, name and stored permissions into the editor; setValue fires
        // the name responder, and focus is then dropped from the field.
        this.selectedOfficerUuidText = summary.playerUuidText();
        this.officerNameField.setValue(summary.playerName());
        this.officerNameField.setFocused(false);
        // parseStorage turns the stored permission string into the working set.
        this.editingPermissions = CurrencyPermission.parseStorage(summary.permissionsStorage());
			this.updateOfficerSuggestions();
        this.refreshOfficerControls();
    }

    /**
     * Clears the selection so selectedOfficer returns null and a save creates a grant for the
     * typed name, then focuses the empty name field.
     */
    private void startNewOfficer() {
        this.selectedOfficerUuidText = "";
        this.editingPermissions = CurrencyPermission.none();
		this.feedback.clearField("officer");
        this.officerNameField.setValue("");
        this.officerNameField.moveCursorToStart(false);
        this.officerNameField.setFocused(true);
			this.updateOfficerSuggestions();
        this.refreshOfficerControls();
    }

    /**
     * Flips one permission in the working set only; nothing is sent until Save Grant.
     */
    private void togglePermission(CurrencyPermission permission) {
        if (!this.editingPermissions.contains(permission)) {
            this.editingPermissions.add(permission);
        } else {
            this.editingPermissions.remove(permission);
        }
		this.feedback.clearField("permissions");
        this.refreshOfficerControls();
    }

    /**
     * For an existing officer the stored UUID and name are sent and the typed name is ignored; for
     * a new grant the UUID is empty and the typed name is sent. The final false marks an update
     * rather than a removal.
     */
    private void submitOfficerUpdate() {
		if (!this.canSaveOfficer()) {
			return;
		}

	    OfficerSummary selected = this.selectedOfficer();
        String targetUuidText = selected == null ? "" : selected.playerUuidText();
        String targetName = selected == null ? this.officerNameField.getValue() : selected.playerName();

		this.feedback.clear();
		ClientPlayNetworking.send(new UpdateOfficerGrantPayload(
            this.menu.view().currencyId(),
            targetUuidText,
            targetName,
				CurrencyPermission.toStorage(this.editingPermissions),
				false
        ));
    }

    /**
     * Removal sends the selected officer with an empty permission string and the removal flag set.
     */
    private void removeSelectedOfficer() {
	    OfficerSummary selected = this.selectedOfficer();
		if (selected == null) {
			return;
		}
		if (!this.canEditSelectedOfficer()) {
			return;
		}
		this.feedback.clear();
			ClientPlayNetworking.send(new UpdateOfficerGrantPayload(
                    this.menu.view().currencyId(),
                    selected.playerUuidText(),
                    selected.playerName(),
					"",
					true
		));
    }

    /**
     * Clamps to the valid page range; with 12 officers there are 3 pages, so moving forward from
     * page 2 stays on page 2.
     */
    private void changeOfficerPage(int delta) {
        this.officerPage = Math.max(0, Math.min(this.officerTotalPages() - 1, this.officerPage + delta));
        this.refreshOfficerControls();
    }

    /**
     * Ceiling of the officer count over 5, never below 1: 0 or 5 officers give 1 page and 6 give
     * 2.
     */
    private int officerTotalPages() {
        return Math.max(1, (this.menu.view().officers().size() + VISIBLE_OFFICER_COUNT - 1) / VISIBLE_OFFICER_COUNT);
    }

    /**
     * Linear search by UUID text; returns null for a new grant or when the selected officer is no
     * longer in the view's list.
     */
    private OfficerSummary selectedOfficer() {
        if (this.selectedOfficerUuidText == null || this.selectedOfficerUuidText.isBlank()) {
            return null;
        }
        for (OfficerSummary officer : this.menu.view().officers()) {
            if (officer.playerUuidText().equals(this.selectedOfficerUuidText)) {
                return officer;
            }
        }
        return null;
    }

	/**
	 * True only when the selected officer's stored grant includes an administrative permission.
	 */
	private boolean selectedOfficerHasAdministrativePermissions() {
		OfficerSummary selected = this.selectedOfficer();
		return selected != null && this.hasAdministrativePermissions(CurrencyPermission.parseStorage(selected.permissionsStorage()));
	}

	/**
	 * A new grant is editable by any officer manager; an existing one also needs either the
	 * administrative right or a target without administrative permissions.
	 */
	private boolean canEditSelectedOfficer() {
		if (!this.menu.view().canManageOfficers()) {
			return false;
		}
		OfficerSummary selected = this.selectedOfficer();
		return selected == null
				|| this.menu.view().canGrantAdministrativePermissions()
				|| !this.hasAdministrativePermissions(CurrencyPermission.parseStorage(selected.permissionsStorage()));
	}

	/**
	 * Saving needs an editable target, a non-blank name and at least one permission.
	 */
	private boolean canSaveOfficer() {
		if (!this.canEditSelectedOfficer()) {
			return false;
		}
		String officerName = this.officerNameField.getValue();
		return officerName != null && !officerName.isBlank() && !this.editingPermissions.isEmpty();
	}

    /**
     * For resource-backed currencies an invalid ratio is flagged on the ratio field and nothing is
     * sent. Otherwise the field text is sent raw, with the local holder toggles.
     */
    private void submitSettings() {
		if (this.menu.view().resourceBacked() && !this.hasValidBackingRatio()) {
			this.feedback.set("backing_amount", "Select a valid backing asset and ratio.", true);
			return;
		}
		// Old feedback is cleared before sending; any result appears once handleTreasuryFeedback
		// stores a new message.
		this.feedback.clear();
        ClientPlayNetworking.send(new SaveCurrencySettingsPayload(
			this.menu.view().currencyId(),
            this.backingItemField.getValue(),
            this.backingAmountField.getValue(),
            this.holderRedeemEnabled,
            this.holderMintEnabled
        ));
    }

	/**
	 * Only opens the confirmation page; nothing is sent until Delete Permanently is pressed.
	 */
	private void handleDeleteCurrency() {
		if (!this.menu.view().canGrantAdministrativePermissions()) {
			return;
		}
		this.switchTab(ActiveTab.DELETE_CONFIRM);
	}

	/**
	 * Rechecks the administrative right before sending the delete for this currency id.
	 */
	private void confirmDeleteCurrency() {
		if (!this.menu.view().canGrantAdministrativePermissions()) {
			return;
		}
		this.feedback.clear();
		ClientPlayNetworking.send(new DeleteCurrencyPayload(this.menu.view().currencyId()));
	}

	/**
	 * The first valid click only arms the confirmation and relabels the button; the second sends
	 * the typed owner name.
	 */
	private void handleTransferOwnership() {
		if (!this.canSubmitOwnershipTransfer()) {
			return;
		}
		if (!this.transferConfirmationPending) {
			this.transferConfirmationPending = true;
			this.refreshAll();
			return;
		}
		this.feedback.clear();
		ClientPlayNetworking.send(new TransferCurrencyOwnershipPayload(
			this.menu.view().currencyId(),
			this.ownerNameField.getValue()
		));
	}

	/**
	 * Needs the administrative right and a non-blank owner name; the name is not checked against
	 * known players here.
	 */
	private boolean canSubmitOwnershipTransfer() {
		return this.menu.view().canGrantAdministrativePermissions()
				&& this.ownerNameField != null
				&& this.ownerNameField.getValue() != null
				&& !this.ownerNameField.getValue().isBlank();
	}

		/**
		 * Only messages for the currency_admin form are stored; the field id decides which input
		 * is flagged.
		 */
		@Override
    public void handleTreasuryFeedback(String formId, String fieldId, String message, boolean error) {
        if ("currency_admin".equals(formId)) {
			this.feedback.set(fieldId, message, error);
        }
    }

		/**
		 * Ceiling for the ratio from the typed asset; 0 for currencies without resource backing,
		 * which locks the ratio field.
		 */
		private int currentBackingRatioLimit() {
			return this.menu.view().resourceBacked()
					? TreasuryService.estimateBackingRatioLimit(this.backingItemField.getValue())
					: 0;
		}

		/**
		 * The ratio text must be a positive number within the current ceiling, as
		 * TreasuryBackingRatioInput decides.
		 */
		private boolean hasValidBackingRatio() {
			return TreasuryBackingRatioInput.isPositiveWithinLimit(this.backingAmountField.getValue(), this.currentBackingRatioLimit());
		}

		/**
		 * Replaces the ratio text only when clamping changed it; the flag stops that setValue from
		 * re-entering through the ratio responder.
		 */
		private void enforceBackingAmountLimit() {
			if (this.updatingBackingAmountField || this.backingAmountField == null) {
				return;
			}
			int ratioLimit = this.currentBackingRatioLimit();
			String clampedValue = TreasuryBackingRatioInput.clamp(this.backingAmountField.getValue(), ratioLimit);
			if (clampedValue.equals(this.backingAmountField.getValue())) {
				return;
			}
			this.updatingBackingAmountField = true;
			this.backingAmountField.setValue(clampedValue);
			this.updatingBackingAmountField = false;
		}

		/**
		 * Each helper is null-checked, so these do nothing when called before init has built the
		 * suggestion lists.
		 */
		private void updateBackingAssetSuggestions() {
			if (this.backingAssetSuggestions != null) {
				this.backingAssetSuggestions.update();
			}
		}

		private void updateOfficerSuggestions() {
			if (this.officerSuggestions != null) {
				this.officerSuggestions.update();
			}
		}

		private void updateOwnerSuggestions() {
			if (this.ownerSuggestions != null) {
				this.ownerSuggestions.update();
			}
		}

	/**
	 * Per-tab frame height; Settings picks one of four heights from which of its panels appear,
	 * and the other tabs are fixed. Falls back to 360 when no tab is set.
	 */
	private int calculateRequiredHeight() {
		if (this.activeTab == null) {
			return 360;
		}
		return switch (this.activeTab) {
			case OVERVIEW -> 320;
			case OFFICERS -> 312;
			case SETTINGS -> {
				boolean resourceBacked = this.menu.view().resourceBacked();
				boolean canGrantAdmin = this.menu.view().canGrantAdministrativePermissions();
				if (resourceBacked && canGrantAdmin) {
					yield 340; // backing panel + ownership + danger zone
				} else if (resourceBacked) {
					yield 280; // backing panel + danger zone
				} else if (canGrantAdmin) {
					yield 210; // ownership panel + danger zone
				} else {
					yield 140; // just danger zone
				}
			}
			case RESERVE -> 300;
			case DELETE_CONFIRM -> 360;
		};
	}

    /**
     * Layout helpers return positions relative to the frame, and callers add leftPos or topPos.
     * The content area runs from 24 to imageWidth - 24, which is 452 wide when imageWidth is 500.
     */
    private int contentLeft() {
        return 24;
    }

    private int contentRight() {
        return this.imageWidth - 24;
    }

    private int contentWidth() {
        return this.contentRight() - this.contentLeft();
    }

    /**
     * Shares the content width among 3 or 4 tabs with 4 between them, never under 64; three tabs
     * in 452 give (452 - 8) / 3 = 148.
     */
    private int tabButtonWidth() {
		int tabs = this.menu.view().canManageReserves() ? 4 : 3;
		return Math.max(64, (this.contentWidth() - ((tabs - 1) * 4)) / tabs);
    }

    private int tabX(int index) {
        return this.contentLeft() + index * (this.tabButtonWidth() + 4);
    }

	private int overviewActionY() {
		return 282;
	}

	/**
	 * The list column is half the content less 28, clamped to 138 to 210; the edit column starts
	 * 22 past it and is at least 160 wide. Content 452 wide gives 210, an edit column at 256, and
	 * 220 wide.
	 */
	private int officerListWidth() {
		return Math.min(210, Math.max(138, (this.contentWidth() - 28) / 2));
	}

	private int officerEditLeft() {
		return this.contentLeft() + this.officerListWidth() + 22;
	}

	private int officerEditWidth() {
		return Math.max(160, this.contentRight() - this.officerEditLeft());
	}

	/**
	 * The page arrows sit 20 above the permission grid, at 190.
	 */
	private int officerPageY() {
		return this.permissionsTop() - 20;
	}

    private int permissionsTop() {
		return 210;
    }

    private int permissionButtonWidth() {
        return Math.max(132, (this.contentWidth() - 8) / 2);
    }

	/**
	 * The feedback line is anchored 22 above the bottom of the current frame height.
	 */
	private int feedbackY() {
		return this.activeHeight - 22;
	}

	/**
	 * The Settings layout stacks down from 82: asset row at 118, holder toggles at 186, backing
	 * panel bottom at 218; the ownership panel starts 6 below that at 224, or at 82 without
	 * backing, with its transfer row 24 lower and the panel ending 30 after it.
	 */
	private int settingsBackingPanelTop() {
		return 82;
	}

	private int settingsBackingFieldY() {
		return this.settingsBackingPanelTop() + 36;
	}

	private int settingsHolderRowY() {
		return this.settingsBackingPanelTop() + 104;
	}

	private int settingsBackingPanelBottom() {
		return this.settingsBackingPanelTop() + 136;
	}

	private int settingsOwnershipPanelTop() {
		return this.menu.view().resourceBacked() ? this.settingsBackingPanelBottom() + 6 : 82;
	}

	private int settingsTransferFieldY() {
		return this.settingsOwnershipPanelTop() + 24;
	}

	private int settingsOwnershipPanelBottom() {
		return this.settingsTransferFieldY() + 30;
	}

	/**
	 * The danger row is anchored to the bottom: 340 - 34 = 306 with both Settings panels shown.
	 */
	private int settingsDangerButtonY() {
		return this.activeHeight - 34;
	}

	/**
	 * The confirmation panel is inset 28 from both content edges and spans 110 to 262 vertically.
	 */
	private int deleteConfirmPanelLeft() {
		return this.contentLeft() + 28;
	}

	private int deleteConfirmPanelRight() {
		return this.contentRight() - 28;
	}

	private int deleteConfirmPanelTop() {
		return 110;
	}

	private int deleteConfirmPanelBottom() {
		return 262;
	}

    /**
     * The widget is placed 3 lower and 6 shorter than the box passed in, so an 18-high row gives a
     * 12-high field at y + 3; the preview slots use getY() - 3 + 2 to get back to the row top plus
     * 2.
     */
    private EditBox addTextField(int x, int y, int width, int height, int maxLength, String hint) {
			EditBox field = this.addRenderableWidget(new EditBox(this.font, x, y + 3, width, height - 6, Component.literal(hint)));
        field.setMaxLength(maxLength);
			TreasuryScreenStyle.configureTextField(field);
        return field;
    }

    /**
     * Describes the stored backing as the asset description followed by the amount per unit, for
     * example "  x4" for four; demand-backed currencies get a fixed sentence.
     */
    private String backingSummary() {
        if (!this.menu.view().resourceBacked()) {
            return "Demand-backed treasury obligation.";
        }
        return TreasuryService.describeBackingAsset(this.menu.view().backingItemId())
            + "  x"
            + this.menu.view().backingAmountPerUnit();
    }

    /**
     * Reads the stored policy from the view, so unsaved Settings toggles are not reflected.
     */
    private String holderPolicySummary() {
        if (!this.menu.view().resourceBacked()) {
            return "Holder exchange is unavailable.";
        }
        return "Redeem " + this.onOff(this.menu.view().holderRedeemEnabled())
            + "  Mint " + this.onOff(this.menu.view().holderMintEnabled());
    }

	/**
	 * Officer and settings management count as administrative; they gate editing in
	 * refreshOfficerControls and canEditSelectedOfficer.
	 */
	private boolean isAdministrativePermission(CurrencyPermission permission) {
		return permission == CurrencyPermission.MANAGE_OFFICERS
				|| permission == CurrencyPermission.MANAGE_SETTINGS;
	}

	private boolean hasAdministrativePermissions(EnumSet<CurrencyPermission> permissions) {
		return permissions.contains(CurrencyPermission.MANAGE_OFFICERS)
				|| permissions.contains(CurrencyPermission.MANAGE_SETTINGS);
	}

    /**
     * The label reflects the working set, for example "View Ledger: On".
     */
    private String permissionButtonLabel(CurrencyPermission permission) {
        return this.permissionDisplayName(permission)
            + ": "
            + (this.editingPermissions.contains(permission) ? "On" : "Off");
    }

		/**
		 * A switch expression over the enum with no default, so a new constant will not compile
		 * until it is labelled here and in hoveredPermissionHelp.
		 */
		private String permissionDisplayName(CurrencyPermission permission) {
			return switch (permission) {
				case MANAGE_OFFICERS -> "Manage Officers";
				case MANAGE_SETTINGS -> "Edit Settings";
				case ISSUE_ORDERS -> "Issue Orders";
				case EXECUTE_ORDERS -> "Execute Orders";
				case VIEW_LEDGER -> "View Ledger";
				case MANAGE_RESERVES -> "Manage Reserve";
				case REDEEM_TO_BACKING -> "Redeem Backing";
				case MINT_FROM_BACKING -> "Mint From Backing";
			};
	}

		/**
		 * Returns help for the first hovered visible toggle in enum order, or a hint to choose a
		 * permission when none is hovered.
		 */
		private String hoveredPermissionHelp(int mouseX, int mouseY) {
			for (CurrencyPermission permission : CurrencyPermission.values()) {
				Button button = this.permissionButtons.get(permission);
				if (button != null && button.visible && this.isMouseOver(button, mouseX, mouseY)) {
					return switch (permission) {
						case MANAGE_OFFICERS -> "Can add, edit, and remove non-owner officer grants.";
						case MANAGE_SETTINGS -> "Can edit display name, backing asset, and holder exchange policy.";
						case ISSUE_ORDERS -> "Can create mint orders for online players.";
						case EXECUTE_ORDERS -> "Can approve or decline pending orders.";
						case VIEW_LEDGER -> "Can open the currency ledger.";
						case MANAGE_RESERVES -> "Can deposit or withdraw reserve backing.";
						case REDEEM_TO_BACKING -> "Can redeem physical currency into backing assets.";
						case MINT_FROM_BACKING -> "Can mint currency by depositing backing assets.";
					};
				}
			}
			return "Choose at least one permission, then save the grant.";
		}

		/**
		 * Half-open bounds, so the pixel at x + width or y + height is outside.
		 */
		private boolean isMouseOver(Button button, int mouseX, int mouseY) {
			return mouseX >= button.getX() && mouseX < button.getX() + button.getWidth()
					&& mouseY >= button.getY() && mouseY < button.getY() + button.getHeight();
		}

		/**
		 * Falls back to the UUID text when no name is stored.
		 */
		private String officerDisplayName(OfficerSummary summary) {
			if (summary == null) {
				return "";
			}
			return summary.playerName() == null || summary.playerName().isBlank()
					? summary.playerUuidText()
					: summary.playerName();
    }

    /**
     * Returns the text unchanged when it fits; otherwise it is cut to maxWidth less the width of
     * "..." and the ellipsis is appended. Null or blank text gives an empty string.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (text == null || text.isBlank()) {
            return "";
        }
        String trimmed = this.font.plainSubstrByWidth(text, maxWidth);
        // plainSubstrByWidth returns the longest prefix that fits, so a length that did not shrink
        // means the whole text fits.
        if (trimmed.length() >= text.length()) {
            return trimmed;
        }
        String ellipsis = "...";
        return this.font.plainSubstrByWidth(text, Math.max(0, maxWidth - this.font.width(ellipsis))) + ellipsis;
    }

    private String onOff(boolean enabled) {
        return enabled ? "ON" : "OFF";
    }

    /**
     * Sends a numbered button press for the open container through the game mode, keyed by the
     * menu's container id; nothing is sent when the client has no game mode.
     */
    private void sendMenuButton(int buttonId) {
        if (this.minecraft != null && this.minecraft.gameMode != null) {
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, buttonId);
        }
    }

		/**
		 * DELETE_CONFIRM is a page with no tab button, reached only through the Delete Currency
		 * button.
		 */
		private enum ActiveTab {
			OVERVIEW,
			OFFICERS,
			SETTINGS,
			RESERVE,
			DELETE_CONFIRM
		}

		/**
		 * Uses the same 216-wide two-column split as the overview: reserve stats on the left,
		 * redeeming held currency on the right.
		 */
		private void drawReserve(GuiGraphicsExtractor graphics) {
			int columnWidth = (this.contentWidth() - 20) / 2;
			int rightColX = this.contentLeft() + columnWidth + 20;

			graphics.text(this.font, Component.literal("Reserve Management"), this.contentLeft(), 80, SECTION_COLOR, false);

			// Left Column: Current Reserve Info
			if (this.menu.view().resourceBacked()) {
				CurrencyStatsView stats = this.menu.view().stats();
				graphics.text(this.font, Component.literal("Reserve Balance"), this.contentLeft(), 96, LABEL_COLOR, false);
				graphics.text(this.font, Component.literal(Long.toString(stats.reserveBalance())), this.contentLeft(), 108, BODY_COLOR, false);
				
				graphics.text(this.font, Component.literal("Required Reserve"), this.contentLeft(), 122, LABEL_COLOR, false);
				graphics.text(this.font, Component.literal(Long.toString(stats.requiredReserve())), this.contentLeft(), 134, BODY_COLOR, false);

				graphics.text(this.font, Component.literal("Reserve Shortfall"), this.contentLeft(), 148, LABEL_COLOR, false);
				graphics.text(this.font, Component.literal(Long.toString(stats.reserveShortfall())), this.contentLeft(), 160, BODY_COLOR, false);

				graphics.text(this.font, Component.literal("Backing Asset"), this.contentLeft(), 174, LABEL_COLOR, false);
				boolean hasBackingIcon = !TreasuryScreenStyle.resolveBackingAsset(this.menu.view().backingItemId()).isEmpty();
				int backingX = this.contentLeft() + (hasBackingIcon ? 20 : 0);
				graphics.text(this.font, Component.literal(this.trimToWidth(this.backingSummary(), columnWidth - (backingX - this.contentLeft()))), backingX, 186, BODY_COLOR, false);
			} else {
				graphics.text(this.font, Component.literal("This currency is demand-backed"), this.contentLeft(), 96, MUTED_COLOR, false);
				graphics.text(this.font, Component.literal("and does not hold a reserve."), this.contentLeft(), 108, MUTED_COLOR, false);
			}

			// Right Column: Redemption Info
			graphics.text(this.font, Component.literal("Redeem Currency"), rightColX, 80, SECTION_COLOR, false);
			// The held amount is read each frame from the main hand and placed 20 right to clear
			// the currency icon.
			int heldAmount = this.getHeldCurrencyAmount();
			graphics.text(this.font, Component.literal("Held Amount"), rightColX, 96, LABEL_COLOR, false);
			int textX = rightColX + 20;
			graphics.text(this.font, Component.literal(Integer.toString(heldAmount)), textX, 108, heldAmount > 0 ? BODY_COLOR : MUTED_COLOR, false);

			graphics.text(this.font, Component.literal("Holder policy: " + this.holderPolicySummary()), rightColX, 134, MUTED_COLOR, false);

			// Label for the single amount field shared by Deposit, Withdraw and Redeem, 12 above
			// the field at 216.
			graphics.text(this.font, Component.literal("Amount"), this.contentLeft(), 204, LABEL_COLOR, false);

			if (this.feedback.hasMessage()) {
				TreasuryScreenStyle.drawFeedbackLine(graphics, this.font, this.feedback.message(), this.contentLeft(), this.feedbackY(), this.contentWidth(), this.feedback.isError());
			}
		}

		/**
		 * Counts only the main-hand stack, and only when it is a currency item whose id matches
		 * this currency ignoring case; otherwise 0.
		 */
		private int getHeldCurrencyAmount() {
			if (this.minecraft == null || this.minecraft.player == null) {
				return 0;
			}
			ItemStack handItem = this.minecraft.player.getMainHandItem();
			if (ModItems.isCurrency(handItem)) {
				String heldId = CurrencyItemData.readCurrencyId(handItem);
				if (heldId != null && heldId.equalsIgnoreCase(this.menu.view().currencyId())) {
					return handItem.getCount();
				}
			}
			return 0;
		}

		/**
		 * Off the Reserve tab, reserve widgets left from an earlier build are hidden; they are
		 * still null if the tab was never opened.
		 */
		private void refreshReserveControls() {
			boolean reserveTab = this.activeTab == ActiveTab.RESERVE;
			if (!reserveTab) {
				if (this.reserveAmountField != null) this.reserveAmountField.visible = false;
				if (this.reserveDepositButton != null) this.reserveDepositButton.visible = false;
				if (this.reserveWithdrawButton != null) this.reserveWithdrawButton.visible = false;
				if (this.reserveRedeemButton != null) this.reserveRedeemButton.visible = false;
				return;
			}

			boolean resourceBacked = this.menu.view().resourceBacked();
			this.reserveAmountField.visible = true;
			this.reserveAmountField.active = true;
			this.reserveAmountField.setEditable(true);

			// Empty or non-numeric text parses as 0, which disables every action; the 8-character
			// limit keeps typed digits within int range.
			String amountVal = this.reserveAmountField.getValue();
			int amount = 0;
			try {
				amount = Integer.parseInt(amountVal);
			} catch (NumberFormatException ex) {
				// invalid
			}

			boolean positiveAmount = amount > 0;
			
			// Deposit and withdraw are only enabled for resource-backed currencies
			this.reserveDepositButton.visible = true;
			this.reserveDepositButton.active = resourceBacked && positiveAmount;
			
			this.reserveWithdrawButton.visible = true;
			// Withdraw is capped by the reserve balance in the stats; with a balance of 50, an
			// amount of 60 leaves it disabled.
			this.reserveWithdrawButton.active = resourceBacked && positiveAmount && amount <= this.menu.view().stats().reserveBalance();

			// Redeem is limited to the amount of held currency
			int held = this.getHeldCurrencyAmount();
			this.reserveRedeemButton.visible = true;
			// Holding 32 allows amounts 1 to 32; the held count is taken only when these controls
			// refresh, not on every frame.
			this.reserveRedeemButton.active = positiveAmount && amount <= held;
		}

		/**
		 * Sends the raw amount text with the direction; the text is not parsed here.
		 */
		private void submitReserveAdjust(boolean deposit) {
			if (this.reserveAmountField == null) return;
			this.feedback.clear();
			ClientPlayNetworking.send(new AdjustReservePayload(
					this.menu.view().currencyId(),
					this.reserveAmountField.getValue(),
					deposit
			));
		}

		/**
		 * Redeem carries only the amount text, with no currency id.
		 */
		private void submitRedeem() {
			if (this.reserveAmountField == null) return;
			this.feedback.clear();
			ClientPlayNetworking.send(new RedeemCurrencyPayload(
					this.reserveAmountField.getValue()
			));
		}

		/**
		 * Button with its own drawing for destructive actions; press handling and narration are
		 * those of a plain Button.
		 */
		private static final class DangerButton extends Button {
			private DangerButton(int x, int y, int width, int height, Component message, OnPress onPress) {
				super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
			}

			/**
			 * Fill, border and text colour follow the active and hover state; text is centred
			 * horizontally and offset (height - 8) / 2, which is 6 for a 20-high button.
			 */
			@Override
			protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
				int fill = this.active
						? (this.isHovered() ? 0xFFE15A5A : 0xFFC73535)
						: 0xFF6E2F2F;
				int border = this.active
						? 0xFFFFB0B0
						: 0xFF9B6F6F;
				graphics.fill(this.getX(), this.getY(), this.getX() + this.getWidth(), this.getY() + this.getHeight(), fill);
				graphics.outline(this.getX(), this.getY(), this.getWidth(), this.getHeight(), border);
				graphics.centeredText(
						Minecraft.getInstance().font,
						this.getMessage(),
						this.getX() + this.getWidth() / 2,
						this.getY() + (this.getHeight() - 8) / 2,
						this.active ? 0xFFFFFFFF : 0xFFB8A0A0
				);
			}
		}
	}
