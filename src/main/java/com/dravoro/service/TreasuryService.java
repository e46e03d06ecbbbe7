/*
 * Carries out the treasury actions players trigger: registering currencies, issuing and processing
 * orders, officer grants, reserves, bank deposits, mints from backing, redemptions, and physical
 * ledger books. Most actions resolve the currency by its normalized ID and check the caller's
 * rights through a CurrencyAccess, which is built from ownership, the ledger admin permission and
 * the stored officer grant. They then validate the typed inputs and ask the OrderManager
 * singleton's store to commit the change. Inventory moves are ordered around that commit: items
 * are taken out before a deposit, mint or redemption and put back if the store refuses, while
 * withdrawals and payouts are granted only after the store reports success. Results come back as
 * small records that carry a success flag, a chat Component and, for form errors, the ID of the
 * field to highlight.
 */
package com.dravoro.service;

import com.mojang.authlib.GameProfile;
import com.dravoro.DravoRo;
import com.dravoro.config.CurrencyModelsConfig;
import com.dravoro.config.TreasuryConfig;
import com.dravoro.gui.TextUtil;
import com.dravoro.item.CurrencyItemData;
import com.dravoro.item.LedgerItemData;
import com.dravoro.item.OrderDocumentData;
import com.dravoro.permissions.PermissionsUtil;
import com.dravoro.registry.ModItems;
import com.dravoro.storage.BankAccountBalance;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.CurrencyOfficerGrant;
import com.dravoro.storage.CurrencyPermission;
import com.dravoro.storage.Order;
import com.dravoro.storage.OrderManager;
import com.dravoro.storage.OrderStore;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.WritableBookContent;

public final class TreasuryService {
    /**
     * One shared, unseeded generator, used only to draw order IDs, so IDs differ from one server
     * run to the next.
     */
    private static final Random RANDOM = new Random();
    /**
     * Eight characters from a 36-symbol alphabet give 36^8 = 2,821,109,907,456 possible IDs.
     * Collisions are rare, but the insert loops still retry on them.
     */
    private static final int ORDER_ID_LENGTH = 8;
    /**
     * Upper bound on how many fresh IDs the order, mint and redemption loops try before they give
     * up with an "unable to allocate" message.
     */
    private static final int ORDER_ID_INSERT_ATTEMPTS = 64;
    /**
     * Applied only to normalized values, so only exactly three letters A to Z pass; digits,
     * accented letters or a fourth letter are rejected.
     */
    private static final String CURRENCY_ID_PATTERN = "[A-Z]{3}";
    /**
     * Prefix that marks a backing value as another currency. It is matched without regard to case
     * when parsed and written in lower case when serialized.
     */
    private static final String CURRENCY_BACKING_PREFIX = "currency:";
    /**
     * Separates the currency ID from its generation in a backing reference, as in currency:ABC#4.
     */
    private static final char CURRENCY_BACKING_GENERATION_SEPARATOR = '#';
    /**
     * Number of full stacks used as the per-unit backing cap: a stack size of 64 gives 2304, 16
     * gives 576, and 1 gives 36.
     */
    private static final int BACKING_RATIO_INVENTORY_STACKS = 36;

    /**
     * The class holds only static members, so construction is blocked.
     */
    private TreasuryService() {}

    /**
     * Checks each form field in order and stops at the first problem, returning the field ID to
     * highlight. The order is permission, then currency ID, then display name, then, for resource
     * backing only, the backing asset and its per-unit amount. Non-resource currencies are stored
     * with a null backing reference and a per-unit amount of 0. Duplicate IDs and the per-player
     * cap are decided by the store's result, not here.
     */
    public static CreateCurrencyResult createCurrency(
            ServerPlayer creator,
            CurrencyDefinition.BackingType backingType,
            String currencyIdText,
            String displayNameText,
            String backingItemIdText,
            String backingAmountText
    ) {
        if (!PermissionsUtil.hasPermission(creator, "dravoro.currency.create", 2)) {
            return CreateCurrencyResult.failure(TextUtil.parseMini("<red>You do not have permission to register currencies.</red>"));
        }

        // Normalization runs before the pattern check, so lowercase input such as abc passes as
        // ABC.
        String currencyId = CurrencyDefinition.normalizeCurrencyId(currencyIdText);
        if (!currencyId.matches(CURRENCY_ID_PATTERN) || "treasury".equalsIgnoreCase(currencyId)) {
            return CreateCurrencyResult.failure(
                    TextUtil.parseMini("<red>Currency ID must be exactly 3 letters. Lowercase input will be converted automatically.</red>"),
                    "currency_id"
            );
        }

        String displayName = displayNameText == null ? "" : displayNameText.trim();
        if (displayName.isEmpty()) {
            return CreateCurrencyResult.failure(TextUtil.parseMini("<red>Display name is required.</red>"), "display_name");
        }
        // The name's length is measured with TextUtil.visibleLength, not the raw string length,
        // and compared against the configured maximum.
        if (TextUtil.visibleLength(displayName) > TreasuryConfig.DATA.currency.maxDisplayNameLength) {
            return CreateCurrencyResult.failure(
                    TextUtil.parseMini("<red>Display name cannot exceed " + TreasuryConfig.DATA.currency.maxDisplayNameLength + " characters.</red>"),
                    "display_name"
            );
        }

        String normalizedBackingItemId = null;
        int backingAmountPerUnit = 0;
        if (backingType == CurrencyDefinition.BackingType.RESOURCE) {
            // The new currency's own ID is passed in so that a currency can never name itself as
            // its backing. The null current reference means a stale generation is never accepted
            // at creation.
            BackingAssetReference backingAsset = resolveBackingAssetReference(currencyId, backingItemIdText, null);
            if (backingAsset == null) {
                return CreateCurrencyResult.failure(
                        TextUtil.parseMini("<red>Backing asset is invalid. Use a registered item ID or an active currency ID.</red>"),
                        "backing_item"
                );
            }
            // parseAmount returns -1 for blank or non-numeric text, so this single <= 0 test
            // rejects empty, zero and negative input alike.
            backingAmountPerUnit = parseAmount(backingAmountText);
            if (backingAmountPerUnit <= 0) {
                return CreateCurrencyResult.failure(
                        TextUtil.parseMini("<red>Backing amount per unit must be a positive whole number.</red>"),
                        "backing_amount"
                );
            }
            // Caps the per-unit amount at 36 stacks of the backing asset. For example, an item
            // that stacks to 64 allows up to 2304 per unit.
            Component ratioLimitFailure = validateBackingAmountPerUnit(backingAmountPerUnit, backingAsset);
            if (ratioLimitFailure != null) {
                return CreateCurrencyResult.failure(ratioLimitFailure, "backing_amount");
            }
            // What gets stored is the resolved form: either a namespaced item ID, or a currency
            // reference pinned to the backing currency's current generation.
            normalizedBackingItemId = backingAsset.storedValue();
        }

        CurrencyDefinition currency = new CurrencyDefinition(
                currencyId,
                displayName,
                creator.getUUID(),
                creator.getGameProfile().name(),
                backingType,
                normalizedBackingItemId,
                backingAmountPerUnit,
                0L,
                0L,
                false,
                false,
                Math.max(1L, System.currentTimeMillis()),
                "",
                0L,
                System.currentTimeMillis()
        );
        // Holders of the currency admin permission get ignoreLimit set, which tells the store to
        // skip the maxCurrenciesPerPlayer cap.
        boolean ignoreLimit = PermissionsUtil.hasPermission(creator, "dravoro.admin.currency", 2);
        OrderStore.CreateCurrencyResult result = OrderManager.getInstance().addCurrency(
                currency,
                TreasuryConfig.DATA.limits.maxCurrenciesPerPlayer,
                ignoreLimit
        );
        // The switch covers every store outcome. Only INSERTED returns the new definition, and
        // LIMIT_REACHED carries no field ID because no single input caused it.
        return switch (result) {
            case INSERTED -> CreateCurrencyResult.success(
                    Component.literal("Registered currency ")
                            .append(TextUtil.currencyName(currency.displayName))
                            .append(Component.literal(" (" + currency.currencyId + ").")),
                    currency
            );
            case DUPLICATE_ID -> CreateCurrencyResult.failure(
                    TextUtil.parseMini("<red>That currency ID already exists.</red>"),
                    "currency_id"
            );
            case LIMIT_REACHED -> CreateCurrencyResult.failure(
                    TextUtil.parseMini("<red>You already reached the currency registration cap of " + TreasuryConfig.DATA.limits.maxCurrenciesPerPlayer + ".</red>")
            );
            case FAILED -> CreateCurrencyResult.failure(
                    TextUtil.parseMini("<red>Storage error while registering the currency.</red>")
            );
        };
    }

    /**
     * Issues a pending MINT order for a recipient and gives the issuer a paper document carrying
     * the order's ID. No currency moves until processOrder approves the order. Checks run in this
     * order: currency, issuing right, recipient, amount, delay. Each failure names the form field
     * to highlight.
     */
    public static CreateOrderResult createOrder(ServerPlayer issuer, String currencyIdText, String recipientName, String amountText, String description, String delayText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return CreateOrderResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"), "currency");
        }

        CurrencyAccess access = accessFor(issuer, currency);
        if (!access.canIssueOrders()) {
            return CreateOrderResult.failure(TextUtil.parseMini("<red>You do not have permission to issue orders for this currency.</red>"), "currency");
        }

        String normalizedRecipientName = recipientName == null ? "" : recipientName.trim();
        if (normalizedRecipientName.isEmpty()) {
            return CreateOrderResult.failure(TextUtil.parseMini("<red>Recipient is required.</red>"), "recipient");
        }

        UUID recipientUuid = null;
        String recipientFinalName = normalizedRecipientName;
        // Online players are looked up first, by exact name and then case-insensitively, so the
        // stored name takes the server's spelling. Names of offline players fall back to the
        // server's profile resolver.
        ServerPlayer recipient = findOnlinePlayer(issuer, normalizedRecipientName);
        if (recipient != null) {
            recipientUuid = recipient.getUUID();
            recipientFinalName = recipient.getGameProfile().name();
        } else {
            Optional<GameProfile> profileOpt = issuer.createCommandSourceStack().getServer().services().profileResolver().fetchByName(normalizedRecipientName);
            if (profileOpt.isPresent()) {
                recipientUuid = profileOpt.get().id();
                recipientFinalName = profileOpt.get().name();
            }
        }

        // A name that matches neither an online player nor a resolved profile leaves the UUID null
        // and is refused, so every order carries a concrete recipient UUID.
        if (recipientUuid == null) {
            return CreateOrderResult.failure(TextUtil.parseMini("<red>Recipient must be a valid player.</red>"), "recipient");
        }

        int amount = parseAmount(amountText);
        if (amount <= 0) {
            return CreateOrderResult.failure(TextUtil.parseMini("<red>Amount must be a positive whole number.</red>"), "amount");
        }
        // Ordered amounts are bounded only by the configured maxAmount, not by stack or inventory
        // size.
        if (amount > TreasuryConfig.DATA.limits.maxAmount) {
            return CreateOrderResult.failure(
                    TextUtil.parseMini("<red>Amount exceeds configured max of " + TreasuryConfig.DATA.limits.maxAmount + ".</red>"),
                    "amount"
            );
        }

        // Blank delay text parses to 0 (run immediately) while malformed text parses to -1, so the
        // error applies only to non-blank input. For example, 5m becomes 300000 ms and 1.5h is
        // refused.
        long delayMillis = parseDelay(delayText);
        if (delayText != null && !delayText.isBlank() && delayMillis < 0) {
            return CreateOrderResult.failure(TextUtil.parseMini("<red>Invalid delay format. Use e.g. 5m, 1h.</red>"), "delay");
        }

        String normalizedDescription = description == null ? "" : description.trim();
        // Each attempt builds the order with a fresh random ID and the current time. INSERTED and
        // FAILED end the loop; any other result, such as an ID collision, moves on to the next
        // attempt.
        for (int attempt = 0; attempt < ORDER_ID_INSERT_ATTEMPTS; attempt++) {
            String orderId = generateOrderId();
            Order order = new Order(
                    orderId,
                    recipientUuid,
                    recipientFinalName,
                    issuer.getUUID(),
                    issuer.getGameProfile().name(),
                    normalizedDescription,
                    amount,
                    currency.currencyId,
                    Order.OrderType.MINT,
                    System.currentTimeMillis(),
                    delayMillis
            );

            OrderStore.AddOrderResult insertResult = OrderManager.getInstance().addOrder(order);
            if (insertResult == OrderStore.AddOrderResult.INSERTED) {
                // The document goes into the issuer's inventory, or is dropped at their feet if it
                // does not fit. processOrder later requires this item, with the same ID, in the
                // processing officer's main hand.
                grantItems(issuer, createOrderItem(order));
                return CreateOrderResult.success(
                        currencyMessage("Order " + orderId + " issued for " + amount + " ", currency, "."),
                        orderId
                );
            }

            if (insertResult == OrderStore.AddOrderResult.FAILED) {
                return CreateOrderResult.failure(TextUtil.parseMini("<red>Storage error while creating the order.</red>"));
            }
        }

