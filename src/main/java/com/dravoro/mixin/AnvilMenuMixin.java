/*
 * Lets the anvil produce ledgers. At the start of createResult on the server, TreasuryService
 * builds a preview from the first input and the typed name. A non-empty preview replaces the
 * vanilla result with a one-level cost. Whenever the result slot holds a ledger item, pickup
 * follows a level check instead of the vanilla rule. Taking a ledger has TreasuryService activate
 * it and messages the player with the outcome. If the preview is empty or the item is not a
 * ledger, vanilla anvil logic runs untouched.
 */
package com.dravoro.mixin;

import com.dravoro.registry.ModItems;
import com.dravoro.service.TreasuryService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AnvilMenu.class)
public abstract class AnvilMenuMixin extends ItemCombinerMenu {
    /**
     * Shadowed AnvilMenu fields, set directly so the rest of the anvil sees the ledger result as a
     * plain one-level rename.
     */
    @Shadow private int repairItemCountCost;
    @Shadow private String itemName;
    @Shadow @Final private DataSlot cost;
    @Shadow private boolean onlyRenaming;

    /**
     * Exists only so the class compiles against ItemCombinerMenu; Mixin does not apply this
     * constructor to the anvil.
     */
    protected AnvilMenuMixin(MenuType<?> type, int syncId, Inventory inventory, ContainerLevelAccess access, ItemCombinerMenuSlotDefinition slots) {
        super(type, syncId, inventory, access, slots);
    }

    @Inject(method = "createResult", at = @At("HEAD"), cancellable = true)
    private void dravoro$createLedgerResult(CallbackInfo ci) {
        // Client-side menus skip this and compute the vanilla result; the server's result is what
        // gets synced.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return;
        }
        ItemStack preview = TreasuryService.createAnvilLedgerPreview(serverPlayer, inputSlots.getItem(0), itemName);
        if (preview.isEmpty()) {
            return;
        }
        // A ledger costs one level and consumes no extra material from the second slot: with no
        // repair count, only a renaming result leaves that slot alone on take.
        repairItemCountCost = 0;
        onlyRenaming = true;
        cost.set(1);
        resultSlots.setItem(0, preview);
        // Sends the new result and cost to the client now, because the method is cancelled on the
        // next line.
        broadcastChanges();
        ci.cancel();
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void dravoro$mayPickupLedger(Player player, boolean hasStack, CallbackInfoReturnable<Boolean> cir) {
        ItemStack result = resultSlots.getItem(0);
        if (!ModItems.isLedgerItem(result)) {
            return;
        }
        // Example: cost 1 and a survival player at level 0 gives false; at level 1 it gives true.
        // A player with infinite materials may always take it, as long as there is a stack and the
        // cost is above zero.
        cir.setReturnValue(hasStack && cost.get() > 0 && (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()));
    }

    @Inject(method = "onTake", at = @At("HEAD"))
    private void dravoro$activateLedgerOnTake(Player player, ItemStack taken, CallbackInfo ci) {
        if (!(player instanceof ServerPlayer serverPlayer) || !ModItems.isLedgerItem(taken)) {
            return;
        }
        TreasuryService.CreatePhysicalLedgerResult result = TreasuryService.activateAnvilLedger(serverPlayer, taken);
        player.sendSystemMessage(result.message());
    }
}
