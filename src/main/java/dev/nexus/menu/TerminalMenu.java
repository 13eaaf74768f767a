/*
 * Provides a server-and-client menu for a multi-tab network terminal, opened either for a linked
 * wireless terminal item or for a terminal panel part on a cable face. Slot order is fixed at
 * construction: crafting grid, craft result, pattern ghost slots, blank and encoded pattern slots,
 * player inventory, then the Energy-tab charge seat; the index constants depend on that order. On
 * the server a TerminalHost supplies the shared crafting grid, ghost and pattern containers, and
 * grid changes re-run a one-entry-cached recipe lookup into the result container. Crafting,
 * clearing, balancing and filling run inside grid batches and pull from or push to network storage
 * when access allows. Button ids drive pattern encoding, mode and priority changes, and network
 * energy charges the seated item on each change broadcast.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.SharedCraftingGrid;
import dev.nexus.core.ListenedContainer;
import dev.nexus.core.crafting.EncodedPattern;
import dev.nexus.core.crafting.PatternDetails;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.security.NetworkAccess;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.transfer.Caps;
import dev.nexus.item.WirelessSlot;
import dev.nexus.item.WirelessTerminalItem;
import dev.nexus.registry.NexusComponents;
import dev.nexus.registry.NexusItems;
import dev.nexus.registry.NexusMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.ResultSlot;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.energy.IEnergyStorage;

import org.jetbrains.annotations.Nullable;

/**
 * A multi-tab terminal onto one network, opened from a linked wireless terminal item or from a terminal panel part.
 * The crafting grid, pattern ghosts and pattern settings are held by its {@link TerminalHost}.
 */
public final class TerminalMenu extends GridMenu {
    /**
     * Tabs this terminal offers, passed to the GridMenu base, which tracks the current tab that
     * slot activity checks against.
     */
    public static final List<TerminalTab> TABS = TerminalTab.available(TerminalTab.CRAFTING, TerminalTab.PATTERNS,
            TerminalTab.FLUIDS, TerminalTab.ENERGY, TerminalTab.DIAGNOSTICS, TerminalTab.ACCESS);

    /**
     * Menu slot layout: 0-8 crafting grid, 9 result, 10-21 ghost slots (19-21 the output row), 22
     * blank pattern, 23 encoded pattern; these match the addSlot order in the constructor.
     */
    public static final int GRID_START = 0;
    public static final int RESULT_SLOT = 9;
    public static final int GHOST_START = 10;
    public static final int GHOST_OUTPUT_START = 19;
    public static final int GHOST_END = 22;
    public static final int BLANK_SLOT = 22;
    public static final int ENCODED_SLOT = 23;

    /**
     * Ids accepted by clickMenuButton; it treats everything from BUTTON_CLEAR_TO_NETWORK to
     * BUTTON_PRIORITY_DOWN_10 as its own range.
     */
    public static final int BUTTON_CLEAR_TO_NETWORK = 0;
    public static final int BUTTON_CLEAR_TO_INVENTORY = 1;
    public static final int BUTTON_ENCODE = 2;
    public static final int BUTTON_TOGGLE_MODE = 3;
    public static final int BUTTON_CLEAR_PATTERN = 4;
    public static final int BUTTON_TOGGLE_SUBSTITUTES = 5;
    public static final int BUTTON_BALANCE = 6;
    public static final int BUTTON_FILL = 7;
    public static final int BUTTON_PRIORITY_UP = 8;
    public static final int BUTTON_PRIORITY_DOWN = 9;
    public static final int BUTTON_PRIORITY_UP_10 = 10;
    public static final int BUTTON_PRIORITY_DOWN_10 = 11;

    private final SharedCraftingGrid grid;
    private final ResultContainer result = new ResultContainer();

    /** Recomputes the craft result whenever the crafting grid changes. */
    private final java.util.function.Consumer<net.minecraft.world.Container> gridListener = this::slotsChanged;

    /** Pattern Encoder ghost slots: slots 0-8 inputs, 9-11 outputs. */
    private final ListenedContainer ghost;

    /** Blank-pattern slot and output slot. */
    private final ListenedContainer patterns;

    /** The host holding crafting and ghost state: a {@link WirelessTerminalHost} when wireless, a
     * {@link PartTerminalHost} for a panel; null on the client. */
    @Nullable
    private final TerminalHost host;
    /**
     * Wireless slot value from WirelessSlot for a wireless menu, -1 for a panel; isWireless tests
     * only its sign.
     */
    private final int where;

    /**
     * The link the held terminal must still carry; null on the client-side menu and for panels.
     */
    @Nullable
    private final GlobalPos link;
    /**
     * Raw player-inventory index of the held wireless terminal (-1 if none), used to block clicks
     * and swaps that would move it.
     */
    private final int heldSlot;
    /** Menu index of the Energy-tab charge slot. */
    private int chargeSlot = -1;
    /** The side of the cable whose terminal panel part opened this menu. */
    @Nullable
    private net.minecraft.core.Direction panelFace;

    /** The Energy-tab charge seat and the FE per charge tick the network pays in. */
    private final ListenedContainer charger = new ListenedContainer(1);

    /**
     * At most this much FE is requested per charge pass, bounding each transfer.
     */
    public static final int CHARGE_RATE = 100000;

