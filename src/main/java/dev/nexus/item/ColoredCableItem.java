package dev.nexus.item;

import dev.nexus.block.CableColor;

import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** A coloured cable's inventory item — a {@link BlockItem} carrying its {@link CableColor}. */
public final class ColoredCableItem extends BlockItem {
    private final CableColor color;

    public ColoredCableItem(Block block, Properties props, CableColor color) {
        super(block, props);
        this.color = color;
    }

    public CableColor color() {
        return color;
    }

    /**
     * The empty body registers no block-to-item entry, so the block's item lookup does not resolve
     * to this item.
     */
    @Override
    public void registerBlocks(Map<Block, Item> map, Item item) {
        // intentionally adds no block-to-item mapping
    }
}
