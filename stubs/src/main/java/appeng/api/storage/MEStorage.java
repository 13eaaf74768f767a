// Stand-in for AE2's MEStorage: only what nexus_systems calls and overrides.
package appeng.api.storage;

import appeng.api.config.Actionable;
import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;
import appeng.api.stacks.KeyCounter;

import net.minecraft.network.chat.Component;

public interface MEStorage {
    /** How much of {@code amount} was (or would be) stored. */
    default long insert(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    /** How much of {@code amount} was (or would be) taken. */
    default long extract(AEKey what, long amount, Actionable mode, IActionSource source) {
        return 0;
    }

    /** Adds everything stored to {@code out}. */
    default void getAvailableStacks(KeyCounter out) {}

    default KeyCounter getAvailableStacks() {
        KeyCounter out = new KeyCounter();
        getAvailableStacks(out);
        return out;
    }

    Component getDescription();
}