    /**
     * Synced 0/1 flag for processing mode; the client reads it through isProcessing to enable the
     * ghost output row.
     */
    private final DataSlot processing = DataSlot.standalone();
    private final DataSlot substitutes = DataSlot.standalone();
    /**
     * Synced pattern priority, kept inside -99..99 by setPriority.
     */
    private final DataSlot priority = DataSlot.standalone();
    /**
     * One-entry recipe cache for recipeFor; it is replaced only when a full lookup finds a recipe.
     */
    @Nullable
    private RecipeHolder<CraftingRecipe> lastRecipe;

    public static TerminalMenu wireless(int id, Inventory inv, InteractionHand hand, GlobalPos link) {
        // Converts the hand into the WirelessSlot value so both open paths share the int-slot
        // factory.
        return wireless(id, inv, WirelessSlot.of(hand), link);
    }

    public static TerminalMenu wireless(int id, Inventory inv, int slot, GlobalPos link) {
        // The host wraps the stack currently in that wireless slot; the network position comes
        // from the link.
        return new TerminalMenu(id, inv, link.pos(), null,
                new WirelessTerminalHost(WirelessSlot.get(inv.player, slot)), slot, link);
    }

    /** A panel terminal a part opened, riding the host {@code state} on {@code face}. */
    public static TerminalMenu panel(int id, Inventory inv, dev.nexus.blockentity.CableBlockEntity be,
            net.minecraft.core.Direction face, TerminalPartState state) {
        // The panel menu has no wireless slot (-1) and no link, so isWireless is false and
        // validity rests on the cable block entity and panelFace.
        TerminalMenu menu = new TerminalMenu(id, inv, be.getBlockPos(), be, new PartTerminalHost(state), -1, null);
        // Set after construction because the constructor has no face parameter; panelStillThere
        // treats a null face as always valid.
        menu.panelFace = face;
        return menu;
    }

