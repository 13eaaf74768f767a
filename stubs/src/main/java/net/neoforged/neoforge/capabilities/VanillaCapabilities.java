// Host content of the stand-in: the capabilities NeoForge gives vanilla blocks (chest, furnace,
// hopper: items; cauldrons: one bucket of water or lava), registered before
// RegisterCapabilitiesEvent reaches the mods.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.WorldlyContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LayeredCauldronBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

public final class VanillaCapabilities {
    private static final int BUCKET = 1000;

    private VanillaCapabilities() {
    }

    static void register(RegisterCapabilitiesEvent event) {
        // Each chest block entity exposes only its own slots here, whereas NeoForge gives a double
        // chest one handler over both halves.
        items(event, BlockEntityType.CHEST);
        items(event, BlockEntityType.HOPPER);
        items(event, BlockEntityType.FURNACE);
        items(event, BlockEntityType.BLAST_FURNACE);
        items(event, BlockEntityType.SMOKER);
        event.registerBlock(Capabilities.Fluid.BLOCK, (level, pos, state, be, side) -> new CauldronHandler(level, pos),
                Blocks.CAULDRON, Blocks.WATER_CAULDRON, Blocks.LAVA_CAULDRON);
    }

    /** The slots of the type's block entities (containers) as their item handler; the other mods' stand-ins use it too. */
    public static <BE extends BlockEntity> void items(RegisterCapabilitiesEvent event, BlockEntityType<BE> type) {
        event.registerBlockEntity(Capabilities.Item.BLOCK, type,
                (be, side) -> be instanceof Container container ? new ContainerHandler(container, side) : null);
    }

    /** The slots of a container open from one side, with transactions over copies of its stacks. */
    private static final class ContainerHandler extends SnapshotJournal<List<ItemStack>> implements ResourceHandler<ItemResource> {
        private final Container container;
        @Nullable
        private final Direction side;
        private final int[] slots;

        ContainerHandler(Container container, @Nullable Direction side) {
            this.container = container;
            this.side = side;
            if (container instanceof WorldlyContainer worldly && side != null) {
                slots = worldly.getSlotsForFace(side);
            } else {
                slots = new int[container.getContainerSize()];
                for (int i = 0; i < slots.length; i++) slots[i] = i;
            }
        }

        @Override
        public int size() {
            return slots.length;
        }

        @Override
        public ItemResource getResource(int index) {
            return ItemResource.of(container.getItem(slots[index]));
        }

        @Override
        public long getAmountAsLong(int index) {
            return container.getItem(slots[index]).getCount();
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            return resource.isEmpty() ? container.getMaxStackSize()
                    : Math.min(container.getMaxStackSize(), resource.getMaxStackSize());
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            if (resource.isEmpty()) return false;
            ItemStack stack = resource.toStack(1);
            if (!container.canPlaceItem(slots[index], stack)) return false;
            return !(container instanceof WorldlyContainer worldly) || worldly.canPlaceItemThroughFace(slots[index], stack, side);
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext tx) {
            if (amount <= 0 || !isValid(index, resource)) return 0;
            int slot = slots[index];
            ItemStack there = container.getItem(slot);
            if (!there.isEmpty() && !ItemResource.of(there).equals(resource)) return 0;
            int moved = (int) Math.min(amount, getCapacityAsLong(index, resource) - there.getCount());
            if (moved <= 0) return 0;
            updateSnapshots(tx);
            if (there.isEmpty()) container.setItem(slot, resource.toStack(moved));
            else there.grow(moved);
            return moved;
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext tx) {
            int slot = slots[index];
            ItemStack there = container.getItem(slot);
            if (amount <= 0 || there.isEmpty() || !ItemResource.of(there).equals(resource)) return 0;
            if (container instanceof WorldlyContainer worldly && side != null && !worldly.canTakeItemThroughFace(slot, there, side)) return 0;
            int moved = Math.min(amount, there.getCount());
            updateSnapshots(tx);
            there.shrink(moved);
            if (there.isEmpty()) container.setItem(slot, ItemStack.EMPTY);
            return moved;
        }

        @Override
        protected List<ItemStack> createSnapshot() {
            List<ItemStack> copy = new ArrayList<>(container.getContainerSize());
            for (int i = 0; i < container.getContainerSize(); i++) copy.add(container.getItem(i).copy());
            return copy;
        }

        @Override
        protected void revertToSnapshot(List<ItemStack> snapshot) {
            for (int i = 0; i < snapshot.size(); i++) container.setItem(i, snapshot.get(i));
        }

        @Override
        protected void onRootCommit(List<ItemStack> original) {
            container.setChanged();
        }
    }

    /**
     * A cauldron as one tank of a bucket: a full water cauldron or a lava cauldron gives its bucket
     * whole, an empty one takes a whole bucket of water or lava. The block changes when the
     * outermost transaction commits.
     */
    private static final class CauldronHandler extends SnapshotJournal<BlockState> implements ResourceHandler<FluidResource> {
        private final Level level;
        private final BlockPos pos;
        private BlockState state;

        CauldronHandler(Level level, BlockPos pos) {
            this.level = level;
            this.pos = pos.immutable();
            this.state = level.getBlockState(pos);
        }

        private static FluidResource water() {
            return FluidResource.of(new FluidStack(Fluids.WATER, 1));
        }

        private static FluidResource lava() {
            return FluidResource.of(new FluidStack(Fluids.LAVA, 1));
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public FluidResource getResource(int index) {
            if (state.is(Blocks.WATER_CAULDRON)) return water();
            if (state.is(Blocks.LAVA_CAULDRON)) return lava();
            return FluidResource.EMPTY;
        }

        @Override
        public long getAmountAsLong(int index) {
            if (state.is(Blocks.WATER_CAULDRON)) return (long) BUCKET * state.getValue(LayeredCauldronBlock.LEVEL) / LayeredCauldronBlock.MAX_FILL_LEVEL;
            return state.is(Blocks.LAVA_CAULDRON) ? BUCKET : 0;
        }

        @Override
        public long getCapacityAsLong(int index, FluidResource resource) {
            return BUCKET;
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            return resource.equals(water()) || resource.equals(lava());
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext tx) {
            if (amount < BUCKET || !state.is(Blocks.CAULDRON) || !isValid(index, resource)) return 0;
            updateSnapshots(tx);
            state = resource.equals(water())
                    ? Blocks.WATER_CAULDRON.defaultBlockState().setValue(LayeredCauldronBlock.LEVEL, LayeredCauldronBlock.MAX_FILL_LEVEL)
                    : Blocks.LAVA_CAULDRON.defaultBlockState();
            return BUCKET;
        }

        @Override
        public int extract(int index, FluidResource resource, int amount, TransactionContext tx) {
            if (amount < BUCKET || resource.isEmpty() || !resource.equals(getResource(index)) || getAmountAsLong(index) < BUCKET) return 0;
            updateSnapshots(tx);
            state = Blocks.CAULDRON.defaultBlockState();
            return BUCKET;
        }

        @Override
        protected BlockState createSnapshot() {
            return state;
        }

        @Override
        protected void revertToSnapshot(BlockState snapshot) {
            state = snapshot;
        }

        @Override
        protected void onRootCommit(BlockState original) {
            if (state != original) level.setBlockAndUpdate(pos, state);
        }
    }
}
