// Stand-in for authlib's GameProfile (written from the mod's calls; not the real implementation).
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
