// Stand-in for Minecraft's BlockEntity: only what nexus_systems calls, plus saving, loading and
// component hand-over the stand-in level and drops need.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.model.data.ModelData;

import org.jetbrains.annotations.Nullable;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level level;
    protected final BlockPos worldPosition;
    protected boolean remove;
    private BlockState blockState;
    private DataComponentMap components = DataComponentMap.EMPTY;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    @Nullable
    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isRemoved() {
        return remove;
    }

    public void setRemoved() {
        this.remove = true;
    }

    public void clearRemoved() {
        this.remove = false;
    }

    /** Called once the block entity is in a level. */
    public void onLoad() {
    }

    public void onChunkUnloaded() {
    }

    /** Called on the server just before the block holding this block entity is replaced. */
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
    }

    /**
     * Empty in this stub. In Minecraft, setChanged marks the chunk as needing to be saved and asks
     * neighbouring blocks such as comparators to update.
     */
    public void setChanged() {
    }

    // ---- saving ----

    protected void loadAdditional(ValueInput input) {
    }

    protected void saveAdditional(ValueOutput output) {
    }

    public final void loadWithComponents(ValueInput input) {
        components = input.read("components", DataComponentMap.CODEC).orElse(DataComponentMap.EMPTY);
        loadAdditional(input);
    }

    public final void saveWithoutMetadata(ValueOutput output) {
        saveAdditional(output);
        if (!components.isEmpty()) output.store("components", DataComponentMap.CODEC, components);
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveWithoutMetadata(out);
        return out.buildResult();
    }

    public final CompoundTag saveCustomOnly(HolderLookup.Provider registries) {
        TagValueOutput out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAdditional(out);
        return out.buildResult();
    }

    /** A block entity of the type the tag's "id" names (aliases followed), loaded from the tag. */
    @Nullable
    public static BlockEntity loadStatic(BlockPos pos, BlockState state, CompoundTag tag, HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(tag.getStringOr("id", ""));
        if (id == null) return null;
        BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id);
        if (type == null) return null;
        // An exception thrown while creating or loading the block entity propagates here.
        // Minecraft catches it, logs it and returns null.
        BlockEntity be = type.create(pos, state);
        if (be == null) return null;
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
        return be;
    }

    // ---- client sync ----

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    /** Client: the data of a block-entity packet. */
    public void onDataPacket(Connection net, ValueInput input) {
        loadWithComponents(input);
    }

    /** Client: the block entity's update tag. */
    public void handleUpdateTag(ValueInput input) {
        loadWithComponents(input);
    }

    public ModelData getModelData() {
        return ModelData.EMPTY;
    }

    /**
     * Does nothing in this stub. NeoForge's default asks the client level's model data manager to
     * refresh this block entity.
     */
    public void requestModelDataUpdate() {
    }

    // ---- components (kept by the block's item) ----

    public DataComponentMap components() {
        return components;
    }

    protected void collectImplicitComponents(DataComponentMap.Builder components) {
    }

    protected void applyImplicitComponents(DataComponentGetter input) {
    }

    /** The components the block's item carries: those kept plus what the block entity adds. */
    public final DataComponentMap collectComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        builder.addAll(components);
        collectImplicitComponents(builder);
        return builder.build();
    }

    public final void applyComponentsFromItemStack(ItemStack stack) {
        applyComponents(stack.getComponents());
    }

    public final void applyComponents(DataComponentMap map) {
        // This stub leaves the components field untouched, so it changes only through
        // loadWithComponents. Minecraft instead keeps, as this block entity's components, those
        // that applyImplicitComponents did not read.
        applyImplicitComponents(map);
        setChanged();
    }

    /** Drops from a saved tag what the components already carry. */
    public void removeComponentsFromTag(ValueOutput output) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + worldPosition;
    }
}
