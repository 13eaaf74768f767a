/*
 * Backs a pattern provider screen. On the server it wraps a MachineFeederLogic and its pattern
 * slots. Each broadcast copies the provider's flags, counts and attached machine into seven
 * DataSlots, and vanilla syncs those to the client. The auto recipe list is too large for
 * DataSlots. It is built and sent only when handleRecipes runs, and the client stores it through
 * applyRecipes. The buttons toggle auto mode and blocking on the server.
 */
package dev.nexus.menu;

import dev.nexus.blockentity.PatternSlots;
import dev.nexus.core.crafting.MachineFeederLogic;
import dev.nexus.core.crafting.PatternDetails;
import dev.nexus.registry.NexusMenus;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Pattern slots, and a status the server reports back.
 *
 * <p>The status fields are {@link DataSlot}s, so vanilla carries them without a packet of
 * our own. The recipe list is the one part it cannot carry; it is sent in a payload when
 * requested.
 */
public final class PatternProviderMenu extends NexusMenu {

    /** Toggles auto mode. */
    public static final int BUTTON_AUTO = 0;

    /** Toggles blocking mode. */
    public static final int BUTTON_BLOCKING = 1;

    /** Null on the client. */
    @Nullable
    private final MachineFeederLogic provider;

    /**
     * Vanilla sends DataSlot values as 16 bit shorts, so every value here must fit in 16 bits; the
     * block id is split across machineLo and machineHi for that reason.
     */
    private final DataSlot hasMachine = DataSlot.standalone();
    private final DataSlot auto = DataSlot.standalone();
    private final DataSlot autoCount = DataSlot.standalone();
    private final DataSlot blocking = DataSlot.standalone();
    private final DataSlot enabledCount = DataSlot.standalone();
    private final DataSlot machineLo = DataSlot.standalone();
    private final DataSlot machineHi = DataSlot.standalone();

    @Nullable
    private dev.nexus.net.AutoRecipesPayload recipes;
    private int recipesVersion;

    /** Server side, with the logic attached. */
    public PatternProviderMenu(int id, Inventory inv, MachineFeederLogic feeder, BlockEntity owner) {
        this(id, inv, owner.getBlockPos(), owner, feeder, feeder.patterns());
    }

