package dev.nexus.integration.mekanism;

import dev.nexus.core.chemical.ChemicalAccess;
import dev.nexus.core.chemical.ChemicalCounter;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.transfer.Caps;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalResource;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.ChemicalStackTemplate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * Holds every Mekanism reference for chemicals: the {@code ResourceHandler<ChemicalResource>} capabilities
 * and their device-neutral {@link ChemicalAccess} view.
 */
public final class MekanismChemicals {

    /** The capability key, under Mekanism's own namespace ({@code mekanism:chemical_handler}). */
    private static final Identifier NAME = Identifier.fromNamespaceAndPath("mekanism", "chemical_handler");
    /** Block-scoped, sided chemical capability. */
    static final BlockCapability<ResourceHandler<ChemicalResource>, @Nullable Direction> BLOCK =
            BlockCapability.createSided(NAME, ResourceHandler.asClass());
    /** Item-scoped chemical capability, queried through an {@link ItemAccess}. */
    static final ItemCapability<ResourceHandler<ChemicalResource>, ItemAccess> ITEM =
            ItemCapability.create(NAME, ResourceHandler.asClass(), ItemAccess.class);

    private MekanismChemicals() {}

    /** The live chemical this id names, or null if unregistered or empty. */
    @Nullable static Holder<Chemical> chemical(ChemicalKey key) {
        var c = MekanismAPI.CHEMICAL_REGISTRY.get(key.id());
        // A registered chemical whose resource is empty counts as unknown, so no handler is ever
        // asked to move the empty resource.
        return c.isEmpty() || ChemicalResource.of(c.get()).isEmpty() ? null : c.get();
    }

    /** The id of what a stack holds, or null when it is empty. */
    @Nullable static ChemicalKey key(ChemicalStack stack) {
        return stack.isEmpty() ? null : key(stack.getChemical());
    }

    /** A template's id, or null when it holds no amount. */
    @Nullable static ChemicalKey key(ChemicalStackTemplate stack) {
        // A template with zero or negative amount yields null before any stack is created.
        return stack.amount() <= 0 ? null : key(stack.create());
    }

    @Nullable static ChemicalKey key(Chemical chemical) {
        var id = MekanismAPI.CHEMICAL_REGISTRY.getKey(chemical);
        // A chemical absent from the registry has no key.
        return id == null ? null : new ChemicalKey(id);
    }

    /** Clamps a {@code long} amount to the {@code int} range the handler takes. */
    private static int capped(long amount) {
        // Amounts above the int range are clamped, not wrapped. For example, 5_000_000_000 becomes
        // 2_147_483_647, so one call moves at most that much.
        return (int) Math.min(Integer.MAX_VALUE, amount);
    }

    /** The device-neutral {@code long} view over one Mekanism transfer handler. */
    static ChemicalAccess wrap(ResourceHandler<ChemicalResource> handler) {
        return new ChemicalAccess() {
            @Override public long insert(ChemicalKey key, long amount, boolean simulate) {
                var c = chemical(key);
                if (c == null || amount <= 0) return 0;
                // A simulated move is never committed, so leaving the try block discards it, yet
                // the count still reports what would have moved.
                try (var tx = Caps.transaction()) {
                    int moved = handler.insert(ChemicalResource.of(c), capped(amount), tx);
                    if (!simulate) tx.commit();
                    return moved;
                }
            }

            @Override public long extract(ChemicalKey key, long amount, boolean simulate) {
                var c = chemical(key);
                if (c == null || amount <= 0) return 0;
                try (var tx = Caps.transaction()) {
                    int moved = handler.extract(ChemicalResource.of(c), capped(amount), tx);
                    if (!simulate) tx.commit();
                    return moved;
                }
            }

            @Override public void collect(ChemicalCounter out) {
                for (int t = 0; t < handler.size(); t++) {
                    var r = handler.getResource(t);
                    if (r.isEmpty()) continue;
                    var k = key(r.getChemical());
                    // The long amount is read here, so stock beyond the int range is counted
                    // unclamped.
                    long amount = handler.getAmountAsLong(t);
                    // Slots holding an unregistered chemical or no amount add nothing. A chemical
                    // spread over several slots is added once per slot.
                    if (k != null && amount > 0) out.add(k, amount);
                }
            }
        };
    }

