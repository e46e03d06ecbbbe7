// Stand-in for Minecraft's ServerLevel (written from the mod's calls; not the real implementation).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.fabricmc.loader.impl.HostBridge;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.LecternBlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** An entity (or online player) with that UUID in any level of the server. */
    public Entity getEntityInAnyDimension(UUID uuid) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(uuid);
            if (entity != null) {
                return entity;
            }
        }
        return server.getPlayerList().getPlayer(uuid);
    }

    /** Adds the entity under the UUID it already has; false if that UUID is taken. */
    public boolean addWithUUID(Entity entity) {
        return addFreshEntity(entity);
    }

    @Override
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        HostBridge.print("sound " + soundId(sound) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        HostBridge.print("sound " + soundId(sound) + " at " + MinecraftServer.coord(x) + " " + MinecraftServer.coord(y) + " "
                + MinecraftServer.coord(z));
    }

    public static String soundId(SoundEvent sound) {
        Identifier id = BuiltInRegistries.SOUND_EVENT.getKey(sound);
        return id != null ? id.toString() : String.valueOf(sound);
    }

    // ---- console glue (host, not vanilla) ----

    /** The setblock verb: the block's default state, turned to face that way if given; places its block entity. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState placeBlock(BlockPos pos, String blockId, Direction facing) {
        Identifier id = Identifier.tryParse(blockId);
        if (id == null || !BuiltInRegistries.BLOCK.containsKey(id)) {
            throw new IllegalArgumentException("Unknown block: " + blockId);
        }
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        BlockState state = block.defaultBlockState();
        if (facing != null) {
            Property facingProperty = null;
            for (Property<?> p : state.getProperties()) {
                if (p.getName().equals("facing") && p.getPossibleValues().contains(facing)) {
                    facingProperty = p;
                }
            }
            if (facingProperty == null) {
                throw new IllegalArgumentException(block + " cannot face " + facing.getName());
            }
            state = state.setValue(facingProperty, facing);
        }
        setBlockAndUpdate(pos, state);
        return state;
    }

    /** The block verb: the state, then what its block entity holds. */
    public List<String> describeBlock(BlockPos pos) {
        List<String> lines = new ArrayList<>();
        lines.add(getBlockState(pos) + " at " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity instanceof Container container) {
            int filled = 0;
            for (int i = 0; i < container.getContainerSize(); i++) {
                if (!container.getItem(i).isEmpty()) {
                    lines.add("slot " + i + ": " + MinecraftServer.describe(container.getItem(i)));
                    filled++;
                }
            }
            lines.add(1, container.getContainerSize() + " slots, " + filled + " filled");
        } else if (blockEntity instanceof LecternBlockEntity lectern) {
            lines.add("book: " + (lectern.hasBook() ? MinecraftServer.describe(lectern.getBook()) : "none"));
        }
        return lines;
    }

    /** The explode verb; returns how many blocks were destroyed. */
    public int explode(double x, double y, double z, float radius) {
        return new ServerExplosion(this, null, x, y, z, radius).explode();
    }

    /** The piston verb: a piston is placed at pos facing that way and extends; false if the line could not move. */
    public boolean piston(BlockPos pos, Direction facing) {
        setBlockAndUpdate(pos, Blocks.PISTON.defaultBlockState().setValue(PistonBaseBlock.FACING, facing));
        return PistonBaseBlock.extend(this, pos);
    }
}
