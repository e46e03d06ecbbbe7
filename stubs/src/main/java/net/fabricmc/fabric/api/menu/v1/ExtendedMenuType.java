// Stand-in for Fabric API's ExtendedMenuType (written from the mod's calls; not the real implementation).
package net.fabricmc.fabric.api.menu.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class ExtendedMenuType<T extends AbstractContainerMenu, D> extends MenuType<T> {
    private final ExtendedFactory<T, D> factory;
    private final StreamCodec<? super RegistryFriendlyByteBuf, D> streamCodec;

    public ExtendedMenuType(ExtendedFactory<T, D> factory, StreamCodec<? super RegistryFriendlyByteBuf, D> streamCodec) {
        super((id, inventory) -> {
            throw new UnsupportedOperationException("An extended menu is built from its opening data");
        });
        this.factory = factory;
        this.streamCodec = streamCodec;
    }

    public StreamCodec<? super RegistryFriendlyByteBuf, D> streamCodec() {
        return streamCodec;
    }

    /** The client's menu, from the decoded opening data. */
    public T create(int containerId, Inventory inventory, D data) {
        return factory.create(containerId, inventory, data);
    }

    /** Host glue: decodes opening data bytes with the codec, then builds the menu. */
    @SuppressWarnings("unchecked")
    public T createFromBytes(int containerId, Inventory inventory, byte[] openingData) {
        D data = ((StreamCodec<RegistryFriendlyByteBuf, D>) streamCodec).decode(new RegistryFriendlyByteBuf(openingData));
        return create(containerId, inventory, data);
    }

    /** Host glue: encodes opening data with the codec. */
    @SuppressWarnings("unchecked")
    public byte[] encode(Object data) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        ((StreamCodec<RegistryFriendlyByteBuf, D>) streamCodec).encode(buf, (D) data);
        return buf.toByteArray();
    }

    @FunctionalInterface
    public interface ExtendedFactory<T extends AbstractContainerMenu, D> {
        T create(int syncId, Inventory inventory, D data);
    }
}
