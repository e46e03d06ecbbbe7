// Stand-in for Minecraft's LevelBasedPermissionSet (written from the mod's calls; not the real implementation).
package net.minecraft.server.permissions;

/** The permissions a profile has, given by its operator level. */
public record LevelBasedPermissionSet(PermissionLevel level) {
    public static LevelBasedPermissionSet forLevel(PermissionLevel level) {
        return new LevelBasedPermissionSet(level);
    }
}
