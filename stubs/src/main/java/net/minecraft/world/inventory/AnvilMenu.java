// Stand-in for Minecraft's AnvilMenu (written from the mod's calls; not the real implementation).
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Input (0), addition (1) and result (2) slots. The stand-in anvil only renames: the result is the input
 * with the new name, for one level; there is no repairing or enchanting, so an addition gives no result.
 */
public class AnvilMenu extends ItemCombinerMenu {
    private int repairItemCountCost;
    private String itemName;
    private final DataSlot cost = DataSlot.standalone();
    private boolean onlyRenaming;

    public AnvilMenu(int containerId, Inventory inventory) {
        this(containerId, inventory, ContainerLevelAccess.NULL);
    }

    public AnvilMenu(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.ANVIL, containerId, inventory, access, ItemCombinerMenuSlotDefinition.create()
                .withSlot(0, 27, 47, stack -> true)
                .withSlot(1, 76, 47, stack -> true)
                .withResultSlot(2, 134, 47)
                .build());
        addDataSlot(cost);
    }

    @Override
    public void createResult() {
        ItemStack input = inputSlots.getItem(0);
        ItemStack addition = inputSlots.getItem(1);
        onlyRenaming = false;
        repairItemCountCost = 0;
        cost.set(1);
        ItemStack result = ItemStack.EMPTY;
        // A blank or missing name gives no result here, whereas Minecraft's anvil then removes an
        // existing custom name for one level.
        if (!input.isEmpty() && addition.isEmpty() && itemName != null && !itemName.isBlank()
                && !itemName.equals(input.getHoverName().getString())) {
            result = input.copy();
            result.set(DataComponents.CUSTOM_NAME, Component.literal(itemName));
            onlyRenaming = true;
        }
        if (result.isEmpty()) {
            cost.set(0);
        }
        resultSlots.setItem(0, result);
        broadcastChanges();
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        return (player.hasInfiniteMaterials() || player.experienceLevel >= cost.get()) && cost.get() > 0;
    }

    @Override
    protected void onTake(Player player, ItemStack stack) {
        // Only levels and slots change here; Minecraft's anvil may also damage or break the anvil
        // block on taking the result.
        if (!player.hasInfiniteMaterials()) {
            player.giveExperienceLevels(-cost.get());
        }
        ItemStack addition = inputSlots.getItem(1);
        if (repairItemCountCost > 0 && !addition.isEmpty() && addition.getCount() > repairItemCountCost) {
            addition.shrink(repairItemCountCost);
            inputSlots.setItem(1, addition);
        } else if (repairItemCountCost > 0 || !onlyRenaming) {
            inputSlots.setItem(1, ItemStack.EMPTY);
        }
        cost.set(0);
        inputSlots.setItem(0, ItemStack.EMPTY);
    }

    /** The client's rename box: sets the name and recomputes the result. */
    public boolean setItemName(String name) {
        if (name == null || name.length() > 50) {
            return false;
        }
        this.itemName = name;
        createResult();
        return true;
    }

    public int getCost() {
        return cost.get();
    }

    public boolean isOnlyRenaming() {
        return onlyRenaming;
    }
}
