/*
 * Holds a shop's display choices and the UUIDs of the display entities ShopDisplayManager created
 * for it. The constructor and setters clean every text input: a null type becomes NONE, block ids
 * are parsed and rewritten in full form or replaced by a fallback, facing is limited to four
 * horizontal names, and sale text is trimmed. The UUID fields are stored unchecked and are written
 * by the manager each time it builds or removes a part.
 */
package com.dravoro.shop;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class ShopDisplaySettings {
    private ShopDisplayType type;
    private String glassBlockId;
    private String baseBlockId;
    private String frameBlockId;
    private String facing;
    private boolean lightEnabled;
    private boolean movedToTop;
    private String saleText;
    private UUID glassEntityUuid;
    private UUID baseEntityUuid;
    private UUID itemEntityUuid;
    private UUID textEntityUuid;
    private UUID topFrameEntityUuid;
    private UUID bottomFrameEntityUuid;

    public ShopDisplaySettings() {
        // Defaults: no display, glass on a stripped oak log base, no frame, south facing, no
        // light, no text and no entities.
        this(ShopDisplayType.NONE, "minecraft:glass", "minecraft:stripped_oak_log", "", "south", false, false, "", null, null, null, null, null, null);
    }

    public ShopDisplaySettings(ShopDisplayType type, String glassBlockId, String baseBlockId, String frameBlockId, String facing,
                               boolean lightEnabled, boolean movedToTop, String saleText, UUID glassEntityUuid, UUID baseEntityUuid,
                               UUID itemEntityUuid, UUID textEntityUuid, UUID topFrameEntityUuid, UUID bottomFrameEntityUuid) {
        this.type = type == null ? ShopDisplayType.NONE : type;
        this.glassBlockId = normalizeIdentifier(glassBlockId, "minecraft:glass");
        this.baseBlockId = normalizeIdentifier(baseBlockId, "minecraft:stripped_oak_log");
        // The frame fallback is empty, not a block, because a blank frame id tells the manager to
        // draw no boards.
        this.frameBlockId = normalizeIdentifier(frameBlockId, "");
        this.facing = normalizeFacing(facing);
        this.lightEnabled = lightEnabled;
        this.movedToTop = movedToTop;
        // Trimming means text of only spaces counts as blank and the manager removes the text
        // entity.
        this.saleText = saleText == null ? "" : saleText.trim();
        this.glassEntityUuid = glassEntityUuid;
        this.baseEntityUuid = baseEntityUuid;
        this.itemEntityUuid = itemEntityUuid;
        this.textEntityUuid = textEntityUuid;
        this.topFrameEntityUuid = topFrameEntityUuid;
        this.bottomFrameEntityUuid = bottomFrameEntityUuid;
    }

    /**
     * The copy keeps the same entity UUIDs, so it still refers to the entities already in the
     * world.
     */
    public ShopDisplaySettings copy() {
        return new ShopDisplaySettings(type, glassBlockId, baseBlockId, frameBlockId, facing, lightEnabled, movedToTop, saleText,
                glassEntityUuid, baseEntityUuid, itemEntityUuid, textEntityUuid, topFrameEntityUuid, bottomFrameEntityUuid);
    }

    public ShopDisplayType type() {
        return type;
    }

    public void setType(ShopDisplayType type) {
        this.type = type == null ? ShopDisplayType.NONE : type;
    }

    public String glassBlockId() {
        return glassBlockId;
    }

    public void setGlassBlockId(String glassBlockId) {
        this.glassBlockId = normalizeIdentifier(glassBlockId, "minecraft:glass");
    }

    public String baseBlockId() {
        return baseBlockId;
    }

    public void setBaseBlockId(String baseBlockId) {
        this.baseBlockId = normalizeIdentifier(baseBlockId, "minecraft:stripped_oak_log");
    }

    public String frameBlockId() {
        return frameBlockId;
    }

    public void setFrameBlockId(String frameBlockId) {
        this.frameBlockId = normalizeIdentifier(frameBlockId, "");
    }

    public String facing() {
        return facing;
    }

    public void setFacing(String facing) {
        this.facing = normalizeFacing(facing);
    }

    public boolean lightEnabled() {
        return lightEnabled;
    }

    public void setLightEnabled(boolean lightEnabled) {
        this.lightEnabled = lightEnabled;
    }

    public boolean movedToTop() {
        return movedToTop;
    }

    public void setMovedToTop(boolean movedToTop) {
        this.movedToTop = movedToTop;
    }

    public String saleText() {
        return saleText;
    }

    public void setSaleText(String saleText) {
        this.saleText = saleText == null ? "" : saleText.trim();
    }

    public UUID glassEntityUuid() {
        return glassEntityUuid;
    }

    public void setGlassEntityUuid(UUID glassEntityUuid) {
        this.glassEntityUuid = glassEntityUuid;
    }

    public UUID baseEntityUuid() {
        return baseEntityUuid;
    }

    public void setBaseEntityUuid(UUID baseEntityUuid) {
        this.baseEntityUuid = baseEntityUuid;
    }

    public UUID itemEntityUuid() {
        return itemEntityUuid;
    }

    public void setItemEntityUuid(UUID itemEntityUuid) {
        this.itemEntityUuid = itemEntityUuid;
    }

    public UUID textEntityUuid() {
        return textEntityUuid;
    }

    public void setTextEntityUuid(UUID textEntityUuid) {
        this.textEntityUuid = textEntityUuid;
    }

    public UUID topFrameEntityUuid() {
        return topFrameEntityUuid;
    }

    public void setTopFrameEntityUuid(UUID topFrameEntityUuid) {
        this.topFrameEntityUuid = topFrameEntityUuid;
    }

    public UUID bottomFrameEntityUuid() {
        return bottomFrameEntityUuid;
    }

    public void setBottomFrameEntityUuid(UUID bottomFrameEntityUuid) {
        this.bottomFrameEntityUuid = bottomFrameEntityUuid;
    }

    /**
     * A parsed id is written back in full, e.g. " glass " becomes "minecraft:glass"; null, blank
     * or unparsable input such as "Bad Id" gives the fallback.
     */
    private static String normalizeIdentifier(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Identifier.parse(value.trim()).toString();
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    /**
     * Accepts only the four horizontal names in any case with surrounding spaces, e.g. " EAST "
     * gives "east"; "up", "down" or anything else gives "south".
     */
    private static String normalizeFacing(String value) {
        if (value == null || value.isBlank()) {
            return "south";
        }
        String normalized = value.trim().toLowerCase();
        return switch (normalized) {
            case "north", "south", "east", "west" -> normalized;
            default -> "south";
        };
    }
}
