// Stand-in for Minecraft's DataSlot (written from the mod's calls; not the real implementation).
package net.minecraft.world.inventory;

/** One int of menu state that broadcastChanges copies to the client's menu. */
public abstract class DataSlot {
    public abstract int get();

    public abstract void set(int value);

    public static DataSlot standalone() {
        return new DataSlot() {
            private int value;

            @Override
            public int get() {
                return value;
            }

            @Override
            public void set(int value) {
                this.value = value;
            }
        };
    }
}
