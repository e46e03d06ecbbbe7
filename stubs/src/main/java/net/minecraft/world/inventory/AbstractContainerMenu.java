// Stand-in for Minecraft's AbstractContainerMenu (written from the mod's calls; not the real implementation).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A menu: slots over containers, the stack carried by the mouse, and int data slots. */
public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    private final MenuType<?> menuType;
    public final int containerId;
    public final NonNullList<Slot> slots = NonNullList.create();
    private final List<DataSlot> dataSlots = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    /** Host glue (not vanilla): the client's copy of this menu, set by the client stand-in. */
    public AbstractContainerMenu remoteMenu;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected DataSlot addDataSlot(DataSlot dataSlot) {
        dataSlots.add(dataSlot);
        return dataSlot;
    }

    public List<DataSlot> getDataSlots() {
        return dataSlots;
    }

    /** The 27 main slots (container slots 9-35) in three rows, then the hotbar (0-8) 58 pixels below the top. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, left + col * 18, top + 58));
        }
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack == null ? ItemStack.EMPTY : stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    /** Copies every slot stack, the carried stack and the data slots to the client's menu. */
    public void broadcastChanges() {
        // Copies every slot, the carried stack and every data slot straight into the client's menu
        // held in remoteMenu, and does nothing while that is null; Minecraft instead sends only
        // the changed values to the client through the menu's synchronizer.
        AbstractContainerMenu remote = remoteMenu;
        if (remote == null) {
            return;
        }
        for (int i = 0; i < Math.min(slots.size(), remote.slots.size()); i++) {
            remote.slots.get(i).container.setItem(remote.slots.get(i).getContainerSlot(), slots.get(i).getItem().copy());
        }
        remote.setCarried(carried.copy());
        for (int i = 0; i < Math.min(dataSlots.size(), remote.dataSlots.size()); i++) {
            remote.dataSlots.get(i).set(dataSlots.get(i).get());
        }
    }

    /** Moves the stack into slots [start, end): first onto equal stacks, then into empty slots; shrinks it in place. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = slot.getItem();
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(here) - here.getCount());
                    if (n > 0) {
                        stack.shrink(n);
                        here.grow(n);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && here.isEmpty() && slot.mayPlace(stack)) {
                    // Keeps filling further empty slots while items remain; Minecraft places into
                    // one empty slot in this pass and then stops.
                    int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                    slot.set(stack.split(n));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /**
     * Acts only on PICKUP (on a slot or outside the window), QUICK_MOVE and THROW; SWAP, CLONE,
     * QUICK_CRAFT and PICKUP_ALL do nothing here, unlike Minecraft, which handles each of them.
     */
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.PICKUP && slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0) {
                    carried = ItemStack.EMPTY;
                }
            }
        } else if (slotId < 0 || slotId >= slots.size()) {
            return;
        } else if (input == ContainerInput.PICKUP) {
            pickup(slots.get(slotId), button, player);
        } else if (input == ContainerInput.QUICK_MOVE) {
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) {
                return;
            }
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItemSameComponents(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (input == ContainerInput.THROW && carried.isEmpty()) {
            Slot slot = slots.get(slotId);
            ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), Integer.MAX_VALUE, player);
            player.drop(thrown, true);
        }
    }

    /** Left click (button 0) takes, places or swaps the whole stack; right click (1) takes half or places one. */
    private void pickup(Slot slot, int button, Player player) {
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int count = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                carried = slot.safeTake(count, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = here;
                    slot.set(carried);
                    carried = old;
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                ItemStack taken = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(taken.getCount());
            }
        }
        if (carried.isEmpty()) {
            carried = ItemStack.EMPTY;
        }
        slot.setChanged();
    }

    /** The menu closes: a carried stack goes back to the player's inventory (or drops). */
    public void removed(Player player) {
        if (!carried.isEmpty() && !player.level().isClientSide()) {
            player.getInventory().placeItemBackInInventory(carried);
        }
        carried = ItemStack.EMPTY;
    }

    /** Gives the container's stacks back to the player (used by menus with their own input slots). */
    protected void clearContainer(Player player, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            if (!stack.isEmpty()) {
                container.setItem(i, ItemStack.EMPTY);
                player.getInventory().placeItemBackInInventory(stack);
            }
        }
    }
}
