/*
 * Connects a network to other storage systems through a list of RouterLink objects, and the only
 * link added here is an AE2 link, created when that mod is loaded. Server load, removal, chunk
 * unload, ticks, item, fluid and crafter provision, saving and loading are each forwarded to every
 * link in list order. The NetworkExposure gives links access to this node's network and the
 * current game time. statusLines builds the report that sendStatus sends to a player as chat
 * messages.
 */
package dev.nexus.blockentity;

import dev.nexus.core.NbtBridge;
import dev.nexus.core.bridge.NetworkExposure;
import dev.nexus.core.bridge.RouterLink;
import dev.nexus.core.crafting.ExternalCrafter;
import dev.nexus.core.fluid.FluidStorageProvider;
import dev.nexus.core.fluid.IFluidStorage;
import dev.nexus.core.grid.Network;
import dev.nexus.core.grid.NetworkNodeBlockEntity;
import dev.nexus.core.storage.IStorage;
import dev.nexus.core.storage.StorageProvider;
import dev.nexus.integration.ae2.Ae2RouterLink;
import dev.nexus.menu.RouterMenu;
import dev.nexus.registry.NexusBlockEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.fml.ModList;

public final class RouterControllerBlockEntity extends NetworkNodeBlockEntity
        implements StorageProvider, FluidStorageProvider, ExternalCrafter.Provider, ServerTicking, MenuProvider {

    /**
     * Reports game time 0 until the block entity has a level.
     */
    private final NetworkExposure exposure =
            new NetworkExposure(this::getNetwork, () -> level == null ? 0 : level.getGameTime());
    /**
     * Filled only in the constructor; with no links every provide method, tick and save does
     * nothing beyond the superclass.
     */
    private final List<RouterLink> links = new ArrayList<>();

    public RouterControllerBlockEntity(BlockPos pos, BlockState state) {
        super(NexusBlockEntities.ROUTER_CONTROLLER.get(), pos, state);
        // The AE2 link is built only after checking that the ae2 mod is present.
        if (ModList.get().isLoaded("ae2")) links.add(Ae2.create(this));
    }

    /**
     * Holder whose only job is to construct the AE2 link, reached solely through the guarded call
     * in the constructor.
     */
    private static final class Ae2 {
        static RouterLink create(RouterControllerBlockEntity be) {
            return new Ae2RouterLink(be);
        }
    }

    public NetworkExposure exposure() { return exposure; }

    public List<RouterLink> links() { return links; }

    /**
     * Public hook that forwards to notifyStorageLayoutChanged, meant for when what the links
     * expose has changed.
     */
    public void linkChanged() { notifyStorageLayoutChanged(); }

    @Override
    public void onLoad() {
        super.onLoad();
        // Links are told about loading only on the server side.
        if (level != null && !level.isClientSide()) for (RouterLink link : links) link.onLoad();
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        for (RouterLink link : links) link.destroy();
    }

    @Override
    public void onChunkUnloaded() {
        super.onChunkUnloaded();
        // A chunk unload tears the links down the same way as removal does.
        for (RouterLink link : links) link.destroy();
    }

    @Override
    public void provideStorages(Consumer<IStorage> sink) {
        // Each link pushes its own item storages into the sink; the router adds none of its own.
        for (RouterLink link : links) link.provideItems(sink);
    }

    @Override
    public void provideFluidStorages(Consumer<IFluidStorage> sink) {
        for (RouterLink link : links) link.provideFluids(sink);
    }

    @Override
    public void provideCrafters(Consumer<ExternalCrafter> sink) {
        for (RouterLink link : links) link.provideCrafters(sink);
    }

    @Override
    public void serverTick() {
        for (RouterLink link : links) link.tick();
    }

    /**
     * Lines come in a fixed order: the network state, the universal lines, an AE2-missing note if
     * needed, each link's own lines, and the Refined Storage lines if that mod is loaded.
     */
    public List<Component> statusLines() {
        List<Component> out = new ArrayList<>();
        Network network = getNetwork();
        if (network == null) {
            out.add(Component.translatable("nexus_systems.router.status.nexus_off").withStyle(ChatFormatting.RED));
        } else {
            out.add(Component.translatable("nexus_systems.router.status.nexus_on").withStyle(ChatFormatting.GREEN));
            // Three counts: the sizes of the exposure's native item and native fluid collections,
            // and the number of natively craftable keys.
            out.add(Component.translatable("nexus_systems.router.status.nexus_detail",
                    exposure.nativeItems().size(), exposure.nativeFluids().size(),
                    network.crafting().nativeCraftableKeys().size()));
        }
        out.add(Component.translatable("nexus_systems.router.status.universal").withStyle(ChatFormatting.AQUA));
        out.add(Component.translatable("nexus_systems.router.status.universal_detail"));
        if (!ModList.get().isLoaded("ae2")) {
            out.add(Component.translatable("nexus_systems.router.status.ae2_missing").withStyle(ChatFormatting.DARK_GRAY));
        }
        for (RouterLink link : links) link.describe(out::add);
        if (ModList.get().isLoaded("refinedstorage")) {
            out.add(Component.translatable("nexus_systems.router.status.rs").withStyle(ChatFormatting.AQUA));
            out.add(Component.translatable("nexus_systems.router.status.rs_detail"));
        }
        return out;
    }

    public void sendStatus(Player player) {
        for (Component c : statusLines()) player.sendSystemMessage(c);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.nexus_systems.router_controller");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new RouterMenu(id, inv, this);
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        NbtBridge.registries(this);
        CompoundTag tag = new CompoundTag();
        super.saveAdditional(output);
        // All links write into one shared tag, so each must use its own keys.
        for (RouterLink link : links) link.save(tag);
        output.store(tag);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        input.lookup();
        CompoundTag tag = NbtBridge.readAll(input);
        super.loadAdditional(input);
        // Each link reads its keys back from the same tag it wrote to in saveAdditional.
        for (RouterLink link : links) link.load(tag);
    }
}
