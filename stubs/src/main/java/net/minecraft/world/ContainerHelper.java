// Stand-in for Minecraft's ContainerHelper: only what nexus_systems calls.
package net.minecraft.world;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class ContainerHelper {
    private ContainerHelper() {
    }

    /** Splits up to {@code amount} off the stack in that slot, clearing an emptied slot; EMPTY when nothing is taken. */
    public static ItemStack removeItem(List<ItemStack> items, int slot, int amount) {
        ItemStack s = slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
        if (s.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack out = s.split(amount);
        if (s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return out;
    }

    /** Takes the whole stack out of that slot. */
    public static ItemStack takeItem(List<ItemStack> items, int slot) {
        ItemStack s = slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
        if (!s.isEmpty()) items.set(slot, ItemStack.EMPTY);
        return s;
    }

    /** Writes each non-empty stack under "Slot<index>". */
    public static void saveAllItems(ValueOutput output, List<ItemStack> items) {
        for (int i = 0; i < items.size(); i++) {
            ItemStack s = items.get(i);
            // Minecraft writes a single "Items" list whose entries each carry a "Slot" byte; this
            // stub stores each stack under its own key, and loadAllItems reads only that form.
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
