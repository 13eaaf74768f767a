package dev.nexus.core.crafting;

import dev.nexus.blockentity.PatternSlots;
import dev.nexus.core.NbtBridge;
import dev.nexus.core.Recipes;
import dev.nexus.core.chemical.ChemicalAccess;
import dev.nexus.core.chemical.ChemicalBridge;
import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.grid.Network;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.storage.KeyCounter;
import dev.nexus.core.transfer.Caps;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.machine.MachineBlockEntity;
import dev.nexus.machine.MachineKind;
import dev.nexus.machine.MachineRecipe;

import it.unimi.dsi.fastutil.objects.Object2LongMap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlastFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SmokerBlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jetbrains.annotations.Nullable;

/**
 * The logic of a pattern host facing a machine: it pushes pattern inputs into the machine, pulls
 * the results back into the network and, in auto mode, offers the machine's recipes as patterns.
 */
public final class MachineFeederLogic implements PatternInventoryHost {

    /**
     * The block hosting the logic. {@link #markDirty()} and {@link #patternsChanged()} are
     * forwarded to it.
     */
    public interface Host {
        /** The host's level, or null. */
        @Nullable
        Level level();

        BlockPos pos();

        /**
         * The direction from the host to the machine; the machine sits one block that way.
         */
        Direction facing();

        /** The network the host is on, or null. */
        @Nullable
        Network network();

        void markDirty();

        void patternsChanged();

        /**
         * Capability caches stay valid only while this is false.
         */
        boolean isRemoved();

        /** The host's own icon, shown when no machine is faced. */
        ItemStack icon();
    }

    /** How a host that can hold a feeder presents it, whatever its concrete type. */
    public interface Holder {
        MachineFeederLogic feeder();
    }

    private final Host host;

    public static final int PATTERN_SLOTS = 9;

    /** Ticks between result pulls and refuels. */
    private static final int ADAPTER_INTERVAL = 10;
    /** Fuels tried in order when topping up a furnace. */
    private static final Item[] FUELS = {
            Items.COAL, Items.CHARCOAL, Items.COAL_BLOCK, Items.BLAZE_ROD, Items.DRIED_KELP_BLOCK
    };

    /** The manually inserted patterns. */
    private final PatternSlots patterns;

    /** Input items a push could not place yet, retried each tick. */
    private final List<ItemStack> sendBuffer = new ArrayList<>();

    /**
     * Portion inputs waiting to be poured into the machine's tanks, counted so an overfull
     * amount survives until the tanks have room.
     */
    private final KeyCounter portionBuffer = new KeyCounter();
    /** The machine's chemical tanks, looked up lazily for the current machine position. */
    @Nullable
    private Supplier<ChemicalAccess> chemicalTarget;

    /**
     * The position chemicalTarget was built for.
     */
    @Nullable
    private BlockPos chemicalTargetPos;

    /**
     * Ticks left before the next pour of buffered portions.
     */
    private int portionCooldown;

    /**
     * One capability cache per machine side.
     */
    private final Map<Direction, BlockCapabilityCache<ResourceHandler<ItemResource>, @Nullable Direction>> sides = new EnumMap<>(Direction.class);
    /** Whether the machine's recipes are offered as patterns. */
    private boolean autoMode = true;
    /** Blocking: hold the next job until the machine's inputs have drained. */
    private boolean blocking;
    /** The machine side the last whole batch was pushed into. */
    @Nullable
    private Direction pushSide;

    /**
     * The game tick of the last busy scan.
     */
    private long busyCheckedAt = Long.MIN_VALUE;
    private boolean busyCache;

    /**
     * Ticks left before the next result pull and refuel.
     */
    private int adapterCooldown;

