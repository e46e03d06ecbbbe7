/*
 * Carries menu actions from client to server and answers them. It registers codecs for twelve
 * serverbound payloads and one clientbound feedback payload, then binds each serverbound type to a
 * handler that the server runs through context.server().execute. Each handler first checks that
 * the player's open container is the menu the action belongs to and drops the payload silently
 * otherwise. It then calls a TreasuryService or ShopService method. A failure goes to
 * sendMenuFeedback so the form can show it inline; a success sends a chat message and reopens a
 * menu so it shows fresh data.
 */
package com.dravoro.network;

import com.dravoro.gui.TreasuryViews;
import com.dravoro.gui.menu.AtmMenu;
import com.dravoro.gui.menu.ShopMenu;
import com.dravoro.gui.menu.ShopMenuOpeners;
import com.dravoro.gui.menu.TreasuryCurrencyAdminMenu;
import com.dravoro.gui.menu.TreasuryCurrencyCreateMenu;
import com.dravoro.gui.menu.TreasuryHubMenu;
import com.dravoro.gui.menu.TreasuryLedgerMenu;
import com.dravoro.gui.menu.TreasuryMenuOpeners;
import com.dravoro.ledger.LedgerAccessMode;
import com.dravoro.service.TreasuryService;
import com.dravoro.shop.ShopLocation;
import com.dravoro.shop.ShopService;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.CurrencyPermission;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class DravoRoNetworking {
    private DravoRoNetworking() {
    }

    /**
     * The serverbound list fixes which payloads a client may send. MenuFeedbackPayload is the only
     * clientbound type, and sendMenuFeedback is the only code here that sends it.
     */
    public static void registerPayloadTypes() {
        PayloadTypeRegistry.serverboundPlay().register(AtmTransactionPayload.TYPE, AtmTransactionPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CreateOrderPayload.TYPE, CreateOrderPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(OpenLedgerEntryPayload.TYPE, OpenLedgerEntryPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(CreateCurrencyPayload.TYPE, CreateCurrencyPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SaveCurrencySettingsPayload.TYPE, SaveCurrencySettingsPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(DeleteCurrencyPayload.TYPE, DeleteCurrencyPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(TransferCurrencyOwnershipPayload.TYPE, TransferCurrencyOwnershipPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateOfficerGrantPayload.TYPE, UpdateOfficerGrantPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ShopTextPayload.TYPE, ShopTextPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ShopDisplayBlockPayload.TYPE, ShopDisplayBlockPayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AdjustReservePayload.TYPE, AdjustReservePayload.STREAM_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(RedeemCurrencyPayload.TYPE, RedeemCurrencyPayload.STREAM_CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MenuFeedbackPayload.TYPE, MenuFeedbackPayload.STREAM_CODEC);
    }

    /**
     * Each receiver queues its handler with server().execute instead of running it inline, passing
     * along the payload and the sending player from the context.
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(AtmTransactionPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleAtmTransaction(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(CreateOrderPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleCreateOrder(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(OpenLedgerEntryPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleOpenLedgerEntry(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(CreateCurrencyPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleCreateCurrency(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(SaveCurrencySettingsPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleSaveCurrencySettings(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(DeleteCurrencyPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleDeleteCurrency(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(TransferCurrencyOwnershipPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleTransferCurrencyOwnership(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(UpdateOfficerGrantPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleUpdateOfficerGrant(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(ShopTextPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleShopText(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(ShopDisplayBlockPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleShopDisplayBlock(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(AdjustReservePayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleAdjustReserve(payload, context.player())));
        ServerPlayNetworking.registerGlobalReceiver(RedeemCurrencyPayload.TYPE, (payload, context) -> context.server()
            .execute(() -> handleRedeemCurrency(payload, context.player())));
    }

    /**
     * The deposit flag picks the service call; the service parses amountText, so malformed amounts
     * come back as a failed result rather than an exception here.
     */
    private static void handleAtmTransaction(AtmTransactionPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof AtmMenu)) {
            return;
        }

        TreasuryService.SimpleActionResult result = payload.deposit()
            ? TreasuryService.depositBankBalance(player, payload.currencyId(), payload.amountText())
            : TreasuryService.withdrawBankBalance(player, payload.currencyId(), payload.amountText());
        // On failure the ATM stays open and the message goes to the "atm" form. On success it is
        // reopened so balances refresh.
        if (!result.success()) {
            sendMenuFeedback(player, "atm", result.fieldId(), result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        TreasuryMenuOpeners.openAtm(player);
    }

    /**
     * Same deposit/withdraw split as the ATM, but on the reserve and with errors routed to the
     * "currency_admin" form. If the admin page for payload.currencyId() cannot be reopened after
     * success, the player lands on the command center instead.
     */
    private static void handleAdjustReserve(AdjustReservePayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryCurrencyAdminMenu)) {
            return;
        }

        TreasuryService.SimpleActionResult result = payload.deposit()
            ? TreasuryService.depositReserve(player, payload.currencyId(), payload.amountText())
            : TreasuryService.withdrawReserve(player, payload.currencyId(), payload.amountText());
        if (!result.success()) {
            sendMenuFeedback(player, "currency_admin", result.fieldId(), result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        if (!TreasuryMenuOpeners.openCurrencyAdmin(player, payload.currencyId())) {
            TreasuryMenuOpeners.openCommandCenter(player);
        }
    }

    /**
     * The payload carries only an amount, so the currency is taken from the open admin menu's view
     * and not from the client. The service is called with an empty string as its third argument,
     * and every failure is tagged to the "amount" field regardless of cause.
     */
    private static void handleRedeemCurrency(RedeemCurrencyPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryCurrencyAdminMenu)) {
            return;
        }

        TreasuryCurrencyAdminMenu adminMenu = (TreasuryCurrencyAdminMenu) player.containerMenu;
        // Captured before the service call and reused to reopen the admin page for that same
        // currency afterwards.
        String currencyId = adminMenu.view().currencyId();
        TreasuryService.RedeemCurrencyResult result = TreasuryService.redeemCurrency(player, payload.amountText(), "");
        if (!result.success()) {
            sendMenuFeedback(player, "currency_admin", "amount", result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        if (!TreasuryMenuOpeners.openCurrencyAdmin(player, currencyId)) {
            TreasuryMenuOpeners.openCommandCenter(player);
        }
    }

    /**
     * All six order inputs go to the service as raw client values; validation and the fieldId of
     * any error come from TreasuryService.createOrder.
     */
    private static void handleCreateOrder(CreateOrderPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryHubMenu)) {
            return;
        }

        TreasuryService.CreateOrderResult result = TreasuryService.createOrder(
            player,
            payload.currencyId(),
            payload.recipientName(),
            payload.amountText(),
            payload.description(),
            payload.delayText()
        );
        if (!result.success()) {
            sendMenuFeedback(player, "hub", result.fieldId(), result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        // The hub's currency and return target are read only if a hub is still open after the
        // call. If it is not, the hub reopens with an empty currency and ReturnTarget.NONE. For
        // example, a hub opened for currency "gold" from the ledger reopens with "gold" and that
        // target.
        String currencyId = "";
        TreasuryViews.ReturnTarget returnTarget = TreasuryViews.ReturnTarget.NONE;
        if (player.containerMenu instanceof TreasuryHubMenu hubMenu) {
            currencyId = hubMenu.view().currencyId();
            returnTarget = hubMenu.view().returnTarget();
        }
        TreasuryMenuOpeners.openHub(player, currencyId, returnTarget);
    }

    private static void handleCreateCurrency(CreateCurrencyPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryCurrencyCreateMenu)) {
            return;
        }

        // An id that fromStoredValue does not recognise yields null and a fixed error with an
        // empty field id, so the message attaches to the form rather than to one field.
        CurrencyDefinition.BackingType backingType = CurrencyDefinition.BackingType.fromStoredValue(payload.backingTypeId());
        if (backingType == null) {
            sendMenuFeedback(player, "currency_create", "", Component.literal("Unknown backing type. Select Demand or Resource."), true);
            return;
        }

        TreasuryService.CreateCurrencyResult result = TreasuryService.createCurrency(
            player,
            backingType,
            payload.currencyId(),
            payload.displayName(),
            payload.backingItemId(),
            payload.backingAmountText()
        );
        if (!result.success()) {
            sendMenuFeedback(player, "currency_create", result.fieldId(), result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        // The admin page opens only when the result carries a currency and opening succeeds.
        // Otherwise the create form reopens, which also covers a success that returns no currency.
        if (result.currency() != null && TreasuryMenuOpeners.openCurrencyAdmin(player, result.currency().currencyId)) {
            return;
        }
        TreasuryMenuOpeners.openCurrencyCreate(player);
    }

    private static void handleSaveCurrencySettings(SaveCurrencySettingsPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryCurrencyAdminMenu)) {
            return;
        }

        TreasuryService.SimpleActionResult result = TreasuryService.saveCurrencySettings(
            player,
            payload.currencyId(),
            payload.backingItemId(),
            payload.backingAmountText(),
            payload.holderRedeemEnabled(),
            payload.holderMintEnabled()
        );
        // Settings failures use the service's fieldId, so the error can point at the backing item,
        // the amount or a toggle, whichever the service names.
        if (!result.success()) {
            sendMenuFeedback(player, "currency_admin", result.fieldId(), result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        if (!TreasuryMenuOpeners.openCurrencyAdmin(player, payload.currencyId())) {
            TreasuryMenuOpeners.openCommandCenter(player);
        }
    }

    private static void handleUpdateOfficerGrant(UpdateOfficerGrantPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryCurrencyAdminMenu)) {
            return;
        }

        // remove chooses between dropping the target's grant and writing permissions. In the write
        // case, the client's permissionsStorage string is turned into permissions by
        // CurrencyPermission.parseStorage before the service sees it.
        TreasuryService.SimpleActionResult result = payload.remove()
            ? TreasuryService.removeOfficerGrant(
                player,
                payload.currencyId(),
                payload.targetPlayerUuidText(),
                payload.targetPlayerName()
            )
            : TreasuryService.upsertOfficerPermissions(
                player,
                payload.currencyId(),
                payload.targetPlayerUuidText(),
                payload.targetPlayerName(),
                CurrencyPermission.parseStorage(payload.permissionsStorage())
            );
        if (!result.success()) {
            sendMenuFeedback(player, "currency_admin", result.fieldId(), result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        if (!TreasuryMenuOpeners.openCurrencyAdmin(player, payload.currencyId())) {
            TreasuryMenuOpeners.openCommandCenter(player);
        }
    }

    /**
     * Delete failures are always tagged to the "delete" field. A success always goes to the
     * command center, never back to the admin page of the currency just deleted.
     */
    private static void handleDeleteCurrency(DeleteCurrencyPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryCurrencyAdminMenu)) {
            return;
        }

        TreasuryService.SimpleActionResult result = TreasuryService.deleteCurrency(player, payload.currencyId());
        if (!result.success()) {
            sendMenuFeedback(player, "currency_admin", "delete", result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        TreasuryMenuOpeners.openCommandCenter(player);
    }

    /**
     * Only the new owner's name is sent; resolving it to a player is left to the service, which
     * reports an unknown name through fieldId.
     */
    private static void handleTransferCurrencyOwnership(TransferCurrencyOwnershipPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryCurrencyAdminMenu)) {
            return;
        }

        TreasuryService.SimpleActionResult result = TreasuryService.transferCurrencyOwnership(
            player,
            payload.currencyId(),
            payload.newOwnerName()
        );
        if (!result.success()) {
            sendMenuFeedback(player, "currency_admin", result.fieldId(), result.message(), true);
            return;
        }

        player.sendSystemMessage(result.message());
        if (!TreasuryMenuOpeners.openCurrencyAdmin(player, payload.currencyId())) {
            TreasuryMenuOpeners.openCommandCenter(player);
        }
    }

    /**
     * The payload carries the whole ledger context: currency, access mode, instance, creation
     * time, filter and page. The document opens with ReturnTarget.LEDGER and that context, so
     * leaving it restores the same ledger page.
     */
    private static void handleOpenLedgerEntry(OpenLedgerEntryPayload payload, ServerPlayer player) {
        if (!(player.containerMenu instanceof TreasuryLedgerMenu)) {
            return;
        }

        // Parsed once because the same filter feeds both the document open and the ledger fallback
        // below.
        TreasuryViews.LedgerFilter filter = TreasuryViews.LedgerFilter.fromId(payload.ledgerFilterId());
        boolean opened = TreasuryMenuOpeners.openDocument(
            player,
            payload.orderId(),
            TreasuryViews.DocumentStyle.fromId(payload.documentStyleId()),
            TreasuryViews.ReturnTarget.LEDGER,
            payload.ledgerCurrencyId(),
            LedgerAccessMode.fromId(payload.ledgerAccessModeId()),
            payload.ledgerInstanceId(),
            payload.ledgerCreatedAt(),
            filter,
            payload.ledgerPage()
        );
        // When the order cannot be shown, the player is told in chat and the ledger reopens with
        // the same context. If even that fails, the hub for the ledger's currency opens with no
        // return target.
        if (!opened) {
            player.sendSystemMessage(Component.literal("No ledger entry was found for order " + payload.orderId() + "."));
            if (!TreasuryMenuOpeners.openLedger(
                player,
                payload.ledgerCurrencyId(),
                LedgerAccessMode.fromId(payload.ledgerAccessModeId()),
                payload.ledgerInstanceId(),
                payload.ledgerCreatedAt(),
                filter,
                payload.ledgerPage()
            )) {
                TreasuryMenuOpeners.openHub(player, payload.ledgerCurrencyId(), TreasuryViews.ReturnTarget.NONE);
            }
        }
    }

    /**
     * The shop location is rebuilt from the payload's dimension and block position and must equal
     * the open ShopMenu's location, so a payload naming another shop is ignored. If no ShopMenu is
     * open, nothing happens.
     */
    private static void handleShopText(ShopTextPayload payload, ServerPlayer player) {
        if (player.containerMenu instanceof ShopMenu menu) {
            ShopLocation location = new ShopLocation(payload.dimension(), payload.pos().getX(), payload.pos().getY(), payload.pos().getZ());
            if (!menu.data().location().equals(location)) {
                return;
            }

            // Text settings are reopened only when saveTextFields reports success; on false the
            // current screen is left as it is.
            if (ShopService.saveTextFields(player, location, payload.customName(), payload.saleText())) {
                ShopMenuOpeners.openTextSettings(player, location);
            }

            return;
        }

    }

    /**
     * Uses the same location match as handleShopText; payload.part() selects which display part
     * changes and which selection screen reopens.
     */
    private static void handleShopDisplayBlock(ShopDisplayBlockPayload payload, ServerPlayer player) {
        if (player.containerMenu instanceof ShopMenu menu) {
            ShopLocation location = new ShopLocation(payload.dimension(), payload.pos().getX(), payload.pos().getY(), payload.pos().getZ());
            if (!menu.data().location().equals(location)) {
                return;
            }

            if (ShopService.changeDisplayBlockByItemId(player, location, payload.part(), payload.itemId())) {
                ShopMenuOpeners.openDisplayBlockSelect(player, location, payload.part());
            }

            return;
        }

    }

    /**
     * canSend checks whether the client registered MenuFeedbackPayload. If it did, the form id,
     * field id, message text and error flag go in one packet; if not, the message falls back to
     * chat. getString() flattens the Component to plain text, so styling is lost on the packet
     * path but kept in chat.
     */
    private static void sendMenuFeedback(ServerPlayer player, String formId, String fieldId, Component message, boolean error) {
        if (ServerPlayNetworking.canSend(player, MenuFeedbackPayload.TYPE)) {
            ServerPlayNetworking.send(player, new MenuFeedbackPayload(formId, fieldId, message.getString(), error));
        } else {
            player.sendSystemMessage(message);
        }
    }
}