        return CreateOrderResult.failure(TextUtil.parseMini("<red>Unable to allocate a unique order ID right now. Try again.</red>"));
    }

    /**
     * Toggles one permission for an online target: it reads the current grant, adds or removes the
     * permission, and saves the whole set. The actor's right to do this is checked inside
     * saveOfficerGrant. Removing the last permission leaves an empty set, which deletes the grant.
     */
    public static SimpleActionResult setOfficerPermission(
            ServerPlayer actor,
            String currencyIdText,
            ServerPlayer target,
            CurrencyPermission permission,
            boolean enabled
    ) {
        if (target == null || permission == null) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Target player and permission are required.</red>")
            );
        }
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        CurrencyOfficerGrant grant = OrderManager.getInstance().getCurrencyOfficerGrant(currency.currencyId, target.getUUID());
        // EnumSet.copyOf rejects an empty collection that is not itself an EnumSet, so a missing
        // or empty grant starts from CurrencyPermission.none() instead.
        EnumSet<CurrencyPermission> permissions = grant == null || grant.permissions == null || grant.permissions.isEmpty()
                ? CurrencyPermission.none()
                : EnumSet.copyOf(grant.permissions);
        if (enabled) {
            permissions.add(permission);
        } else {
            permissions.remove(permission);
        }
        return saveOfficerGrant(
                actor,
                currency,
                new OfficerTarget(target.getUUID(), target.getGameProfile().name()),
                permissions,
                currencyMessage(
                        (enabled ? "Granted " : "Revoked ") + permission.storageValue() + " for "
                                + target.getGameProfile().name() + " on ",
                        currency,
                        "."
                )
        );
    }

    /**
     * Passing the empty set makes saveOfficerGrant remove the target's grant outright. The same
     * rules apply: the actor needs manage-officers, may not change their own grant, and may not
     * touch the owner.
     */
    public static SimpleActionResult clearOfficerPermissions(
            ServerPlayer actor,
            String currencyIdText,
            ServerPlayer target
    ) {
        if (target == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Target player is required.</red>"));
        }
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        return saveOfficerGrant(
                actor,
                currency,
                new OfficerTarget(target.getUUID(), target.getGameProfile().name()),
                CurrencyPermission.none(),
                currencyMessage(
                        "Cleared officer permissions for " + target.getGameProfile().name() + " on ",
                        currency,
                        "."
                )
        );
    }

    /**
     * Builds a chat listing with one line per grant. It is open to anyone with administrative
     * access: the owner, or an officer holding manage-officers or manage-settings. Missing names
     * print as n/a, and permissions are listed in storage-value order.
     */
    public static SimpleActionResult listOfficerPermissions(ServerPlayer actor, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        if (!canAccessCurrencyAdministration(actor, currency.currencyId)) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have permission to inspect officer lists for this currency.</red>")
            );
        }
        List<CurrencyOfficerGrant> grants = OrderManager.getInstance().listCurrencyOfficerGrants(currency.currencyId);
        if (grants.isEmpty()) {
            return SimpleActionResult.success(currencyMessage("No officers are configured for ", currency, "."));
        }
        MutableComponent message = currencyMessage("Officer permissions for ", currency, ":");
        for (CurrencyOfficerGrant grant : grants) {
            message.append(Component.literal("\n- " + safeText(grant.playerName) + ": " + describePermissions(grant.permissions)));
        }
        return SimpleActionResult.success(message);
    }

    /**
     * Changes only the two holder flags. It resubmits the currency's current backing value and
     * per-unit amount through saveCurrencySettings, so the same permission and reserve checks run.
     * Because the stored reference is passed as both the typed value and the current one, a
     * backing pinned to an older generation is still accepted unchanged.
     */
    public static SimpleActionResult setHolderExchangePolicy(
            ServerPlayer actor,
            String currencyIdText,
            boolean holderRedeemEnabled,
            boolean holderMintEnabled
    ) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        return saveCurrencySettings(
                actor,
                currency.currencyId,
                currency.backingItemId,
                Integer.toString(currency.backingAmountPerUnit),
                holderRedeemEnabled,
                holderMintEnabled
        );
    }

    /**
     * For resource-backed currencies, checks the backing asset and ratio again before asking the
     * store to update. Whether the change is allowed against existing reserves and supply is
     * decided by the store's result. For other currencies the backing inputs are ignored and both
     * holder flags are forced off.
     */
    public static SimpleActionResult saveCurrencySettings(
            ServerPlayer actor,
            String currencyIdText,
            String backingItemIdText,
            String backingAmountText,
            boolean holderRedeemEnabled,
            boolean holderMintEnabled
    ) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        if (!canManageCurrencySettings(actor, currency.currencyId)) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have permission to edit settings for this currency.</red>")
            );
        }

        String normalizedBackingItemId = currency.backingItemId;
        int backingAmountPerUnit = currency.backingAmountPerUnit;
        boolean effectiveHolderRedeemEnabled = holderRedeemEnabled;
        boolean effectiveHolderMintEnabled = holderMintEnabled;
        if (currency.isResourceBacked()) {
            BackingAssetReference backingAsset = resolveBackingAssetReference(
                    currency.currencyId,
                    backingItemIdText,
                    currency.backingItemId
            );
            if (backingAsset == null) {
                return SimpleActionResult.failure(
                        TextUtil.parseMini("<red>Backing asset is invalid. Use a registered item ID or an active currency ID.</red>"),
                        "backing_item"
                );
            }
            backingAmountPerUnit = parseAmount(backingAmountText);
            if (backingAmountPerUnit <= 0) {
                return SimpleActionResult.failure(
                        TextUtil.parseMini("<red>Backing amount per unit must be a positive whole number.</red>"),
                        "backing_amount"
                );
            }
            Component ratioLimitFailure = validateBackingAmountPerUnit(backingAmountPerUnit, backingAsset);
            if (ratioLimitFailure != null) {
                return SimpleActionResult.failure(ratioLimitFailure, "backing_amount");
            }
            normalizedBackingItemId = backingAsset.storedValue();
        } else {
            // Holder redeem and holder mint both exchange against a backing asset, so a
            // non-resource currency stores both as false whatever was requested.
            effectiveHolderRedeemEnabled = false;
            effectiveHolderMintEnabled = false;
        }

        OrderStore.UpdateCurrencySettingsResult result = OrderManager.getInstance().updateCurrencySettings(
                currency.currencyId,
                normalizedBackingItemId,
                backingAmountPerUnit,
                effectiveHolderRedeemEnabled,
                effectiveHolderMintEnabled
        );
        if (result == OrderStore.UpdateCurrencySettingsResult.UPDATED) {
            return SimpleActionResult.success(
                    Component.literal("Updated settings for ")
                            .append(TextUtil.currencyName(currency.displayName))
                            .append(Component.literal(" (" + currency.currencyId + ")."))
            );
        }
        // UPDATED has already returned above; its arm exists only so that the switch covers every
        // constant.
        Component failureMessage = switch (result) {
            case NOT_FOUND -> TextUtil.parseMini("<red>Currency not found.</red>");
            case BACKING_ITEM_REQUIRES_EMPTY_RESERVE -> TextUtil.parseMini("<red>The backing asset can only be changed while this currency has no reserve balance.</red>");
            case INSUFFICIENT_RESERVE_COVERAGE -> TextUtil.parseMini("<red>The updated backing ratio would leave the current circulating supply under-collateralized.</red>");
            case INVALID_BACKING_CONFIGURATION -> TextUtil.parseMini("<red>The backing configuration is invalid.</red>");
            case FAILED -> TextUtil.parseMini("<red>Could not update the currency settings.</red>");
            case UPDATED -> Component.empty();
        };
        return SimpleActionResult.failure(failureMessage, saveCurrencySettingsFailureField(result));
    }

    /**
     * Maps a settings failure to the form field to highlight: backing-asset problems point at the
     * item field, a coverage shortfall at the amount field, and the rest at no field.
     */
    private static String saveCurrencySettingsFailureField(OrderStore.UpdateCurrencySettingsResult result) {
        return switch (result) {
            case BACKING_ITEM_REQUIRES_EMPTY_RESERVE, INVALID_BACKING_CONFIGURATION -> "backing_item";
            case INSUFFICIENT_RESERVE_COVERAGE -> "backing_amount";
            case NOT_FOUND, FAILED, UPDATED -> "";
        };
    }

    /**
     * Deletion needs full administrative control: the owner, or, for a currency with no owner, a
     * holder of the ledger admin permission. Officers, even with manage-settings, cannot delete.
     */
    public static SimpleActionResult deleteCurrency(ServerPlayer actor, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        if (!hasFullAdministrativeControl(actor, currency.currencyId)) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Only the currency owner can delete this currency.</red>")
            );
        }
        OrderStore.DeleteCurrencyResult result = OrderManager.getInstance().deleteCurrency(currency.currencyId);
        return switch (result) {
            case DELETED -> SimpleActionResult.success(
                    currencyMessage(
                            "Deleted ",
                            currency,
                            " (" + currency.currencyId + "). The ID is now free for reuse, and old physical assets only remain useful where they are already being used as backing."
                    )
            );
            case NOT_FOUND -> SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
            case FAILED -> SimpleActionResult.failure(TextUtil.parseMini("<red>Could not delete the currency registry.</red>"));
        };
    }

    /**
     * Resolves the new owner by name the same way createOrder resolves a recipient: online player
     * first, then the profile resolver. The online ServerPlayer, if there is one, is passed on
     * only so that they can be told about the transfer.
     */
    public static SimpleActionResult transferCurrencyOwnership(
            ServerPlayer actor,
            String currencyIdText,
            String newOwnerName
    ) {
        String normalizedName = newOwnerName == null ? "" : newOwnerName.trim();
        if (normalizedName.isEmpty()) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>New owner is required.</red>"), "owner");
        }

        UUID targetUuid = null;
        String finalName = normalizedName;
        ServerPlayer newOwner = findOnlinePlayer(actor, normalizedName);
        if (newOwner != null) {
            targetUuid = newOwner.getUUID();
            finalName = newOwner.getGameProfile().name();
        } else {
            Optional<GameProfile> profileOpt = actor.createCommandSourceStack().getServer().services().profileResolver().fetchByName(normalizedName);
            if (profileOpt.isPresent()) {
                targetUuid = profileOpt.get().id();
                finalName = profileOpt.get().name();
            }
        }

        if (targetUuid == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>New owner must be a valid player.</red>"), "owner");
        }

        return transferCurrencyOwnership(actor, currencyIdText, targetUuid, finalName, newOwner);
    }

    /**
     * Variant for callers that already hold an online player object. A null player is reported
     * against the owner field rather than looked up by name.
     */
    public static SimpleActionResult transferCurrencyOwnership(
            ServerPlayer actor,
            String currencyIdText,
            ServerPlayer newOwner
    ) {
        if (newOwner == null) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>New owner must be an online player.</red>"),
                    "owner"
            );
        }
        return transferCurrencyOwnership(actor, currencyIdText, newOwner.getUUID(), newOwner.getGameProfile().name(), newOwner);
    }

    /**
     * Shared tail of both public transfers. Only full administrative control may transfer
     * ownership, and a request naming the actor themselves is refused. On success an online new
     * owner gets a chat notice; an offline one is not notified.
     */
    private static SimpleActionResult transferCurrencyOwnership(
            ServerPlayer actor,
            String currencyIdText,
            UUID targetUuid,
            String finalName,
            ServerPlayer onlineTarget
    ) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        if (!hasFullAdministrativeControl(actor, currency.currencyId)) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Only the currency owner can transfer ownership.</red>")
            );
        }
        if (actor.getUUID().equals(targetUuid)) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>You already own this currency.</red>"), "owner");
        }

        OrderStore.TransferCurrencyOwnershipResult result = OrderManager.getInstance().transferCurrencyOwnership(
                currency.currencyId,
                targetUuid,
                finalName
        );
        return switch (result) {
            case UPDATED -> {
                if (onlineTarget != null) {
                    onlineTarget.sendSystemMessage(
                            currencyMessage(
                                    actor.getGameProfile().name() + " transferred ownership of ",
                                    currency,
                                    " (" + currency.currencyId + ") to you."
                            )
                    );
                }
                yield SimpleActionResult.success(
                        currencyMessage("Transferred ownership of ", currency, " (" + currency.currencyId + ") to " + finalName + ".")
                );
            }
            case NOT_FOUND -> SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
            case FAILED -> SimpleActionResult.failure(TextUtil.parseMini("<red>Could not transfer currency ownership.</red>"));
        };
    }

    /**
     * Replaces a target's whole permission set with the requested one, creating the grant if
     * needed. An empty or null request removes the grant, and the success message says which of
     * the two happened. The target comes from a UUID when one is given, otherwise from a name.
     */
    public static SimpleActionResult upsertOfficerPermissions(
            ServerPlayer actor,
            String currencyIdText,
            String targetPlayerUuidText,
            String targetPlayerName,
            Set<CurrencyPermission> requestedPermissions
    ) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }

        OfficerTarget target = resolveOfficerTarget(actor, targetPlayerUuidText, targetPlayerName);
        // resolveOfficerTarget returns null only when no usable UUID was given and the name
        // matched neither an online player nor a resolved profile.
        if (target == null) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>New officers must be online the first time they are added.</red>"),
                    "officer"
            );
        }

        EnumSet<CurrencyPermission> permissions = requestedPermissions == null || requestedPermissions.isEmpty()
                ? CurrencyPermission.none()
                : EnumSet.copyOf(requestedPermissions);
        return saveOfficerGrant(actor, currency, target, permissions, permissions.isEmpty()
                ? currencyMessage(
                        "Removed the officer grant for " + safeText(target.playerName()) + " on ",
                        currency,
                        "."
                )
                : currencyMessage(
                        "Updated officer permissions for " + safeText(target.playerName()) + " on ",
                        currency,
                        "."
                ));
    }

    /**
     * Resolves the target the same way as upsertOfficerPermissions and submits an empty set, which
     * saveOfficerGrant turns into a removal. A grant that was already gone still counts as
     * success.
     */
    public static SimpleActionResult removeOfficerGrant(
            ServerPlayer actor,
            String currencyIdText,
            String targetPlayerUuidText,
            String targetPlayerName
    ) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }

        OfficerTarget target = resolveOfficerTarget(actor, targetPlayerUuidText, targetPlayerName);
        if (target == null || target.playerUuid() == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Officer target could not be resolved.</red>"), "officer");
        }

        return saveOfficerGrant(actor, currency, target, CurrencyPermission.none(), currencyMessage(
                "Removed the officer grant for " + safeText(target.playerName()) + " on ",
                currency,
                "."
        ));
    }

    /**
     * Moves backing assets from the actor's inventory into the currency's reserve. The inventory
     * count is checked first, the items are removed, and only then is the store updated. If the
     * store refuses, the same amount is granted back, so a failed deposit leaves the player's
     * total unchanged, though stacks may be rearranged.
     */
    public static SimpleActionResult depositReserve(ServerPlayer actor, String currencyIdText, String amountText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }

        CurrencyAccess access = accessFor(actor, currency);
        if (!access.canManageReserves()) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have permission to manage reserves for this currency.</red>")
            );
        }
        if (!currency.isResourceBacked()) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Only resource-backed currencies can hold reserves.</red>")
            );
        }

        int amount = parseAmount(amountText);
        if (amount <= 0) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Reserve deposit amount must be positive.</red>")
            );
        }

        // The stored backing value is resolved again at the time of use, which lets it keep
        // pointing at a currency generation that is no longer the active one.
        BackingAssetReference backingAsset = resolveStoredBackingAssetReference(currency);
        if (backingAsset == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>The currency backing asset is no longer available.</red>"));
        }
        if (countInventoryBacking(actor, backingAsset) < amount) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have enough backing assets in your inventory.</red>")
            );
        }

        removeInventoryBacking(actor, backingAsset, amount);
        OrderStore.ReserveAdjustmentResult result = OrderManager.getInstance().depositReserve(currency.currencyId, amount);
        if (result != OrderStore.ReserveAdjustmentResult.UPDATED) {
            grantBackingItems(actor, backingAsset, amount);
            return SimpleActionResult.failure(mapReserveAdjustmentFailure(result));
        }

        return SimpleActionResult.success(
                currencyMessage("Deposited " + amount + " " + describeBackingAsset(backingAsset) + " into ", currency, " reserves.")
        );
    }

    /**
     * The reverse of depositReserve: the store is updated first, and the backing items are granted
     * only after it reports UPDATED, so a refused withdrawal hands out nothing. Items that do not
     * fit are dropped at the player's feet by grantItems.
     */
    public static SimpleActionResult withdrawReserve(ServerPlayer actor, String currencyIdText, String amountText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }

        CurrencyAccess access = accessFor(actor, currency);
        if (!access.canManageReserves()) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have permission to manage reserves for this currency.</red>")
            );
        }
        if (!currency.isResourceBacked()) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Only resource-backed currencies can hold reserves.</red>")
            );
        }

        int amount = parseAmount(amountText);
        if (amount <= 0) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Reserve withdrawal amount must be positive.</red>")
            );
        }

        BackingAssetReference backingAsset = resolveStoredBackingAssetReference(currency);
        if (backingAsset == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>The currency backing asset is no longer available.</red>"));
        }

        OrderStore.ReserveAdjustmentResult result = OrderManager.getInstance().withdrawReserve(currency.currencyId, amount);
        if (result != OrderStore.ReserveAdjustmentResult.UPDATED) {
            return SimpleActionResult.failure(mapReserveAdjustmentFailure(result));
        }

        grantBackingItems(actor, backingAsset, amount);
        return SimpleActionResult.success(
                currencyMessage("Withdrew " + amount + " " + describeBackingAsset(backingAsset) + " from ", currency, " reserves.")
        );
    }

    /**
     * Builds the ATM view: one snapshot per currency, combining the physical currency carried in
     * any inventory slot with positive bank balances. Stacks whose generation no longer matches
     * the registered currency are not counted. Balances in currencies that are no longer
     * registered are dropped when the snapshots are built.
     */
    public static List<AtmCurrencySnapshot> listAtmCurrenciesFor(ServerPlayer player) {
        HashMap<String, Long> carriedByCurrency = new HashMap<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            CurrencyDefinition currency = resolveCurrencyFromItem(stack);
            if (currency == null) {
                continue;
            }
            // Counts are summed as long values, so many full stacks across slots cannot overflow.
            carriedByCurrency.merge(currency.currencyId, (long) stack.getCount(), Long::sum);
        }

        HashMap<String, Long> bankByCurrency = new HashMap<>();
        for (BankAccountBalance balance : OrderManager.getInstance().listBankBalances(player.getUUID())) {
            if (balance == null) {
                continue;
            }
            // Each balance is normalized before use. Zero or negative balances are left out, so a
            // currency appears only if it is carried or actually held in the bank.
            balance.normalize();
            if (balance.balance <= 0L) {
                continue;
            }
            bankByCurrency.merge(balance.currencyId, balance.balance, Long::sum);
        }

        // The linked set merges currencies that appear in both maps. The final sort orders the
        // snapshots by lowercased display name, with the currency ID breaking ties between equal
        // names.
        LinkedHashSet<String> currencyIds = new LinkedHashSet<>();
        currencyIds.addAll(carriedByCurrency.keySet());
        currencyIds.addAll(bankByCurrency.keySet());
        return currencyIds.stream()
                .map(currencyId -> {
                    CurrencyDefinition currency = requireCurrency(currencyId);
                    if (currency == null) {
                        return null;
                    }
                    return new AtmCurrencySnapshot(
                            currency.currencyId,
                            currency.displayName,
                            carriedByCurrency.getOrDefault(currency.currencyId, 0L),
                            bankByCurrency.getOrDefault(currency.currencyId, 0L)
                    );
                })
                .filter(Objects::nonNull)
                .sorted(Comparator
                        .comparing((AtmCurrencySnapshot snapshot) -> snapshot.displayName().toLowerCase(Locale.ROOT))
                        .thenComparing(AtmCurrencySnapshot::currencyId))
                .toList();
    }

    /**
     * Moves physical currency of the active generation from the inventory into the player's bank
     * account. The amount is capped at 2304, which equals 36 stacks of 64. Items are removed
     * before the store call and come back as fresh stacks if the store refuses.
     */
    public static SimpleActionResult depositBankBalance(ServerPlayer player, String currencyIdText, String amountText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>The target currency is no longer registered.</red>"),
                    "currency"
            );
        }

        int amount = parseAmount(amountText);
        if (amount <= 0) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Deposit amount must be a positive whole number.</red>"),
                    "amount"
            );
        }
        if (amount > 2304) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Amount exceeds ATM limit of 2304.</red>"),
                    "amount"
            );
        }

        // countInventoryCurrency looks the currency up again and counts only stacks of its current
        // generation, so notes from an older generation in the inventory cannot be deposited.
        long carriedAmount = countInventoryCurrency(player, currency.currencyId);
        if (carriedAmount < amount) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have enough physical currency in your inventory.</red>"),
                    "amount"
            );
        }

        removeInventoryCurrency(player, currency.currencyId, amount);
        OrderStore.BankBalanceAdjustmentResult result = OrderManager.getInstance().depositBankBalance(
                player.getUUID(),
                player.getGameProfile().name(),
                currency.currencyId,
                amount
        );
        if (result != OrderStore.BankBalanceAdjustmentResult.UPDATED) {
            grantCurrency(player, currency, amount);
            return SimpleActionResult.failure(mapBankBalanceAdjustmentFailure(result, true), "amount");
        }

        return SimpleActionResult.success(
                currencyMessage("Deposited " + amount + " ", currency, " into your bank account.")
        );
    }

    /**
     * The store debits the bank first. New currency stacks are created only after UPDATED, split
     * by the currency item's maximum stack size.
     */
    public static SimpleActionResult withdrawBankBalance(ServerPlayer player, String currencyIdText, String amountText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>The target currency is no longer registered.</red>"),
                    "currency"
            );
        }

        int amount = parseAmount(amountText);
        if (amount <= 0) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Withdrawal amount must be a positive whole number.</red>"),
                    "amount"
            );
        }
        if (amount > 2304) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Amount exceeds ATM limit of 2304.</red>"),
                    "amount"
            );
        }

        OrderStore.BankBalanceAdjustmentResult result = OrderManager.getInstance().withdrawBankBalance(
                player.getUUID(),
                player.getGameProfile().name(),
                currency.currencyId,
                amount
        );
        if (result != OrderStore.BankBalanceAdjustmentResult.UPDATED) {
            return SimpleActionResult.failure(mapBankBalanceAdjustmentFailure(result, false), "amount");
        }

        grantCurrency(player, currency, amount);
        return SimpleActionResult.success(
                currencyMessage("Withdrew " + amount + " ", currency, " from your bank account.")
        );
    }

    /**
     * Exchanges backing assets for new currency at the configured ratio. The mint is recorded as
     * an already approved MINT order in which the actor is recipient, issuer and officer. Unlike
     * createOrder, there is no delay and no order document; the minted stacks and receipt copies
     * go straight to the actor.
     */
    public static SimpleActionResult mintFromBacking(ServerPlayer actor, String currencyIdText, String amountText, String descriptionText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        if (!currency.isResourceBacked()) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Only resource-backed currencies can be minted from backing items.</red>")
            );
        }

        CurrencyAccess access = accessFor(actor, currency);
        // canMintFromBacking is also true for every player while the currency's holder-mint flag
        // is on, not just for owners and officers.
        if (!access.canMintFromBacking()) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have permission to mint this currency from its backing item.</red>")
            );
        }

        int amount = parseAmount(amountText);
        if (amount <= 0) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Mint amount must be a positive whole number.</red>")
            );
        }
        if (amount > TreasuryConfig.DATA.limits.maxAmount) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>Amount exceeds configured max of " + TreasuryConfig.DATA.limits.maxAmount + ".</red>")
            );
        }

        BackingAssetReference backingAsset = resolveStoredBackingAssetReference(currency);
        if (backingAsset == null) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>The currency backing asset is no longer available.</red>")
            );
        }

        int requiredBacking;
        try {
            // The backing cost is the amount times the per-unit ratio: 10 units at 64 per unit
            // need 640 backing items. A product beyond the int range is reported instead of
            // wrapping to a negative number.
            requiredBacking = Math.multiplyExact(amount, currency.backingAmountPerUnit);
        } catch (ArithmeticException exception) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>The requested mint exceeds the supported range.</red>")
            );
        }
        if (countInventoryBacking(actor, backingAsset) < requiredBacking) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have enough backing assets in your inventory.</red>")
            );
        }

        String description = descriptionText == null ? "" : descriptionText.trim();
        // The backing is removed inside the loop, before each store call, and granted back
        // whenever that attempt fails. A retry after a collision therefore starts from the
        // inventory as it was.
        for (int attempt = 0; attempt < ORDER_ID_INSERT_ATTEMPTS; attempt++) {
            String orderId = generateOrderId();
            Order order = new Order(
                    orderId,
                    actor.getUUID(),
                    actor.getGameProfile().name(),
                    actor.getUUID(),
                    actor.getGameProfile().name(),
                    description,
                    amount,
                    currency.currencyId,
                    Order.OrderType.MINT,
                    System.currentTimeMillis(),
                    0L
            );
            order.status = Order.OrderStatus.APPROVED;
            order.mintingOfficerUuid = actor.getUUID();
            order.mintingOfficerName = actor.getGameProfile().name();
            order.executionTimestamp = System.currentTimeMillis();

            removeInventoryBacking(actor, backingAsset, requiredBacking);
            OrderStore.ResourceMintResult result = OrderManager.getInstance().recordResourceMint(order, requiredBacking);
            if (result == OrderStore.ResourceMintResult.RECORDED) {
                grantCurrency(actor, currency, amount);
                ItemStack receipt = createReceiptItem(order);
                // The receipt is built once and copied for each grant, so every copy is a separate
                // ItemStack. A configured copy count of 0 or less gives no receipts.
                for (int copy = 0; copy < TreasuryConfig.DATA.receipt.copies; copy++) {
                    grantItems(actor, receipt.copy());
                }
                return SimpleActionResult.success(
                        currencyMessage(
                                "Minted " + amount + " ",
                                currency,
                                " by depositing " + requiredBacking + " " + describeBackingAsset(backingAsset) + "."
                        )
                );
            }

            // The refund happens before the choice between retrying and failing, so both the next
            // attempt and the failure exit start from the restored inventory.
            grantBackingItems(actor, backingAsset, requiredBacking);
            if (result == OrderStore.ResourceMintResult.DUPLICATE_ID) {
                continue;
            }
            return SimpleActionResult.failure(
                    switch (result) {
                        case INVALID_CURRENCY, NOT_FOUND -> TextUtil.parseMini("<red>The target currency is not available.</red>");
                        case FAILED -> TextUtil.parseMini("<red>Could not record the mint in the currency ledger.</red>");
                        case RECORDED, DUPLICATE_ID -> Component.empty();
                    }
            );
        }

        return SimpleActionResult.failure(
                TextUtil.parseMini("<red>Unable to allocate a unique mint receipt ID right now.</red>")
        );
    }

    /**
     * Redeems currency held in the main hand. A resource-backed currency pays out its backing
     * immediately and needs redeem rights, which the holder-redeem flag opens to every player. Any
     * other currency creates a pending DEMAND_REDEMPTION claim, with no further permission check.
     */
    public static RedeemCurrencyResult redeemCurrency(ServerPlayer holder, String amountText, String descriptionText) {
        ItemStack handItem = holder.getMainHandItem();
        if (!ModItems.isCurrency(handItem)) {
            return RedeemCurrencyResult.failure(TextUtil.parseMini("<red>You must hold the target currency in your main hand.</red>"));
        }

        int amount = parseAmount(amountText);
        if (amount <= 0) {
            return RedeemCurrencyResult.failure(TextUtil.parseMini("<red>Redemption amount must be a positive whole number.</red>"));
        }
        // The limit is the held stack alone, not the whole inventory, because redemption later
        // shrinks only the main-hand stack.
        if (amount > handItem.getCount()) {
            return RedeemCurrencyResult.failure(TextUtil.parseMini("<red>You cannot redeem more currency than you are holding.</red>"));
        }

        // Returns null both for an unregistered ID and for a stack whose generation differs from
        // the registered currency.
        CurrencyDefinition currency = resolveCurrencyFromItem(handItem);
        if (currency == null) {
            return RedeemCurrencyResult.failure(TextUtil.parseMini("<red>The held currency type is no longer registered.</red>"));
        }

        String description = descriptionText == null ? "" : descriptionText.trim();
        if (currency.isResourceBacked()) {
            CurrencyAccess access = accessFor(holder, currency);
            if (!access.canRedeemToBacking()) {
                return RedeemCurrencyResult.failure(
                        TextUtil.parseMini("<red>You do not have permission to exchange this currency into its backing item.</red>")
                );
            }
            return redeemResourceCurrency(holder, handItem, currency, amount, description);
        }
        return redeemDemandCurrency(holder, handItem, currency, amount, description);
    }

    /**
     * Approves or rejects a pending order. Checks run in order: the order exists, its currency is
     * still registered, the officer may execute orders, the status is PENDING, the delay has
     * passed, and the officer holds the document with the same ID. Only after the store accepts
     * the status change is the held document destroyed and, for an approved MINT, the currency
     * created.
     */
    public static ProcessOrderResult processOrder(ServerPlayer officer, String orderId, Order.OrderStatus newStatus) {
        Order order = OrderManager.getInstance().getOrder(orderId);
        if (order == null) {
            return ProcessOrderResult.failure(TextUtil.parseMini("<red>Order not found.</red>"));
        }
        CurrencyDefinition currency = requireCurrency(order.currencyId);
        if (currency == null) {
            return ProcessOrderResult.failure(TextUtil.parseMini("<red>The order currency is no longer registered.</red>"));
        }
        if (!accessFor(officer, currency).canExecuteOrders()) {
            return ProcessOrderResult.failure(
                    TextUtil.parseMini("<red>You do not have permission to process orders for this currency.</red>")
            );
        }
        if (order.status != Order.OrderStatus.PENDING) {
            return ProcessOrderResult.failure(
                    TextUtil.parseMini("<red>Order is already " + order.status.name() + ".</red>")
            );
        }

        // Remaining time is issue time plus delay minus now. For an order issued at 1,000,000 ms
        // with a 300,000 ms delay and processed at 1,120,000 ms, 180,000 ms remain and the message
        // shows 3m.
        long remainingDelayMillis = (order.issueTimestamp + order.delayDurationMillis) - System.currentTimeMillis();
        if (remainingDelayMillis > 0) {
            return ProcessOrderResult.failure(
                    TextUtil.parseMini("<red>Order execution delayed. Remaining time: " + formatDuration(remainingDelayMillis) + ".</red>")
            );
        }

        ItemStack handItem = officer.getMainHandItem();
        if (!ModItems.isOrderItem(handItem)) {
            return ProcessOrderResult.failure(TextUtil.parseMini("<red>You must hold the Order Item in your main hand.</red>"));
        }

        // equals is called on the requested ID, so an item with no readable ID simply counts as a
        // mismatch.
        String itemOrderId = OrderDocumentData.readOrderId(handItem);
        if (!orderId.equals(itemOrderId)) {
            return ProcessOrderResult.failure(TextUtil.parseMini("<red>Held Order Item does not match target order ID.</red>"));
        }

        // Each result other than UPDATED is mapped to its own message and the method returns
        // before any item changes, so the officer keeps the document.
        OrderStore.OrderExecutionResult executionResult = OrderManager.getInstance().updateOrderExecute(
                orderId,
                newStatus,
                officer.getUUID(),
                officer.getGameProfile().name()
        );
        if (executionResult != OrderStore.OrderExecutionResult.UPDATED) {
            return ProcessOrderResult.failure(
                    switch (executionResult) {
                        case NOT_FOUND -> TextUtil.parseMini("<red>Order not found.</red>");
                        case NOT_PENDING -> TextUtil.parseMini("<red>Order was already processed.</red>");
                        case INSUFFICIENT_RESERVE -> TextUtil.parseMini("<red>Reserve coverage is insufficient for this mint.</red>");
                        case FAILED -> TextUtil.parseMini("<red>Execution locked or already processed concurrently.</red>");
                        case UPDATED -> Component.empty();
                    }
            );
        }

        // Clears the selected hotbar slot, which is the main-hand slot whose document was checked
        // above.
        destroyHeldOrderItem(officer);

        if (newStatus == Order.OrderStatus.APPROVED && order.orderType == Order.OrderType.MINT && currency != null) {
            // The minted currency is placed in the processing officer's inventory, not the
            // recipient's.
            grantCurrency(officer, currency, order.amount);
        }

        // The receipt is built from the order as read back after the update. If it cannot be read
        // back, the local copy is given the new status, officer and time so that the receipt still
        // shows the outcome.
        Order updatedOrder = OrderManager.getInstance().getOrder(orderId);
        if (updatedOrder == null) {
            updatedOrder = order;
            updatedOrder.status = newStatus;
            updatedOrder.mintingOfficerUuid = officer.getUUID();
            updatedOrder.mintingOfficerName = officer.getGameProfile().name();
            updatedOrder.executionTimestamp = System.currentTimeMillis();
        }
        ItemStack receipt = createReceiptItem(updatedOrder);
        for (int copy = 0; copy < TreasuryConfig.DATA.receipt.copies; copy++) {
            grantItems(officer, receipt.copy());
        }

        // The label comes from the order as loaded before the update, which keeps its original
        // type.
        return ProcessOrderResult.success(
                Component.literal(orderSummaryLabel(order) + " " + orderId + " was processed as " + newStatus.name() + "."),
                updatedOrder
        );
    }

    /**
     * Creates a single paper order document. The order ID is written into the item data, where
     * processOrder reads it back; the name and lore are for display only.
     */
    public static ItemStack createOrderItem(Order order) {
        ItemStack orderItem = new ItemStack(ModItems.ORDER_ITEM, 1);
        OrderDocumentData.writeOrderId(orderItem, order.orderId);
        orderItem.set(DataComponents.CUSTOM_NAME, orderItemName(order.orderId));
        orderItem.set(DataComponents.LORE, new ItemLore(buildDocumentLore(order, false)));
        return orderItem;
    }

    /**
     * Same as createOrderItem but with the receipt item and receipt lore. In the name, the ID is
     * green for an approved order and red for any other status.
     */
    public static ItemStack createReceiptItem(Order order) {
        ItemStack receiptItem = new ItemStack(ModItems.RECEIPT_ITEM, 1);
        OrderDocumentData.writeOrderId(receiptItem, order.orderId);
        receiptItem.set(DataComponents.CUSTOM_NAME, receiptItemName(order));
        receiptItem.set(DataComponents.LORE, new ItemLore(buildDocumentLore(order, true)));
        return receiptItem;
    }

    /**
     * Builds the physical ledger book. The currency ID, instance ID and creation time go into the
     * item data, which isActivePhysicalLedger later compares with the currency's active ledger.
     * The glint, custom model and first page are for display only.
     */
    public static ItemStack createPhysicalLedgerItem(CurrencyDefinition currency, String ledgerInstanceId, long ledgerCreatedAt) {
        ItemStack ledgerItem = new ItemStack(ModItems.LEDGER_ITEM, 1);
        LedgerItemData.writeLedgerData(ledgerItem, currency.currencyId, ledgerInstanceId, ledgerCreatedAt);
        ledgerItem.set(
                DataComponents.CUSTOM_NAME,
                withoutItalics(TextUtil.currencyNameWithSuffix(currency.displayName, " Ledger"))
        );
        ledgerItem.set(DataComponents.LORE, new ItemLore(buildPhysicalLedgerLore(currency, ledgerCreatedAt)));
        ledgerItem.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
        Identifier itemModelId = resolveLedgerItemModelId();
        if (itemModelId != null) {
            ledgerItem.set(DataComponents.ITEM_MODEL, itemModelId);
        }
        // A single unfiltered page records the currency and the start time in plain text.
        List<Filterable<String>> pages = List.of(
                Filterable.passThrough(
                        "Currency: " + currency.displayName + " (" + currency.currencyId + ")\n"
                                + "Start time: " + formatTimestamp(ledgerCreatedAt)
                )
        );
        ledgerItem.set(DataComponents.WRITABLE_BOOK_CONTENT, new WritableBookContent(pages));
        return ledgerItem;
    }

    /**
     * Formats epoch milliseconds with the configured pattern in the server's default time zone.
     * Zero or negative stamps print as n/a, and a pattern that DateTimeFormatter rejects falls
     * back to the raw number.
     */
    public static String formatTimestamp(long timestamp) {
        if (timestamp <= 0L) {
            return "n/a";
        }
        try {
            DateTimeFormatter formatter = DateTimeFormatter
                    .ofPattern(TreasuryConfig.DATA.formatting.dateFormat, Locale.ROOT)
                    .withZone(ZoneId.systemDefault());
            return formatter.format(Instant.ofEpochMilli(timestamp));
        } catch (IllegalArgumentException exception) {
            return Long.toString(timestamp);
        }
    }

    /**
     * Breaks a duration into days, hours, minutes and seconds and leaves out the zero parts. For
     * example, 90,061,000 ms gives 1d 1h 1m 1s, 3,600,000 ms gives 1h, and anything under one
     * second gives 0s. Fractions of a second are dropped.
     */
    public static String formatDuration(long millis) {
        if (millis <= 0L) {
            return "0s";
        }
        long totalSeconds = millis / 1000L;
        long days = totalSeconds / 86_400L;
        totalSeconds %= 86_400L;
        long hours = totalSeconds / 3_600L;
        totalSeconds %= 3_600L;
        long minutes = totalSeconds / 60L;
        long seconds = totalSeconds % 60L;

        StringBuilder builder = new StringBuilder();
        appendDurationPart(builder, days, "d");
        appendDurationPart(builder, hours, "h");
        appendDurationPart(builder, minutes, "m");
        // Seconds are shown when they are non-zero or when nothing else was added. A zero value
        // still appends nothing, so the final empty check is what produces 0s.
        if (seconds > 0L || builder.isEmpty()) {
            appendDurationPart(builder, seconds, "s");
        }
        return builder.isEmpty() ? "0s" : builder.toString();
    }

    /**
     * Null, empty and whitespace-only text all display as n/a.
     */
    public static String safeText(String value) {
        return value == null || value.isBlank() ? "n/a" : value;
    }

    /**
     * Returns -1 for null, blank, non-numeric or out-of-range text, so callers only need to test
     * for <= 0. Surrounding spaces are allowed, as in " 42 ".
     */
    private static int parseAmount(String amountText) {
        if (amountText == null || amountText.isBlank()) {
            return -1;
        }
        try {
            return Integer.parseInt(amountText.trim());
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Exact lookup comes first. The case-insensitive scan then returns the first match in
     * player-list order, so "steve" still finds a player named Steve.
     */
    private static ServerPlayer findOnlinePlayer(ServerPlayer issuer, String requestedName) {
        PlayerList playerList = issuer.createCommandSourceStack().getServer().getPlayerList();
        ServerPlayer exactMatch = playerList.getPlayerByName(requestedName);
        if (exactMatch != null) {
            return exactMatch;
        }
        for (ServerPlayer onlinePlayer : playerList.getPlayers()) {
            if (onlinePlayer.getGameProfile().name().equalsIgnoreCase(requestedName)) {
                return onlinePlayer;
            }
        }
        return null;
    }

    /**
     * Looks up a UUID among online players only. A null issuer or UUID gives null rather than an
     * exception.
     */
    private static ServerPlayer findOnlinePlayer(ServerPlayer issuer, UUID playerUuid) {
        if (issuer == null || playerUuid == null) {
            return null;
        }
        for (ServerPlayer onlinePlayer : issuer.createCommandSourceStack().getServer().getPlayerList().getPlayers()) {
            if (playerUuid.equals(onlinePlayer.getUUID())) {
                return onlinePlayer;
            }
        }
        return null;
    }

    /**
     * Prefers a parseable UUID: an online player with that UUID supplies the current name,
     * otherwise the given name is kept, even when blank. Without a UUID, the name is tried against
     * online players and then the profile resolver, and null comes back if both miss.
     */
    private static OfficerTarget resolveOfficerTarget(ServerPlayer actor, String targetPlayerUuidText, String targetPlayerName) {
        UUID targetUuid = parseUuid(targetPlayerUuidText);
        String normalizedName = targetPlayerName == null ? "" : targetPlayerName.trim();
        if (targetUuid != null) {
            ServerPlayer onlinePlayer = findOnlinePlayer(actor, targetUuid);
            if (onlinePlayer != null) {
                return new OfficerTarget(onlinePlayer.getUUID(), onlinePlayer.getGameProfile().name());
            }
            return new OfficerTarget(targetUuid, normalizedName);
        }

        ServerPlayer onlinePlayer = findOnlinePlayer(actor, normalizedName);
        if (onlinePlayer != null) {
            return new OfficerTarget(onlinePlayer.getUUID(), onlinePlayer.getGameProfile().name());
        }

        Optional<GameProfile> profileOpt = actor.createCommandSourceStack().getServer().services().profileResolver().fetchByName(normalizedName);
        if (profileOpt.isPresent()) {
            return new OfficerTarget(profileOpt.get().id(), profileOpt.get().name());
        }
        return null;
    }

    /**
     * Returns null for blank or malformed input instead of throwing, so a bad UUID field falls
     * through to resolution by name.
     */
    private static UUID parseUuid(String rawValue) {
        if (rawValue == null || rawValue.isBlank()) {
            return null;
        }
        try {
            return UUID.fromString(rawValue.trim());
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Parses a number followed by one unit letter (s, m, h or d) into milliseconds, ignoring case
     * and outer spaces, so 2H gives 7,200,000. Blank input gives 0. Anything else it cannot read
     * gives -1: a lone unit letter, an unknown unit, a sign or decimal point, or a product that
     * overflows long.
     */
    private static long parseDelay(String delayText) {
        if (delayText == null || delayText.isBlank()) {
            return 0L;
        }

        String normalized = delayText.trim().toLowerCase(Locale.ROOT);
        char unit = normalized.charAt(normalized.length() - 1);
        long unitMillis = switch (unit) {
            case 's' -> 1_000L;
            case 'm' -> 60_000L;
            case 'h' -> 3_600_000L;
            case 'd' -> 86_400_000L;
            default -> -1L;
        };
        // A one-character string is only a unit with no digits, so it is refused even when the
        // unit letter is valid.
        if (unitMillis < 0L || normalized.length() == 1) {
            return -1L;
        }

        String numberPart = normalized.substring(0, normalized.length() - 1);
        // Only digits may come before the unit, so a sign is refused and -5m cannot produce a
        // negative delay.
        if (!numberPart.chars().allMatch(Character::isDigit)) {
            return -1L;
        }

        try {
            return Math.multiplyExact(Long.parseLong(numberPart), unitMillis);
        } catch (ArithmeticException | NumberFormatException exception) {
            return -1L;
        }
    }

    /**
     * Passes the currency's current generation, so the new notes match the registered definition
     * in matchesCurrencyItem.
     */
    private static void grantCurrency(ServerPlayer player, CurrencyDefinition currency, int totalAmount) {
        grantCurrency(player, currency.currencyId, currency.displayName, currency.generation, totalAmount);
    }

    /**
     * Splits the total into stacks no larger than the currency item's maximum stack size: 150 with
     * a maximum of 64 becomes 64, 64 and 22. A total of zero or less grants nothing.
     */
    private static void grantCurrency(ServerPlayer player, String currencyId, String displayName, long generation, int totalAmount) {
        int maxStack = ModItems.CURRENCY.components().getOrDefault(DataComponents.MAX_STACK_SIZE, 64);
        int remaining = totalAmount;
        while (remaining > 0) {
            int stackAmount = Math.min(remaining, maxStack);
            ItemStack currencyStack = createCurrencyStack(currencyId, displayName, generation, stackAmount);
            grantItems(player, currencyStack);
            remaining -= stackAmount;
        }
    }

    /**
     * A stack the inventory does not accept is dropped at the player's position rather than
     * discarded.
     */
    private static void grantItems(ServerPlayer player, ItemStack stack) {
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    private static ItemStack createCurrencyStack(CurrencyDefinition currency, int amount) {
        return createCurrencyStack(currency.currencyId, currency.displayName, currency.generation, amount);
    }

    /**
     * Each stack carries its normalized ID and generation in the item data, which
     * matchesCurrencyItem reads. The name falls back to the ID when the display name is blank, and
     * the model comes from the per-currency override or else the configured default.
     */
    private static ItemStack createCurrencyStack(String currencyId, String displayName, long generation, int amount) {
        ItemStack stack = new ItemStack(ModItems.CURRENCY, amount);
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        String normalizedDisplayName = displayName == null || displayName.isBlank() ? normalizedCurrencyId : displayName.trim();
        CurrencyItemData.writeCurrencyData(stack, normalizedCurrencyId, generation);
        stack.set(DataComponents.CUSTOM_NAME, withoutItalics(TextUtil.currencyName(normalizedDisplayName)));
        Identifier itemModelId = resolveCurrencyItemModelId(normalizedCurrencyId);
        if (itemModelId != null) {
            stack.set(DataComponents.ITEM_MODEL, itemModelId);
        }
        stack.set(DataComponents.LORE, new ItemLore(buildCurrencyLore(normalizedCurrencyId)));
        return stack;
    }

    private static List<Component> buildCurrencyLore(CurrencyDefinition currency) {
        return buildCurrencyLore(currency.currencyId);
    }

    /**
     * A single lore line showing the normalized currency ID.
     */
    private static List<Component> buildCurrencyLore(String currencyId) {
        ArrayList<Component> lore = new ArrayList<>();
        lore.add(withoutItalics(TextUtil.parseMini(
                "<gray>Currency ID: <blue>" + CurrencyDefinition.normalizeCurrencyId(currencyId)
        )));
        return lore;
    }

    /**
     * The first line is the configured receipt or order lore. The second names the currency, or
     * shows the raw ID when the currency is no longer registered.
     */
    private static List<Component> buildDocumentLore(Order order, boolean receipt) {
        CurrencyDefinition currency = requireCurrency(order.currencyId);
        ArrayList<Component> lore = new ArrayList<>();
        lore.add(withoutItalics(TextUtil.parseMini(receipt
                ? TreasuryConfig.DATA.receipt.lore
                : TreasuryConfig.DATA.order.lore)));
        lore.add(withoutItalics(Component.empty()
                .append(Component.literal("Currency: "))
                .append(currency == null
                        ? Component.literal(order.currencyId)
                        : TextUtil.currencyName(currency.displayName))));
        return lore;
    }

    /**
     * A single lore line holding the ledger's start time, formatted the same way as on the book's
     * first page.
     */
    private static List<Component> buildPhysicalLedgerLore(CurrencyDefinition currency, long ledgerCreatedAt) {
        ArrayList<Component> lore = new ArrayList<>();
        lore.add(withoutItalics(TextUtil.parseMini(
                "<gray>Start time:</gray> <blue>" + formatTimestamp(ledgerCreatedAt) + "</blue>"
        )));
        return lore;
    }

    /**
     * Any order type other than MINT is labelled as a redemption claim.
     */
    private static String orderSummaryLabel(Order order) {
        return order.orderType == Order.OrderType.MINT ? "Mint order" : "Redemption claim";
    }

    /**
     * A valid per-currency override wins; otherwise the configured default is used. Null means the
     * stack keeps the item's own model.
     */
    private static Identifier resolveCurrencyItemModelId(String currencyId) {
        Identifier override = parseIdentifier(CurrencyModelsConfig.getItemModelId(currencyId));
        if (override != null) {
            return override;
        }
        return parseIdentifier(TreasuryConfig.DATA.currency.defaultItemModelId);
    }

    /**
     * Works on a copy, so the component passed in is left unchanged. In the game, custom names and
     * lore otherwise render in italics.
     */
    private static Component withoutItalics(Component component) {
        return component.copy().withStyle(style -> style.withItalic(false));
    }

    /**
     * Builds "Order #ID" with the word in white, the hash in gray and the ID in aqua. A null ID
     * shows as empty.
     */
    private static Component orderItemName(String orderId) {
        String safeOrderId = orderId == null ? "" : orderId;
        return Component.empty()
                .append(Component.literal("Order ").withStyle(style -> style.withColor(0xFFFFFF).withItalic(false)))
                .append(Component.literal("#").withStyle(style -> style.withColor(0xAAAAAA).withItalic(false)))
                .append(Component.literal(safeOrderId).withStyle(style -> style.withColor(0x55FFFF).withItalic(false)));
    }

    private static Component receiptItemName(Order order) {
        String safeOrderId = order == null || order.orderId == null ? "" : order.orderId;
        int idColor = order != null && order.status == Order.OrderStatus.APPROVED ? 0x55FF55 : 0xFF5555;
        return Component.empty()
                .append(Component.literal("Receipt ").withStyle(style -> style.withColor(0xFFFFFF).withItalic(false)))
                .append(Component.literal("#").withStyle(style -> style.withColor(0xAAAAAA).withItalic(false)))
                .append(Component.literal(safeOrderId).withStyle(style -> style.withColor(idColor).withItalic(false)));
    }

    @SuppressWarnings("unused")
    private static Component formatDocumentName(String format, String value) {
        String template = format == null || format.isBlank() ? "%s" : format;
        String safeValue = value == null ? "" : value;
        String formatted;
        try {
            formatted = String.format(Locale.ROOT, template, safeValue);
        } catch (RuntimeException ignored) {
            formatted = template.replace("%s", safeValue);
        }
        return TextUtil.parseMini(formatted);
    }

    /**
     * Null when the configured default is missing or is not a namespace:path value; the ledger
     * then keeps the book's model.
     */
    private static Identifier resolveLedgerItemModelId() {
        return parseIdentifier(TreasuryConfig.DATA.ledger.defaultItemModelId);
    }

    /**
     * Lookups in this class go through here so that typed IDs are normalized first. Null means no
     * currency is registered under that ID.
     */
    private static CurrencyDefinition requireCurrency(String currencyId) {
        return OrderManager.getInstance().getCurrency(CurrencyDefinition.normalizeCurrencyId(currencyId));
    }

    /**
     * Returns the registered currency only when the stack is a currency item and its stored
     * generation fits the registered one. A stack from an earlier generation with the same ID
     * gives null.
     */
    private static CurrencyDefinition resolveCurrencyFromItem(ItemStack stack) {
        if (!ModItems.isCurrency(stack)) {
            return null;
        }
        CurrencyDefinition currency = requireCurrency(CurrencyItemData.readCurrencyId(stack));
        return matchesCurrencyItem(stack, currency) ? currency : null;
    }

    private static boolean matchesCurrencyItem(ItemStack stack, CurrencyDefinition currency) {
        if (stack == null || currency == null || !ModItems.isCurrency(stack)) {
            return false;
        }
        return matchesCurrencyItem(stack, currency.currencyId, currency.generation);
    }

    /**
     * Matches on the normalized ID and the generation. A generation of 0 or less accepts only
     * stacks without a positive generation, and a positive generation must match exactly: a
     * currency at generation 3 does not match a stack marked 2.
     */
    private static boolean matchesCurrencyItem(ItemStack stack, String currencyId, long generation) {
        if (stack == null || currencyId == null || currencyId.isBlank() || !ModItems.isCurrency(stack)) {
            return false;
        }
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        if (!normalizedCurrencyId.equals(CurrencyItemData.readCurrencyId(stack))) {
            return false;
        }
        long stackGeneration = CurrencyItemData.readCurrencyGeneration(stack);
        return generation <= 0L ? stackGeneration <= 0L : stackGeneration == generation;
    }

    /**
     * Lists the currencies the player may issue orders for, sorted by display name. The player's
     * grants are loaded once for the whole list.
     */
    public static List<CurrencyDefinition> listIssuableCurrenciesFor(ServerPlayer player) {
        return listCurrenciesFor(player, CurrencyAccess::canIssueOrders);
    }

    public static List<CurrencyDefinition> listExecutableCurrenciesFor(ServerPlayer player) {
        return listCurrenciesFor(player, CurrencyAccess::canExecuteOrders);
    }

    /**
     * Lists the currencies the player created or holds any officer grant for, without checking
     * which permissions the grant carries. A ledger admin with no grant does not see owner-less
     * currencies here.
     */
    public static List<CurrencyDefinition> listAccessibleCurrenciesFor(ServerPlayer player) {
        if (player == null) {
            return List.of();
        }

        UUID playerUuid = player.getUUID();
        Map<String, CurrencyOfficerGrant> grantsByCurrency = indexGrantsByCurrency(playerUuid);
        return OrderManager.getInstance().listCurrencies().stream()
                .filter(currency ->
                        (currency.creatorUuid != null && currency.creatorUuid.equals(playerUuid))
                        || grantsByCurrency.containsKey(currency.currencyId))
                .sorted(Comparator.comparing(currency -> currency.displayName.toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Returns the same list as listAccessibleCurrenciesFor.
     */
    public static List<CurrencyDefinition> listManagedCurrenciesFor(ServerPlayer player) {
        return listAccessibleCurrenciesFor(player);
    }

    /**
     * Ledger admins see every registered currency; everyone else sees the ones they own or hold
     * view-ledger on.
     */
    public static List<CurrencyDefinition> listLedgerCurrenciesFor(ServerPlayer player) {
        if (hasLedgerAdminPermission(player)) {
            return OrderManager.getInstance().listCurrencies().stream()
                    .sorted(Comparator.comparing(currency -> currency.displayName.toLowerCase(Locale.ROOT)))
                    .toList();
        }
        return listCurrenciesFor(player, CurrencyAccess::canViewLedger);
    }

    /**
     * Filters the store's pending orders, newest first, down to those whose currency is registered
     * and which the player may execute. Currencies and the player's grants are indexed once up
     * front, so each order costs two map lookups.
     */
    public static List<Order> listPendingOrdersFor(ServerPlayer player) {
        Map<String, CurrencyDefinition> currenciesById = indexCurrenciesById(OrderManager.getInstance().listCurrencies());
        Map<String, CurrencyOfficerGrant> grantsByCurrency = indexGrantsByCurrency(player.getUUID());
        return OrderManager.getInstance().listPendingOrdersNewestFirst().stream()
                .filter(order -> {
                    CurrencyDefinition currency = currenciesById.get(CurrencyDefinition.normalizeCurrencyId(order.currencyId));
                    return currency != null
                            && accessFor(player, currency, grantsByCurrency.get(currency.currencyId)).canExecuteOrders();
                })
                .toList();
    }

    /**
     * A null player never passes; otherwise PermissionsUtil is asked about the ledger admin node.
     */
    public static boolean hasLedgerAdminPermission(ServerPlayer player) {
        return player != null
                && PermissionsUtil.hasPermission(player, "dravoro.admin.ledger", 2);
    }

    /**
     * Picks which ledger to open: a viewable currency held in the main hand, then one in the
     * offhand, then the first viewable currency by display name. Returns null if there is none.
     */
    public static CurrencyDefinition resolvePreferredLedgerCurrency(ServerPlayer player) {
        for (ItemStack candidate : List.of(player.getMainHandItem(), player.getOffhandItem())) {
            CurrencyDefinition heldCurrency = resolveCurrencyFromItem(candidate);
            if (heldCurrency != null && canViewLedger(player, heldCurrency.currencyId)) {
                return heldCurrency;
            }
        }

        List<CurrencyDefinition> ledgerCurrencies = listLedgerCurrenciesFor(player);
        if (ledgerCurrencies.isEmpty()) {
            return null;
        }
        return ledgerCurrencies.get(0);
    }

    /**
     * Ledger admins may view any registered currency; anyone else needs ownership or a view-ledger
     * grant. Unregistered IDs are never viewable.
     */
    public static boolean canViewLedger(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return false;
        }
        if (hasLedgerAdminPermission(player)) {
            return true;
        }
        return accessFor(player, currency).canViewLedger();
    }

    /**
     * A ledger item is active only when its trimmed instance ID is non-empty, its creation time is
     * positive, and both equal the currency's active ledger. A copy of an earlier ledger fails on
     * one of the two values.
     */
    public static boolean isActivePhysicalLedger(String currencyId, String ledgerInstanceId, long ledgerCreatedAt) {
        CurrencyDefinition currency = requireCurrency(currencyId);
        String normalizedLedgerInstanceId = ledgerInstanceId == null ? "" : ledgerInstanceId.trim();
        long normalizedLedgerCreatedAt = Math.max(0L, ledgerCreatedAt);
        return currency != null
                && !normalizedLedgerInstanceId.isEmpty()
                && normalizedLedgerCreatedAt > 0L
                && normalizedLedgerInstanceId.equals(currency.activeLedgerInstanceId)
                && normalizedLedgerCreatedAt == currency.activeLedgerCreatedAt;
    }

    /**
     * Turns the writable book in the main hand into the currency's active ledger. The currency
     * comes from the given ID; without one, from an administrated currency held in the offhand, or
     * else the actor's only administrated currency. The store issues the ledger first, and the
     * book is replaced only on CREATED.
     */
    public static CreatePhysicalLedgerResult createPhysicalLedger(ServerPlayer actor, String currencyIdText) {
        ItemStack handItem = actor.getMainHandItem();
        if (!handItem.is(Items.WRITABLE_BOOK)) {
            return CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>Hold a writable book in your main hand to create a ledger.</red>")
            );
        }
        CurrencyDefinition currency = resolvePhysicalLedgerCreationCurrency(actor, currencyIdText);
        // When no currency resolves, the branches explain why: an explicit ID the actor does not
        // administrate, no administrated currencies at all, or several with none chosen.
        if (currency == null) {
            if (currencyIdText != null && !currencyIdText.isBlank()) {
                return CreatePhysicalLedgerResult.failure(
                        TextUtil.parseMini("<red>You can only create ledgers for currencies you administrate.</red>")
                );
            }
            List<CurrencyDefinition> ownedCurrencies = listAdministratedCurrenciesFor(actor);
            if (ownedCurrencies.isEmpty()) {
                return CreatePhysicalLedgerResult.failure(
                        TextUtil.parseMini("<red>You do not administrate any currencies.</red>")
                );
            }
            if (ownedCurrencies.size() > 1) {
                return CreatePhysicalLedgerResult.failure(
                        TextUtil.parseMini("<red>You administrate multiple currencies. Hold one in your offhand or specify a currency ID.</red>")
                );
            }
            return CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>No administrated currency could be resolved for this ledger.</red>")
            );
        }

        // A random instance ID together with the creation time identifies this particular ledger,
        // so older or copied books can be told apart from it.
        String ledgerInstanceId = UUID.randomUUID().toString();
        long ledgerCreatedAt = System.currentTimeMillis();
        OrderStore.LedgerIssueResult result = OrderManager.getInstance().issueCurrencyLedger(
                currency.currencyId,
                ledgerInstanceId,
                ledgerCreatedAt
        );
        return switch (result) {
            case CREATED -> {
                actor.setItemInHand(
                        InteractionHand.MAIN_HAND,
                        createPhysicalLedgerItem(currency, ledgerInstanceId, ledgerCreatedAt)
                );
                // Sends the changed hand slot to the client.
                actor.containerMenu.broadcastChanges();
                yield CreatePhysicalLedgerResult.success(
                        Component.literal("Created the active ledger for ")
                                .append(TextUtil.currencyName(currency.displayName))
                                .append(Component.literal(" (" + currency.currencyId + ")."))
                );
            }
            case ALREADY_EXISTS -> CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>That currency already has an active physical ledger. Destroy it before creating another.</red>")
            );
            case NOT_FOUND -> CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>Currency not found.</red>")
            );
            case FAILED -> CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>Storage error while creating the ledger.</red>")
            );
        };
    }

    /**
     * Builds the anvil output when a writable book is renamed to ledger_ plus a three-letter ID.
     * The actor must administrate that currency, and the currency must have no active ledger,
     * shown by a blank active instance ID; otherwise the output is empty. The preview gets its own
     * instance ID and time, but nothing is stored until activateAnvilLedger runs.
     */
    public static ItemStack createAnvilLedgerPreview(ServerPlayer actor, ItemStack inputBook, String itemNameText) {
        if (actor == null || inputBook == null || !inputBook.is(Items.WRITABLE_BOOK)) {
            return ItemStack.EMPTY;
        }
        String currencyId = parseLedgerBookCurrencyIdText(itemNameText);
        if (currencyId.isBlank()) {
            return ItemStack.EMPTY;
        }

        CurrencyDefinition currency = resolvePhysicalLedgerCreationCurrency(actor, currencyId);
        if (currency == null || !currency.activeLedgerInstanceId.isBlank()) {
            return ItemStack.EMPTY;
        }

        String ledgerInstanceId = UUID.randomUUID().toString();
        long ledgerCreatedAt = System.currentTimeMillis();
        return createPhysicalLedgerItem(currency, ledgerInstanceId, ledgerCreatedAt);
    }

    /**
     * Registers the ledger item taken out of the anvil, using the instance ID and time already
     * written into it, so that exact item becomes the active ledger. An item missing any of the
     * three values is refused before the store is asked.
     */
    public static CreatePhysicalLedgerResult activateAnvilLedger(ServerPlayer actor, ItemStack ledgerStack) {
        if (actor == null || !ModItems.isLedgerItem(ledgerStack)) {
            return CreatePhysicalLedgerResult.failure(TextUtil.parseMini("<red>Invalid ledger item.</red>"));
        }
        String currencyId = LedgerItemData.readCurrencyId(ledgerStack);
        String ledgerInstanceId = LedgerItemData.readLedgerInstanceId(ledgerStack);
        long ledgerCreatedAt = LedgerItemData.readCreatedAt(ledgerStack);
        if (currencyId.isBlank() || ledgerInstanceId.isBlank() || ledgerCreatedAt <= 0L) {
            return CreatePhysicalLedgerResult.failure(TextUtil.parseMini("<red>Invalid ledger item.</red>"));
        }

        // Administrative control is checked again at this point, against the currency stored in
        // the item.
        CurrencyDefinition currency = resolvePhysicalLedgerCreationCurrency(actor, currencyId);
        if (currency == null) {
            return CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>You can only create ledgers for currencies you administrate.</red>")
            );
        }

        OrderStore.LedgerIssueResult result = OrderManager.getInstance().issueCurrencyLedger(
                currency.currencyId,
                ledgerInstanceId,
                ledgerCreatedAt
        );
        return switch (result) {
            case CREATED -> CreatePhysicalLedgerResult.success(
                    currencyMessage("Created the active ledger for ", currency, " (" + currency.currencyId + ").")
            );
            case ALREADY_EXISTS -> CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>That currency already has an active physical ledger. Destroy it before creating another.</red>")
            );
            case NOT_FOUND -> CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>Currency not found.</red>")
            );
            case FAILED -> CreatePhysicalLedgerResult.failure(
                    TextUtil.parseMini("<red>Storage error while creating the ledger.</red>")
            );
        };
    }

    /**
     * Accepts "ledger_" followed by exactly three letters, ignoring case and surrounding spaces.
     * For example, " Ledger_ABC " gives the normalized ID of "ABC", while "ledger_ab" and
     * "ledger_ab1" give "".
     */
    public static String parseLedgerBookCurrencyIdText(String rawName) {
        if (rawName == null) {
            return "";
        }
        String normalized = rawName.trim().toLowerCase(Locale.ROOT);
        if (!normalized.startsWith("ledger_")) {
            return "";
        }
        // Spaces right after the underscore are trimmed as well, so "ledger_ abc" is accepted.
        String rawCurrencyId = normalized.substring("ledger_".length()).trim();
        if (!rawCurrencyId.matches("[a-z]{3}")) {
            return "";
        }
        return CurrencyDefinition.normalizeCurrencyId(rawCurrencyId);
    }

    /**
     * Receives a ledger item that is being destroyed and clears the currency's active ledger only
     * if this item is the active one, so destroying an old copy changes nothing. Only a FAILED
     * store result is logged.
     */
    public static void clearDestroyedPhysicalLedger(ItemStack stack) {
        if (!ModItems.isLedgerItem(stack)) {
            return;
        }
        String currencyId = LedgerItemData.readCurrencyId(stack);
        String ledgerInstanceId = LedgerItemData.readLedgerInstanceId(stack);
        long ledgerCreatedAt = LedgerItemData.readCreatedAt(stack);
        if (!isActivePhysicalLedger(currencyId, ledgerInstanceId, ledgerCreatedAt)) {
            return;
        }
        OrderStore.LedgerClearResult result = OrderManager.getInstance().clearCurrencyLedger(
                currencyId,
                ledgerInstanceId
        );
        if (result == OrderStore.LedgerClearResult.FAILED) {
            CurrencyDefinition currency = requireCurrency(currencyId);
            DravoRo.LOGGER.warn(
                    "Failed to clear active ledger state for currency {}",
                    currency == null ? currencyId : currency.currencyId
            );
        }
    }

    /**
     * This and the can* checks that follow look up the currency first and return false for
     * unregistered IDs before building any access.
     */
    public static boolean canExecuteOrders(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && accessFor(player, currency).canExecuteOrders();
    }

    /**
     * Creating currencies depends only on the permission node, not on any existing currency.
     */
    public static boolean canCreateCurrencies(ServerPlayer player) {
        return player != null && PermissionsUtil.hasPermission(player, "dravoro.currency.create", 2);
    }

    public static boolean canManageReserves(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && accessFor(player, currency).canManageReserves();
    }

    /**
     * Administration here means owner, manage-officers or manage-settings.
     */
    public static boolean canAccessCurrencyAdministration(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && accessFor(player, currency).canAdministrate();
    }

    /**
     * Narrower than canAccessCurrencyAdministration: officer grants never count, only ownership,
     * or the ledger admin permission on an owner-less currency.
     */
    public static boolean hasFullAdministrativeControl(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && hasAdministrativeControl(player, currency);
    }

    public static boolean canManageCurrencySettings(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && accessFor(player, currency).canManageSettings();
    }

    public static boolean canManageCurrencyOfficers(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && accessFor(player, currency).canManageOfficers();
    }

    public static boolean canIssueOrders(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && accessFor(player, currency).canIssueOrders();
    }

    /**
     * Returns an empty list both for an unknown currency and for a player without administrative
     * access, so callers cannot tell the two cases apart.
     */
    public static List<CurrencyOfficerGrant> listOfficerGrantsForManagedCurrency(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null || !canAccessCurrencyAdministration(player, currency.currencyId)) {
            return List.of();
        }
        return OrderManager.getInstance().listCurrencyOfficerGrants(currency.currencyId);
    }

    /**
     * Returns the currency for ledger admins, for its creator, and for anyone holding an officer
     * grant on it, whatever that grant's permissions; otherwise null.
     */
    public static CurrencyDefinition resolveManagedCurrency(ServerPlayer player, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        if (currency == null) {
            return null;
        }
        if (hasLedgerAdminPermission(player)) {
            return currency;
        }
        boolean isCreator = currency.creatorUuid != null && currency.creatorUuid.equals(player.getUUID());
        boolean isOfficer = OrderManager.getInstance().getCurrencyOfficerGrant(currency.currencyId, player.getUUID()) != null;
        return isCreator || isOfficer ? currency : null;
    }

    public static CurrencyPermission parseCurrencyPermission(String rawValue) {
        return CurrencyPermission.fromValue(rawValue);
    }

    /**
     * An explicit ID must name a currency the player administrates. Without one, an administrated
     * currency held in the offhand wins, then the player's only administrated currency; several or
     * none give null.
     */
    private static CurrencyDefinition resolvePhysicalLedgerCreationCurrency(ServerPlayer player, String currencyIdText) {
        if (currencyIdText != null && !currencyIdText.isBlank()) {
            return requireOwnedCurrency(player, currencyIdText);
        }

        ItemStack offhandItem = player.getOffhandItem();
        CurrencyDefinition heldCurrency = resolveCurrencyFromItem(offhandItem);
        if (heldCurrency != null && hasAdministrativeControl(player, heldCurrency)) {
            return heldCurrency;
        }

        List<CurrencyDefinition> administratedCurrencies = listAdministratedCurrenciesFor(player);
        return administratedCurrencies.size() == 1 ? administratedCurrencies.get(0) : null;
    }

    /**
     * The currencies the player owns, plus owner-less ones for ledger admins, sorted by display
     * name.
     */
    private static List<CurrencyDefinition> listAdministratedCurrenciesFor(ServerPlayer player) {
        return OrderManager.getInstance().listCurrencies().stream()
                .filter(currency -> hasAdministrativeControl(player, currency))
                .sorted(Comparator.comparing(currency -> currency.displayName.toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Loads the player's grants once, then keeps each currency whose access passes the selector,
     * sorted by lowercased display name.
     */
    private static List<CurrencyDefinition> listCurrenciesFor(ServerPlayer player, PermissionSelector selector) {
        Map<String, CurrencyOfficerGrant> grantsByCurrency = indexGrantsByCurrency(player.getUUID());
        return OrderManager.getInstance().listCurrencies().stream()
                .filter(currency -> selector.has(accessFor(player, currency, grantsByCurrency.get(currency.currencyId))))
                .sorted(Comparator.comparing(currency -> currency.displayName.toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Maps the player's normalized grants by currency ID. Null entries are skipped, and if a
     * currency appears twice the later grant wins.
     */
    private static Map<String, CurrencyOfficerGrant> indexGrantsByCurrency(UUID playerUuid) {
        HashMap<String, CurrencyOfficerGrant> grantsByCurrency = new HashMap<>();
        for (CurrencyOfficerGrant grant : OrderManager.getInstance().listCurrencyOfficerGrantsForPlayer(playerUuid)) {
            if (grant == null) {
                continue;
            }
            grant.normalize();
            grantsByCurrency.put(grant.currencyId, grant);
        }
        return grantsByCurrency;
    }

    /**
     * Same approach for currencies: each is normalized and then indexed by its ID, skipping nulls.
     */
    private static Map<String, CurrencyDefinition> indexCurrenciesById(List<CurrencyDefinition> currencies) {
        HashMap<String, CurrencyDefinition> currenciesById = new HashMap<>();
        for (CurrencyDefinition currency : currencies) {
            if (currency == null) {
                continue;
            }
            currency.normalize();
            currenciesById.put(currency.currencyId, currency);
        }
        return currenciesById;
    }

    /**
     * Null unless the currency exists and the actor has administrative control over it.
     */
    private static CurrencyDefinition requireOwnedCurrency(ServerPlayer actor, String currencyIdText) {
        CurrencyDefinition currency = requireCurrency(currencyIdText);
        return currency != null && hasAdministrativeControl(actor, currency) ? currency : null;
    }

    /**
     * A currency with a null creator has no owner here.
     */
    private static boolean isCurrencyOwner(ServerPlayer player, CurrencyDefinition currency) {
        return player != null
                && currency != null
                && currency.creatorUuid != null
                && currency.creatorUuid.equals(player.getUUID());
    }

    private static boolean hasAdministrativeControl(ServerPlayer player, CurrencyDefinition currency) {
        // Currencies without an owner are controlled by players with the ledger admin permission.
        return isCurrencyOwner(player, currency)
                || (player != null
                && currency != null
                && currency.creatorUuid == null
                && PermissionsUtil.hasPermission(player, "dravoro.admin.ledger", 2));
    }

    /**
     * Fetches the player's stored grant for this currency. Callers that have already indexed
     * grants use the three-argument form instead.
     */
    private static CurrencyAccess accessFor(ServerPlayer player, CurrencyDefinition currency) {
        return accessFor(player, currency, OrderManager.getInstance().getCurrencyOfficerGrant(currency.currencyId, player.getUUID()));
    }

    /**
     * Ownership grants every right, and officers get each right only through the matching
     * permission. Redeem-to-backing and mint-from-backing are also open to any player while the
     * holder-redeem or holder-mint flag is on. For example, with holderMintEnabled set, a player
     * with no grant passes canMintFromBacking but still fails canIssueOrders.
     */
    private static CurrencyAccess accessFor(ServerPlayer player, CurrencyDefinition currency, CurrencyOfficerGrant grant) {
        boolean owner = hasAdministrativeControl(player, currency);
        boolean canManageOfficers = owner || (grant != null && grant.hasPermission(CurrencyPermission.MANAGE_OFFICERS));
        boolean canManageSettings = owner || (grant != null && grant.hasPermission(CurrencyPermission.MANAGE_SETTINGS));
        boolean canIssueOrders = owner || (grant != null && grant.hasPermission(CurrencyPermission.ISSUE_ORDERS));
        boolean canExecuteOrders = owner || (grant != null && grant.hasPermission(CurrencyPermission.EXECUTE_ORDERS));
        boolean canViewLedger = owner || (grant != null && grant.hasPermission(CurrencyPermission.VIEW_LEDGER));
        boolean canManageReserves = owner || (grant != null && grant.hasPermission(CurrencyPermission.MANAGE_RESERVES));
        boolean canRedeemToBacking = owner
                || currency.holderRedeemEnabled
                || (grant != null && grant.hasPermission(CurrencyPermission.REDEEM_TO_BACKING));
        boolean canMintFromBacking = owner
                || currency.holderMintEnabled
                || (grant != null && grant.hasPermission(CurrencyPermission.MINT_FROM_BACKING));
        return new CurrencyAccess(
                owner,
                canManageOfficers,
                canManageSettings,
                canIssueOrders,
                canExecuteOrders,
                canViewLedger,
                canManageReserves,
                canRedeemToBacking,
                canMintFromBacking
        );
    }

    /**
     * Every officer change goes through here. The actor needs manage-officers, and nobody may edit
     * their own grant or the owner's. MANAGE_RESERVES is stripped on non-resource currencies.
     * Non-owners may neither grant manage-officers or manage-settings nor alter an officer who
     * already holds either. An empty set removes the grant; otherwise the whole grant is replaced.
     */
    private static SimpleActionResult saveOfficerGrant(
            ServerPlayer actor,
            CurrencyDefinition currency,
            OfficerTarget target,
            EnumSet<CurrencyPermission> requestedPermissions,
            Component successMessage
    ) {
        if (currency == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Currency not found.</red>"));
        }
        if (target == null || target.playerUuid() == null) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>Target player is required.</red>"), "officer");
        }

        CurrencyAccess actorAccess = accessFor(actor, currency);
        if (!actorAccess.canManageOfficers()) {
            return SimpleActionResult.failure(
                    TextUtil.parseMini("<red>You do not have permission to manage officers for this currency.</red>"),
                    "permissions"
            );
        }
        if (actor.getUUID().equals(target.playerUuid())) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>You cannot change your own officer grant.</red>"), "officer");
        }
        if (currency.creatorUuid != null && currency.creatorUuid.equals(target.playerUuid())) {
            return SimpleActionResult.failure(TextUtil.parseMini("<red>The currency owner already has full control.</red>"), "officer");
        }

        CurrencyOfficerGrant existingGrant = OrderManager.getInstance().getCurrencyOfficerGrant(currency.currencyId, target.playerUuid());
        EnumSet<CurrencyPermission> permissions = requestedPermissions == null || requestedPermissions.isEmpty()
                ? CurrencyPermission.none()
                : EnumSet.copyOf(requestedPermissions);
        // The stripping happens before the empty check, so a request for only MANAGE_RESERVES on a
        // non-resource currency ends up removing the grant.
        if (!currency.isResourceBacked()) {
            permissions.remove(CurrencyPermission.MANAGE_RESERVES);
        }
        if (!actorAccess.owner()) {
            if (containsAdministrativePermission(permissions)) {
                return SimpleActionResult.failure(
                        TextUtil.parseMini("<red>Only the currency owner can grant administrative officer permissions.</red>"),
                        "permissions"
                );
            }
            if (existingGrant != null && containsAdministrativePermission(existingGrant.permissions)) {
                return SimpleActionResult.failure(
                        TextUtil.parseMini("<red>Only the currency owner can change another administrative officer.</red>"),
                        "permissions"
                );
            }
        }
        // Removing a grant that does not exist still counts as success, so clearing the same
        // target twice succeeds both times.
        if (permissions.isEmpty()) {
            OrderStore.RemoveOfficerGrantResult result = OrderManager.getInstance().removeCurrencyOfficerGrant(
                    currency.currencyId,
                    target.playerUuid()
            );
            return switch (result) {
                case REMOVED, NOT_FOUND -> SimpleActionResult.success(successMessage);
                case FAILED -> SimpleActionResult.failure(TextUtil.parseMini("<red>Could not update the officer permissions.</red>"), "permissions");
            };
        }

        // The name falls back from the resolved name to the existing grant's stored name and then
        // to the UUID text, so a saved grant never has a blank name.
        String targetName = target.playerName();
        if (targetName == null || targetName.isBlank()) {
            targetName = existingGrant == null || existingGrant.playerName == null || existingGrant.playerName.isBlank()
                    ? target.playerUuid().toString()
                    : existingGrant.playerName.trim();
        }
        CurrencyOfficerGrant updatedGrant = new CurrencyOfficerGrant(
                currency.currencyId,
                target.playerUuid(),
                targetName,
                permissions,
                System.currentTimeMillis()
        );
        OrderStore.UpsertOfficerGrantResult result = OrderManager.getInstance().upsertCurrencyOfficerGrant(updatedGrant);
        if (result == OrderStore.UpsertOfficerGrantResult.UPDATED) {
            return SimpleActionResult.success(successMessage);
        }
        return SimpleActionResult.failure(TextUtil.parseMini("<red>Could not update the officer permissions.</red>"), "permissions");
    }

    /**
     * Joins the permissions with commas in storage-value order, so the text does not depend on the
     * set's own order. Null or empty gives none.
     */
    private static String describePermissions(Set<CurrencyPermission> permissions) {
        if (permissions == null || permissions.isEmpty()) {
            return "none";
        }
        ArrayList<String> labels = new ArrayList<>();
        permissions.stream().sorted(Comparator.comparing(CurrencyPermission::storageValue)).forEach(permission -> labels.add(permission.storageValue()));
        return String.join(", ", labels);
    }

    /**
     * Manage-officers and manage-settings are the two permissions that only an owner may hand out
     * or take away.
     */
    private static boolean containsAdministrativePermission(Set<CurrencyPermission> permissions) {
        return permissions != null
                && (permissions.contains(CurrencyPermission.MANAGE_OFFICERS)
                || permissions.contains(CurrencyPermission.MANAGE_SETTINGS));
    }

    /**
     * Accepts namespace:path text and returns null instead of throwing for anything else. The text
     * is split at the first colon, so minecraft:diamond gives namespace minecraft and path
     * diamond.
     */
    private static Identifier parseIdentifier(String rawValue) {
        if (rawValue == null || rawValue.isBlank() || !rawValue.contains(":")) {
            return null;
        }

        String[] parts = rawValue.trim().split(":", 2);
        if (parts.length != 2 || parts[0].isBlank() || parts[1].isBlank()) {
            return null;
        }

        try {
            return Identifier.fromNamespaceAndPath(parts[0], parts[1]);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * A generation of 0 or less serializes as the bare ID, while a positive one gives the prefixed
     * form: ABC at generation 4 becomes currency:ABC#4.
     */
    public static String serializeCurrencyBackingReference(String currencyId, long generation) {
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyId);
        long normalizedGeneration = Math.max(0L, generation);
        if (normalizedGeneration <= 0L) {
            return normalizedCurrencyId;
        }
        return CURRENCY_BACKING_PREFIX + normalizedCurrencyId + CURRENCY_BACKING_GENERATION_SEPARATOR + normalizedGeneration;
    }

    /**
     * Human-readable label for a typed or stored backing value. Currency references and bare IDs
     * give "Currency " and the ID, registered items give the item's name, and anything else is
     * returned as given. Blank gives "".
     */
    public static String describeBackingAsset(String backingItemIdText) {
        String normalized = backingItemIdText == null ? "" : backingItemIdText.trim();
        if (normalized.isBlank()) {
            return "";
        }
        ParsedCurrencyBackingReference currencyReference = parseCurrencyBackingReference(normalized);
        if (currencyReference != null) {
            return "Currency " + currencyReference.currencyId();
        }
        // A bare three-letter value is named as a currency even when no currency with that ID is
        // registered.
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(normalized);
        if (normalizedCurrencyId.matches(CURRENCY_ID_PATTERN)
                && !"treasury".equalsIgnoreCase(normalizedCurrencyId)) {
            return "Currency " + normalizedCurrencyId;
        }
        Identifier itemIdentifier = parseIdentifier(normalized);
        if (itemIdentifier != null && BuiltInRegistries.ITEM.containsKey(itemIdentifier)) {
            return safeItemName(BuiltInRegistries.ITEM.getValue(itemIdentifier));
        }
        return normalized;
    }

    /**
     * Returns the per-unit cap for a typed backing value, without requiring a bare currency ID to
     * be registered. Currency values use the currency item's stack size, registered items use
     * their own, and blank or unknown values give 0.
     */
    public static int estimateBackingRatioLimit(String backingItemIdText) {
        String normalized = backingItemIdText == null ? "" : backingItemIdText.trim();
        if (normalized.isBlank()) {
            return 0;
        }
        if (parseCurrencyBackingReference(normalized) != null) {
            return backingRatioLimitForStackSize(itemMaxStackSize(ModItems.CURRENCY));
        }
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(normalized);
        if (normalizedCurrencyId.matches(CURRENCY_ID_PATTERN)
                && !"treasury".equalsIgnoreCase(normalizedCurrencyId)) {
            return backingRatioLimitForStackSize(itemMaxStackSize(ModItems.CURRENCY));
        }
        Identifier itemIdentifier = parseIdentifier(normalized);
        if (itemIdentifier != null && BuiltInRegistries.ITEM.containsKey(itemIdentifier)) {
            return backingRatioLimitForStackSize(
                    itemMaxStackSize(BuiltInRegistries.ITEM.getValue(itemIdentifier))
            );
        }
        return 0;
    }

    /**
     * Passes the stored value as both the typed input and the current reference, so an older
     * generation that is already stored is still accepted.
     */
    private static BackingAssetReference resolveStoredBackingAssetReference(CurrencyDefinition currency) {
        return currency == null
                ? null
                : resolveBackingAssetReference(currency.currencyId, currency.backingItemId, currency.backingItemId);
    }

    /**
     * Returns null when the amount is within 36 stacks of the backing asset or when no limit can
     * be computed. Otherwise it returns a message with the cap and the stack size; for example,
     * 700 exceeds the cap of 576 for an item that stacks to 16.
     */
    private static Component validateBackingAmountPerUnit(int backingAmountPerUnit, BackingAssetReference backingAsset) {
        int ratioLimit = backingRatioLimit(backingAsset);
        if (ratioLimit <= 0 || backingAmountPerUnit <= ratioLimit) {
            return null;
        }
        int stackSize = backingAssetStackSize(backingAsset);
        return Component.literal("Backing amount per unit cannot exceed " + ratioLimit
                + " for " + describeBackingAsset(backingAsset)
                + "; stack size is " + stackSize + ", so one player inventory holds " + ratioLimit + ".");
    }

    private static int backingRatioLimit(BackingAssetReference backingAsset) {
        return backingRatioLimitForStackSize(backingAssetStackSize(backingAsset));
    }

    /**
     * A stack size of zero or less maps to 0, which validateBackingAmountPerUnit treats as no
     * limit.
     */
    private static int backingRatioLimitForStackSize(int stackSize) {
        return stackSize <= 0 ? 0 : stackSize * BACKING_RATIO_INVENTORY_STACKS;
    }

    /**
     * Currency backing uses the shared currency item's stack size.
     */
    private static int backingAssetStackSize(BackingAssetReference backingAsset) {
        if (backingAsset == null) {
            return 0;
        }
        return backingAsset.isCurrency()
                ? itemMaxStackSize(ModItems.CURRENCY)
                : itemMaxStackSize(backingAsset.item());
    }

    /**
     * Reads the item's max stack size component, using 64 when it is absent, and never returns
     * less than 1 for a real item.
     */
    private static int itemMaxStackSize(Item item) {
        if (item == null) {
            return 0;
        }
        return Math.max(1, item.components().getOrDefault(DataComponents.MAX_STACK_SIZE, 64));
    }

    /**
     * Turns typed backing text into a reference, or returns null when the text is not acceptable.
     * Three forms are tried in order: a currency:-prefixed reference with an optional #generation,
     * a bare three-letter currency ID, and a namespace:path item ID. The prefix is tried first, so
     * currency:ABC is never read as an item ID. The target currency can never back itself.
     */
    private static BackingAssetReference resolveBackingAssetReference(
            String targetCurrencyId,
            String rawBackingAssetText,
            String currentStoredReference
    ) {
        String normalizedRawValue = rawBackingAssetText == null ? "" : rawBackingAssetText.trim();
        if (normalizedRawValue.isBlank()) {
            return null;
        }

        ParsedCurrencyBackingReference parsedCurrencyReference = parseCurrencyBackingReference(normalizedRawValue);
        if (parsedCurrencyReference != null) {
            if (CurrencyDefinition.normalizeCurrencyId(targetCurrencyId).equals(parsedCurrencyReference.currencyId())) {
                return null;
            }
            CurrencyDefinition activeCurrency = requireCurrency(parsedCurrencyReference.currencyId());
            boolean matchesCurrentStoredReference = currentStoredReference != null
                    && normalizedRawValue.equals(currentStoredReference.trim());
            if (activeCurrency != null) {
                // A generation other than the active one is kept only when the typed text equals
                // the value already stored, so existing settings can be saved again while new
                // input cannot point at an old generation.
                if (parsedCurrencyReference.generation() > 0L
                        && parsedCurrencyReference.generation() != activeCurrency.generation) {
                    return matchesCurrentStoredReference
                            ? new BackingAssetReference(
                            serializeCurrencyBackingReference(
                                    parsedCurrencyReference.currencyId(),
                                    parsedCurrencyReference.generation()
                            ),
                            null,
                            parsedCurrencyReference.currencyId(),
                            parsedCurrencyReference.generation(),
                            parsedCurrencyReference.currencyId()
                    )
                            : null;
                }
                // A missing generation, or the active one, is pinned to the currency's current
                // generation and display name.
                return new BackingAssetReference(
                        serializeCurrencyBackingReference(activeCurrency.currencyId, activeCurrency.generation),
                        null,
                        activeCurrency.currencyId,
                        activeCurrency.generation,
                        activeCurrency.displayName
                );
            }
            // For a currency that is no longer registered, only an already stored reference with a
            // positive generation survives, and its ID is also used as its display name.
            return parsedCurrencyReference.generation() > 0L && matchesCurrentStoredReference
                    ? new BackingAssetReference(
                    serializeCurrencyBackingReference(
                            parsedCurrencyReference.currencyId(),
                            parsedCurrencyReference.generation()
                    ),
                    null,
                    parsedCurrencyReference.currencyId(),
                    parsedCurrencyReference.generation(),
                    parsedCurrencyReference.currencyId()
            )
                    : null;
        }

        // A bare ID must name a registered currency and always resolves to that currency's current
        // generation.
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(normalizedRawValue);
        if (normalizedCurrencyId.matches(CURRENCY_ID_PATTERN)
                && !"treasury".equalsIgnoreCase(normalizedCurrencyId)) {
            if (CurrencyDefinition.normalizeCurrencyId(targetCurrencyId).equals(normalizedCurrencyId)) {
                return null;
            }
            CurrencyDefinition activeCurrency = requireCurrency(normalizedCurrencyId);
            if (activeCurrency == null) {
                return null;
            }
            return new BackingAssetReference(
                    serializeCurrencyBackingReference(activeCurrency.currencyId, activeCurrency.generation),
                    null,
                    activeCurrency.currencyId,
                    activeCurrency.generation,
                    activeCurrency.displayName
            );
        }

        // Item IDs need an explicit namespace and must be in the item registry. The currency
        // fields stay empty, so isCurrency is false.
        Identifier identifier = parseIdentifier(normalizedRawValue);
        if (identifier == null || !BuiltInRegistries.ITEM.containsKey(identifier)) {
            return null;
        }
        return new BackingAssetReference(
                identifier.toString(),
                BuiltInRegistries.ITEM.getValue(identifier),
                "",
                0L,
                ""
        );
    }

    /**
     * Parses currency:ID or currency:ID#N, matching the prefix without regard to case:
     * CURRENCY:abc#7 gives ABC at generation 7, and currency:ABC gives generation 0. Returns null
     * for an empty remainder, an empty or non-digit generation, a generation too large for long,
     * or an ID that is not three letters.
     */
    private static ParsedCurrencyBackingReference parseCurrencyBackingReference(String rawValue) {
        if (rawValue == null || rawValue.isBlank() || !rawValue.regionMatches(true, 0, CURRENCY_BACKING_PREFIX, 0, CURRENCY_BACKING_PREFIX.length())) {
            return null;
        }
        String remainder = rawValue.substring(CURRENCY_BACKING_PREFIX.length()).trim();
        if (remainder.isBlank()) {
            return null;
        }
        String currencyIdPart = remainder;
        long generation = 0L;
        int separatorIndex = remainder.indexOf(CURRENCY_BACKING_GENERATION_SEPARATOR);
        if (separatorIndex >= 0) {
            currencyIdPart = remainder.substring(0, separatorIndex);
            String generationPart = remainder.substring(separatorIndex + 1).trim();
            if (generationPart.isBlank() || !generationPart.chars().allMatch(Character::isDigit)) {
                return null;
            }
            try {
                generation = Math.max(0L, Long.parseLong(generationPart));
            } catch (NumberFormatException exception) {
                return null;
            }
        }
        String normalizedCurrencyId = CurrencyDefinition.normalizeCurrencyId(currencyIdPart);
        if (!normalizedCurrencyId.matches(CURRENCY_ID_PATTERN)
                || "treasury".equalsIgnoreCase(normalizedCurrencyId)) {
            return null;
        }
        return new ParsedCurrencyBackingReference(normalizedCurrencyId, generation);
    }

    /**
     * Counts whichever kind of asset the reference names; currency backing counts only stacks of
     * the referenced generation.
     */
    private static long countInventoryBacking(ServerPlayer player, BackingAssetReference backingAsset) {
        if (backingAsset == null) {
            return 0L;
        }
        return backingAsset.isCurrency()
                ? countInventoryCurrency(player, backingAsset.currencyId(), backingAsset.currencyGeneration())
                : countInventoryItems(player, backingAsset.item());
    }

    /**
     * Uses the registered currency's current generation; an unknown ID counts as zero.
     */
    private static long countInventoryCurrency(ServerPlayer player, String currencyId) {
        CurrencyDefinition currency = requireCurrency(currencyId);
        if (currency == null) {
            return 0L;
        }
        return countInventoryCurrency(player, currency.currencyId, currency.generation);
    }

    /**
     * Adds up the counts of matching stacks across every inventory slot as a long.
     */
    private static long countInventoryCurrency(ServerPlayer player, String currencyId, long generation) {
        long total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (matchesCurrencyItem(stack, currencyId, generation)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Removes up to the given amount of the backing. Callers check the count beforehand; if fewer
     * are present, this removes what it finds and reports nothing.
     */
    private static void removeInventoryBacking(ServerPlayer player, BackingAssetReference backingAsset, int amount) {
        if (backingAsset == null) {
            return;
        }
        if (backingAsset.isCurrency()) {
            removeInventoryCurrency(player, backingAsset.currencyId(), backingAsset.currencyGeneration(), amount);
            return;
        }
        removeInventoryItems(player, backingAsset.item(), amount);
    }

    /**
     * Does nothing for an unknown ID; otherwise removes stacks of the currency's current
     * generation.
     */
    private static void removeInventoryCurrency(ServerPlayer player, String currencyId, int amount) {
        CurrencyDefinition currency = requireCurrency(currencyId);
        if (currency == null) {
            return;
        }
        removeInventoryCurrency(player, currency.currencyId, currency.generation, amount);
    }

    /**
     * Walks the slots in index order, taking from each matching stack until the amount is met.
     * Emptied slots are set to EMPTY, and the open menu is synced once at the end.
     */
    private static void removeInventoryCurrency(ServerPlayer player, String currencyId, long generation, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!matchesCurrencyItem(stack, currencyId, generation)) {
                continue;
            }
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            if (stack.isEmpty()) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
            remaining -= removed;
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Counts every stack of the item in any slot regardless of its components, unlike the currency
     * count, which also checks ID and generation.
     */
    private static int countInventoryItems(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Same slot walk as removeInventoryCurrency, but matching on the item type only.
     */
    private static void removeInventoryItems(ServerPlayer player, Item item, int amount) {
        int remaining = amount;
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) {
                continue;
            }
            int removed = Math.min(remaining, stack.getCount());
            stack.shrink(removed);
            if (stack.isEmpty()) {
                player.getInventory().setItem(slot, ItemStack.EMPTY);
            }
            remaining -= removed;
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Hands out backing. Currency backing becomes notes of the referenced ID and generation, and
     * items are split into stacks of the item's max size: 100 of an item that stacks to 64 gives
     * 64 and 36.
     */
    private static void grantBackingItems(ServerPlayer player, BackingAssetReference backingAsset, int totalAmount) {
        if (backingAsset == null) {
            return;
        }
        if (backingAsset.isCurrency()) {
            grantCurrency(
                    player,
                    backingAsset.currencyId(),
                    backingAsset.currencyDisplayName(),
                    backingAsset.currencyGeneration(),
                    totalAmount
            );
            return;
        }
        int maxStack = backingAsset.item().components().getOrDefault(DataComponents.MAX_STACK_SIZE, 64);
        int remaining = totalAmount;
        while (remaining > 0) {
            int stackAmount = Math.min(remaining, maxStack);
            grantItems(player, new ItemStack(backingAsset.item(), stackAmount));
            remaining -= stackAmount;
        }
    }

    /**
     * Uses the default stack's display name as a plain string.
     */
    private static String safeItemName(Item item) {
        return item.getDefaultInstance().getHoverName().getString();
    }

    /**
     * An item shows its name. A currency shows just its ID when the display name equals the ID,
     * otherwise "Name (ID)".
     */
    private static String describeBackingAsset(BackingAssetReference backingAsset) {
        if (backingAsset == null) {
            return "backing asset";
        }
        if (!backingAsset.isCurrency()) {
            return safeItemName(backingAsset.item());
        }
        return backingAsset.currencyDisplayName().equals(backingAsset.currencyId())
                ? backingAsset.currencyId()
                : backingAsset.currencyDisplayName() + " (" + backingAsset.currencyId() + ")";
    }

    /**
     * Callers return on UPDATED before getting here, so its empty arm only completes the switch.
     */
    private static Component mapReserveAdjustmentFailure(OrderStore.ReserveAdjustmentResult result) {
        return switch (result) {
            case NOT_FOUND -> TextUtil.parseMini("<red>Currency not found.</red>");
            case NOT_RESOURCE_BACKED -> TextUtil.parseMini("<red>That currency is not resource-backed.</red>");
            case INVALID_AMOUNT -> TextUtil.parseMini("<red>Amount must be positive.</red>");
            case INSUFFICIENT_RESERVE -> TextUtil.parseMini("<red>Reserve coverage would become insufficient.</red>");
            case FAILED -> TextUtil.parseMini("<red>Reserve update failed.</red>");
            case UPDATED -> Component.empty();
        };
    }

    /**
     * The deposit flag picks between the inventory wording and the bank wording for
     * INSUFFICIENT_FUNDS.
     */
    private static Component mapBankBalanceAdjustmentFailure(OrderStore.BankBalanceAdjustmentResult result, boolean deposit) {
        return switch (result) {
            case INVALID_AMOUNT -> TextUtil.parseMini("<red>Amount must be positive.</red>");
            case INSUFFICIENT_FUNDS -> TextUtil.parseMini(
                    deposit
                            ? "<red>You do not have enough physical currency in your inventory.</red>"
                            : "<red>Your bank balance is lower than the requested withdrawal.</red>"
            );
            case FAILED -> TextUtil.parseMini("<red>Bank account update failed.</red>");
            case UPDATED -> Component.empty();
        };
    }

    /**
     * Creates a pending DEMAND_REDEMPTION claim, with the currency's creator as issuer, after
     * taking the amount from the main-hand stack. The holder receives an order document for the
     * claim; nothing is paid out here.
     */
    private static RedeemCurrencyResult redeemDemandCurrency(
            ServerPlayer holder,
            ItemStack handItem,
            CurrencyDefinition currency,
            int amount,
            String description
    ) {
        // The held stack is copied once before shrinking, and each failed or colliding attempt
        // puts back a fresh copy of it, so a retry starts again from exactly what was held.
        ItemStack originalStack = handItem.copy();
        for (int attempt = 0; attempt < ORDER_ID_INSERT_ATTEMPTS; attempt++) {
            String orderId = generateOrderId();
            Order order = new Order(
                    orderId,
                    holder.getUUID(),
                    holder.getGameProfile().name(),
                    currency.creatorUuid,
                    currency.creatorName,
                    description,
                    amount,
                    currency.currencyId,
                    Order.OrderType.DEMAND_REDEMPTION,
                    System.currentTimeMillis(),
                    0L
            );

            // The held currency is taken before the store call; if the claim is not inserted, the
            // hand is restored from the saved copy before the loop retries or fails.
            shrinkHeldCurrency(holder, amount);
            OrderStore.DemandRedemptionResult result = OrderManager.getInstance().createDemandRedemptionClaim(order);
            if (result == OrderStore.DemandRedemptionResult.INSERTED) {
                grantItems(holder, createOrderItem(order));
                return RedeemCurrencyResult.success(
                        currencyMessage("Created redemption claim " + orderId + " for " + amount + " ", currency, "."),
                        orderId
                );
            }

            restoreHeldItem(holder, originalStack.copy());
            if (result == OrderStore.DemandRedemptionResult.DUPLICATE_ID) {
                continue;
            }
            return RedeemCurrencyResult.failure(mapDemandRedemptionFailure(result));
        }

        return RedeemCurrencyResult.failure(
                TextUtil.parseMini("<red>Unable to allocate a unique redemption claim ID right now.</red>")
        );
    }

    /**
     * Redeems immediately. It computes the payout, shrinks the held stack and records an approved
     * DEMAND_REDEMPTION with the holder as recipient and officer. On success it hands out the
     * backing and the receipt copies. A failed or colliding attempt restores the original stack.
     */
    private static RedeemCurrencyResult redeemResourceCurrency(
            ServerPlayer holder,
            ItemStack handItem,
            CurrencyDefinition currency,
            int amount,
            String description
    ) {
        BackingAssetReference backingAsset = resolveStoredBackingAssetReference(currency);
        if (backingAsset == null) {
            return RedeemCurrencyResult.failure(
                    TextUtil.parseMini("<red>The backing asset for this currency is no longer available.</red>")
            );
        }
        int payoutAmount;
        try {
            // The payout is the amount times the per-unit backing: 5 units at 32 per unit pay 160.
            // An overflow is refused before anything is taken.
            payoutAmount = Math.multiplyExact(amount, currency.backingAmountPerUnit);
        } catch (ArithmeticException exception) {
            return RedeemCurrencyResult.failure(
                    TextUtil.parseMini("<red>Backing payout overflowed the supported range.</red>")
            );
        }

        ItemStack originalStack = handItem.copy();
        for (int attempt = 0; attempt < ORDER_ID_INSERT_ATTEMPTS; attempt++) {
            String orderId = generateOrderId();
            Order order = new Order(
                    orderId,
                    holder.getUUID(),
                    holder.getGameProfile().name(),
                    currency.creatorUuid,
                    currency.creatorName,
                    description,
                    amount,
                    currency.currencyId,
                    Order.OrderType.DEMAND_REDEMPTION,
                    System.currentTimeMillis(),
                    0L
            );
            order.status = Order.OrderStatus.APPROVED;
            order.mintingOfficerUuid = holder.getUUID();
            order.mintingOfficerName = holder.getGameProfile().name();
            order.executionTimestamp = System.currentTimeMillis();

            shrinkHeldCurrency(holder, amount);
            OrderStore.ResourceRedemptionResult result = OrderManager.getInstance().recordResourceRedemption(order, payoutAmount);
            if (result == OrderStore.ResourceRedemptionResult.RECORDED) {
                // Backing is granted only after the store has recorded the redemption.
                grantBackingItems(holder, backingAsset, payoutAmount);
                ItemStack receipt = createReceiptItem(order);
                for (int copy = 0; copy < TreasuryConfig.DATA.receipt.copies; copy++) {
                    grantItems(holder, receipt.copy());
                }
                return RedeemCurrencyResult.success(
                        currencyMessage(
                                "Redeemed " + amount + " ",
                                currency,
                                " for " + payoutAmount + " " + describeBackingAsset(backingAsset) + "."
                        ),
                        orderId
                );
            }

            restoreHeldItem(holder, originalStack.copy());
            if (result == OrderStore.ResourceRedemptionResult.DUPLICATE_ID) {
                continue;
            }
            return RedeemCurrencyResult.failure(mapResourceRedemptionFailure(result));
        }

        return RedeemCurrencyResult.failure(
                TextUtil.parseMini("<red>Unable to allocate a unique redemption receipt ID right now.</red>")
        );
    }

    /**
     * Maps each claim result to a chat message. The empty INSERTED arm is never shown, because
     * success returns earlier.
     */
    private static Component mapDemandRedemptionFailure(OrderStore.DemandRedemptionResult result) {
        return switch (result) {
            case INVALID_CURRENCY, NOT_FOUND -> TextUtil.parseMini("<red>The target currency is not available.</red>");
            case INSUFFICIENT_SUPPLY -> TextUtil.parseMini("<red>The tracked circulating supply is lower than the requested redemption amount.</red>");
            case FAILED -> TextUtil.parseMini("<red>Could not create the redemption claim.</red>");
            case DUPLICATE_ID -> TextUtil.parseMini("<red>Redemption claim ID collision. Try again.</red>");
            case INSERTED -> Component.empty();
        };
    }

    /**
     * Same mapping for immediate redemptions, with an extra message for a reserve shortfall.
     */
    private static Component mapResourceRedemptionFailure(OrderStore.ResourceRedemptionResult result) {
        return switch (result) {
            case INVALID_CURRENCY, NOT_FOUND -> TextUtil.parseMini("<red>The target currency is not available.</red>");
            case INSUFFICIENT_SUPPLY -> TextUtil.parseMini("<red>The tracked circulating supply is lower than the requested redemption amount.</red>");
            case INSUFFICIENT_RESERVE -> TextUtil.parseMini("<red>Reserve coverage is insufficient for this redemption.</red>");
            case FAILED -> TextUtil.parseMini("<red>Could not record the redemption.</red>");
            case DUPLICATE_ID -> TextUtil.parseMini("<red>Redemption ID collision. Try again.</red>");
            case RECORDED -> Component.empty();
        };
    }

    /**
     * Shrinks the main-hand stack in place. When it reaches zero, the selected slot is set to
     * EMPTY, and the menu is synced either way.
     */
    private static void shrinkHeldCurrency(ServerPlayer player, int amount) {
        ItemStack stack = player.getMainHandItem();
        stack.shrink(amount);
        if (stack.isEmpty()) {
            player.getInventory().setSelectedItem(ItemStack.EMPTY);
        }
        player.containerMenu.broadcastChanges();
    }

    /**
     * Puts the original stack back into the selected hotbar slot.
     */
    private static void restoreHeldItem(ServerPlayer player, ItemStack originalStack) {
        player.getInventory().setSelectedItem(originalStack);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Clears the processed order document from the selected hotbar slot.
     */
    private static void destroyHeldOrderItem(ServerPlayer player) {
        player.getInventory().setSelectedItem(ItemStack.EMPTY);
        player.containerMenu.broadcastChanges();
    }

    /**
     * Draws eight characters independently from 26 letters and 10 digits. Uniqueness is left to
     * the store's duplicate check and the callers' retry loops.
     */
    private static String generateOrderId() {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder builder = new StringBuilder(ORDER_ID_LENGTH);
        for (int index = 0; index < ORDER_ID_LENGTH; index++) {
            builder.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        return builder.toString();
    }

    /**
     * Appends the value and its suffix, with a space before every part except the first. Zero or
     * negative values add nothing.
     */
    private static void appendDurationPart(StringBuilder builder, long value, String suffix) {
        if (value <= 0L) {
            return;
        }
        if (!builder.isEmpty()) {
            builder.append(' ');
        }
        builder.append(value).append(suffix);
    }

    /**
     * Result of createCurrency. fieldId names the form field to highlight and is empty for
     * failures not tied to one field; the compact constructor turns a null fieldId into an empty
     * one.
     */
    public record CreateCurrencyResult(boolean success, Component message, CurrencyDefinition currency, String fieldId) {
        public CreateCurrencyResult {
            fieldId = normalizeFieldId(fieldId);
        }

        public static CreateCurrencyResult success(Component message, CurrencyDefinition currency) {
            return new CreateCurrencyResult(true, message, currency, "");
        }

        public static CreateCurrencyResult failure(Component message) {
            return failure(message, "");
        }

        public static CreateCurrencyResult failure(Component message, String fieldId) {
            return new CreateCurrencyResult(false, message, null, fieldId);
        }
    }

    /**
     * Result of createOrder; orderId is set only on success.
     */
    public record CreateOrderResult(boolean success, Component message, String orderId, String fieldId) {
        public CreateOrderResult {
            fieldId = normalizeFieldId(fieldId);
        }

        public static CreateOrderResult success(Component message, String orderId) {
            return new CreateOrderResult(true, message, orderId, "");
        }

        public static CreateOrderResult failure(Component message) {
            return failure(message, "");
        }

        public static CreateOrderResult failure(Component message, String fieldId) {
            return new CreateOrderResult(false, message, null, fieldId);
        }
    }

    /**
     * General outcome for actions that return no payload, with the same fieldId handling.
     */
    public record SimpleActionResult(boolean success, Component message, String fieldId) {
        public SimpleActionResult {
            fieldId = normalizeFieldId(fieldId);
        }

        public static SimpleActionResult success(Component message) {
            return new SimpleActionResult(true, message, "");
        }

        public static SimpleActionResult failure(Component message) {
            return failure(message, "");
        }

        public static SimpleActionResult failure(Component message, String fieldId) {
            return new SimpleActionResult(false, message, fieldId);
        }
    }

    /**
     * Null field IDs become empty, so consumers can compare them without null checks.
     */
    private static String normalizeFieldId(String fieldId) {
        return fieldId == null ? "" : fieldId;
    }

    /**
     * Builds the prefix, then the styled currency name, then the suffix. A null currency leaves
     * just the two text parts, and null text parts become empty.
     */
    private static MutableComponent currencyMessage(String prefix, CurrencyDefinition currency, String suffix) {
        String safePrefix = prefix == null ? "" : prefix;
        String safeSuffix = suffix == null ? "" : suffix;
        return Component.literal(safePrefix)
                .append(currency == null ? Component.literal("") : TextUtil.currencyName(currency.displayName))
                .append(Component.literal(safeSuffix));
    }

    /**
     * Carries the order as read back after processing, or null on failure.
     */
    public record ProcessOrderResult(boolean success, Component message, Order order) {
        public static ProcessOrderResult success(Component message, Order order) {
            return new ProcessOrderResult(true, message, order);
        }

        public static ProcessOrderResult failure(Component message) {
            return new ProcessOrderResult(false, message, null);
        }
    }

    /**
     * orderId is the claim or receipt ID on success and null on failure.
     */
    public record RedeemCurrencyResult(boolean success, Component message, String orderId) {
        public static RedeemCurrencyResult success(Component message, String orderId) {
            return new RedeemCurrencyResult(true, message, orderId);
        }

        public static RedeemCurrencyResult failure(Component message) {
            return new RedeemCurrencyResult(false, message, null);
        }
    }

    public record CreatePhysicalLedgerResult(boolean success, Component message) {
        public static CreatePhysicalLedgerResult success(Component message) {
            return new CreatePhysicalLedgerResult(true, message);
        }

        public static CreatePhysicalLedgerResult failure(Component message) {
            return new CreatePhysicalLedgerResult(false, message);
        }
    }

    /**
     * carriedAmount counts matching physical stacks; bankBalance counts only positive balances.
     */
    public record AtmCurrencySnapshot(String currencyId, String displayName, long carriedAmount, long bankBalance) {
    }

    /**
     * Selects one right out of a CurrencyAccess. listCurrenciesFor receives it as a method
     * reference such as CurrencyAccess::canIssueOrders.
     */
    @FunctionalInterface
    private interface PermissionSelector {
        boolean has(CurrencyAccess access);
    }

    /**
     * Rights of one player on one currency, as computed by accessFor. owner is true for the
     * creator, or for a ledger admin on an owner-less currency.
     */
    private record CurrencyAccess(
            boolean owner,
            boolean canManageOfficers,
            boolean canManageSettings,
            boolean canIssueOrders,
            boolean canExecuteOrders,
            boolean canViewLedger,
            boolean canManageReserves,
            boolean canRedeemToBacking,
            boolean canMintFromBacking
    ) {
        /**
         * Gives access to the administration screens and the officer listing; deleting and
         * transferring still need owner.
         */
        private boolean canAdministrate() {
            return owner || canManageOfficers || canManageSettings;
        }
    }

    /**
     * A resolved backing asset whose storedValue is the text that gets saved. For an item, item is
     * set and the currency fields are empty. For a currency, item is null and the ID, generation
     * and display name are set.
     */
    private record BackingAssetReference(
            String storedValue,
            Item item,
            String currencyId,
            long currencyGeneration,
            String currencyDisplayName
    ) {
        /**
         * Whether the reference is a currency is decided by a non-blank currency ID, not by item
         * being null.
         */
        private boolean isCurrency() {
            return currencyId != null && !currencyId.isBlank();
        }
    }

    /**
     * A generation of 0 means the text had no #generation part.
     */
    private record ParsedCurrencyBackingReference(String currencyId, long generation) {
    }

    /**
     * playerName may be blank when only a UUID was given for an offline player; saveOfficerGrant
     * then fills it in from the existing grant or the UUID.
     */
    private record OfficerTarget(UUID playerUuid, String playerName) {
    }
}
