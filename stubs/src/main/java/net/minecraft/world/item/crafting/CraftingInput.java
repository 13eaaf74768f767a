// Stand-in for Minecraft's CraftingInput: only what nexus_systems calls.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** A crafting grid's contents, trimmed to the box around its non-empty stacks. */
public final class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

    private final int width;
    private final int height;
    private final List<ItemStack> items;
    /**
     * Minecraft's input also keeps the stacks' StackedItemContents for recipe matching; this stub
     * keeps only the count.
     */
    private final int ingredientCount;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
        int n = 0;
        for (ItemStack stack : items) if (!stack.isEmpty()) n++;
        this.ingredientCount = n;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        return ofPositioned(width, height, items).input();
    }

    public static Positioned ofPositioned(int width, int height, List<ItemStack> items) {
        if (width == 0 || height == 0) return Positioned.EMPTY;
        int left = width - 1, right = 0, top = height - 1, bottom = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (items.get(x + y * width).isEmpty()) continue;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        int w = right - left + 1;
        int h = bottom - top + 1;
        if (w <= 0 || h <= 0) return Positioned.EMPTY;
        if (w == width && h == height) return new Positioned(new CraftingInput(width, height, items), left, top);
        List<ItemStack> trimmed = new ArrayList<>(w * h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) trimmed.add(items.get(x + left + (y + top) * width));
        }
        return new Positioned(new CraftingInput(w, h, trimmed), left, top);
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    public ItemStack getItem(int x, int y) {
        return items.get(x + y * width);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return ingredientCount == 0;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<ItemStack> items() {
        return items;
    }

    public int ingredientCount() {
        return ingredientCount;
    }

    public record Positioned(CraftingInput input, int left, int top) {
        public static final Positioned EMPTY = new Positioned(CraftingInput.EMPTY, 0, 0);
    }
}
