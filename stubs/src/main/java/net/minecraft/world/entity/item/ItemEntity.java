// Stand-in for Minecraft's ItemEntity (written from the mod's calls; not the real implementation).
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped stack lying in the level; it despawns after 6000 ticks, and lava, fire or a blast destroy it. */
public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private ItemStack item;
    private int age;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    @Override
    public void tick() {
        if (!level().isClientSide() && ++age >= LIFETIME) {
            discard();
        }
    }

    /** Destroyed as in lava or fire: the item hears of it (Item.onDestroyed), then the entity goes. */
    public void destroy() {
        if (isRemoved()) {
            return;
        }
        if (!item.isEmpty()) {
            item.getItem().onDestroyed(this);
        }
        discard();
    }
}
