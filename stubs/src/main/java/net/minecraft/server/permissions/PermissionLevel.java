// Stand-in for Minecraft's PermissionLevel (written from the mod's calls; not the real implementation).
package net.minecraft.server.permissions;

/** Operator levels 0 (everyone) to 4 (owners). */
public enum PermissionLevel {
    ALL, MODERATORS, GAMEMASTERS, ADMINS, OWNERS;

    public static PermissionLevel byId(int id) {
        return values()[Math.max(0, Math.min(4, id))];
    }

    public int id() {
        return ordinal();
    }

    public boolean isEqualOrHigherThan(PermissionLevel other) {
        return ordinal() >= other.ordinal();
    }
}
