package dev.nexus.core.grid;

import dev.nexus.blockentity.DropsContents;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * Shared block-entity behaviour for everything that lives inside a network: it can be synced to
 * the client wholesale and resolves its own {@link Network} with the automatic invalidation that
 * goes with it.
 */
public abstract class NetworkNodeBlockEntity extends BlockEntity {

    @Nullable
    private UUID owner;
    /**
     * Stored only together with an owner, so an unowned node reloads with placedAt 0.
     */
    private long placedAt;

    protected NetworkNodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The player who placed this node, or {@code null} when unset. */
    @Nullable
    public UUID owner() {
        return owner;
    }

    /** Game time of placement; 0 when unowned. */
    public long placedAt() {
        return placedAt;
    }

    public void setOwner(UUID player, long gameTime) {
        this.owner = player;
        this.placedAt = gameTime;
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        // Both keys are written only when owned; loadAdditional falls back to null and 0.
        if (owner != null) {
            output.store("nexusOwner", UUIDUtil.CODEC, owner);
            output.putLong("nexusPlacedAt", placedAt);
        }
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        owner = input.read("nexusOwner", UUIDUtil.CODEC).orElse(null);
        placedAt = input.getLongOr("nexusPlacedAt", 0L);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // nodes holding an inventory drop it when the block goes away
        if (level != null && this instanceof DropsContents drops) {
            drops.dropContents(level, pos);
        }
    }

    @Nullable
    public Network getNetwork() {
        // Null on the client. On the server this may trigger a network build.
        return NetworkManager.find(level, worldPosition);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // a newly loaded node may join or merge networks
        NetworkManager.invalidateAt(level, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Drops cached networks whose node lists still hold this entity.
        NetworkManager.invalidateAt(level, worldPosition);
    }

    /** Call when the storage contents of this node change. */
    protected void notifyStorageLayoutChanged() {
        Network n = getNetwork();
        if (n != null) {
            // A node may hold items, fluids or chemicals, so all three caches are reset.
            n.storage().invalidateStorages();
            n.fluids().invalidateStorages();
            n.chemicals().invalidateStorages();
        }
    }

    /** Call when an encoded pattern in this node changes. */
    protected void notifyPatternsChanged() {
        Network n = getNetwork();
        if (n != null) {
            n.crafting().invalidatePatterns();
        }
    }

    /** Push the full state to tracking clients. */
    protected void syncToClient() {
        // Client-side calls do nothing. Passing the same state as old and new only pushes block
        // entity data.
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Clients receive the same custom data the node saves, including owner fields.
        return saveCustomOnly(registries);
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
