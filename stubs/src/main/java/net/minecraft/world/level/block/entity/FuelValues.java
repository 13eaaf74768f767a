// Stand-in for Minecraft's FuelValues: how long each fuel burns, in ticks.
package net.minecraft.world.level.block.entity;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class FuelValues {
    private static FuelValues vanilla;
    private final Map<Item, Integer> values;

    private FuelValues(Map<Item, Integer> values) {
        this.values = values;
    }

    /** The vanilla fuels (an item smelts 200 ticks). */
    public static synchronized FuelValues vanilla() {
        if (vanilla == null) {
            // Only the items put below burn in this stub, and anything else gives 0. Minecraft's
            // fuel list also covers all logs, planks, wool, slabs and many more items through item
            // tags.
            Map<Item, Integer> m = new IdentityHashMap<>();
            m.put(Items.LAVA_BUCKET, 20000);
            m.put(Items.COAL_BLOCK, 16000);
            m.put(Items.BLAZE_ROD, 2400);
            m.put(Items.COAL, 1600);
            m.put(Items.CHARCOAL, 1600);
            m.put(Items.DRIED_KELP_BLOCK, 4001);
            m.put(Items.OAK_LOG, 300);
            m.put(Items.BIRCH_LOG, 300);
            m.put(Items.OAK_PLANKS, 300);
            m.put(Items.BIRCH_PLANKS, 300);
            m.put(Items.SPRUCE_PLANKS, 300);
            m.put(Items.JUNGLE_PLANKS, 300);
            m.put(Items.CRAFTING_TABLE, 300);
            m.put(Items.CHEST, 300);
            m.put(Items.OAK_SLAB, 150);
            m.put(Items.STICK, 100);
            m.put(Items.OAK_SAPLING, 100);
            vanilla = new FuelValues(m);
        }
        return vanilla;
    }

    public int burnDuration(ItemStack stack) {
        return stack.isEmpty() ? 0 : values.getOrDefault(stack.getItem(), 0);
    }
}
