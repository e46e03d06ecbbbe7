/*
 * Builds the Brigadier command trees for the treasury feature and two administrative aliases, and
 * turns each parsed invocation into one TreasuryService call. register adds three root nodes: the
 * treasury tree is one long literal chain whose leaves point at execute handlers, and
 * buildModAdminCommand gives the dravoro and pt roots identical version and reload subcommands.
 * Tab completion comes from static SuggestionProvider fields that read the OrderManager singleton,
 * the game item registry or the caller's inventory each time suggestions are requested. Integer
 * arguments are turned back into decimal strings before they reach the service, and result records
 * become chat feedback, most of them through handleActionResult.
 */
package com.dravoro.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.dravoro.DravoRoModInfo;
import com.dravoro.gui.menu.TreasuryMenuOpeners;
import com.dravoro.item.OrderDocumentData;
import com.dravoro.permissions.PermissionsUtil;
import com.dravoro.registry.ModItems;
import com.dravoro.service.DravoRoRuntimeService;
import com.dravoro.service.TreasuryService;
import com.dravoro.storage.CurrencyDefinition;
import com.dravoro.storage.CurrencyPermission;
import com.dravoro.storage.Order;
import com.dravoro.storage.OrderManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/**
 * Registers /treasury, /dravoro and /pt, and maps parsed arguments onto TreasuryService
 * calls. Handlers report through the command source instead of throwing, and return 1 on success
 * and 0 on failure.
 */
public final class MintCommand {
    /**
     * Suggests ids of pending orders whose document items the caller is carrying, so "order
     * process" completes only to orders that can still be acted on. Every inventory slot is
     * scanned, and a stack is skipped if it is not an order item, carries no id or a blank id, or
     * points at an order that is missing or not PENDING. The LinkedHashSet drops an id held on two
     * stacks and keeps first-seen slot order.
     */
    private static final SuggestionProvider<CommandSourceStack> HELD_ORDER_SUGGESTIONS = (context, builder) -> {
        ServerPlayer player = context.getSource().getPlayer();
        // Console and command-block sources have no player, so an empty suggestion list is
        // returned instead of scanning anything.
        if (player == null) {
            return builder.buildFuture();
        }

        Set<String> heldPendingOrderIds = new LinkedHashSet<>();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!ModItems.isOrderItem(stack)) {
                continue;
            }
            String itemOrderId = OrderDocumentData.readOrderId(stack);
            if (itemOrderId == null || itemOrderId.isBlank()) {
                continue;
            }

