// Stand-in for NeoForge's BlockCapability: only what nexus_systems calls, plus the provider lists
// RegisterCapabilitiesEvent fills and Level.getCapability asks.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class BlockCapability<T, C> {
    private static final Map<Identifier, BlockCapability<?, ?>> ALL = new ConcurrentHashMap<>();

    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;
    final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new IdentityHashMap<>();
    final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new IdentityHashMap<>();

    private BlockCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        return (BlockCapability<T, C>) ALL.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    public static <T> BlockCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, @Nullable Void> createVoid(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    public Identifier name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }

    /**
     * Asks the providers registered for the block first, then those for its block entity's type;
     * the first non-null answer wins.
     */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        List<IBlockCapabilityProvider<T, C>> forBlock = blockProviders.get(state.getBlock());
        if (forBlock != null) {
            if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
            for (IBlockCapabilityProvider<T, C> p : forBlock) {
                T found = p.getCapability(level, pos, state, blockEntity, context);
                if (found != null) return found;
            }
        }
        // Block entity providers are kept in their own list and asked only after every block
        // provider. NeoForge instead wraps them and registers them on each valid block of the
        // type, so both kinds run together in registration order.
        if (blockEntity == null) blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null || blockEntity.isRemoved()) return null;
        List<ICapabilityProvider<BlockEntity, C, T>> forBe = blockEntityProviders.get(blockEntity.getType());
        if (forBe != null) {
            for (ICapabilityProvider<BlockEntity, C, T> p : forBe) {
                T found = p.getCapability(blockEntity, context);
                if (found != null) return found;
            }
        }
        return null;
    }

    void addBlock(Block block, IBlockCapabilityProvider<T, C> provider) {
        blockProviders.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    void addBlockEntity(BlockEntityType<?> type, ICapabilityProvider<BlockEntity, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>()).add(provider);
    }

    public boolean isRegistered(Block block) {
        return blockProviders.containsKey(block);
    }

    @Override
    public String toString() {
        return "BlockCapability[" + name + "]";
    }
}
