package dev.nexus.blockentity;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.bus.UpgradeSlots;
import dev.nexus.core.crafting.JobRef;
import dev.nexus.core.crafting.PatternDetails;
import dev.nexus.core.crafting.PatternInventoryHost;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.menu.AssemblerMenu;
import dev.nexus.registry.NexusBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The Assembler: accepts encoded CRAFTING patterns, crafts the pattern's 3x3 grid after a short
 * delay (reusing vanilla {@link CraftingRecipe#assemble} and returning its remainders), and
 * delivers the result to the job or, failing that, to the network.
 */
public final class AssemblerBlockEntity extends NetworkNodeBlockEntity
        implements PatternInventoryHost, ServerTicking, MenuProvider, DropsContents {
    /** Number of pattern slots. */
    public static final int PATTERN_SLOTS = 9;

    /** Base game ticks per craft, before speed cards. */
    public static final int CRAFT_TICKS = 4;

    /** Encoded crafting patterns; changing a slot notifies the network. */
    private final PatternSlots patterns = new PatternSlots(PATTERN_SLOTS, false, () -> {
        // A slot change tells the network its set of patterns changed.
        setChanged();
        notifyPatternsChanged();
    });

    /** Speed cards shorten the craft interval. */
    private final UpgradeSlots upgrades = new UpgradeSlots(this::setChanged);

    /** The assembled grid — filled by {@link #pushPattern}, crafted once complete. */
    private final NonNullList<ItemStack> grid = NonNullList.withSize(9, ItemStack.EMPTY);

    /** The finished stack (or uncraftable inputs + remainders) waiting for delivery. */
    private final List<ItemStack> pending = new ArrayList<>();

    /** The crafting job occupying this assembler (none when idle). */
    @Nullable
    private JobRef job;

    /** Game ticks of the current craft, counted while the grid holds items. */
    private int progress;

    public AssemblerBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.ASSEMBLER.get(), pos, state);
    }

    @Override
    public PatternSlots patterns() {
        return patterns;
    }

    @Override
    public BlockPos hostPos() {
        return worldPosition;
    }

    @Override
    public Component hostLabel() {
        return Component.translatable("block.nexus_systems.assembler");
    }

    @Override
    public net.minecraft.world.item.ItemStack hostIcon() {
        return new net.minecraft.world.item.ItemStack(getBlockState().getBlock());
    }

    @Override
    public boolean acceptsProcessing() {
        return false; // crafting patterns only
    }

    /** Ticks of the current craft for the menu, 0 while the grid is empty. */
    public int progress() {
        // Reports 0 while idle, even if a stale count is held.
        return gridEmpty() ? 0 : progress;
    }

    public UpgradeSlots upgrades() {
        return upgrades;
    }

    /** Ticks per craft after speed cards — each card takes one tick off, floored at 1. */
    public int craftTicks() {
        // Example: 4 base ticks with 2 speed cards gives 2 ticks; 5 or more cards give 1.
        return Math.max(1, CRAFT_TICKS - upgrades.speedCards());
    }

    private boolean gridEmpty() {
        for (var s : grid) if (!s.isEmpty()) return false;
        return true;
    }

    // --- Pattern host ---

    @Override
    public List<PatternDetails> getPatterns() {
        return level == null ? List.of() : patterns.decoded(level);
    }

    @Override
    public boolean isBusy() {
        // One job at a time: busy until both the grid and the undelivered output are empty.
        return !gridEmpty() || !pending.isEmpty();
    }

    @Override
    public boolean pushPattern(PatternDetails pattern, JobRef ref) {
        // Only crafting patterns still present in this assembler's pattern slots are accepted, and
        // never while a job is in progress.
        if (isBusy() || !pattern.isCrafting() || !getPatterns().contains(pattern.origin())) return false;
        List<ItemStack> stacks = pattern.gridStacks();
        // The pattern supplies exactly 9 stacks, one per grid cell in 3x3 order.
        for (int i = 0; i < 9; i++) grid.set(i, stacks.get(i));
        job = ref;
        progress = 0;
        setChanged();
        return true;
    }

    @Override
    public void serverTick() {
        // Output waiting for delivery blocks the next craft; each tick retries delivery.
        if (!pending.isEmpty()) {
            deliver();
            return;
        }
        // Progress only counts while the grid holds items. With 4 craft ticks, the craft happens
        // on the 4th tick after the push.
        if (gridEmpty() || ++progress < craftTicks()) return;
        // Craft: vanilla recipe matching (assemble + remainders) on the loaded grid.
        List<ItemStack> inputs = new ArrayList<>(grid);
        Optional<RecipeHolder<CraftingRecipe>> recipe = PatternDetails.findRecipe(level, inputs);
        if (recipe.isPresent()) {
            // The grid is matched as 3x3 in the same cell order it was filled in.
            CraftingInput input = CraftingInput.of(3, 3, inputs);
            pending.add(recipe.get().value().assemble(input));
            for (ItemStack remainder : recipe.get().value().getRemainingItems(input)) {
                if (!remainder.isEmpty()) pending.add(remainder); // bucket/bottle/etc returns
            }
        } else {
            // When no recipe matches, the inputs go out unchanged, so no items are lost.
            for (ItemStack s : inputs) if (!s.isEmpty()) pending.add(s); // unchanged fallback
        }
        for (int i = 0; i < 9; i++) grid.set(i, ItemStack.EMPTY);
        progress = 0;
        setChanged();
        // Delivers on the same tick as the craft.
        deliver();
    }

    /** Hand the pending stacks to the job; whatever is left goes into network storage. */
    private void deliver() {
        if (job != null) {
            switch (CraftingProcessorBlockEntity.deliverCraft(level, job, pending)) {
                case ACCEPTED -> {
                    pending.clear();
                    job = null;
                }
                // With no job left to take the items, they go to network storage below.
                case JOB_GONE -> job = null; // crafted with nowhere to go: back to the network below
                // Keeps the output and the job, so the same job is retried next tick.
                case UNREACHABLE -> { return; } // keep output, retry next tick
            }
        }
        if (pending.isEmpty()) {
            setChanged();
            return;
        }
        Network network = getNetwork();
        // With no network, the output stays pending and is retried on every tick.
        if (network == null) return;
        // Walks backwards so removing an entry does not shift entries still to visit.
        for (int i = pending.size() - 1; i >= 0; i--) {
            ItemStack s = pending.get(i);
            long inserted = network.storage().insert(ItemKey.of(s), s.getCount(), false);
            // Partial inserts leave the rest pending. Example: 40 of 64 inserted leaves 24.
            s.shrink((int) inserted);
            if (s.isEmpty()) pending.remove(i);
        }
        setChanged();
    }

    // --- persistence ---

    @Override
    protected void saveAdditional(ValueOutput output) {
        HolderLookup.Provider registries = NbtBridge.registries(this);
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        tag.put("patterns", NbtBridge.save(patterns, registries));
        CompoundTag g = new CompoundTag();
        NbtBridge.saveAllItems(g, grid, registries);
        tag.put("grid", g);
        ListTag p = new ListTag();
        for (ItemStack s : pending) {
            if (!s.isEmpty()) p.add(NbtBridge.saveStack(s, registries));
        }
        tag.put("pending", p);
        if (job != null) tag.put("job", job.save());
        tag.putInt("progress", progress);
        tag.put("upgrades", NbtBridge.save(upgrades, registries));
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        HolderLookup.Provider registries = input.lookup();
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        NbtBridge.load(patterns, registries, tag.getCompoundOrEmpty("patterns"));
        // The grid is emptied first so a load never keeps stacks from before it.
        for (int i = 0; i < 9; i++) grid.set(i, ItemStack.EMPTY);
        NbtBridge.loadAllItems(tag.getCompoundOrEmpty("grid"), grid, registries);
        pending.clear();
        for (Tag t : tag.getListOrEmpty("pending")) {
            ItemStack s = NbtBridge.parseStack(registries, t);
            if (!s.isEmpty()) pending.add(s);
        }
        // A missing job entry leaves the assembler unassigned.
        job = tag.contains("job") ? JobRef.load(tag.getCompoundOrEmpty("job")) : null;
        progress = tag.getIntOr("progress", 0);
        if (tag.contains("upgrades")) {
            NbtBridge.load(upgrades, registries, tag.getCompoundOrEmpty("upgrades"));
        }
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < patterns.getSlots(); i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), patterns.getStackInSlot(i));
        }
        for (ItemStack s : grid) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
        }
        for (ItemStack s : pending) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
        }
        for (int i = 0; i < upgrades.getSlots(); i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), upgrades.getStackInSlot(i));
        }
        // grid + pending have been dropped: clear them
        grid.replaceAll(s -> net.minecraft.world.item.ItemStack.EMPTY);
        pending.clear();
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.nexus_systems.assembler");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new AssemblerMenu(id, inv, this);
    }
}
