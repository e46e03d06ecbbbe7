// Stand-in for Fabric Loader's EnvType (written from the mod's calls; not the real implementation).
package net.fabricmc.api;

public enum EnvType {
    CLIENT, SERVER
}
