// Stand-in for Minecraft's CreativeModeTab: only what nexus_systems calls.
package net.minecraft.world.item;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class CreativeModeTab {
    private final Component title;
    /**
     * The icon supplier and display-items generator are stored but never called here, whereas the
     * game calls both when it builds the tab's contents.
     */
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    CreativeModeTab(Component title, Supplier<ItemStack> icon, DisplayItemsGenerator generator) {
        this.title = title;
        this.icon = icon;
        this.generator = generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Component getDisplayName() {
        return title;
    }

    public record ItemDisplayParameters() {
    }

    public interface Output {
        void accept(ItemStack stack);

        default void accept(ItemLike item) {
            accept(new ItemStack(item));
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters params, Output output);
    }

    public static class Builder {
        private Component title = Component.empty();
        private Supplier<ItemStack> icon = () -> ItemStack.EMPTY;
        private DisplayItemsGenerator generator = (p, o) -> {};

        public Builder title(Component title) {
            this.title = title;
            return this;
        }

        public Builder icon(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder displayItems(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        public CreativeModeTab build() {
            return new CreativeModeTab(title, icon, generator);
        }
    }
}