    public TerminalMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Client constructor: no host, so local containers are created; the wireless slot is read
        // only if the buffer carries one, otherwise -1.
        this(id, inv, buf.readBlockPos(), null, null, buf.isReadable() ? buf.readVarInt() : -1, null);
    }

    private TerminalMenu(int id, Inventory inv, BlockPos pos, @Nullable NetworkNodeBlockEntity be,
            @Nullable TerminalHost host, int where, @Nullable GlobalPos link) {
        super(NexusMenus.TERMINAL.get(), id, inv, pos, be, TABS);
        this.host = host;
        this.where = where;
        this.link = link;
        // Resolves the wireless slot to an inventory index so clicked can compare it with menu
        // slot and swap indices.
        this.heldSlot = where < 0 ? -1 : dev.nexus.item.WirelessSlot.inventoryIndex(inv.player, where);
        // Without a host (client side) fresh local containers stand in, filled by normal slot
        // syncing.
        this.grid = host != null ? host.grid() : new SharedCraftingGrid();
        this.ghost = host != null ? host.ghost() : TerminalHost.newGhostContainer();
        this.patterns = host != null ? host.patterns() : new ListenedContainer(2);
        for (int i = 0; i < 9; i++) {
            addSlot(new TabSlot(grid, i, TerminalTab.CRAFTING));
        }
        // Added right after the nine grid slots so it lands at RESULT_SLOT 9.
        addSlot(new TerminalResultSlot(inv.player, grid, result));

        // The ghost container's size sets how many EncoderSlots follow, and so where BLANK_SLOT
        // and ENCODED_SLOT land.
        for (int i = 0; i < ghost.getContainerSize(); i++) {
            addSlot(new EncoderSlot(ghost, i));
        }
        addSlot(new TabSlot(patterns, 0, TerminalTab.PATTERNS) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(NexusItems.BLANK_PATTERN.get());
            }
        });
        addSlot(new TabSlot(patterns, 1, TerminalTab.PATTERNS) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(NexusItems.ENCODED_PATTERN.get());
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }

            @Override
            public void setByPlayer(ItemStack newStack, ItemStack oldStack) {
                // Loading only on the server: a pattern placed by hand fills the ghost slots with
                // its mode, settings and entries.
                super.setByPlayer(newStack, oldStack);
                if (host != null) {
                    loadPattern(newStack);
                }
            }
        });

        addPlayerInventory(inv);
        // Recorded before adding so chargeSlot is the index of the seat added next, just after the
        // player inventory.
        chargeSlot = slots.size();
        addSlot(new TabSlot(charger, 0, TerminalTab.ENERGY) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return chargeable(stack);
            }

            @Override
            public int getMaxStackSize() {
                return 1;
            }
        });

        // Registered data slots are synced to the client; their values are set only when a host
        // exists, that is, on the server.
        addDataSlot(processing);
        addDataSlot(substitutes);
        addDataSlot(priority);
        if (host != null) {
            processing.set(host.isProcessing() ? 1 : 0);
            substitutes.set(host.substitutes() ? 1 : 0);
            // The listener keeps the result current; it is removed in removed() so a shared grid
            // does not keep calling a closed menu.
            grid.addListener(gridListener);
            // Computes the initial result for whatever the shared grid already holds.
            slotsChanged(grid);
        }
    }

    public SharedCraftingGrid grid() {
        return grid;
    }

    public ListenedContainer patterns() {
        return patterns;
    }

    public int chargeSlot() {
        return chargeSlot;
    }

    /** Whether an item can take a charge at all. */
    public static boolean chargeable(ItemStack stack) {
        // Chargeable means the stack exposes an energy capability that reports it can receive.
        IEnergyStorage energy = Caps.energy(stack);
        return energy != null && energy.canReceive();
    }

    /** Charge the item in the Energy-tab slot from the network, a bounded frame at a time, every change-sync. */
    @Override
    public void broadcastChanges() {
        // Charging runs before syncing so the charged item's new state goes out in the same
        // broadcast.
        if (isServer())
            charge();
        super.broadcastChanges();
    }

    private void charge() {
        ItemStack stack = charger.getItem(0);
        if (stack.isEmpty()) return;
        IEnergyStorage energy = Caps.energy(stack);
        dev.nexus.core.grid.Network network = network();
        // Requires network access level 2 for this player; without a network, capability or
        // access, nothing moves.
        if (energy == null || network == null || !dev.nexus.core.security.NetworkAccess.allows(network, player, 2)) return;
        // Simulated receive first, so only what the item can take is extracted; e.g. an item with
        // 30000 FE of room asks for 30000, not 100000.
        int want = energy.receiveEnergy(CHARGE_RATE, true);
        if (want <= 0) return;
        // The network may give less than wanted; whatever it gives is offered to the item for
        // real.
        int got = (int) network.energy().extract(want, false);
        int put = energy.receiveEnergy(got, false);
        // Any FE the item refused after extraction is put back, so network energy is not lost;
        // e.g. got 20000, put 18000, refund 2000.
        if (put < got) network.energy().insert(got - put, false);
    }

    public boolean isProcessing() {
        return processing.get() != 0;
    }

    public boolean substitutes() {
        return substitutes.get() != 0;
    }

    public int priority() {
        return priority.get();
    }

    private void setPriority(int value) {
        // Clamps to -99..99; e.g. 95 + 10 becomes 99.
        priority.set(Math.max(-99, Math.min(99, value)));
    }

    private void setSubstitutes(boolean value) {
        // Updates the synced flag and, on the server, the host that keeps the setting.
        substitutes.set(value ? 1 : 0);
        if (host != null)
            host.setSubstitutes(value);
    }

    /**
     * Slot that is active only while the terminal is on its owning tab, so hidden tabs' slots take
     * no interaction.
     */
    private class TabSlot extends Slot {
        private final TerminalTab owner;

        TabSlot(Container c, int index, TerminalTab owner) {
            super(c, index, 0, 0);
            this.owner = owner;
        }

        @Override
        public boolean isActive() {
            return tab() == owner;
        }
    }

    @Override
    public void slotsChanged(Container container) {
        // Only grid changes on the server recompute the result; the client gets the result through
        // slot sync.
        if (container != grid || !isServer())
            return;
        Level level = player.level();
        CraftingInput input = grid.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = recipeFor(level, input);
        ItemStack out = ItemStack.EMPTY;
        if (recipe.isPresent()) {
            // The recipe used is recorded on the result container so the result slot can reference
            // it when the item is taken.
            result.setRecipeUsed(recipe.get());
            out = recipe.get().value().assemble(input);
        } else
            result.setRecipeUsed(null);
        result.setItem(0, out);
    }

    /** Recipe lookup behind a one-entry cache: the last matched recipe is re-checked before a full lookup. */
    private Optional<RecipeHolder<CraftingRecipe>> recipeFor(Level level, CraftingInput input) {
        // An empty grid never matches, and skips both the cache and the lookup.
        if (input.isEmpty())
            return Optional.empty();
        // Re-checking the cached recipe first avoids a full search on repeated crafts of the same
        // recipe.
        if (lastRecipe != null && lastRecipe.value().matches(input, level))
            return Optional.of(lastRecipe);
        Optional<RecipeHolder<CraftingRecipe>> found = dev.nexus.core.Recipes.find(level, net.minecraft.world.item.crafting.RecipeType.CRAFTING, input);
        found.ifPresent(r -> lastRecipe = r);
        return found;
    }

    private void gridBatch(Runnable change) {
        // Grid edits go through the grid's batch so a multi-slot change is handled as one change.
        grid.batch(change);
    }

    @Override
    public void removed(Player p) {
        super.removed(p);
        if (!isServer())
            return;
        // The charge seat is local to this menu, so its item goes back to the player rather than
        // being lost.
        ItemStack charging = charger.removeItemNoUpdate(0);
        if (!charging.isEmpty()) p.getInventory().placeItemBackInInventory(charging);
        grid.removeListener(gridListener);
        // Lets the host write back its state: the wireless host against the stack in the original
        // wireless slot, the panel host against the network.
        if (host instanceof WirelessTerminalHost wireless)
            wireless.close(p, network(), WirelessSlot.get(p, where));
        else if (host instanceof PartTerminalHost panel)
            panel.close(p, network());
    }

    /** The menu slot index for a raw inventory slot (hotbar included); -1 outside the main inventory. */
    private int menuSlotOf(int inv) {
        // Hotbar indices 0-8 map after the 27 main slots; e.g. inventory 3 becomes playerStart +
        // 30, inventory 12 becomes playerStart + 3.
        if (inv < 9)
            return playerStart + 27 + inv;
        return inv < 36 ? playerStart + inv - 9 : -1;
    }

    /** Whether this menu was opened from a wireless terminal item. */
    public boolean isWireless() {
        return where >= 0;
    }

    private boolean stillHolding(Player p) {
        // Valid only while the stack in the wireless slot is still a wireless terminal whose LINK
        // component equals this menu's link.
        ItemStack held = WirelessSlot.get(p, where);
        return held.getItem() instanceof WirelessTerminalItem && link != null
                && link.equals(held.get(NexusComponents.LINK.get()));
    }

    /** Wireless: the held item must still carry the link and the network must be in reach. */
    @Nullable
    @Override
    protected dev.nexus.core.grid.Network network() {
        // Panels use the base network lookup; wireless reaches the linked network only while the
        // held terminal still carries the link.
        if (!isWireless()) return super.network();
        return link != null && stillHolding(player)
                ? dev.nexus.core.wireless.WirelessAccess.reach(player, link) : null;
    }

    /** A panel terminal stays valid while its part still holds the same terminal state. */
    private boolean panelStillThere() {
        // A menu with no panel face is not tied to a part, so this check passes.
        if (panelFace == null) return true;
        dev.nexus.blockentity.CableBlockEntity.Part part = blockEntity instanceof dev.nexus.blockentity.CableBlockEntity cable
                ? cable.part(panelFace) : null;
        // Identity comparison: a replaced or removed part holds a different state object, which
        // closes the menu.
        return part != null && host instanceof PartTerminalHost panel && part.terminal == panel.state();
    }

    @Override
    public boolean stillValid(Player p) {
        if (!isWireless()) return super.stillValid(p) && panelStillThere();
        // A wireless menu with no link (the client-side menu) stays valid here.
        if (link == null)
            return true;
        return stillHolding(p) && dev.nexus.core.wireless.WirelessAccess.reach(p, link) != null;
    }

    /** Never move the held wireless terminal through slot clicks or hotbar swaps; shift-clicking the craft result
     * crafts repeatedly. */
    @Override
    public void clicked(int slotId, int button, ContainerInput type, Player p) {
        // Ignores any click on the menu slot that holds the held terminal.
        if (heldSlot >= 0 && slotId >= 0 && slotId == menuSlotOf(heldSlot)) return;
        // Blocks a hotbar-number swap whose button equals the held terminal's inventory index.
        if (type == ContainerInput.SWAP && heldSlot >= 0 && button == heldSlot) return;
        // Shift-clicking the result crafts repeatedly, but only while the result slot is active on
        // the Crafting tab.
        if (type == ContainerInput.QUICK_MOVE && slotId == RESULT_SLOT && slots.get(RESULT_SLOT).isActive()) {
            shiftCraft(p);
            return;
        }
        super.clicked(slotId, button, type, p);
    }

    /** Shift-crafting: repeat the craft into the inventory, up to about one full stack of output, until nothing
     * moves or the result stops matching. */
    private void shiftCraft(Player p) {
        Slot slot = slots.get(RESULT_SLOT);
        // Nothing to craft, or the result cannot be taken by this player.
        if (!slot.hasItem() || !slot.mayPickup(p))
            return;

        ItemStack first = slot.getItem().copy();
        // Crafts enough times to make about one stack: 4 per craft with max 64 gives (64+3)/4 = 16
        // crafts, 3 per craft gives 66/3 = 22.
        int perCraft = Math.max(1, first.getCount());
        int crafts = Math.max(1, (first.getMaxStackSize() + perCraft - 1) / perCraft);
        for (int i = 0; i < crafts; i++) {
            // Stops once the grid no longer yields the same item and components as the first
            // result.
            if (!ItemStack.isSameItemSameComponents(slots.get(RESULT_SLOT).getItem(), first))
                break;
            // An empty return means nothing moved into the inventory.
            if (craftToInventory(p).isEmpty())
                break;
        }
    }

    private void consumeGrid(Player p) {
        gridBatch(() -> consumeGridNow(p));
    }

    private void consumeGridNow(Player p) {
        Level level = p.level();
        CraftingInput.Positioned positioned = grid.asPositionedCraftInput();
        CraftingInput input = positioned.input();
        // Remainder calculation runs with the crafting player set, and it is cleared immediately
        // after.
        CommonHooks.setCraftingPlayer(p);
        // With no matching recipe, copies of the grid items stand in as remainders.
        NonNullList<ItemStack> remainders = recipeFor(level, input)
                .map(r -> r.value().getRemainingItems(input))
                .orElseGet(() -> NonNullList.of(ItemStack.EMPTY, input.items().stream().map(ItemStack::copy).toArray(ItemStack[]::new)));
        CommonHooks.setCraftingPlayer(null);

        Network network = network();
        // Without access level 2 the network is not used to refill slots.
        if (network != null && !NetworkAccess.allows(network, p, 2))
            network = null;
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                // Maps the trimmed recipe cell back to the 3x3 grid; e.g. x 0, y 1 with left 1,
                // top 0 is slot 0 + 1 + 3 = 4.
                int slot = x + positioned.left() + (y + positioned.top()) * 3;
                ItemStack inGrid = grid.getItem(slot);
                // Remainders are indexed by the trimmed input's width, not the grid's width of 3.
                ItemStack remainder = remainders.get(x + y * input.width());
                if (!inGrid.isEmpty()) {
                    // Key taken before removal because the slot may be empty afterwards.
                    ItemKey key = ItemKey.of(inGrid);
                    grid.removeItem(slot, 1);
                    inGrid = grid.getItem(slot);
                    // Refill an emptied slot from the network so the next craft can follow.
                    if (inGrid.isEmpty() && remainder.isEmpty() && network != null
                            && network.storage().extract(key, 1, false) == 1) {
                        grid.setItem(slot, key.toStack(1));
                        inGrid = grid.getItem(slot);
                    }
                }
                if (!remainder.isEmpty()) {
                    if (inGrid.isEmpty())
                        grid.setItem(slot, remainder);
                    else if (ItemStack.isSameItemSameComponents(inGrid, remainder)) {
                        // A matching remainder merges with what is left; e.g. 1 remainder onto 2
                        // in the slot gives 3.
                        remainder.grow(inGrid.getCount());
                        grid.setItem(slot, remainder);
                    } else if (!p.getInventory().add(remainder))
                        p.drop(remainder, false);
                }
            }
        }
        // Schedules a sync for the whole batch rather than per slot.
        syncSoon();
    }

    /** Craft result slot: taking a result consumes the shared crafting grid. */
    private final class TerminalResultSlot extends ResultSlot {
        /**
         * The result slot is backed by the shared grid, so the base ResultSlot sees the grid as
         * its crafting input.
         */
        TerminalResultSlot(Player player, SharedCraftingGrid grid, ResultContainer result) {
            super(player, grid, result, 0, 0, 0);
        }

        @Override
        public boolean isActive() {
            // Active only on the Crafting tab, matching the grid slots.
            return tab() == TerminalTab.CRAFTING;
        }

        @Override
        public void onTake(Player p, ItemStack stack) {
            // Consumption is done by consumeGrid in place of the base class's own grid handling.
            checkTakeAchievements(stack);
            consumeGrid(p);
        }
    }

    private void clearGrid(Player p, boolean toNetwork) {
        gridBatch(() -> clearGridNow(p, toNetwork));
    }

    private void clearGridNow(Player p, boolean toNetwork) {
        // Clearing to the inventory skips the network; clearing to the network still falls back to
        // the inventory for what it rejects.
        Network network = toNetwork ? network() : null;
        for (int i = 0; i < 9; i++) {
            ItemStack stack = grid.getItem(i);
            if (stack.isEmpty())
                continue;
            // Works on a copy so the grid slot is emptied only after the stack has gone somewhere.
            stack = stack.copy();
            if (network != null) {
                // The network's accepted count is subtracted; the rest goes to the player
                // inventory or is dropped.
                stack.shrink((int) network.storage().insert(ItemKey.of(stack), stack.getCount(), false));
            }
            if (!stack.isEmpty() && !p.getInventory().add(stack))
                p.drop(stack, false);
            grid.setItem(i, ItemStack.EMPTY);
        }
        syncSoon();
    }

    /** Even out matching items across the crafting grid — a pure local repack, no network access. */
    public void balanceGrid() {
        gridBatch(this::balanceGridNow);
    }

    private void balanceGridNow() {
        // Marks slots already grouped so each matching group is balanced once.
        boolean[] done = new boolean[9];
        for (int i = 0; i < 9; i++) {
            ItemStack first = grid.getItem(i);
            if (done[i] || first.isEmpty())
                continue;
            List<Integer> same = new ArrayList<>();
            int total = 0;
            // Starting at i suffices: earlier matching slots would have made this slot part of an
            // earlier group.
            for (int j = i; j < 9; j++) {
                if (ItemStack.isSameItemSameComponents(first, grid.getItem(j))) {
                    same.add(j);
                    total += grid.getItem(j).getCount();
                    done[j] = true;
                }
            }
            ItemStack model = first.copy();
            for (int k = 0; k < same.size(); k++) {
                // Splits the total with the remainder going to the first slots; e.g. 10 over 3
                // slots gives 4, 3, 3.
                int count = total / same.size() + (k < total % same.size() ? 1 : 0);
                grid.setItem(same.get(k), count <= 0 ? ItemStack.EMPTY : model.copyWithCount(count));
            }
        }
        syncSoon();
    }

    /** Stack fill: top up each filled grid slot from the network toward its stack size. */
    public void fillGridStacks(Player p) {
        gridBatch(() -> fillGridStacksNow(p));
    }

    private void fillGridStacksNow(Player p) {
        Network network = network();
        // Uses NetworkAccess.check at level 2; without access or a network the grid is left as it
        // is.
        if (network == null || !NetworkAccess.check(network, p, 2))
            return;

        for (int i = 0; i < 9; i++) {
            ItemStack stack = grid.getItem(i);
            // Room is limited by both the item's and the grid's stack size; e.g. 40 of a 64-stack
            // item gives 24, and empty slots get 0.
            int room = stack.isEmpty() ? 0 : Math.min(stack.getMaxStackSize(), grid.getMaxStackSize()) - stack.getCount();
            if (room <= 0)
                continue;
            int got = (int) network.storage().extract(ItemKey.of(stack), room, false);
            // Only what was actually extracted is added.
            if (got > 0)
                grid.setItem(i, stack.copyWithCount(stack.getCount() + got));
        }
        syncSoon();
    }

    /**
     * Recipe transfer: clear the grid back first, then fill each slot 0-8 with one of its interchangeable
     * alternatives in {@code wanted}, pulled from the network first and from the player's inventory as fallback.
     * A shortfall leaves its slot empty.
     */
    public void fillGrid(Player sp, List<List<ItemStack>> wanted) {
        gridBatch(() -> fillGridNow(sp, wanted));
    }

    private void fillGridNow(Player sp, List<List<ItemStack>> wanted) {
        // Runs nested inside the outer batch, so the clear and the refill are one grid change.
        clearGrid(sp, true);
        Network network = network();
        // Without access level 2 the network is skipped and only the player inventory is used.
        if (network != null && !NetworkAccess.allows(network, sp, 2))
            network = null;
        Inventory inv = sp.getInventory();
        // Expects wanted to hold nine lists, one per grid slot.
        for (int i = 0; i < 9; i++) {
            ItemStack got = ItemStack.EMPTY;
            for (ItemStack alt : wanted.get(i)) {
                ItemKey key = ItemKey.of(alt);
                // Tries every alternative against the network before any is taken from the
                // inventory.
                if (key != null && network != null && network.storage().extract(key, 1, false) == 1) {
                    got = key.toStack(1);
                    break;
                }
            }
            if (got.isEmpty()) {
                for (ItemStack alt : wanted.get(i)) {
                    if (alt.isEmpty())
                        continue;
                    // Searches the non-equipment inventory for an exact item and component match
                    // and takes one.
                    for (int s = 0; s < inv.getNonEquipmentItems().size(); s++) {
                        if (ItemStack.isSameItemSameComponents(inv.getNonEquipmentItems().get(s), alt)) {
                            got = inv.removeItem(s, 1);
                            break;
                        }
                    }
                    if (!got.isEmpty())
                        break;
                }
            }
            if (!got.isEmpty()) {
                grid.setItem(i, got);
            }
        }
        syncSoon();
    }

    private ItemStack craftToInventory(Player p) {
        Slot slot = slots.get(RESULT_SLOT);
        // No result means no craft.
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // The crafted callback runs before the move, on the stack that is about to be moved.
        stack.getItem().onCraftedBy(stack, p);
        // Fills the player inventory from its end; failing to move anything ends the craft here.
        if (!moveItemStackTo(stack, playerStart, playerEnd(), true))
            return ItemStack.EMPTY;
        slot.onQuickCraft(stack, copy);
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        // An unchanged count means nothing moved, so the grid is not consumed.
        if (stack.getCount() == copy.getCount())
            return ItemStack.EMPTY;
        // onTake consumes the grid, and the grid listener recomputes the result for the next pass.
        slot.onTake(p, stack);
        // Leftovers that did not fit are dropped rather than held in the result slot.
        if (!stack.isEmpty())
            p.drop(stack, false);
        // Returns the pre-move result so shiftCraft can tell a craft happened.
        return copy;
    }

    /** Pattern-encoder ghost slot; the output row is only enabled in processing mode. */
    public final class EncoderSlot extends GhostSlot {
        EncoderSlot(Container container, int index) {
            // Ghost slot with counts up to 99; counts are editable only in processing mode.
            super(container, index, true, 99);
        }

        public boolean isOutput() {
            // Container indices 9 and up form the output row.
            return getContainerSlot() >= 9;
        }

        @Override
        public boolean allowsCounts() {
            return isProcessing();
        }

        @Override
        public boolean isEnabled() {
            // Output slots can be edited only in processing mode; in crafting mode that row is
            // derived from the recipe.
            return (!isOutput() || isProcessing()) && tab() == TerminalTab.PATTERNS;
        }

        @Override
        public boolean isActive() {
            return tab() == TerminalTab.PATTERNS;
        }
    }

    @Override
    protected void onGhostChanged(GhostSlot slot) {
        // Any ghost edit re-derives the crafting output row.
        afterGhostChange();
    }

    public void setGhosts(boolean processingMode, List<ItemStack> inputs, List<ItemStack> outputs) {
        // The client menu has no host to set against, so it ignores the call.
        if (host == null) return; // client-side menu: no host to set against
        setMode(processingMode);
        clearGhosts();
        int max = 99;
        int outStart = 9;
        for (int i = 0; i < Math.min(9, inputs.size()); i++)
            if (!inputs.get(i).isEmpty())
                ghost.setItem(i, ghostOf(inputs.get(i), processingMode ? inputs.get(i).getCount() : 1, max));
        // Outputs are copied only in processing mode; crafting mode derives them in
        // afterGhostChange.
        if (processingMode)
            for (int i = 0; i < Math.min(3, outputs.size()); i++)
                if (!outputs.get(i).isEmpty())
                    ghost.setItem(outStart + i, ghostOf(outputs.get(i), outputs.get(i).getCount(), max));
        afterGhostChange();
    }

    /** Ghost stack for a set ingredient: virtual keys become a capsule carrying the count (at least 1); items pass
     * through with the count clamped to {@code max}. */
    private static ItemStack ghostOf(ItemStack stack, int count, int max) {
        ItemKey key = ItemKey.of(stack);
        // Virtual keys become capsules with a count of at least 1; e.g. count 0 gives a capsule of
        // 1.
        if (dev.nexus.core.virtual.VirtualKeys.isVirtual(key))
            return dev.nexus.core.virtual.VirtualKeys.capsule(key, Math.max(1, count));
        // Real items are capped at max; e.g. 150 becomes 99.
        return stack.copyWithCount(Math.min(max, count));
    }

    private void clearGhosts() {
        for (int i = 0; i < ghost.getContainerSize(); i++)
            ghost.setItem(i, ItemStack.EMPTY);
    }

    private void setMode(boolean value) {
        // Updates the synced flag and, on the server, the host's stored mode.
        processing.set(value ? 1 : 0);
        if (host != null)
            host.setProcessing(value);
    }

    /** In crafting mode, derive the output row from the matching crafting recipe; processing mode leaves it alone. */
    private void afterGhostChange() {
        // Processing mode keeps user-set outputs untouched.
        if (isProcessing())
            return;
        List<ItemStack> in = new ArrayList<>(9);
        for (int i = 0; i < 9; i++)
            in.add(ghost.getItem(i).copyWithCount(Math.min(1, ghost.getItem(i).getCount())));
        Optional<RecipeHolder<CraftingRecipe>> recipe = PatternDetails.findRecipe(player.level(), in);
        ItemStack out = recipe.map(r -> r.value().assemble(CraftingInput.of(3, 3, in))).orElse(ItemStack.EMPTY);
        int outStart = 9;
        // The recipe result goes in the first output slot and the rest of the row is cleared, so
        // stale outputs do not remain.
        ghost.setItem(outStart, out);
        for (int i = outStart + 1; i < ghost.getContainerSize(); i++)
            ghost.setItem(i, ItemStack.EMPTY);
    }

    @Nullable
    private EncodedPattern buildPattern() {
        List<EncodedPattern.Entry> in = new ArrayList<>();
        List<EncodedPattern.Entry> out = new ArrayList<>();
        int outStart = 9;
        for (int i = 0; i < outStart; i++) {
            ItemStack s = ghost.getItem(i);
            // In processing mode portion capsules become portion entries instead of plain item
            // entries; in crafting mode each input counts as 1.
            if (!s.isEmpty() && !(isProcessing() && portionEntry(i, s, in)))
                in.add(new EncodedPattern.Entry(i, ItemKey.of(s), isProcessing() ? s.getCount() : 1));
        }
        for (int i = outStart; i < ghost.getContainerSize(); i++) {
            ItemStack s = ghost.getItem(i);
            // Output capsules become portion entries in either mode; slots are stored relative to
            // the output row.
            if (!s.isEmpty() && !portionEntry(i - outStart, s, out))
                out.add(new EncodedPattern.Entry(i - outStart, ItemKey.of(s), s.getCount()));
        }
        // A pattern needs at least one input and one output.
        if (in.isEmpty() || out.isEmpty())
            return null;
        EncodedPattern pattern = new EncodedPattern(isProcessing(), in, out, substitutes(), priority());
        // Rejected if it cannot be decoded into pattern details at this level.
        return PatternDetails.decode(pattern, player.level()) == null ? null : pattern;
    }

    /** A portion capsule counts as an entry carrying its portion key and packed amount. */
    private static boolean portionEntry(int slot, ItemStack s, List<EncodedPattern.Entry> into) {
        dev.nexus.core.storage.ItemKey portion = dev.nexus.core.virtual.VirtualKeys.portionOfCapsule(s);
        if (portion == null) return false;
        // Amount is the packed amount times the stack count; e.g. 250 packed over 4 capsules gives
        // 1000.
        long mB = (long) s.getOrDefault(dev.nexus.registry.NexusComponents.PACKED_AMOUNT.get(), 0L) * s.getCount();
        // The amount is clamped to 1..Integer.MAX_VALUE before narrowing to int.
        into.add(new EncodedPattern.Entry(slot, portion, (int) Math.max(1, Math.min(Integer.MAX_VALUE, mB))));
        return true;
    }

    /** A decoded entry back into a ghost stack: virtual keys become a capsule carrying the entry's count. */
    private static ItemStack ghostStack(EncodedPattern.Entry e, int max) {
        // Virtual entries keep their full count inside a capsule; item entries are capped at max.
        if (dev.nexus.core.virtual.VirtualKeys.isVirtual(e.key()))
            return dev.nexus.core.virtual.VirtualKeys.capsule(e.key(), e.count());
        return e.key().toStack(Math.min(max, e.count()));
    }

    /** Write the ghost grid into the encoded slot, consuming a blank on first encode; rewriting an encoded pattern
     * in place leaves the blank untouched. */
    private void encode() {
        EncodedPattern pattern = buildPattern();
        if (pattern == null) {
            player.sendOverlayMessage(Component.translatable("nexus_systems.pattern.invalid"));
            return;
        }
        ItemStack encoded = patterns.getItem(1);
        // An encoded pattern already in the slot is rewritten on a copy, with no blank used.
        if (encoded.is(NexusItems.ENCODED_PATTERN.get())) {
            ItemStack rewritten = encoded.copy();
            rewritten.set(NexusComponents.ENCODED_PATTERN.get(), pattern);
            patterns.setItem(1, rewritten);
            return;
        }
        ItemStack blank = patterns.getItem(0);
        // A new pattern needs an empty output slot and a blank pattern in the blank slot.
        if (!encoded.isEmpty() || !blank.is(NexusItems.BLANK_PATTERN.get())) {
            player.sendOverlayMessage(Component.translatable("nexus_systems.pattern.need_blank"));
            return;
        }
        blank.shrink(1);
        // The blank slot is set back explicitly so the container records the change.
        patterns.setItem(0, blank.isEmpty() ? ItemStack.EMPTY : blank);
        ItemStack created = new ItemStack(NexusItems.ENCODED_PATTERN.get());
        created.set(NexusComponents.ENCODED_PATTERN.get(), pattern);
        patterns.setItem(1, created);
    }

    /** Load an encoded pattern's mode, settings and entries into the ghost slots. */
    private void loadPattern(ItemStack stack) {
        EncodedPattern p = stack.get(NexusComponents.ENCODED_PATTERN.get());
        // Stacks without pattern data leave the ghost slots untouched.
        if (p == null) return;
        setMode(p.processing());
        // Substitutes are loaded only for crafting patterns; processing patterns leave the current
        // setting.
        if (!p.processing()) setSubstitutes(p.substitutes());
        setPriority(p.priority());
        clearGhosts();
        int max = 99;
        int outStart = 9;
        for (EncodedPattern.Entry e : p.inputs())
            if (e.slot() >= 0 && e.slot() < outStart) ghost.setItem(e.slot(), ghostStack(e, max));
        for (EncodedPattern.Entry e : p.outputs())
            if (e.slot() >= 0 && e.slot() < 3) ghost.setItem(outStart + e.slot(), ghostStack(e, max));
        // In crafting mode this re-derives the output from the loaded inputs, replacing the stored
        // output.
        afterGhostChange();
    }

    @Override
    public boolean clickMenuButton(Player p, int id) {
        // The base menu handles its ids first, tab buttons included.
        if (super.clickMenuButton(p, id)) return true;
        // Ids outside this menu's range are declined.
        if (id < BUTTON_CLEAR_TO_NETWORK || id > BUTTON_PRIORITY_DOWN_10) return false;
        if (host == null) return true; // client-side menu: ids claimed, nothing to do
        switch (id) {
            case BUTTON_CLEAR_TO_NETWORK -> clearGrid(p, true);
            case BUTTON_CLEAR_TO_INVENTORY -> clearGrid(p, false);
            case BUTTON_ENCODE -> encode();
            case BUTTON_TOGGLE_MODE -> {
                setMode(!isProcessing());
                // Switching to crafting mode re-derives the output row; switching to processing
                // leaves it.
                afterGhostChange();
            }
            case BUTTON_CLEAR_PATTERN -> clearGhosts();
            case BUTTON_TOGGLE_SUBSTITUTES -> setSubstitutes(!substitutes());
            case BUTTON_BALANCE -> balanceGrid();
            case BUTTON_FILL -> fillGridStacks(p);
            case BUTTON_PRIORITY_UP -> setPriority(priority() + 1);
            case BUTTON_PRIORITY_DOWN -> setPriority(priority() - 1);
            case BUTTON_PRIORITY_UP_10 -> setPriority(priority() + 10);
            case BUTTON_PRIORITY_DOWN_10 -> setPriority(priority() - 10);
            default -> {
            }
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player p, int index) {
        // Checks are ordered: the charge seat and chargeable player items on the Energy tab come
        // before crafting and pattern handling.
        if (index == chargeSlot)
            return moveToPlayer(index);
        if (isPlayerSlot(index) && tab() == TerminalTab.ENERGY && chargeable(slots.get(index).getItem()))
            return moveFromPlayer(index, chargeSlot, chargeSlot + 1);
        if (index == RESULT_SLOT)
            return craftToInventory(p);
        // RESULT_SLOT is handled above, so this range covers only the ghost slots.
        if (index < BLANK_SLOT && index >= RESULT_SLOT) {
            // Ghost slots are not storage; shift-clicking them moves nothing.
            return ItemStack.EMPTY;
        }
        // Grid slots go to network storage first, then any rest to the player inventory.
        if (index < BLANK_SLOT) {
            Slot slot = slots.get(index);
            if (!slot.hasItem())
                return ItemStack.EMPTY;
            Network network = network();
            ItemStack stack = slot.getItem();
            if (network != null) {
                stack.shrink((int) network.storage().insert(ItemKey.of(stack), stack.getCount(), false));
            }
            if (!stack.isEmpty())
                moveItemStackTo(stack, playerStart, playerEnd(), true);
            if (stack.isEmpty())
                slot.setByPlayer(ItemStack.EMPTY);
            else
                slot.setChanged();
            syncSoon();
            // Returns empty so the shift-click is not repeated on this slot.
            return ItemStack.EMPTY;
        }
        if (index == BLANK_SLOT || index == ENCODED_SLOT) {
            return moveToPlayer(index);
        }
        if (isPlayerSlot(index)) {
            ItemStack stack = slots.get(index).getItem();
            // Blank patterns go to the blank slot only on the Patterns tab; other player items are
            // inserted into the network.
            if (tab() == TerminalTab.PATTERNS && stack.is(NexusItems.BLANK_PATTERN.get()))
                return moveFromPlayer(index, BLANK_SLOT, BLANK_SLOT + 1);
            return insertSlotIntoNetwork(index);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Double-click collecting never pulls from the craft result.
        return slot.container != result && super.canTakeItemForPickAll(stack, slot);
    }
}
