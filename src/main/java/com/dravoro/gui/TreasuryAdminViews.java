/*
 * Builds server-side snapshots of the treasury admin screens for one player, and defines the
 * records and stream codecs that carry them to the client. Each build method asks TreasuryService
 * which currencies and actions the player is allowed. The single-currency view also adds officer
 * grants, order counts by status, reserve figures and known player profiles from OrderManager.
 * Every record's encode and decode handle the fields in matching order, and container records call
 * the nested records' encode and decode directly, so any field change must be made in both
 * methods.
 */
package com.dravoro.gui;

import com.dravoro.config.TreasuryConfig;
import com.dravoro.service.TreasuryService;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.CurrencyPermission;
import com.dravoro.storage.Order;
import com.dravoro.storage.OrderManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.level.ServerPlayer;

public final class TreasuryAdminViews {
    private TreasuryAdminViews() {
    }

    /**
     * One summary per currency that TreasuryService lists for this player, each carrying that
     * player's permission flags for it.
     */
    public static CommandCenterView buildCommandCenterView(ServerPlayer player) {
        List<ManagedCurrencySummary> currencies = TreasuryService.listManagedCurrenciesFor(player).stream()
                .map(currency -> new ManagedCurrencySummary(
                        currency.currencyId,
                        currency.displayName,
                        currency.isResourceBacked() ? "Resource-backed" : "Demand-backed",
                        currency.circulatingSupply,
                        currency.reserveBalance,
                        TreasuryService.canManageCurrencySettings(player, currency.currencyId),
                        TreasuryService.canManageCurrencyOfficers(player, currency.currencyId),
                        TreasuryService.canIssueOrders(player, currency.currencyId) || TreasuryService.canExecuteOrders(player, currency.currencyId),
                        TreasuryService.canViewLedger(player, currency.currencyId)
                ))
                .toList();
        // The create flag applies to the whole view, not to any listed currency.
        return new CommandCenterView(TreasuryService.canCreateCurrencies(player), currencies);
    }

    public static CurrencyAdminView buildCurrencyAdminView(ServerPlayer player, String currencyId) {
        CurrencyDefinition currency = TreasuryService.resolveManagedCurrency(player, currencyId);
        if (currency == null) {
            // Null means the player cannot resolve this currency as managed; callers must handle
            // this and not encode a view.
            return null;
        }

        boolean canManageSettings = TreasuryService.canManageCurrencySettings(player, currency.currencyId);
        boolean canManageOfficers = TreasuryService.canManageCurrencyOfficers(player, currency.currencyId);
        // Granting administrative permissions needs full administrative control, a separate check
        // from managing officers.
        boolean canGrantAdministrativePermissions = TreasuryService.hasFullAdministrativeControl(player, currency.currencyId);
        boolean canOpenMintDesk = TreasuryService.canIssueOrders(player, currency.currencyId) || TreasuryService.canExecuteOrders(player, currency.currencyId);
        boolean canOpenLedger = TreasuryService.canViewLedger(player, currency.currencyId);
        List<OfficerSummary> officers = TreasuryService.listOfficerGrantsForManagedCurrency(player, currency.currencyId).stream()
                .map(grant -> new OfficerSummary(
                        grant.playerUuid == null ? "" : grant.playerUuid.toString(),
                        grant.playerName == null ? "" : grant.playerName.trim(),
                        CurrencyPermission.toStorage(grant.permissions)
                ))
                .toList();

        List<Order> orders = OrderManager.getInstance().listOrdersNewestFirst(currency.currencyId);
        int pendingOrders = 0;
        int approvedOrders = 0;
        int declinedOrders = 0;
        for (Order order : orders) {
            // CANCELLED orders are counted as declined, and any other status is not counted.
            // Example: PENDING, APPROVED, CANCELLED and one other order give 1, 1, 1.
            switch (order.status) {
                case PENDING -> pendingOrders++;
                case APPROVED -> approvedOrders++;
                case CANCELLED -> declinedOrders++;
                default -> {
                }
            }
        }

        long requiredReserve = currency.requiredReserveForSupply(currency.circulatingSupply);
        // Clamped at zero: required 500 with reserve 320 gives 180, while reserve 600 gives 0
        // rather than -100.
        long reserveShortfall = Math.max(0L, requiredReserve - currency.reserveBalance);
        CurrencyStatsView stats = new CurrencyStatsView(
                currency.circulatingSupply,
                currency.reserveBalance,
                requiredReserve,
                reserveShortfall,
                pendingOrders,
                approvedOrders,
                declinedOrders,
                officers.size(),
                !currency.activeLedgerInstanceId.isBlank() && currency.activeLedgerCreatedAt > 0L,
                currency.activeLedgerInstanceId,
                currency.activeLedgerCreatedAt
        );

        boolean canManageReserves = TreasuryService.canManageReserves(player, currency.currencyId);
        // The known-player list does not depend on the currency or on the player's permissions.
        List<PlayerProfile> knownPlayers = OrderManager.getInstance().listKnownPlayerProfiles();

        return new CurrencyAdminView(
                currency.currencyId,
                currency.displayName,
                TreasuryService.safeText(currency.creatorName),
                currency.creatorUuid == null ? "" : currency.creatorUuid.toString(),
                currency.isResourceBacked(),
                currency.isResourceBacked() ? "Resource-backed" : "Demand-backed",
                currency.backingItemId,
                currency.backingAmountPerUnit,
                currency.holderRedeemEnabled,
                currency.holderMintEnabled,
                canManageSettings,
                canManageOfficers,
                canGrantAdministrativePermissions,
                canOpenMintDesk,
                canOpenLedger,
                canManageReserves,
                officers,
                stats,
                knownPlayers
        );
    }

