package dev.nexus.core.crafting;

import dev.nexus.core.storage.ItemKey;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * A crafting system that lives outside Nexus. Network nodes implementing {@link Provider} hand their
 * crafters to the crafting service, which orders from them when no native pattern produces an item.
 */
public interface ExternalCrafter {
    /** Network nodes that supply external crafters. */
    interface Provider {
        /**
         * Called by CraftingService on every query that needs external crafters, each time into a
         * fresh list, so supply the crafters that are attached now.
         */
        void provideCrafters(Consumer<ExternalCrafter> sink);
    }

    /** Human-facing name, e.g. for plans and order messages. */
    Component name();

    /** The outputs this crafter can produce. */
    Set<ItemKey> craftables();

    /**
     * Orders {@code amount} of {@code target} from this crafter, on behalf of {@code requester} (may be null).
     *
     * @return true if the order was accepted
     */
    boolean order(ItemKey target, long amount, @Nullable UUID requester);

    /** Whether {@code target} is currently being produced. */
    boolean isCrafting(ItemKey target);
}
