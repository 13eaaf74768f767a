// Stand-in for Minecraft's HopperBlockEntity: 5 slots; every 8 ticks it pushes one item into what
// it faces and pulls one from above, through the item capabilities on both sides.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public class HopperBlockEntity extends BaseContainerBlockEntity {
    /**
     * Neither saved nor loaded in this stub, so a reloaded hopper starts at 0 and may move an item
     * on its first tick. Minecraft stores the hopper's transfer cooldown with its items.
     */
    private int cooldown;

    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, 5);
    }

    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0 || !state.getValue(HopperBlock.ENABLED)) return;
        Direction facing = state.getValue(HopperBlock.FACING);
        boolean moved = hopper.push(level.getCapability(Capabilities.Item.BLOCK, pos.relative(facing), facing.getOpposite()));
        // Pulling only goes through an item capability above. Unlike Minecraft, this stub never
        // picks up item entities lying on or above the hopper.
        moved |= hopper.pull(level.getCapability(Capabilities.Item.BLOCK, pos.above(), Direction.DOWN));
        if (moved) {
            hopper.cooldown = 8;
            hopper.setChanged();
        }
    }

    private boolean push(ResourceHandler<ItemResource> target) {
        if (target == null) return false;
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack s = getItem(i);
            if (s.isEmpty()) continue;
            try (Transaction tx = Transaction.openRoot()) {
                if (target.insert(ItemResource.of(s), 1, tx) == 1) {
                    tx.commit();
                    s.shrink(1);
                    if (s.isEmpty()) items.set(i, ItemStack.EMPTY);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean pull(ResourceHandler<ItemResource> source) {
        if (source == null) return false;
        for (int slot = 0; slot < source.size(); slot++) {
            ItemResource resource = source.getResource(slot);
            if (resource.isEmpty() || !fits(resource)) continue;
            try (Transaction tx = Transaction.openRoot()) {
                if (source.extract(slot, resource, 1, tx) == 1) {
                    tx.commit();
                    add(resource);
                    return true;
                }
            }
        }
        return false;
    }

    private boolean fits(ItemResource resource) {
        for (ItemStack s : items) {
            if (s.isEmpty() || ItemResource.of(s).equals(resource) && s.getCount() < getMaxStackSize(s)) return true;
        }
        return false;
    }

    private void add(ItemResource resource) {
        for (ItemStack s : items) {
            if (!s.isEmpty() && ItemResource.of(s).equals(resource) && s.getCount() < getMaxStackSize(s)) {
                s.grow(1);
                return;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, resource.toStack(1));
                return;
            }
        }
    }
}
