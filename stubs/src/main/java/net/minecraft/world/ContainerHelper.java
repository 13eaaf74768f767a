// Stand-in for Minecraft's ContainerHelper: only what nexus_systems calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Writes each non-empty stack under "Slot<index>". */
    public static void saveAllItems(ValueOutput output, List<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            if (!s.isEmpty()) output.store("Slot" + i, ItemStack.CODEC, s);
        }
    }

    /** Fills {@code items} in place; slots outside its size are not read. */
    public static void loadAllItems(ValueInput input, List<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            int slot = i;
            input.read("Slot" + i, ItemStack.CODEC).ifPresent(s -> items.set(slot, s));
        }
    }
}
