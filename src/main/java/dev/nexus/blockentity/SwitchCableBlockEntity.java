/*
 * A cable node that filters items through a nine-slot list in either allowlist or blocklist mode.
 * The redstone mode and active flag are read from the block state, while the filter and mode are
 * kept in the block entity and saved to its tag. Each filter or mode change marks the entity dirty
 * and, on the server, invalidates the network at this position.
 */
package dev.nexus.blockentity;

import dev.nexus.block.SwitchCableBlock;
import dev.nexus.core.ListenedContainer;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.grid.NetworkManager;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.menu.SwitchCableMenu;
import dev.nexus.registry.NexusBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class SwitchCableBlockEntity extends NetworkNodeBlockEntity implements MenuProvider {

    public static final int FILTER_SLOTS = 9;

    /**
     * Each filter slot holds at most one item, since only the item type is matched.
     */
    private final ListenedContainer filter = new ListenedContainer(FILTER_SLOTS) {
        @Override
        public int getMaxStackSize() {
            return 1;
        }
    };
    private boolean blocklist;

    public SwitchCableBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.SWITCH_CABLE.get(), pos, state);
        // Filter edits go through changed() rather than plain setChanged, so the network is
        // invalidated as well.
        filter.addListener(c -> changed());
    }

    public ListenedContainer filter() {
        return filter;
    }

    public boolean blocklist() {
        return blocklist;
    }

    /**
     * Kept in the block state, so it is neither saved nor loaded here.
     */
    public SwitchCableBlock.Redstone redstone() {
        return getBlockState().getValue(SwitchCableBlock.REDSTONE);
    }

    public boolean active() {
        return getBlockState().getValue(SwitchCableBlock.ACTIVE);
    }

    /**
     * Inactive lets everything through, and so does an empty filter in either mode. Otherwise a
     * listed item passes only in allowlist mode, so in blocklist mode a listed key gives false.
     */
    public boolean allows(ItemKey key) {
        if (!active()) return true;
        if (filter.isEmpty()) return true;
        boolean listed = false;
        // The loop stops at the first match; in blocklist mode an unlisted key gives false !=
        // true, so true.
        for (int i = 0; i < FILTER_SLOTS && !listed; i++) {
            listed = key.matches(filter.getItem(i));
        }
        return listed != blocklist;
    }

    public void toggleBlocklist() {
        blocklist = !blocklist;
        changed();
    }

    public void cycleRedstone() {
        // Without a level there is no block state to change, so the call does nothing.
        if (level == null) return;
        // The cycled mode passes through SwitchCableBlock.withRedstone before the state is placed.
        BlockState state = getBlockState().setValue(SwitchCableBlock.REDSTONE, redstone().next());
        // UPDATE_ALL updates neighbours and sends the new state to clients.
        level.setBlock(worldPosition, SwitchCableBlock.withRedstone(state, level, worldPosition), Block.UPDATE_ALL);
    }

    private void changed() {
        setChanged();
        // On the client only the dirty mark happens; invalidation runs only on the server.
        if (level != null && !level.isClientSide()) NetworkManager.invalidateAt(level, worldPosition);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        HolderLookup.Provider registries = NbtBridge.registries(this);
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        var filterTag = new CompoundTag();
        NbtBridge.saveAllItems(filterTag, filter.getItems(), registries);
        tag.put("filter", filterTag);
        tag.putBoolean("blocklist", blocklist);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider registries = input.lookup();
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        // Cleared first so that slots missing from the tag end up empty instead of keeping old
        // items.
        filter.clearContent();
        NbtBridge.loadAllItems(tag.getCompoundOrEmpty("filter"), filter.getItems(), registries);
        // A tag without the key loads in allowlist mode.
        blocklist = tag.getBooleanOr("blocklist", false);
    }

    @Override
    public Component getDisplayName() {
        // Uses the block's own name as the menu title.
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SwitchCableMenu(id, inv, this);
    }
}