    /**
     * The block the auto-patterns were derived for; null forces a rebuild.
     */
    @Nullable
    private Block autoPatternsFor;
    /** The cooking type the patterns were derived against. */
    @Nullable
    private RecipeType<?> autoPatternsType;
    /** The machine's recipes as patterns, cached for {@link #autoPatternsFor}. */
    private List<PatternDetails> autoPatterns = List.of();
    /** Ids of the auto-patterns the user turned off, persisted. */
    private final Set<String> disabledAuto = new HashSet<>();
    /** An insert-only handler that hands inserted items to the network as crafting returns. */
    private final IItemHandler returnHandler = new IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return ItemStack.EMPTY;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 64;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return true;
        }

        /**
         * Whatever the network's crafting does not accept is handed back.
         */
        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            Network network = host.network();

            if (network == null) {
                return stack;
            }
            long accepted = network.crafting().acceptReturn(ItemKey.of(stack), stack.getCount(), simulate);
            // Here accepted is below the stack count, so the int cast cannot overflow and the
            // remainder is positive.
            return accepted >= stack.getCount() ? ItemStack.EMPTY
                    : stack.copyWithCount(stack.getCount() - (int) accepted);
        }
    };
    /**
     * The cache of the machine's unsided item handler.
     */
    @Nullable
    private BlockCapabilityCache<ResourceHandler<ItemResource>, @Nullable Direction> unsided;

    public MachineFeederLogic(Host host) {
        this.host = host;
        // Every pattern slot change marks the host dirty and tells it its patterns changed.
        patterns = new PatternSlots(PATTERN_SLOTS, true, () -> {
            host.markDirty();
            host.patternsChanged();
        });
    }

    /**
     * The manually inserted pattern slots.
     */
    @Override
    public PatternSlots patterns() {
        return patterns;
    }

    @Override
    public BlockPos hostPos() {
        return host.pos();
    }

    @Override
    public boolean acceptsProcessing() {
        return true;
    }

    @Override
    public ItemStack hostIcon() {
        // A block with no item form, such as air, gives an empty stack, so the host's own icon is
        // shown.
        ItemStack machine =
                host.level() == null ? ItemStack.EMPTY : new ItemStack(host.level().getBlockState(machinePos()).getBlock());
        return machine.isEmpty() ? host.icon() : machine;
    }

    @Override
    public Component hostLabel() {
        return Component.translatable("nexus_systems.gui.provider.label", machineName());
    }

    /** The handler that accepts crafting results sent back to this host. */
    public IItemHandler returnHandler() {
        return returnHandler;
    }

    public boolean autoMode() {
        return autoMode;
    }

    public boolean blocking() {
        return blocking;
    }

    public void toggleBlocking() {
        blocking = !blocking;
        // The busy cache is reset so the toggle takes effect in the current tick.
        busyCheckedAt = Long.MIN_VALUE;
        host.markDirty();
    }

    public void toggleAutoMode() {
        autoMode = !autoMode;
        host.markDirty();
        host.patternsChanged();
    }

    private Direction facing() {
        return host.facing();
    }

    private BlockPos machinePos() {
        return host.pos().relative(facing());
    }

    /**
     * The machine we are facing, or null if unloaded.
     */
    @Nullable
    private BlockEntity machineEntity() {

        // An unloaded position yields null without loading the chunk.
        return host.level() != null && host.level().isLoaded(machinePos()) ? host.level().getBlockEntity(machinePos())
                : null;
    }

    /** The machine's item handler on the given side, through a cache per side. */
    @Nullable
    private IItemHandler machineSide(Direction side) {
        if (host.level() instanceof ServerLevel server) {
            BlockPos pos = machinePos();

            BlockCapabilityCache<ResourceHandler<ItemResource>, Direction> cache = sides.get(side);

            if (cache == null || !cache.pos().equals(pos)) {
                // A cache is rebuilt when the machine position changes. It stays valid while the
                // host is not removed, and its invalidation drops the auto-patterns.
                cache = BlockCapabilityCache.create(Capabilities.Item.BLOCK, server, pos, side, () -> !host.isRemoved(), this::onMachineChanged);
                sides.put(side, cache);
            }

            return Caps.items(cache.getCapability());
        }

        return null;
    }

    /**
     * The machine's item handler without a side.
     */
    @Nullable
    private IItemHandler machineUnsided() {
        if (host.level() instanceof ServerLevel server) {
            BlockPos pos = machinePos();
            if (unsided == null || !unsided.pos().equals(pos))
                unsided = BlockCapabilityCache.create(Capabilities.Item.BLOCK, server, pos, null, () -> !host.isRemoved(), this::onMachineChanged);
            return Caps.items(unsided.getCapability());
        }
        return null;
    }

    /**
     * Drops the cached auto-patterns when the machine changes.
     */
    private void onMachineChanged() {
        autoPatternsFor = null;
        host.patternsChanged();
    }

    /**
     * Whether the machine we face is a vanilla furnace.
     */
    private boolean isFurnace() {
        return machineEntity() instanceof AbstractFurnaceBlockEntity;
    }

    /**
     * Whether the machine we face is a modded one with a known cooking recipe type, handled like
     * a furnace.
     */
    private boolean isModdedFurnace() {
        return !isFurnace() && ModdedFurnaces.recipeType(machineEntity()) != null;
    }

    /**
     * The side leftover inputs go into when no side takes them: the top of a furnace, the chosen
     * push side, or the side facing us.
     */
    @Nullable
    private IItemHandler inputHandler() {
        if (isFurnace()) {
            // A furnace's top leads to its input slot.
            return machineSide(Direction.UP);
        }
        // A modded furnace is fed from above unless a push side was chosen.
        if (pushSide == null && isModdedFurnace()) {
            return machineSide(Direction.UP);
        }
        return machineSide(pushSide != null ? pushSide : facing().getOpposite());
    }

    /**
     * A side that takes the whole batch, probed by simulated inserts; the side found becomes the
     * push side.
     */
    @Nullable
    private IItemHandler findInputHandler(List<ItemStack> stacks) {
        List<Direction> order = new ArrayList<>();

        /*
         * Vanilla furnaces are only tried from above; other machines try the top if they are
         * modded furnaces, then the side facing us, then every other side.
         */
        if (isFurnace()) {
            order.add(Direction.UP);
        } else {
            if (isModdedFurnace()) {
                order.add(Direction.UP);
            }

            // Skips the side facing us when it is already in the list, which happens when that
            // side is the top.
            if (!order.contains(facing().getOpposite())) {
                order.add(facing().getOpposite());
            }

            for (Direction d : Direction.values()) {
                if (!order.contains(d)) {
                    order.add(d);
                }
            }
        }

        for (Direction side : order) {

            IItemHandler handler = machineSide(side);

            if (handler == null) {
                continue;
            }

            boolean fits = true;

            for (ItemStack s : stacks) {
                if (!takes(side, handler, s)) {
                    fits = false;
                    break;
                }
            }

            if (fits) {
                // Side effect: the chosen side becomes the push side used by later leftover
                // retries and by inputHandler.
                pushSide = side;
                return handler;
            }
        }

        return null;
    }

    public boolean hasMachine() {
        // Any of a furnace, a side facing us, an unsided handler, or tanks counts as a machine.
        return isFurnace() || machineSide(facing().getOpposite()) != null || machineUnsided() != null || hasTanks();
    }

    private boolean hasTanks() {
        if (host.level() instanceof ServerLevel server) {
            for (Direction d : Direction.values()) {
                if (Caps.fluids(server, machinePos(), d) != null) {
                    return true;
                }
            }
            // Chemical tanks are consulted only when no side exposes fluid.
            return chemicalAccess() != null;
        }
        return false;
    }

    // Whether an input of any pattern is still inside the machine, checked once per game tick.
    private boolean machineStillWorking() {

        long now = host.level().getGameTime();

        // At most one inventory scan per game tick. Anything that makes the cached answer stale
        // resets busyCheckedAt to Long.MIN_VALUE, which no game time equals.
        if (busyCheckedAt == now) {
            return busyCache;
        }

        busyCheckedAt = now;

        Set<ItemKey> inputs = new HashSet<>();

        for (PatternDetails p : getPatterns()) {
            for (PatternDetails.Amount a : p.inputs()) {
                inputs.add(a.key());
            }
        }

        // Several sides can return the same handler instance; identity tracking scans each one
        // once.
        Set<IItemHandler> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

        for (Direction d : Direction.values()) {

            IItemHandler h = machineSide(d);

            if (h == null || !seen.add(h)) {
                continue;
            }

            for (int i = 0; i < h.getSlots(); i++) {

                ItemStack s = h.getStackInSlot(i);

                if (!s.isEmpty() && inputs.contains(ItemKey.of(s))) {
                    busyCache = true;
                    return true;
                }
            }
        }

        busyCache = false;
        return false;
    }

    /**
     * The block we face.
     */
    public Block machineBlock() {
        return host.level() == null ? Blocks.AIR : host.level().getBlockState(machinePos()).getBlock();
    }

    /**
     * The name of the block we face.
     */
    public Component machineName() {
        return host.level() == null ? Component.empty() : host.level().getBlockState(machinePos()).getBlock().getName();
    }

    /**
     * The concrete cooking recipe type of the machine we face, or null.
     */
    @Nullable
    private static RecipeType<? extends AbstractCookingRecipe> recipeTypeOf(@Nullable BlockEntity be) {
        if (be instanceof BlastFurnaceBlockEntity)
            return RecipeType.BLASTING;
        if (be instanceof SmokerBlockEntity)
            return RecipeType.SMOKING;
        if (be instanceof AbstractFurnaceBlockEntity)
            return RecipeType.SMELTING;
        return ModdedFurnaces.recipeType(be);
    }

    /**
     * The machine's recipes as patterns: a furnace offers the cooking recipes of its type, a
     * Nexus machine its own recipe type, and a Mekanism block its known list. Cached until the
     * block or its cooking type changes.
     */
    private List<PatternDetails> autoPatterns() {
        if (!autoMode || host.level() == null) {
            return List.of();
        }

        // Sets up the side cache, whose invalidation drops these patterns when the machine changes.
        machineSide(facing().getOpposite());

        Block block = host.level().getBlockState(machinePos()).getBlock();

        RecipeType<? extends AbstractCookingRecipe> cooking = recipeTypeOf(machineEntity());

        // Compares by identity; an unchanged block and cooking type reuse the cached list.
        if (block == autoPatternsFor && cooking == autoPatternsType) {
            return autoPatterns;
        }

        autoPatternsFor = block;
        autoPatternsType = cooking;
        // Cleared before deriving, so every early return below leaves an empty or freshly built
        // list.
        autoPatterns = List.of();

        if (machineEntity() instanceof MachineBlockEntity nexusMachine) {
            autoPatterns = decodeAll(nexusMachinePatterns(host.level(), nexusMachine.kind()));
            return autoPatterns;
        }

        RecipeType<? extends AbstractCookingRecipe> type = cooking;

        if (type == null) {
            // Without a cooking type, only Mekanism machines get patterns.
            if (ModList.get().isLoaded("mekanism")) {
                autoPatterns = decodeAll(MekanismPatterns.forMachine(host.level(), block));
            }
            return autoPatterns;
        }

        List<PatternDetails> list = new ArrayList<>();

        for (RecipeHolder<? extends AbstractCookingRecipe> holder : Recipes.byType(host.level(), type)) {

            Ingredient ingredient = holder.value().input();

            for (ItemStack input : Recipes.stacks(ingredient)) {

                if (input.isEmpty()) {
                    continue;
                }

                // Each ingredient stack is evaluated on its own; stacks that give no result are
                // skipped.
                ItemStack result = holder.value().assemble(new SingleRecipeInput(input));

                if (result.isEmpty()) {
                    continue;
                }

                // One input item in, the assembled result with its count out.
                EncodedPattern p = new EncodedPattern(
                        true, List.of(new EncodedPattern.Entry(0, ItemKey.of(input), 1)),
                        List.of(new EncodedPattern.Entry(0, ItemKey.of(result), result.getCount())));

                PatternDetails d = PatternDetails.decode(p, host.level());

                // Duplicates are detected through PatternDetails equality.
                if (d != null && !list.contains(d)) {
                    list.add(d);
                }
            }
        }

        // Stored as an immutable copy, so callers cannot alter the cache.
        autoPatterns = List.copyOf(list);
        return autoPatterns;
    }

    /**
     * A stable id of an auto-pattern, built from its inputs and outputs.
     */
    public static String autoId(PatternDetails d) {
        // Inputs and outputs appear in order as key*amount, separated by '>'. For example, inputs
        // A×2 and B×1 with output C×1 give "A*2,B*1,>C*1,".
        StringBuilder b = new StringBuilder();
        for (PatternDetails.Amount a : d.inputs()) {
            b.append(a.key().registryName()).append('*').append(a.amount()).append(',');
        }
        b.append('>');
        for (PatternDetails.Amount a : d.outputs()) {
            b.append(a.key().registryName()).append('*').append(a.amount()).append(',');
        }
        return b.toString();
    }

    /** Every auto-pattern, enabled or not. */
    public List<PatternDetails> allAutoPatterns() {
        return autoPatterns();
    }

    public boolean isAutoEnabled(PatternDetails d) {
        // Patterns are enabled by default; only ids in the set are off.
        return !disabledAuto.contains(autoId(d));
    }

    /** Set the given auto-patterns enabled or disabled, ignoring unknown ids; markDirty once. */
    public void setAutoEnabled(java.util.Collection<String> ids, boolean enabled) {

        // Only ids of the current machine's auto-patterns are changed. Ids stored for other
        // machines stay in the set.
        Set<String> known = new HashSet<>();

        for (PatternDetails d : autoPatterns())
            known.add(autoId(d));
        boolean changed = false;
        for (String id : ids) {
            if (!known.contains(id)) continue;

            // changed is true only when the set actually changed, so a no-op call marks nothing
            // dirty.
            changed |= enabled ? disabledAuto.remove(id) : disabledAuto.add(id);
        }
        if (!changed)
            return;
        host.markDirty();
        host.patternsChanged();
    }

    /** How many auto-patterns there are, enabled or not. */
    public int autoPatternCount() {
        return allAutoPatterns().size();
    }

    /**
     * How many auto-patterns are enabled.
     */
    public int enabledAutoCount() {
        int n = 0;
        for (PatternDetails d : autoPatterns())
            if (isAutoEnabled(d)) n++;
        return n;
    }

    /**
     * Decode encoded patterns, skipping the undecodable and duplicates.
     */
    private List<PatternDetails> decodeAll(List<EncodedPattern> encoded) {

        List<PatternDetails> list = new ArrayList<>();

        for (EncodedPattern p : encoded) {

            PatternDetails d = PatternDetails.decode(p, host.level());

            if (d != null && !list.contains(d)) {
                list.add(d);
            }
        }

        return List.copyOf(list);
    }

    /**
     * A Nexus machine's recipes as patterns: up to four options per input and at most eight
     * combinations per input step.
     */
    private static List<EncodedPattern> nexusMachinePatterns(Level level, MachineKind kind) {

        List<EncodedPattern> out = new ArrayList<>();

        for (RecipeHolder<MachineRecipe> holder : Recipes.byType(level, kind.recipeType())) {

            MachineRecipe recipe = holder.value();

            if (recipe.result().isEmpty()) {
                continue;
            }

            List<List<EncodedPattern.Entry>> combos = new ArrayList<>();

            combos.add(new ArrayList<>());

            for (MachineRecipe.Input input : recipe.inputs()) {

                ItemStack[] options = Recipes.stacks(input.ingredient()).toArray(ItemStack[]::new);

                // An input no stack can satisfy discards every combination, so the recipe yields
                // no pattern at all.
                if (options.length == 0) {
                    combos.clear();
                    break;
                }

                List<List<EncodedPattern.Entry>> next = new ArrayList<>();

                for (List<EncodedPattern.Entry> combo : combos) {

                    // Each input keeps at most its first four options, and the next list stops
                    // growing at eight combinations. For example, inputs A with five options and B
                    // with three give four combinations after A; for B, the first two combinations
                    // add three each and the third adds two before the cap, so eight in all.
                    for (int o = 0; o < Math.min(4, options.length) && next.size() < 8; o++) {

                        List<EncodedPattern.Entry> grown = new ArrayList<>(combo);

                        // The entry index is the combination's current length, so each input keeps
                        // its position in the recipe.
                        grown.add(new EncodedPattern.Entry(grown.size(), ItemKey.of(options[o]), input.count()));

                        next.add(grown);
                    }
                }

                combos = next;
            }

            for (List<EncodedPattern.Entry> in : combos) {

                out.add(new EncodedPattern(
                        true, in, List.of(new EncodedPattern.Entry(
                        0, ItemKey.of(recipe.result()), recipe.result().getCount()))));
            }
        }

        return out;
    }

    /**
     * The Mekanism patterns, kept in a nested class that is only used when Mekanism is loaded.
     */
    private static final class MekanismPatterns {
        static List<EncodedPattern> forMachine(Level level, Block block) {
            return dev.nexus.integration.mekanism.MekanismMachines.patterns(level, block);
        }

        static List<dev.nexus.core.chemical.ChemicalKey> chemicalsToKeep(Level level, Block block) {
            return dev.nexus.integration.mekanism.MekanismMachines.chemicalsToKeep(level, block);
        }

        static List<ItemStack> itemsMaking(Level level, dev.nexus.core.chemical.ChemicalKey key) {
            return dev.nexus.integration.mekanism.MekanismMachines.itemsMaking(level, key);
        }
    }

    @Override
    public List<PatternDetails> getPatterns() {
        if (host.level() == null)
            return List.of();
        List<PatternDetails> manual = patterns.decoded(host.level());
        List<PatternDetails> auto = autoPatterns();
        // With no auto-patterns, the manual list is returned as it is.
        if (auto.isEmpty())
            return manual;
        List<PatternDetails> all = new ArrayList<>(manual);
        // Manual patterns come first; auto-patterns are appended unless they duplicate one or are
        // disabled.
        for (PatternDetails d : auto)
            if (!all.contains(d) && isAutoEnabled(d)) all.add(d);
        return all;
    }

    @Override
    public boolean isBusy() {
        // One job at a time: unclaimed residue blocks the next push, and with blocking on
        // the next job waits until the machine has consumed its inputs. A host with no
        // machine is in no state to receive a job.
        return !sendBuffer.isEmpty()
                || !portionBuffer.isEmpty()
                || !hasMachine()
                || blocking && machineStillWorking();
    }

    /**
     * The order tanks are probed in: the side facing us first, then the rest.
     */
    private List<Direction> faceOrder() {
        List<Direction> order = new ArrayList<>();
        order.add(facing().getOpposite());
        for (Direction d : Direction.values()) {
            if (!order.contains(d)) {
                order.add(d);
            }
        }
        return order;
    }

    /**
     * The machine's chemical tanks, seen from the side facing us.
     */
    @Nullable
    private ChemicalAccess chemicalAccess() {
        if (host.level() instanceof ServerLevel server) {
            BlockPos pos = machinePos();
            if (chemicalTarget == null || !pos.equals(chemicalTargetPos)) {
                // Rebuilt only when the machine position changes; the side is fixed to the one
                // facing us at creation.
                chemicalTarget =
                        ChemicalBridge.block(server, pos, facing().getOpposite(), () -> !host.isRemoved(), () -> {
                        });
                chemicalTargetPos = pos;
            }
            return chemicalTarget.get();
        }
        return null;
    }

    /**
     * Pour fluid or chemical portions into the machine's tanks. Returns the accepted amount.
     */
    private long pour(ItemKey portion, long amount, boolean simulate) {
        // A non-positive amount, or a level that is not a server level, pours nothing.
        if (amount <= 0 || !(host.level() instanceof ServerLevel server)) {
            return 0;
        }
        FluidKey fluid = VirtualKeys.fluidOf(portion);
        if (fluid != null) {
            long left = amount;
            for (Direction d : faceOrder()) {
                IFluidHandler tank = Caps.fluids(server, machinePos(), d);
                if (tank == null) {
                    continue;
                }
                // The requested amount is clamped to int because fluid stacks hold an int amount.
                // A simulated pour stops at the first tank found, so it reports that tank alone.
                left -= tank.fill(
                        fluid.toStack((int) Math.min(left, Integer.MAX_VALUE)),
                        simulate ? IFluidHandler.FluidAction.SIMULATE : IFluidHandler.FluidAction.EXECUTE);
                if (left <= 0 || simulate) {
                    break;
                }
            }
            return amount - left;
        }
        ChemicalKey chemical = VirtualKeys.chemicalOf(portion);
        ChemicalAccess access = chemical == null ? null : chemicalAccess();
        return access == null ? 0 : access.insert(chemical, amount, simulate);
    }

    /**
     * Take fluid or chemical portions back out of the machine's tanks, returning the drained
     * amount.
     */
    private long drain(ItemKey portion, long amount) {
        if (amount <= 0 || !(host.level() instanceof ServerLevel server)) {
            return 0;
        }
        FluidKey fluid = VirtualKeys.fluidOf(portion);
        if (fluid != null) {
            long got = 0;
            for (Direction d : faceOrder()) {
                IFluidHandler tank = Caps.fluids(server, machinePos(), d);
                if (tank == null) {
                    continue;
                }
                FluidStack out = tank.drain(
                        fluid.toStack((int) Math.min(amount - got, Integer.MAX_VALUE)), IFluidHandler.FluidAction.EXECUTE);
                // Only drained fluid of the requested kind counts toward the amount got.
                if (fluid.matches(out)) {
                    got += out.getAmount();
                }
                if (got >= amount) {
                    break;
                }
            }
            return got;
        }
        ChemicalKey chemical = VirtualKeys.chemicalOf(portion);
        ChemicalAccess access = chemical == null ? null : chemicalAccess();
        return access == null ? 0 : access.extract(chemical, amount, false);
    }

    /**
     * Drain the fluid and chemical outputs the network awaits from the machine's tanks; what the
     * network does not accept is poured back.
     */
    private void pullPortions(Network network) {
        Set<ItemKey> outputs = new HashSet<>();
        for (PatternDetails p : getPatterns()) {
            for (PatternDetails.Amount out : p.outputs()) {
                // Only virtual keys, meaning fluid and chemical portions, are drained here; items
                // are pulled by pullResults.
                if (VirtualKeys.isVirtual(out.key())) {
                    outputs.add(out.key());
                }
            }
        }
        for (ItemKey key : outputs) {
            long awaited = network.crafting().awaitedAmount(key);
            // Outputs crafting is not waiting for stay in the machine.
            if (awaited <= 0) {
                continue;
            }
            long got = drain(key, awaited);
            if (got <= 0) {
                continue;
            }
            // A drained amount crafting does not take is poured back into the tanks, not kept or
            // voided.
            long accepted = network.crafting().acceptReturn(key, got, false);
            if (accepted < got) {
                pour(key, got - accepted, false);
            }
        }
    }

    @Override
    public boolean pushPattern(PatternDetails pattern, JobRef job) {
        // A busy or machine-less host refuses the push and the crafting service tries the
        // next provider.
        if (isBusy() || pattern.isCrafting() || !getPatterns().contains(pattern)) {
            return false;
        }

        // Items that do not fit right now wait in the send buffer and are retried each tick.
        List<ItemStack> stacks = pattern.inputStacks();

        IItemHandler handler = findInputHandler(stacks);

        List<IItemHandler> targets = new ArrayList<>();

        if (handler != null) {
            // One side takes the whole batch.
            for (int i = 0; i < stacks.size(); i++) {
                targets.add(handler);
            }
        } else {
            for (ItemStack s : stacks) {

                IItemHandler side = sideAccepting(s);

                if (side == null) {
                    return false;
                }

                targets.add(side);
            }
        }
        // Portions are poured only once every item has a side, so a refused push leaves nothing behind.
        for (PatternDetails.Amount portion : pattern.portionInputs()) {
            // Whatever does not fit the tanks right now waits in the portion buffer.
            long in = pour(portion.key(), portion.amount(), false);

            if (in < portion.amount()) {
                portionBuffer.add(portion.key(), portion.amount() - in);
            }
        }

        // A push changes the machine's contents, so the busy answer cached for this tick must be
        // recomputed.
        busyCheckedAt = Long.MIN_VALUE;
        for (int i = 0; i < stacks.size(); i++) {
            // Whatever a target cannot take now goes to the send buffer, which keeps the host busy
            // until it drains.
            ItemStack rest = ItemHandlerHelper.insertItemStacked(targets.get(i), stacks.get(i), false);
            if (!rest.isEmpty()) {
                sendBuffer.add(rest);
            }
        }
        host.markDirty();
        return true;
    }

    /**
     * The side a single input enters through: the furnace top or the side facing us, then every
     * other side, then the unsided handler, then Mekanism's working slots.
     */
    @Nullable
    private IItemHandler sideAccepting(ItemStack stack) {
        List<Direction> order = new ArrayList<>();
        // Furnaces, vanilla or modded, start from the top, where inputs go in; other machines
        // start from the side facing us.
        order.add(!isFurnace() && !isModdedFurnace() ? facing().getOpposite() : Direction.UP);
        if (!order.contains(facing().getOpposite()))
            order.add(facing().getOpposite());
        for (Direction d : Direction.values())
            if (!order.contains(d)) order.add(d);
        for (Direction side : order) {
            IItemHandler h = machineSide(side);
            if (h != null && takes(side, h, stack)) {
                return h;
            }
        }
        // The sided handlers reject: try the unsided one.
        IItemHandler any = machineUnsided();
        if (any != null && takes(null, any, stack)) {
            return any;
        }
        // Mekanism machines: insert straight into the machine's working slots.
        IItemHandler working = mekanism() ? MekanismSlotsRef.workingSlots(machineEntity()) : null;
        return working != null && ItemHandlerHelper.insertItemStacked(working, stack.copy(), true).isEmpty()
                ? working : null;
    }

    /**
     * Whether a side takes this whole stack, probed on a copy, without it landing in a Mekanism
     * energy slot.
     */
    private boolean takes(@Nullable Direction side, IItemHandler handler, ItemStack stack) {
        // The whole stack must fit. The probe runs on a copy so the caller's stack is never
        // touched.
        if (!ItemHandlerHelper.insertItemStacked(handler, stack.copy(), true).isEmpty()) {
            return false;
        }
        return !mekanism() || !MekanismSlotsRef.landsInEnergySlot(machineEntity(), side, stack);
    }

    private static boolean mekanism() {
        return ModList.get().isLoaded("mekanism");
    }

    /**
     * Mekanism's slot helpers, used only when Mekanism is loaded.
     */
    private static final class MekanismSlotsRef {
        static boolean landsInEnergySlot(@Nullable BlockEntity be, @Nullable Direction side, ItemStack stack) {
            return be != null && dev.nexus.integration.mekanism.MekanismSlots.landsInEnergySlot(be, side, stack);
        }

        @Nullable
        static IItemHandler workingSlots(@Nullable BlockEntity be) {
            return be == null ? null : dev.nexus.integration.mekanism.MekanismSlots.workingSlots(be);
        }
    }

    /**
     * Per-tick upkeep: every ten ticks pour buffered portions and pull awaited fluid and chemical
     * results, each tick retry buffered items, and in auto mode, every ten ticks, pull finished
     * outputs, refuel and keep chemicals stocked.
     */
    public void tick() {
        // The cooldown starts at zero, so the first tick pours at once; after that it runs every
        // ten ticks.
        if (--portionCooldown <= 0) {
            portionCooldown = 10;
            // Iterates over a copy of the keys because pouring removes entries from the buffer.
            for (ItemKey key : new ArrayList<>(portionBuffer.keys())) {
                long in = pour(key, portionBuffer.get(key), false);
                if (in > 0) {
                    portionBuffer.remove(key, in);
                    host.markDirty();
                }
            }
            // Pull the fluid and chemical results the network is waiting for.
            Network network = host.network();
            if (network != null) {
                pullPortions(network);
            }
        }

        if (!sendBuffer.isEmpty()) {

            // Walks backwards so removing an entry does not shift the ones still to visit.
            for (int i = sendBuffer.size() - 1; i >= 0; i--) {

                IItemHandler handler =
                // The retry steers like fresh pushes do: the piece's own taker first.
                sideAccepting(sendBuffer.get(i));

                // Fall back to the input side unless the item would land in a Mekanism energy
                // slot there.
                if (handler == null
                        && (!mekanism()
                                || !MekanismSlotsRef.landsInEnergySlot(
                                        machineEntity(),
                                        pushSide != null ? pushSide : facing().getOpposite(),
                                        sendBuffer.get(i)))) {
                    handler = inputHandler();
                }

                if (handler == null) {
                    continue;
                }

                ItemStack rest = ItemHandlerHelper.insertItemStacked(handler, sendBuffer.get(i), false);

                if (rest.isEmpty()) {
                    sendBuffer.remove(i);
                } else {
                    sendBuffer.set(i, rest);
                }
            }

            // Marks the host dirty on every tick the buffer holds items, so the saved buffer
            // follows each change.
            host.markDirty();
        }

        // The cooldown only counts down in auto mode. After a switch back to auto, the first tick
        // runs the adapter work at once.
        if (!autoMode || --adapterCooldown > 0) {
            return;
        }

        adapterCooldown = ADAPTER_INTERVAL;

        Network network = host.network();

        if (network == null) {
            return;
        }

        // The machine's cooking type can change without the block changing: re-derive the
        // patterns.
        if (autoPatternsFor != null && recipeTypeOf(machineEntity()) != autoPatternsType) {
            onMachineChanged();
        }

        pullResults(network);

        refuel(network);

        if (mekanism()) {
            keepChemicals(network);
        }
    }

    /**
     * The chemicals the machine we face consumes, cached per block.
     */
    private List<ChemicalKey> keptChemicals = List.of();
    /**
     * The block keptChemicals was looked up for.
     */
    @Nullable
    private Block keptChemicalsFor;

    /**
     * Below this amount in the machine, an item making the chemical is fed when the network has
     * none of it.
     */
    private static final long CHEMICAL_LOW = 200;
    /**
     * The most of a chemical offered to the machine per top-up.
     */
    private static final long CHEMICAL_TOP_UP = 1000;

    private void keepChemicals(Network network) {
        // The chemical list is looked up again only when the faced block changes.
        Block block = host.level().getBlockState(machinePos()).getBlock();
        if (block != keptChemicalsFor) {
            keptChemicalsFor = block;
            keptChemicals = MekanismPatterns.chemicalsToKeep(host.level(), block);
        }
        if (keptChemicals.isEmpty()) {
            return;
        }
        ChemicalAccess access = chemicalAccess();
        if (access == null) {
            return;
        }
        ChemicalCounter inside = new ChemicalCounter();
        access.collect(inside);
        for (ChemicalKey key : keptChemicals) {
            // A simulated insert measures room, up to CHEMICAL_TOP_UP, before anything leaves the
            // network.
            long room = access.insert(key, CHEMICAL_TOP_UP, true);
            if (room <= 0) {
                continue; // no room for it
            }
            long taken = network.chemicals().extract(key, room, false);
            if (taken > 0) {
                long in = access.insert(key, taken, false);
                if (in < taken) {
                    // Whatever the tanks refuse after the real insert goes back to the network.
                    network.chemicals().insert(key, taken - in, false);
                }
                continue;
            }
            // Reached only when the network had none to give. The level tested is the one read
            // before this top-up round.
            if (inside.get(key) < CHEMICAL_LOW) {
                // No stock in the network: feed an item that makes the chemical instead.
                feedChemicalItem(network, key);
            }
        }
    }

    /**
     * Feed the machine's working slots one of the network's items making the chemical.
     */
    private void feedChemicalItem(Network network, ChemicalKey key) {
        IItemHandler working = MekanismSlotsRef.workingSlots(machineEntity());
        if (working == null) {
            return;
        }
        for (ItemStack item : MekanismPatterns.itemsMaking(host.level(), key)) {
            ItemKey k = ItemKey.of(item);
            // Both the extract and the insert are simulated first, so a real extraction only
            // happens for an item that fits.
            if (network.storage().extract(k, 1, true) < 1
                    || !ItemHandlerHelper.insertItemStacked(working, item.copyWithCount(1), true).isEmpty()) {
                continue;
            }
            // The real extract can still come up short; the item is then skipped.
            if (network.storage().extract(k, 1, false) < 1) {
                continue;
            }
            ItemStack rest = ItemHandlerHelper.insertItemStacked(working, item.copyWithCount(1), false);
            if (!rest.isEmpty()) {
                // Return what did not fit.
                network.storage().insert(k, rest.getCount(), false);
            }
            // At most one item is fed per call.
            return;
        }
    }

    /**
     * Pull the machine's awaited outputs into the network; what is neither accepted nor put back
     * is dropped above the host.
     */
    private void pullResults(Network network) {
        // Every side's handler is read once.
        Set<IItemHandler> seen = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

        List<IItemHandler> handlers = new ArrayList<>();

        for (Direction face : Direction.values()) {
            handlers.add(machineSide(face));
        }

        // No sided handlers: read the unsided one.
        if (handlers.stream().allMatch(Objects::isNull)) {
            handlers.add(machineUnsided());
        }

        for (IItemHandler handler : handlers) {
            if (handler == null || !seen.add(handler)) {
                continue;
            }

            for (int slot = 0; slot < handler.getSlots(); slot++) {

                ItemStack there = handler.getStackInSlot(slot);

                if (!there.isEmpty()) {

                    ItemKey key = ItemKey.of(there);

                    long awaited = network.crafting().awaitedAmount(key);

                    if (awaited > 0) {

                        // Takes no more than the network awaits. The min with the slot count keeps
                        // the int cast in range.
                        ItemStack taken = handler.extractItem(slot, (int) Math.min(awaited, there.getCount()), false);

                        if (!taken.isEmpty()) {

                            // Accepting may fall short of what was taken, so the remainder has to
                            // be put somewhere.
                            long accepted = network.crafting().acceptReturn(key, taken.getCount(), false);

                            // The part crafting refused goes back into the slot's handler.
                            // Whatever that handler also refuses is dropped above the host rather
                            // than lost.
                            if (accepted < taken.getCount()) {

                                ItemStack rest = ItemHandlerHelper.insertItemStacked(
                                        handler, taken.copyWithCount(taken.getCount() - (int) accepted), false);

                                if (!rest.isEmpty()) {
                                    Containers.dropItemStack(
                                            host.level(), host.pos().getX(), host.pos().getY() + 1, host.pos().getZ(), rest);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Top up a furnace's fuel from the network while it has input and no fuel: a vanilla furnace
     * through its north side, a modded one through the first side that takes coal.
     */
    private void refuel(Network network) {
        boolean vanilla = machineEntity() instanceof AbstractFurnaceBlockEntity;

        if (!vanilla && !isModdedFurnace()) {
            return;
        }

        // The code treats slot 0 as the input and slot 1 as the fuel, so fewer than two slots
        // cannot be refuelled.
        if (!(machineEntity() instanceof Container furnace) || furnace.getContainerSize() < 2) {
            return;
        }

        // Refuels only while there is something to cook and the fuel slot is empty.
        if (furnace.getItem(0).isEmpty() || !furnace.getItem(1).isEmpty()) {
            return;
        }

        // A vanilla furnace's horizontal sides lead to its fuel slot, so north works regardless of
        // orientation.
        IItemHandler fuelSlot = vanilla ? machineSide(Direction.NORTH) : fuelFace();

        if (fuelSlot == null) {
            return;
        }

        for (Item fuel : FUELS) {

            ItemKey key = ItemKey.of(fuel);

            // Block fuels are moved one at a time, other fuels eight at a time.
            int amount = fuel == Items.COAL_BLOCK || fuel == Items.DRIED_KELP_BLOCK ? 1 : 8;

            long available = network.storage().extract(key, amount, true);

            if (available <= 0) {
                continue;
            }

            ItemStack rest = ItemHandlerHelper.insertItemStacked(fuelSlot, key.toStack((int) available), true);

            // For example, eight coal available with room for five leaves a rest of three, so five
            // are taken.
            int fits = (int) available - rest.getCount();

            if (fits <= 0) {
                continue;
            }

            long taken = network.storage().extract(key, fits, false);

            ItemStack left = ItemHandlerHelper.insertItemStacked(fuelSlot, key.toStack((int) taken), false);

            if (!left.isEmpty()) {
                // Whatever the real insert refuses goes back to network storage.
                network.storage().insert(key, left.getCount(), false);
            }
            return;
        }
    }

    /**
     * The first of the horizontal sides and the bottom whose handler takes coal.
     */
    @Nullable
    private IItemHandler fuelFace() {
        ItemStack coal = new ItemStack(Items.COAL);
        for (Direction d : new Direction[] { Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.DOWN }) {
            IItemHandler h = machineSide(d);
            // The probe uses a fresh copy of the coal stack for each side.
            if (h != null && ItemHandlerHelper.insertItemStacked(h, coal.copy(), true).isEmpty()) {
                return h;
            }
        }
        return null;
    }

    // --- NBT ----------------------------------------------------------------------------------
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("patterns", NbtBridge.save(patterns, registries));
        ListTag list = new ListTag();
        for (ItemStack s : sendBuffer)
            if (!s.isEmpty()) list.add(NbtBridge.saveStack(s, registries));
        tag.put("send", list);
        KeyCounter.CODEC
                .encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), portionBuffer)
                .result()
                .ifPresent(t -> tag.put("portions", t));
        // Stored inverted, so a tag without the key loads as auto mode.
        tag.putBoolean("manualOnly", !autoMode);
        tag.putBoolean("blocking", blocking);
        ListTag off = new ListTag();
        for (String id : disabledAuto)
            off.add(net.minecraft.nbt.StringTag.valueOf(id));
        tag.put("disabledAuto", off);
    }

    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        NbtBridge.load(patterns, registries, tag.getCompoundOrEmpty("patterns"));
        sendBuffer.clear();
        for (Tag t : tag.getListOrEmpty("send")) {

            ItemStack s = NbtBridge.parseStack(registries, t);

            if (!s.isEmpty()) {
                sendBuffer.add(s);
            }
        }

        portionBuffer.clear();
        if (tag.contains("portions")) {
            KeyCounter.CODEC
                    .parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.get("portions"))
                    .result()
                    .ifPresent(portionBuffer::addAll);
        }
        // Missing keys default to auto mode on and blocking off.
        autoMode = !tag.getBooleanOr("manualOnly", false);
        blocking = tag.getBooleanOr("blocking", false);
        disabledAuto.clear();
        for (Tag t : tag.getListOrEmpty("disabledAuto"))
            t.asString().ifPresent(disabledAuto::add);
    }

    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < patterns.getSlots(); i++) {
            Containers.dropItemStack(
                    level, pos.getX(), pos.getY(), pos.getZ(), patterns.getStackInSlot(i));
        }
        for (ItemStack s : sendBuffer) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), s);
        }
        sendBuffer.clear();
        for (Object2LongMap.Entry<ItemKey> e : portionBuffer.entries()) {
            // Buffered portions leave as capsule items so their amounts are not lost.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), VirtualKeys.capsule(e.getKey(), e.getLongValue()));
        }
        portionBuffer.clear();
    }
}
