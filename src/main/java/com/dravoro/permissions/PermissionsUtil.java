/*
 * Decides whether a command source may use a feature guarded by a permission node. A source with
 * no player, such as the console, is allowed. A player at permission level 1 or higher is allowed
 * before any node is checked. Otherwise, if LuckPerms is loaded and has the user in memory, an
 * explicit true or false for the node decides. An undefined node, an absent user or missing
 * LuckPerms falls back to comparing the player's level with opLevel.
 */
package com.dravoro.permissions;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;

public class PermissionsUtil {
    public static final String ADMIN_LEDGER_NODE = "dravoro.admin.ledger";
    public static final String ATM_CRAFT_NODE = "dravoro.atm.craft";
    public static final String CURRENCY_CREATE_NODE = "dravoro.currency.create";
    public static final String ADMIN_CURRENCY_NODE = "dravoro.admin.currency";
    public static final String ADMIN_RELOAD_NODE = "dravoro.admin.reload";
    public static final String SHOP_CREATE_NODE = "dravoro.shop.create";
    public static final String SHOP_BUY_NODE = "dravoro.shop.buy";
    public static final String SHOP_ADMIN_NODE = "dravoro.admin.shop";

    /**
     * Wraps the player in a command source, so both overloads share one decision path.
     */
    public static boolean hasPermission(ServerPlayer player, String node, int opLevel) {
        return hasPermission(player.createCommandSourceStack(), node, opLevel);
    }

    public static boolean hasPermission(CommandSourceStack source, String node, int opLevel) {
        if (source.getPlayer() == null) {
            return true;
        }

        ServerPlayer player = source.getPlayer();
        // The threshold here is a fixed level 1, whatever opLevel is, so operators bypass both
        // LuckPerms and the opLevel comparison, including any explicit LuckPerms denial.
        if (isOperator(source)) {
            return true;
        }

        // NoClassDefFoundError covers LuckPerms classes being absent at runtime, and
        // IllegalStateException covers LuckPermsProvider.get() being called before the API is
        // loaded. Both cases fall through to the level check below.
        try {
            LuckPerms api = LuckPermsProvider.get();
            if (api != null) {
                User user = api.getUserManager().getUser(player.getUUID());
                if (user != null) {
                    var permissionData = user.getCachedData().getPermissionData();
                    Tristate permissionValue = permissionData.checkPermission(node);
                    if (permissionValue != Tristate.UNDEFINED) {
                        return permissionValue.asBoolean();
                    }
                }
            }
        } catch (NoClassDefFoundError | IllegalStateException ignored) {
            // LuckPerms is optional. Fall through to the built-in permission level check.
        }

        return source.getServer().getProfilePermissions(player.nameAndId()).level().isEqualOrHigherThan(PermissionLevel.byId(opLevel));
    }

    private static boolean isOperator(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        return player != null && source.getServer().getProfilePermissions(player.nameAndId()).level().isEqualOrHigherThan(PermissionLevel.byId(1));
    }
}