    /**
     * Combines the player's create permission with the configured display-name limit so the client
     * can check the length before sending.
     */
    public static CurrencyCreateView buildCurrencyCreateView(ServerPlayer player) {
        return new CurrencyCreateView(
                TreasuryService.canCreateCurrencies(player),
                TreasuryConfigHolder.maxDisplayNameLength()
        );
    }

    /**
     * One row of the command center list; the four booleans are the viewer's permissions for this
     * currency.
     */
    public record ManagedCurrencySummary(
            String currencyId,
            String displayName,
            String backingTypeLabel,
            long circulatingSupply,
            long reserveBalance,
            boolean canManageSettings,
            boolean canManageOfficers,
            boolean canOpenMintDesk,
            boolean canOpenLedger
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, ManagedCurrencySummary> STREAM_CODEC = StreamCodec.of(
                ManagedCurrencySummary::encode,
                ManagedCurrencySummary::decode
        );

        /**
         * Wire order: three strings, two longs, four booleans. decode must read them in exactly
         * this order.
         */
        private static void encode(RegistryFriendlyByteBuf buffer, ManagedCurrencySummary summary) {
            buffer.writeUtf(summary.currencyId);
            buffer.writeUtf(summary.displayName);
            buffer.writeUtf(summary.backingTypeLabel);
            buffer.writeLong(summary.circulatingSupply);
            buffer.writeLong(summary.reserveBalance);
            buffer.writeBoolean(summary.canManageSettings);
            buffer.writeBoolean(summary.canManageOfficers);
            buffer.writeBoolean(summary.canOpenMintDesk);
            buffer.writeBoolean(summary.canOpenLedger);
        }

        private static ManagedCurrencySummary decode(RegistryFriendlyByteBuf buffer) {
            return new ManagedCurrencySummary(
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readUtf(),
                    buffer.readLong(),
                    buffer.readLong(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean()
            );
        }
    }

    public record CommandCenterView(boolean canCreateCurrency, List<ManagedCurrencySummary> currencies) {
        public static final StreamCodec<RegistryFriendlyByteBuf, CommandCenterView> STREAM_CODEC = StreamCodec.of(
                CommandCenterView::encode,
                CommandCenterView::decode
        );

        private static void encode(RegistryFriendlyByteBuf buffer, CommandCenterView view) {
            buffer.writeBoolean(view.canCreateCurrency);
            // The list is written with a VarInt count first; decode reads the count and then
            // exactly that many summaries.
            buffer.writeVarInt(view.currencies.size());
            for (ManagedCurrencySummary summary : view.currencies) {
                ManagedCurrencySummary.encode(buffer, summary);
            }
        }

        private static CommandCenterView decode(RegistryFriendlyByteBuf buffer) {
            boolean canCreateCurrency = buffer.readBoolean();
            int currencyCount = buffer.readVarInt();
            // Sized from the decoded count; an empty list writes and reads just a zero.
            ArrayList<ManagedCurrencySummary> currencies = new ArrayList<>(currencyCount);
            for (int index = 0; index < currencyCount; index++) {
                currencies.add(ManagedCurrencySummary.decode(buffer));
            }
            return new CommandCenterView(canCreateCurrency, currencies);
        }
    }

    /**
     * The UUID travels as text, which is "" when unknown, so the client must not assume it parses.
     */
    public record OfficerSummary(String playerUuidText, String playerName, String permissionsStorage) {
        public static final StreamCodec<RegistryFriendlyByteBuf, OfficerSummary> STREAM_CODEC = StreamCodec.of(
                OfficerSummary::encode,
                OfficerSummary::decode
        );

        private static void encode(RegistryFriendlyByteBuf buffer, OfficerSummary summary) {
            buffer.writeUtf(summary.playerUuidText);
            buffer.writeUtf(summary.playerName);
            buffer.writeUtf(summary.permissionsStorage);
        }

        private static OfficerSummary decode(RegistryFriendlyByteBuf buffer) {
            return new OfficerSummary(buffer.readUtf(), buffer.readUtf(), buffer.readUtf());
        }
    }

    /**
     * Supply and reserve figures for one currency plus order and officer counts. The reserve
     * values come from the currency definition at build time.
     */
    public record CurrencyStatsView(
            long circulatingSupply,
            long reserveBalance,
            long requiredReserve,
            long reserveShortfall,
            int pendingOrders,
            int approvedOrders,
            int declinedOrders,
            int totalOfficers,
            boolean hasActiveLedger,
            String activeLedgerInstanceId,
            long activeLedgerCreatedAt
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, CurrencyStatsView> STREAM_CODEC = StreamCodec.of(
                CurrencyStatsView::encode,
                CurrencyStatsView::decode
        );

        private static void encode(RegistryFriendlyByteBuf buffer, CurrencyStatsView view) {
            buffer.writeLong(view.circulatingSupply);
            buffer.writeLong(view.reserveBalance);
            buffer.writeLong(view.requiredReserve);
            buffer.writeLong(view.reserveShortfall);
            // Counts go as VarInts, so small values take one byte instead of four.
            buffer.writeVarInt(view.pendingOrders);
            buffer.writeVarInt(view.approvedOrders);
            buffer.writeVarInt(view.declinedOrders);
            buffer.writeVarInt(view.totalOfficers);
            buffer.writeBoolean(view.hasActiveLedger);
            // The ledger id is written even when hasActiveLedger is false, so it must not be null.
            buffer.writeUtf(view.activeLedgerInstanceId);
            buffer.writeLong(view.activeLedgerCreatedAt);
        }

        private static CurrencyStatsView decode(RegistryFriendlyByteBuf buffer) {
            return new CurrencyStatsView(
                    buffer.readLong(),
                    buffer.readLong(),
                    buffer.readLong(),
                    buffer.readLong(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readVarInt(),
                    buffer.readBoolean(),
                    buffer.readUtf(),
                    buffer.readLong()
            );
        }
    }

    /**
     * Full single-currency admin snapshot: currency settings, the viewer's permission flags,
     * officers, stats and the known-player list for pickers.
     */
    public record CurrencyAdminView(
            String currencyId,
            String displayName,
            String creatorName,
            String creatorUuid,
            boolean resourceBacked,
            String backingTypeLabel,
            String backingItemId,
            int backingAmountPerUnit,
            boolean holderRedeemEnabled,
            boolean holderMintEnabled,
            boolean canManageSettings,
            boolean canManageOfficers,
            boolean canGrantAdministrativePermissions,
            boolean canOpenMintDesk,
            boolean canOpenLedger,
            boolean canManageReserves,
            List<OfficerSummary> officers,
            CurrencyStatsView stats,
            List<PlayerProfile> knownPlayers
    ) {
        public static final StreamCodec<RegistryFriendlyByteBuf, CurrencyAdminView> STREAM_CODEC = StreamCodec.of(
                CurrencyAdminView::encode,
                CurrencyAdminView::decode
        );

        private static void encode(RegistryFriendlyByteBuf buffer, CurrencyAdminView view) {
            buffer.writeUtf(view.currencyId);
            buffer.writeUtf(view.displayName);
            buffer.writeUtf(view.creatorName);
            buffer.writeUtf(view.creatorUuid);
            buffer.writeBoolean(view.resourceBacked);
            buffer.writeUtf(view.backingTypeLabel);
            buffer.writeUtf(view.backingItemId);
            // Written as a VarInt; a negative value would still encode, but in five bytes.
            buffer.writeVarInt(view.backingAmountPerUnit);
            buffer.writeBoolean(view.holderRedeemEnabled);
            buffer.writeBoolean(view.holderMintEnabled);
            buffer.writeBoolean(view.canManageSettings);
            buffer.writeBoolean(view.canManageOfficers);
            buffer.writeBoolean(view.canGrantAdministrativePermissions);
            buffer.writeBoolean(view.canOpenMintDesk);
            buffer.writeBoolean(view.canOpenLedger);
            buffer.writeBoolean(view.canManageReserves);
            // Layout after the flags: officer count and officers, then stats with no length
            // prefix, then known-player count and profiles. decode must follow the same sequence.
            buffer.writeVarInt(view.officers.size());
            for (OfficerSummary officer : view.officers) {
                OfficerSummary.encode(buffer, officer);
            }
            // Stats are written inline; decode relies on CurrencyStatsView reading exactly the
            // fields written here.
            CurrencyStatsView.encode(buffer, view.stats);
            buffer.writeVarInt(view.knownPlayers.size());
            for (PlayerProfile player : view.knownPlayers) {
                PlayerProfile.encode(buffer, player);
            }
        }

        private static CurrencyAdminView decode(RegistryFriendlyByteBuf buffer) {
            String currencyId = buffer.readUtf();
            String displayName = buffer.readUtf();
            String creatorName = buffer.readUtf();
            String creatorUuid = buffer.readUtf();
            boolean resourceBacked = buffer.readBoolean();
            String backingTypeLabel = buffer.readUtf();
            String backingItemId = buffer.readUtf();
            int backingAmountPerUnit = buffer.readVarInt();
            boolean holderRedeemEnabled = buffer.readBoolean();
            boolean holderMintEnabled = buffer.readBoolean();
            boolean canManageSettings = buffer.readBoolean();
            boolean canManageOfficers = buffer.readBoolean();
            boolean canGrantAdministrativePermissions = buffer.readBoolean();
            boolean canOpenMintDesk = buffer.readBoolean();
            boolean canOpenLedger = buffer.readBoolean();
            boolean canManageReserves = buffer.readBoolean();
            int officerCount = buffer.readVarInt();
            ArrayList<OfficerSummary> officers = new ArrayList<>(officerCount);
            for (int index = 0; index < officerCount; index++) {
                officers.add(OfficerSummary.decode(buffer));
            }
            CurrencyStatsView stats = CurrencyStatsView.decode(buffer);
            int knownCount = buffer.readVarInt();
            ArrayList<PlayerProfile> knownPlayers = new ArrayList<>(knownCount);
            for (int index = 0; index < knownCount; index++) {
                knownPlayers.add(PlayerProfile.decode(buffer));
            }
            return new CurrencyAdminView(
                    currencyId,
                    displayName,
                    creatorName,
                    creatorUuid,
                    resourceBacked,
                    backingTypeLabel,
                    backingItemId,
                    backingAmountPerUnit,
                    holderRedeemEnabled,
                    holderMintEnabled,
                    canManageSettings,
                    canManageOfficers,
                    canGrantAdministrativePermissions,
                    canOpenMintDesk,
                    canOpenLedger,
                    canManageReserves,
                    officers,
                    stats,
                    knownPlayers
            );
        }
    }

    /**
     * Minimal view for the currency creation form.
     */
    public record CurrencyCreateView(boolean canCreateCurrency, int maxDisplayNameLength) {
        public static final StreamCodec<RegistryFriendlyByteBuf, CurrencyCreateView> STREAM_CODEC = StreamCodec.of(
                CurrencyCreateView::encode,
                CurrencyCreateView::decode
        );

        private static void encode(RegistryFriendlyByteBuf buffer, CurrencyCreateView view) {
            buffer.writeBoolean(view.canCreateCurrency);
            buffer.writeVarInt(view.maxDisplayNameLength);
        }

        private static CurrencyCreateView decode(RegistryFriendlyByteBuf buffer) {
            return new CurrencyCreateView(buffer.readBoolean(), buffer.readVarInt());
        }
    }

    /**
     * Reads TreasuryConfig.DATA on every call instead of caching the limit in a field.
     */
    private static final class TreasuryConfigHolder {
        private static int maxDisplayNameLength() {
            return TreasuryConfig.DATA.currency.maxDisplayNameLength;
        }
    }
}