    /** Client side. */
    public PatternProviderMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        // The client has no provider, so it uses its own nine pattern slots with a listener that
        // does nothing. quickMoveStack treats indices 0 to 8 as the pattern slots.
        this(id, inv, buf.readBlockPos(), null, null, new PatternSlots(9, true, () -> {}));
    }

    private PatternProviderMenu(int id, Inventory inv, net.minecraft.core.BlockPos pos,
            @Nullable BlockEntity be, @Nullable MachineFeederLogic feeder, PatternSlots patterns) {
        super(NexusMenus.PATTERN_PROVIDER.get(), id, inv, pos, be);
        this.provider = feeder;

        for (int i = 0; i < patterns.getSlots(); i++) {
            addSlot(new SlotItemHandler(patterns, i, 0, 0));
        }
        addPlayerInventory(inv);

        // These must be registered in the same order on both sides, because vanilla matches
        // DataSlots by index.
        addDataSlot(hasMachine);
        addDataSlot(auto);
        addDataSlot(autoCount);
        addDataSlot(blocking);
        addDataSlot(enabledCount);
        addDataSlot(machineLo);
        addDataSlot(machineHi);
    }

    /** The attached machine, or null when there is none. */
    @Nullable
    public net.minecraft.world.level.block.Block machine() {
        // The & 0xFFFF undoes sign extension from the short transfer, so a half sent as 40000 and
        // received as -25536 becomes 40000 again. Example: hi 1 and lo 4464 give 65536 + 4464 =
        // 70000.
        int id = (machineHi.get() & 0xFFFF) << 16 | (machineLo.get() & 0xFFFF);
        // 0 means no machine; otherwise the 1 added on the server is removed, so 70000 looks up
        // block id 69999.
        return id == 0 || !hasMachine() ? null : BuiltInRegistries.BLOCK.byId(id - 1);
    }
    public boolean hasMachine() { return hasMachine.get() != 0; }
    public boolean autoMode() { return auto.get() != 0; }
    public boolean blocking() { return blocking.get() != 0; }
    public int autoCount() { return autoCount.get(); }
    public int enabledCount() { return enabledCount.get(); }

    @Nullable
    public dev.nexus.net.AutoRecipesPayload recipes() { return recipes; }
    public int recipesVersion() { return recipesVersion; }
    /**
     * The version is bumped so the screen can tell that a new list has replaced the one it last
     * drew.
     */
    public void applyRecipes(dev.nexus.net.AutoRecipesPayload payload) {
        this.recipes = payload;
        recipesVersion++;
    }

    /**
     * Enables (action 1) or disables (action 2) the given auto recipes, then sends the
     * player the current recipe list.
     */
    public void handleRecipes(ServerPlayer sp, int action,
            java.util.List<String> ids) {
        // On the client there is no provider, so nothing happens.
        if (provider == null) return;
        // Any other action changes nothing, but the current list is still sent, which makes it a
        // plain refresh request.
        if (action == 1 || action == 2) {
            provider.setAutoEnabled(ids, action == 1);
        }
        java.util.List<dev.nexus.net.AutoRecipesPayload.Entry> entries = new java.util.ArrayList<>();
        for (PatternDetails d : provider.allAutoPatterns()) {
            java.util.List<ItemStack> in = new java.util.ArrayList<>();
            for (PatternDetails.Amount a : d.inputs()) {
                // At most nine inputs are listed, and each amount is capped at 99 before the cast
                // to int for the display stack.
                if (in.size() < 9) in.add(a.key().toStack((int) Math.min(99, a.amount())));
            }
            // Only the first output of each pattern is listed.
            PatternDetails.Amount out = d.outputs().get(0);
            entries.add(new dev.nexus.net.AutoRecipesPayload.Entry(
                    MachineFeederLogic.autoId(d), in,
                    out.key().toStack((int) Math.min(99, out.amount())), provider.isAutoEnabled(d)));
        }
        PacketDistributor.sendToPlayer(sp,
                new dev.nexus.net.AutoRecipesPayload(containerId, provider.machineName(), entries));
    }

    @Override
    public void broadcastChanges() {
        // On the client the DataSlots are filled from the server instead, so this block is
        // skipped.
        if (provider != null) {
            hasMachine.set(provider.hasMachine() ? 1 : 0);
            auto.set(provider.autoMode() ? 1 : 0);
            // The counts are clamped to Short.MAX_VALUE so they survive the 16 bit transfer
            // without wrapping.
            autoCount.set(Math.min(Short.MAX_VALUE, provider.autoPatternCount()));
            blocking.set(provider.blocking() ? 1 : 0);
            enabledCount.set(Math.min(Short.MAX_VALUE, provider.enabledAutoCount()));
            // The id plus one, so that 0 can mean no machine.
            int id = provider.hasMachine()
                    ? BuiltInRegistries.BLOCK.getId(provider.machineBlock()) + 1 : 0;
            // Example: id 70000 splits into lo 70000 & 0xFFFF = 4464 and hi 70000 >>> 16 = 1.
            machineLo.set(id & 0xFFFF);
            machineHi.set(id >>> 16);
        }
        // The slots are set before super.broadcastChanges so that the same broadcast sends the new
        // values.
        super.broadcastChanges();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Unknown ids return false and leave the provider unchanged.
        if (id != BUTTON_AUTO && id != BUTTON_BLOCKING) return false;
        if (provider != null) {
            if (id == BUTTON_AUTO) provider.toggleAutoMode();
            else provider.toggleBlocking();
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Indices below 9 are pattern slots and move to the player; any other index is a player
        // slot and moves into pattern slots 0 to 8.
        if (index < 9) return moveToPlayer(index);
        return moveFromPlayer(index, 0, 9);
    }
}