    /**
     * Caches the chemical handler of {@code pos} offered from {@code side}, from every other face, and the
     * unsided one. Supplies {@code null} when the {@code side} face offers nothing; otherwise inserts and
     * extracts try the faces in order ({@code side} first), and stock is read from the unsided handler, else
     * from the {@code side} face.
     */
    public static Supplier<@Nullable ChemicalAccess> block(ServerLevel level, BlockPos pos, Direction side,
                                                           BooleanSupplier alive, Runnable onChange) {
        List<BlockCapabilityCache<ResourceHandler<ChemicalResource>, @Nullable Direction>> faces = new ArrayList<>();
        // Only the side face reports changes through onChange. The other faces and the unsided
        // cache are created with no-op listeners.
        faces.add(BlockCapabilityCache.create(BLOCK, level, pos, side, alive, onChange));
        for (var d : Direction.values()) if (d != side) {
            faces.add(BlockCapabilityCache.create(BLOCK, level, pos, d, alive, () -> {}));
        }
        var whole = BlockCapabilityCache.create(BLOCK, level, pos, null, alive, () -> {});
        return () -> {
            var touched = faces.get(0).getCapability();
            // Availability depends on the side face alone, so this supplies null even when other
            // faces or the unsided handler offer one.
            if (touched == null) return null;
            return new ChemicalAccess() {
                // The first face that moves anything wins.
                @Override public long insert(ChemicalKey key, long amount, boolean simulate) {
                    for (var face : faces) {
                        var h = face.getCapability();
                        // Each face gets the whole amount and the first nonzero result is returned
                        // as is. Asking 1000 when the side face takes 300 returns 300 without
                        // trying the remaining faces.
                        long n = h == null ? 0 : wrap(h).insert(key, amount, simulate);
                        if (n > 0) return n;
                    }
                    return 0;
                }

                @Override public long extract(ChemicalKey key, long amount, boolean simulate) {
                    for (var face : faces) {
                        var h = face.getCapability();
                        long n = h == null ? 0 : wrap(h).extract(key, amount, simulate);
                        if (n > 0) return n;
                    }
                    return 0;
                }

                @Override public void collect(ChemicalCounter out) {
                    // Prefer the unsided handler, else the side face.
                    var all = whole.getCapability();
                    // touched is the handler read when this access was supplied, not read again
                    // here.
                    wrap(all != null ? all : touched).collect(out);
                }
            };
        };
    }

    /** The chemical access of the item in {@code stack}, or null when it exposes no handler. */
    @Nullable
    public static ChemicalAccess item(ItemStack stack) {
        var h = ItemAccess.forStack(stack).getCapability(ITEM);
        return h == null ? null : wrap(h);
    }

    /** The display name of {@code key}, or its id when the chemical is unknown. */
    public static Component name(ChemicalKey key) {
        var c = chemical(key);
        // Unknown chemicals fall back to the key's registry name as literal text.
        return c == null ? Component.literal(key.registryName()) : c.value().getTextComponent();
    }

    /** The texture Mekanism uses for {@code key}, or null when the chemical is unknown. */
    @Nullable
    public static Identifier icon(ChemicalKey key) {
        var c = chemical(key);
        return c == null ? null : c.value().getIcon();
    }

    /** {@code key}'s tint, or {@code -1} when the chemical is unknown. */
    public static int tint(ChemicalKey key) {
        var c = chemical(key);
        // -1 is the fallback tint for unknown chemicals.
        return c == null ? -1 : c.value().getTint();
    }

    /** A stack of {@code key} with the amount clamped to {@code int}, or an empty stack when the chemical is unknown. */
    public static ChemicalStack stack(ChemicalKey key, long amount) {
        var c = chemical(key);
        // Unknown chemicals give the shared empty stack rather than a stack of nothing.
        return c == null ? ChemicalStack.EMPTY : new ChemicalStack(c, capped(amount));
    }
}
