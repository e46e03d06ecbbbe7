/*
 * Builds and tears down the display entities that show a shop's first product above or on its
 * block, and keeps the entity UUIDs in the shop's mutable ShopDisplaySettings. update picks a
 * layout from the display type: NONE removes every part except the sale text, GLASS builds a glass
 * case on a base, and any other type builds a frame around the barrel face. Each part is fetched
 * by its stored UUID, or created if no display of the right kind exists, and its UUID is written
 * back. Each layout path ends by refreshing the sale text.
 */
package com.dravoro.shop;

import com.mojang.math.Transformation;
import com.dravoro.config.TreasuryConfig;
import com.dravoro.gui.TextUtil;

import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Brightness;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class ShopDisplayManager {
    /**
     * Shared no-rotation quaternion, used as the right rotation of every transform and as the left
     * rotation of unrotated parts.
     */
    private static final Quaternionf IDENTITY_ROTATION = new Quaternionf();
    private static final float HALF_PI = (float) (Math.PI / 2.0D);
    private static final float PI = (float) Math.PI;

    private ShopDisplayManager() {
    }

    /**
     * Returns silently on a null actor or shop, or when the shop's stored dimension has no loaded
     * level, so no entity or block is changed then.
     */
    public static void update(ServerPlayer actor, Shop shop) {
        if (actor == null || shop == null) {
            return;
        }

        ServerLevel level = actor.level().getServer().getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(shop.location().dimension())));
        if (level == null) {
            return;
        }

        ShopDisplaySettings display = shop.mutableDisplay();
        // NONE still refreshes the sale text, so a shop can show only its text line with no item
        // or case.
        if (display.type() == ShopDisplayType.NONE) {
            clearDisplayParts(level, shop, display);
            updateSaleText(level, shop, display);
            return;
        }

        if (display.type() == ShopDisplayType.GLASS) {
            updateGlass(level, shop, display);
            return;
        }

        // FRAME and any other type not matched above take the frame path.
        updateFrame(level, shop, display);
    }

    public static void clear(ServerPlayer actor, Shop shop) {
        if (actor == null || shop == null) {
            return;
        }

        // As in update, the level is the shop's stored dimension, not where the actor stands.
        ServerLevel level = ShopService.resolveLevel(actor, shop.location());
        if (level == null) {
            return;
        }
        clear(level, shop, shop.mutableDisplay());
    }

    /**
     * Parts are placed relative to the top centre of the shop block, set by place. Removing the
     * frame boards first keeps a switch from frame to glass from leaving boards behind.
     */
    private static void updateGlass(ServerLevel level, Shop shop, ShopDisplaySettings display) {
        clearFrame(level, display);
        Display.BlockDisplay glass = blockDisplay(level, shop, display.glassEntityUuid());
        display.setGlassEntityUuid(glass.getUUID());
        glass.setBlockState(block(display.glassBlockId()).defaultBlockState());
        // With the corner-based block model, offset -0.30 and scale 0.60 centre the glass on the
        // block, spanning -0.30..0.30 in x and z and 0.08..0.68 in height.
        glass.setTransformation(transform(-0.30F, 0.08F, -0.30F, 0.60F, 0.60F, 0.60F));
        configure(glass);

        Display.BlockDisplay base = blockDisplay(level, shop, display.baseEntityUuid());
        display.setBaseEntityUuid(base.getUUID());
        base.setBlockState(block(display.baseBlockId()).defaultBlockState());
        // A thin slab 0.80 wide, from y -0.03 to 0.07, sitting just under the glass.
        base.setTransformation(transform(-0.40F, -0.03F, -0.40F, 0.80F, 0.10F, 0.80F));
        configure(base);

        Display.ItemDisplay item = itemDisplay(level, shop, display.itemEntityUuid());
        display.setItemEntityUuid(item.getUUID());
        item.setItemStack(firstProduct(shop));
        // Height 0.38 is the glass middle (0.08 + 0.60 / 2), and the vertical billboard keeps the
        // item turned toward the viewer.
        item.setTransformation(transform(0.0F, 0.38F, 0.0F, 0.40F, 0.40F, 0.40F));
        item.setBillboardConstraints(Display.BillboardConstraints.VERTICAL);
        configure(item);
        // The light block sits directly above the shop block, the same spot the glass occupies,
        // and overwrites whatever is there.
        if (display.lightEnabled()) {
            level.setBlockAndUpdate(shop.location().blockPos().above(), Blocks.LIGHT.defaultBlockState());
        } else {
            clearDisplayLight(level, shop);
        }

        updateSaleText(level, shop, display);
    }

    /**
     * Removes any glass case first, then shows the item on the barrel's facing side; the item
     * display is the same entity the glass mode uses, so its transform and billboard are reset
     * here.
     */
    private static void updateFrame(ServerLevel level, Shop shop, ShopDisplaySettings display) {
        clearGlass(level, display);
        if (display.lightEnabled()) {
            level.setBlockAndUpdate(shop.location().blockPos().above(), Blocks.LIGHT.defaultBlockState());
        } else {
            clearDisplayLight(level, shop);
        }
        Display.ItemDisplay item = itemDisplay(level, shop, display.itemEntityUuid());
        display.setItemEntityUuid(item.getUUID());
        ItemStack product = firstProduct(shop);
        item.setItemStack(product);
        // FIXED billboard keeps the item at the rotation from frameItemTransform instead of
        // turning it to the viewer.
        item.setTransformation(frameItemTransform(level, shop, display, product));
        item.setBillboardConstraints(Display.BillboardConstraints.FIXED);
        configure(item);

        // A blank frame block id means item only, and any boards left from an earlier frame block
        // are removed.
        if (display.frameBlockId() == null || display.frameBlockId().isBlank()) {
            clearFrame(level, display);
            updateSaleText(level, shop, display);
            return;
        }

        // Two flat frame boards, one above and one below the item.
        Display.BlockDisplay top = blockDisplay(level, shop, display.topFrameEntityUuid());
        display.setTopFrameEntityUuid(top.getUUID());
        top.setBlockState(block(display.frameBlockId()).defaultBlockState());
        // The boards are 1.05 wide, a little wider than the block, and lie inside the shop block:
        // the top from y -0.135 to -0.06, the bottom from -0.925 to -0.85.
        top.setTransformation(transform(-0.525F, -0.135F, -0.525F, 1.05F, 0.075F, 1.05F));
        configure(top);

        Display.BlockDisplay bottom = blockDisplay(level, shop, display.bottomFrameEntityUuid());
        display.setBottomFrameEntityUuid(bottom.getUUID());
        bottom.setBlockState(block(display.frameBlockId()).defaultBlockState());
        bottom.setTransformation(transform(-0.525F, -0.925F, -0.525F, 1.05F, 0.075F, 1.05F));
        configure(bottom);

        updateSaleText(level, shop, display);
    }

    /**
     * Blank text removes the text entity and drops its UUID; otherwise the text is parsed by
     * TextUtil.parseMini and shown 0.70 above the block top, wrapped at width 120.
     */
    private static void updateSaleText(ServerLevel level, Shop shop, ShopDisplaySettings display) {
        if (display.saleText().isBlank()) {
            remove(level, display.textEntityUuid());
            display.setTextEntityUuid(null);
            return;
        }

        Display.TextDisplay text = textDisplay(level, shop, display.textEntityUuid());
        display.setTextEntityUuid(text.getUUID());
        text.setText(TextUtil.parseMini(display.saleText()));
        text.setBillboardConstraints(Display.BillboardConstraints.VERTICAL);
        text.setTransformation(transform(0.0F, 0.70F, 0.0F, 1.0F, 1.0F, 1.0F));
        text.setLineWidth(120);
        configure(text);
    }

    /**
     * Full removal for the public clear, unlike the NONE case, which keeps the sale text.
     */
    private static void clear(ServerLevel level, Shop shop, ShopDisplaySettings display) {
        clearDisplayParts(level, shop, display);
        remove(level, display.textEntityUuid());
        display.setTextEntityUuid(null);
    }

    /**
     * Leaves the text entity alone, so callers decide whether the sale text survives.
     */
    private static void clearDisplayParts(ServerLevel level, Shop shop, ShopDisplaySettings display) {
        clearGlass(level, display);
        clearDisplayLight(level, shop);
        clearFrame(level, display);
        remove(level, display.itemEntityUuid());
        display.setItemEntityUuid(null);
    }

    private static void clearGlass(ServerLevel level, ShopDisplaySettings display) {
        remove(level, display.glassEntityUuid());
        remove(level, display.baseEntityUuid());
        display.setGlassEntityUuid(null);
        display.setBaseEntityUuid(null);
    }

    private static void clearFrame(ServerLevel level, ShopDisplaySettings display) {
        remove(level, display.topFrameEntityUuid());
        remove(level, display.bottomFrameEntityUuid());
        display.setTopFrameEntityUuid(null);
        display.setBottomFrameEntityUuid(null);
    }

    /**
     * Reuses the entity whose stored UUID finds a block display in any dimension; otherwise spawns
     * one at the shop. The itemDisplay and textDisplay methods below follow the same steps.
     */
    private static Display.BlockDisplay blockDisplay(ServerLevel level, Shop shop, UUID uuid) {
        Entity entity = uuid == null ? null : level.getEntityInAnyDimension(uuid);
        if (entity instanceof Display.BlockDisplay display) {
            return display;
        }
        Display.BlockDisplay created = new Display.BlockDisplay(EntityType.BLOCK_DISPLAY, level);
        place(created, shop);
        // Giving the new entity the stored UUID keeps the value saved in the settings valid after
        // the old entity was lost.
        if (uuid != null) {
            created.setUUID(uuid);
        }
        level.addWithUUID(created);
        return created;
    }

    private static Display.ItemDisplay itemDisplay(ServerLevel level, Shop shop, UUID uuid) {
        Entity entity = uuid == null ? null : level.getEntityInAnyDimension(uuid);
        if (entity instanceof Display.ItemDisplay display) {
            return display;
        }
        Display.ItemDisplay created = new Display.ItemDisplay(EntityType.ITEM_DISPLAY, level);
        place(created, shop);
        if (uuid != null) {
            created.setUUID(uuid);
        }
        level.addWithUUID(created);
        return created;
    }

    private static Display.TextDisplay textDisplay(ServerLevel level, Shop shop, UUID uuid) {
        Entity entity = uuid == null ? null : level.getEntityInAnyDimension(uuid);
        if (entity instanceof Display.TextDisplay display) {
            return display;
        }
        Display.TextDisplay created = new Display.TextDisplay(EntityType.TEXT_DISPLAY, level);
        place(created, shop);
        if (uuid != null) {
            created.setUUID(uuid);
        }
        level.addWithUUID(created);
        return created;
    }

    /**
     * Puts every part at the centre of the shop block's top face, e.g. block (10, 64, -3) gives
     * (10.5, 65.0, -2.5), so all transform offsets are measured from there.
     */
    private static void place(Display display, Shop shop) {
        display.setPos(shop.location().x() + 0.5D, shop.location().y() + 1.0D, shop.location().z() + 0.5D);
    }

    /**
     * View range is the configured value but at least 1.0, so a zero or negative setting still
     * leaves the part visible. Full block and sky light with no shadow makes parts look the same
     * in any lighting.
     */
    private static void configure(Display display) {
        display.setViewRange(Math.max(1.0F, TreasuryConfig.DATA.shop.displayViewRange));
        display.setBrightnessOverride(new Brightness(15, 15));
        display.setShadowRadius(0.0F);
        display.setShadowStrength(0.0F);
    }

    /**
     * A null UUID or one that finds no entity discards nothing, yet callers still null the stored
     * UUID afterward.
     */
    private static void remove(ServerLevel level, UUID uuid) {
        if (uuid == null) {
            return;
        }
        Entity entity = level.getEntityInAnyDimension(uuid);
        if (entity != null) {
            entity.discard();
        }
    }

    /**
     * Arguments are translation then scale, with no rotation on either side.
     */
    private static Transformation transform(float x, float y, float z, float sx, float sy, float sz) {
        return new Transformation(
                new Vector3f(x, y, z),
                IDENTITY_ROTATION,
                new Vector3f(sx, sy, sz),
                IDENTITY_ROTATION
        );
    }

    private static Transformation transform(float x, float y, float z, Quaternionf rotation, float sx, float sy, float sz) {
        return new Transformation(
                new Vector3f(x, y, z),
                rotation,
                new Vector3f(sx, sy, sz),
                IDENTITY_ROTATION
        );
    }

    /**
     * The facing comes from the barrel's block state, not from the settings. movedToTop lays the
     * item flat 0.015 above the block top at scale 0.42. Otherwise the item sits at height -0.49,
     * about the barrel's middle, pushed toward the facing side.
     */
    private static Transformation frameItemTransform(ServerLevel level, Shop shop, ShopDisplaySettings display, ItemStack product) {
        Direction facing = displayFacing(level, shop);
        if (display.movedToTop()) {
            return transform(0.0F, 0.015F, 0.0F, topFrameRotation(facing), 0.42F, 0.42F, 0.42F);
        }

        // Block items are set further back from the barrel face than flat items.
        float depth = product.getItem() instanceof BlockItem ? 0.30F : 0.50F;
        // For example, an east-facing barrel with a flat item gives translation (0.50, -0.49, 0),
        // on the east face plane; a block item gives (0.30, -0.49, 0), set back into the barrel.
        return switch (facing) {
            case NORTH -> transform(0.0F, -0.49F, -depth, frameRotation(facing), 0.50F, 0.50F, 0.50F);
            case EAST -> transform(depth, -0.49F, 0.0F, frameRotation(facing), 0.50F, 0.50F, 0.50F);
            case WEST -> transform(-depth, -0.49F, 0.0F, frameRotation(facing), 0.50F, 0.50F, 0.50F);
            // An upward barrel shows the item on top like movedToTop, oriented as for south; a
            // downward barrel puts it just above the bottom face.
            case UP -> transform(0.0F, 0.015F, 0.0F, topFrameRotation(Direction.SOUTH), 0.42F, 0.42F, 0.42F);
            case DOWN -> transform(0.0F, -0.925F, 0.0F, bottomFrameRotation(), 0.42F, 0.42F, 0.42F);
            case SOUTH -> transform(0.0F, -0.49F, depth, frameRotation(facing), 0.50F, 0.50F, 0.50F);
        };
    }

    /**
     * Turns the item about the vertical axis so it faces out of the barrel side; north and the
     * vertical directions keep no rotation.
     */
    private static Quaternionf frameRotation(Direction facing) {
        return switch (facing) {
            case EAST -> new Quaternionf().rotateY(-HALF_PI);
            case SOUTH -> new Quaternionf().rotateY(PI);
            case WEST -> new Quaternionf().rotateY(HALF_PI);
            default -> new Quaternionf();
        };
    }

    /**
     * rotateX(-HALF_PI) lays the item flat, then the Z turn aligns it with the barrel's facing;
     * north, up and down take the default half turn.
     */
    private static Quaternionf topFrameRotation(Direction facing) {
        return switch (facing) {
            case EAST -> new Quaternionf().rotateX(-HALF_PI).rotateZ(HALF_PI);
            case SOUTH -> new Quaternionf().rotateX(-HALF_PI);
            case WEST -> new Quaternionf().rotateX(-HALF_PI).rotateZ(-HALF_PI);
            default -> new Quaternionf().rotateX(-HALF_PI).rotateZ(PI);
        };
    }

    private static Quaternionf bottomFrameRotation() {
        return new Quaternionf().rotateX(HALF_PI);
    }

    /**
     * Anything other than a barrel with a FACING property, such as a broken or replaced block,
     * falls back to SOUTH.
     */
    private static Direction displayFacing(ServerLevel level, Shop shop) {
        BlockState state = level.getBlockState(shop.location().blockPos());
        if (state.getBlock() instanceof BarrelBlock && state.hasProperty(BarrelBlock.FACING)) {
            return state.getValue(BarrelBlock.FACING);
        }
        return Direction.SOUTH;
    }

    /**
     * Removes only a light block, so a block a player placed above the shop stays.
     */
    private static void clearDisplayLight(ServerLevel level, Shop shop) {
        if (level.getBlockState(shop.location().blockPos().above()).is(Blocks.LIGHT)) {
            level.setBlockAndUpdate(shop.location().blockPos().above(), Blocks.AIR.defaultBlockState());
        }
    }

    /**
     * A null registry result or an id that fails to parse gives AIR, so a bad id shows an empty
     * part instead of throwing.
     */
    private static Block block(String id) {
        try {
            Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(id));
            return block == null ? Blocks.AIR : block;
        } catch (RuntimeException exception) {
            return Blocks.AIR;
        }
    }

    /**
     * With no products the item display holds ItemStack.EMPTY and shows nothing.
     */
    private static ItemStack firstProduct(Shop shop) {
        return shop.products().isEmpty() ? ItemStack.EMPTY : shop.products().getFirst();
    }
}
