// Stand-in for Minecraft's RegistryFriendlyByteBuf (written from the mod's calls; not the real implementation).
// Registry lookups go to the built-in registries, so it only adds item stacks to FriendlyByteBuf.
package net.minecraft.network;

import net.minecraft.world.item.ItemStack;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf() {
    }

    public RegistryFriendlyByteBuf(byte[] bytes) {
        super(bytes);
    }

    public RegistryFriendlyByteBuf writeItemStack(ItemStack stack) {
        ItemStack.OPTIONAL_STREAM_CODEC.encode(this, stack);
        return this;
    }

    public ItemStack readItemStack() {
        return ItemStack.OPTIONAL_STREAM_CODEC.decode(this);
    }
}