            // The order is looked up on each suggestion request, so an order that was approved or
            // cancelled meanwhile stops being offered even though its document is still held.
            Order order = OrderManager.getInstance().getOrder(itemOrderId);
            if (order != null && order.status == Order.OrderStatus.PENDING) {
                heldPendingOrderIds.add(itemOrderId);
            }
        }

        return SharedSuggestionProvider.suggest(heldPendingOrderIds, builder);
    };
    /**
     * Offers the capitalised words, but parseExecutionStatus upper-cases whatever is typed, so
     * "approve" or "CANCEL" entered by hand are accepted as well.
     */
    private static final SuggestionProvider<CommandSourceStack> EXECUTION_STATUS_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(new String[] { "Approve", "Cancel" }, builder);
    /**
     * Lists the currency ids OrderManager knows at request time, so a newly created currency
     * appears in completions without the command being registered again.
     */
    private static final SuggestionProvider<CommandSourceStack> CURRENCY_ID_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    OrderManager.getInstance().listCurrencies().stream().map(currency -> currency.currencyId), builder);
    /**
     * Offers the storage value of each CurrencyPermission constant; the typed word is later parsed
     * by TreasuryService.parseCurrencyPermission, so these completions only guide input and do not
     * limit it.
     */
    private static final SuggestionProvider<CommandSourceStack> CURRENCY_PERMISSION_SUGGESTIONS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.stream(CurrencyPermission.values()).map(CurrencyPermission::storageValue), builder);
    /**
     * Candidate backing assets are every registered item id in namespace:path form followed by
     * every existing currency id. Items are added first, and the set discards a currency id whose
     * text equals an item id already present.
     */
    private static final SuggestionProvider<CommandSourceStack> BACKING_ASSET_SUGGESTIONS =
            (context, builder) -> {
                LinkedHashSet<String> suggestions = new LinkedHashSet<>();
                BuiltInRegistries.ITEM.keySet().forEach(identifier -> suggestions.add(identifier.toString()));
                OrderManager.getInstance().listCurrencies().forEach(currency -> suggestions.add(currency.currencyId));
                return SharedSuggestionProvider.suggest(suggestions, builder);
            };

    /**
     * The class holds only static members and is never instantiated.
     */
    private MintCommand() {
    }

    /**
     * Each register call adds a separate root node; the dravoro and pt roots are built by the same
     * method, so they accept exactly the same subcommands.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(buildTreasuryRootCommand("treasury"));
        dispatcher.register(buildModAdminCommand("dravoro"));
        dispatcher.register(buildModAdminCommand("pt"));
    }

    /**
     * Nodes are chained with then, and any node carrying executes is a valid end point. Optional
     * trailing arguments are made by putting the same handler on both the last required node and
     * the optional one, so "redeem 5" and a quoted-description form both reach executeRedeem,
     * which then reads the optional value through getOptionalStringArgument. Integer arguments
     * have a minimum of 1, so zero or negative counts are rejected by the parser before any
     * handler runs. word() stops at a space, while string() accepts a quoted phrase. The argument
     * names here must match the names the handlers read, or the handler's lookup throws and its
     * catch reports a generic failure.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildTreasuryRootCommand(String literal) {
        return Commands.literal(literal)
                .executes(MintCommand::executeTreasuryRoot)
                .then(Commands.literal("redeem")
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                .executes(MintCommand::executeRedeem)
                                .then(Commands.argument("description", StringArgumentType.string())
                                        .executes(MintCommand::executeRedeem))))
                .then(Commands.literal("reserve")
                        .then(Commands.literal("deposit")
                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                        .suggests(CURRENCY_ID_SUGGESTIONS)
                                        .then(Commands.argument("backingItemCount", IntegerArgumentType.integer(1))
                                                .executes(MintCommand::executeReserveDeposit))))
                        .then(Commands.literal("withdraw")
                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                        .suggests(CURRENCY_ID_SUGGESTIONS)
                                        .then(Commands.argument("backingItemCount", IntegerArgumentType.integer(1))
                                                .executes(MintCommand::executeReserveWithdraw)))))
                .then(Commands.literal("order")
                        .then(Commands.literal("create")
                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                        .suggests(CURRENCY_ID_SUGGESTIONS)
                                        .then(Commands.argument("recipient", EntityArgument.player())
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                        .then(Commands.argument("description", StringArgumentType.string())
                                                                .executes(MintCommand::executeOrderCreate)
                                                                .then(Commands.argument("delay", StringArgumentType.string())
                                                                        .executes(MintCommand::executeOrderCreate)))))))
                        .then(Commands.literal("process")
                                .then(Commands.argument("orderId", StringArgumentType.word())
                                        .suggests(HELD_ORDER_SUGGESTIONS)
                                        .then(Commands.argument("status", StringArgumentType.word())
                                                .suggests(EXECUTION_STATUS_SUGGESTIONS)
                                                .executes(MintCommand::executeOrderProcess)))))
                .then(Commands.literal("currency")
                        .then(Commands.literal("create")
                                .then(Commands.literal("demand")
                                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                                .then(Commands.argument("displayName", StringArgumentType.string())
                                                        .executes(MintCommand::executeCreateDemandCurrency))))
                                .then(Commands.literal("resource")
                                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                                .then(Commands.argument("displayName", StringArgumentType.string())
                                                        // Unquoted text stops at ':', so an id such as
                                                        // "minecraft:diamond" is typed in quotes.
                                                        .then(Commands.argument("backingItemId", StringArgumentType.string())
                                                                .suggests(BACKING_ASSET_SUGGESTIONS)
                                                                .then(Commands.argument("backingAmountPerUnit", IntegerArgumentType.integer(1))
                                                                        .executes(MintCommand::executeCreateResourceCurrency)))))))
                        .then(Commands.literal("transfer")
                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                        .suggests(CURRENCY_ID_SUGGESTIONS)
                                        .then(Commands.argument("newOwner", EntityArgument.player())
                                                .executes(MintCommand::executeCurrencyTransfer))))
                        .then(Commands.literal("policy")
                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                        .suggests(CURRENCY_ID_SUGGESTIONS)
                                        .then(Commands.argument("holdersRedeem", BoolArgumentType.bool())
                                                .then(Commands.argument("holdersMint", BoolArgumentType.bool())
                                                        .executes(MintCommand::executeCurrencyPolicy))))))
                .then(Commands.literal("mint")
                        .then(Commands.argument("currencyId", StringArgumentType.word())
                                .suggests(CURRENCY_ID_SUGGESTIONS)
                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                        .executes(MintCommand::executeMintFromBacking)
                                        .then(Commands.argument("description", StringArgumentType.string())
                                                .executes(MintCommand::executeMintFromBacking)))))
                .then(Commands.literal("officer")
                        .then(Commands.literal("grant")
                                .then(buildOfficerPermissionArguments(MintCommand::executeOfficerGrant)))
                        .then(Commands.literal("revoke")
                                .then(buildOfficerPermissionArguments(MintCommand::executeOfficerRevoke)))
                        .then(Commands.literal("clear")
                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                        .suggests(CURRENCY_ID_SUGGESTIONS)
                                        .then(Commands.argument("player", EntityArgument.player())
                                                .executes(MintCommand::executeOfficerClear))))
                        .then(Commands.literal("list")
                                .then(Commands.argument("currencyId", StringArgumentType.word())
                                        .suggests(CURRENCY_ID_SUGGESTIONS)
                                        .executes(MintCommand::executeOfficerList))));
    }

    /**
     * Shared tail for officer grant and revoke: currencyId, then player, then permission word,
     * with the given command as the leaf. It is called once for each subcommand, so each gets its
     * own argument nodes.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> buildOfficerPermissionArguments(
            Command<CommandSourceStack> command) {
        return Commands.argument("currencyId", StringArgumentType.word())
                .suggests(CURRENCY_ID_SUGGESTIONS)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("permission", StringArgumentType.word())
                                .suggests(CURRENCY_PERMISSION_SUGGESTIONS)
                                .executes(command)));
    }

    /**
     * The version node has no requires check, so any source can run it. The reload node is hidden
     * and refused unless PermissionsUtil.hasPermission accepts the source for the reload
     * permission node, with 2 passed as the level argument.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> buildModAdminCommand(String literal) {
        return Commands.literal(literal)
                .then(Commands.literal("version")
                        .executes(MintCommand::executeVersion))
                .then(Commands.literal("reload")
                        .requires(source -> PermissionsUtil.hasPermission(
                                source,
                                "dravoro.admin.reload",
                                2))
                        .executes(MintCommand::executeReload));
    }

    /**
     * getPlayerOrException throws for a source that is not a player, and the catch turns that, or
     * any failure while opening the menu, into the player-only message with result 0.
     */
    private static int executeTreasuryRoot(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryMenuOpeners.openCommandCenter(context.getSource().getPlayerOrException());
            return 1;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Only players can open the treasury command center."));
            return 0;
        }
    }

    /**
     * Always succeeds. The text joins the mod name, " v" and the version string, and false keeps
     * it out of the broadcast that command feedback can otherwise send to other operators.
     */
    private static int executeVersion(CommandContext<CommandSourceStack> context) {
        context.getSource().sendSuccess(
                () -> Component.literal(DravoRoModInfo.modName() + " v" + DravoRoModInfo.version()),
                false);
        return 1;
    }

    /**
     * Reload outcome comes entirely from the returned record: a failed result gives only a short
     * failure line, and a successful one is sent with the broadcast flag set, so other operators
     * also see that configuration was reloaded.
     */
    private static int executeReload(CommandContext<CommandSourceStack> context) {
        DravoRoRuntimeService.ReloadResult result =
                DravoRoRuntimeService.reloadRuntimeConfiguration();

        if (!result.success()) {
            context.getSource().sendFailure(Component.literal(
                    "DravoRo reload failed. Check the server log for details."));
            return 0;
        }

        // The restart sentence is appended only when the result reports restartRequired; otherwise
        // an empty string is concatenated and the message ends after "models.".
        String message = "Reloaded DravoRo config and currency models."
                + (result.restartRequired()
                        ? " Storage-related changes require a server restart to take effect."
                        : "");
        context.getSource().sendSuccess(() -> Component.literal(message), true);
        return 1;
    }

    /**
     * Creates an order from the issuing player to a recipient. The recipient entity is reduced to
     * its profile name before the call, so TreasuryService receives the name rather than the
     * player object.
     */
    private static int executeOrderCreate(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer issuer = context.getSource().getPlayerOrException();
            String currencyId = StringArgumentType.getString(context, "currencyId");
            ServerPlayer recipient = EntityArgument.getPlayer(context, "recipient");
            // The parsed integer is turned back into text, so 250 is passed as "250", matching the
            // String parameter createOrder takes.
            String amount = Integer.toString(IntegerArgumentType.getInteger(context, "amount"));
            String description = StringArgumentType.getString(context, "description");
            // null when the form without a delay was used, and that null is passed straight to
            // createOrder as the delay text.
            String delayText = getOptionalStringArgument(context, "delay");
            TreasuryService.CreateOrderResult result = TreasuryService.createOrder(
                    issuer,
                    currencyId,
                    recipient.getGameProfile().name(),
                    amount,
                    description,
                    delayText);

            if (result.success()) {
                // sendSuccess takes a Supplier, and the method reference builds the message from
                // the result record only when it is asked for.
                context.getSource().sendSuccess(result::message, false);
                return 1;
            }

            context.getSource().sendFailure(result.message());
            return 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Detailed error occurred."));
            return 0;
        }
    }

    /**
     * The demand branch of the tree collects no backing item and no per-unit amount, so both are
     * passed to createCurrency as null, alongside the DEMAND backing type.
     */
    private static int executeCreateDemandCurrency(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.CreateCurrencyResult result = TreasuryService.createCurrency(
                    context.getSource().getPlayerOrException(),
                    CurrencyDefinition.BackingType.DEMAND,
                    StringArgumentType.getString(context, "currencyId"),
                    StringArgumentType.getString(context, "displayName"),
                    null,
                    null);
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error creating demand-backed currency."));
            return 0;
        }
    }

    /**
     * backingItemId is passed as typed, whether it is an item id or a currency id chosen from the
     * suggestions, and backingAmountPerUnit is turned back into text, so 4 is sent as "4".
     */
    private static int executeCreateResourceCurrency(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.CreateCurrencyResult result = TreasuryService.createCurrency(
                    context.getSource().getPlayerOrException(),
                    CurrencyDefinition.BackingType.RESOURCE,
                    StringArgumentType.getString(context, "currencyId"),
                    StringArgumentType.getString(context, "displayName"),
                    StringArgumentType.getString(context, "backingItemId"),
                    Integer.toString(IntegerArgumentType.getInteger(context, "backingAmountPerUnit")));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error creating resource-backed currency."));
            return 0;
        }
    }

    /**
     * EntityArgument.getPlayer resolves the newOwner argument to exactly one player entity; if the
     * selector matches no player it throws, and the catch below reports the generic transfer
     * failure.
     */
    private static int executeCurrencyTransfer(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.SimpleActionResult result = TreasuryService.transferCurrencyOwnership(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"),
                    EntityArgument.getPlayer(context, "newOwner"));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error transferring currency ownership."));
            return 0;
        }
    }

    /**
     * Approves or cancels an order. The status word is checked here first, so an unknown word gets
     * a specific message and the service is never called. The order id is not checked against the
     * caller's items here: any id typed is passed to processOrder, even though suggestions list
     * only held pending ones.
     */
    private static int executeOrderProcess(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer officer = context.getSource().getPlayerOrException();
            String orderId = StringArgumentType.getString(context, "orderId");
            Order.OrderStatus targetStatus = parseExecutionStatus(StringArgumentType.getString(context, "status"));
            if (targetStatus == null) {
                context.getSource().sendFailure(Component.literal("Status must be Approve or Cancel."));
                return 0;
            }

            TreasuryService.ProcessOrderResult result = TreasuryService.processOrder(officer, orderId, targetStatus);
            if (result.success()) {
                context.getSource().sendSuccess(result::message, false);
                return 1;
            }

            context.getSource().sendFailure(result.message());
            return 0;
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error processing order."));
            return 0;
        }
    }

    /**
     * Deposit and withdraw share one shape: player, currency id and backing item count as decimal
     * text, with the count already at least 1 because of the argument's minimum.
     */
    private static int executeReserveDeposit(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.SimpleActionResult result = TreasuryService.depositReserve(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"),
                    Integer.toString(IntegerArgumentType.getInteger(context, "backingItemCount")));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error depositing reserve backing."));
            return 0;
        }
    }

    /**
     * Same argument handling as the deposit handler, calling withdrawReserve instead; the result
     * flag and message pass through handleActionResult unchanged.
     */
    private static int executeReserveWithdraw(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.SimpleActionResult result = TreasuryService.withdrawReserve(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"),
                    Integer.toString(IntegerArgumentType.getInteger(context, "backingItemCount")));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error withdrawing reserve backing."));
            return 0;
        }
    }

    /**
     * Description is null when the shorter form without it was used, so mintFromBacking receives
     * either the quoted text or null.
     */
    private static int executeMintFromBacking(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.SimpleActionResult result = TreasuryService.mintFromBacking(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"),
                    Integer.toString(IntegerArgumentType.getInteger(context, "amount")),
                    getOptionalStringArgument(context, "description"));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error minting from backing."));
            return 0;
        }
    }

    /**
     * No currency id argument exists on this path; only the player, the amount as text and the
     * optional description, null when omitted, reach redeemCurrency.
     */
    private static int executeRedeem(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.RedeemCurrencyResult result = TreasuryService.redeemCurrency(
                    context.getSource().getPlayerOrException(),
                    Integer.toString(IntegerArgumentType.getInteger(context, "amount")),
                    getOptionalStringArgument(context, "description"));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error redeeming currency."));
            return 0;
        }
    }

    /**
     * Grant and revoke differ only in the flag passed to the shared update, true here.
     */
    private static int executeOfficerGrant(CommandContext<CommandSourceStack> context) {
        return executeOfficerPermissionUpdate(context, true);
    }

    /**
     * Revoke sets the same permission with the flag false.
     */
    private static int executeOfficerRevoke(CommandContext<CommandSourceStack> context) {
        return executeOfficerPermissionUpdate(context, false);
    }

    /**
     * The permission word is parsed before the player and currency are resolved, so an
     * unrecognised word, which parseCurrencyPermission returns as null, fails with its own message
     * and setOfficerPermission is never called.
     */
    private static int executeOfficerPermissionUpdate(CommandContext<CommandSourceStack> context, boolean enabled) {
        try {
            CurrencyPermission permission = TreasuryService.parseCurrencyPermission(
                    StringArgumentType.getString(context, "permission"));
            if (permission == null) {
                context.getSource().sendFailure(Component.literal("Unknown currency permission."));
                return 0;
            }

            TreasuryService.SimpleActionResult result = TreasuryService.setOfficerPermission(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"),
                    EntityArgument.getPlayer(context, "player"),
                    permission,
                    enabled);
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error updating officer permissions."));
            return 0;
        }
    }

    /**
     * Removes every permission of one player on one currency in a single call, with no permission
     * argument to parse.
     */
    private static int executeOfficerClear(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.SimpleActionResult result = TreasuryService.clearOfficerPermissions(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"),
                    EntityArgument.getPlayer(context, "player"));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error clearing officer permissions."));
            return 0;
        }
    }

    /**
     * The officer list comes back as the result message, so the listing is shown through the same
     * success or failure path as the other actions.
     */
    private static int executeOfficerList(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.SimpleActionResult result = TreasuryService.listOfficerPermissions(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error listing officers."));
            return 0;
        }
    }

    /**
     * holdersRedeem and holdersMint are separate true/false arguments, and both must be given,
     * since the node has executes only after the second.
     */
    private static int executeCurrencyPolicy(CommandContext<CommandSourceStack> context) {
        try {
            TreasuryService.SimpleActionResult result = TreasuryService.setHolderExchangePolicy(
                    context.getSource().getPlayerOrException(),
                    StringArgumentType.getString(context, "currencyId"),
                    BoolArgumentType.getBool(context, "holdersRedeem"),
                    BoolArgumentType.getBool(context, "holdersMint"));
            return handleActionResult(context, result.success(), result.message());
        } catch (Exception exception) {
            context.getSource().sendFailure(Component.literal("Internal error updating currency policy."));
            return 0;
        }
    }

    // Brigadier throws IllegalArgumentException when the argument is absent from the parsed command
    private static String getOptionalStringArgument(CommandContext<CommandSourceStack> context, String name) {
        // Only the absent-argument case is caught here; any other exception from the lookup passes
        // up to the calling handler's catch.
        try {
            return StringArgumentType.getString(context, name);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private static Order.OrderStatus parseExecutionStatus(String rawStatus) {
        // Matching ignores case: "cancel" becomes "CANCEL" and maps to CANCELLED. Any other word,
        // such as "reject", yields null, which executeOrderProcess reports as a failure.
        return switch (rawStatus.toUpperCase()) {
            case "APPROVE" -> Order.OrderStatus.APPROVED;
            case "CANCEL" -> Order.OrderStatus.CANCELLED;
            default -> null;
        };
    }

    /**
     * Common tail for handlers whose result record has a success flag and a message. On success
     * the message is wrapped in a lambda, because sendSuccess takes a Supplier, and sent without
     * broadcast with result 1. Otherwise the same message is sent as a failure with result 0.
     */
    private static int handleActionResult(CommandContext<CommandSourceStack> context, boolean success, Component message) {
        if (success) {
            context.getSource().sendSuccess(() -> message, false);
            return 1;
        }
        context.getSource().sendFailure(message);
        return 0;
    }
}
