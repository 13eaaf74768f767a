package dev.nexus.integration.jei;

import dev.nexus.NexusMod;
import dev.nexus.client.gui.NexusScreen;
import dev.nexus.client.screen.GridScreen;
import dev.nexus.core.Recipes;
import dev.nexus.core.chemical.ChemicalKey;
import dev.nexus.core.fluid.FluidKey;
import dev.nexus.core.storage.ItemKey;
import dev.nexus.core.virtual.VirtualKeys;
import dev.nexus.machine.MachineKind;
import dev.nexus.menu.GhostSlot;
import dev.nexus.menu.GridRepo;
import dev.nexus.menu.NexusMenu;
import dev.nexus.menu.TerminalMenu;
import dev.nexus.menu.TerminalTab;
import dev.nexus.net.FillGridPayload;
import dev.nexus.net.SetGhostPayload;
import dev.nexus.net.SetPatternPayload;
import dev.nexus.part.FacadeItem;
import dev.nexus.registry.NexusItems;
import dev.nexus.registry.NexusMenus;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.ChemicalStack;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.neoforge.NeoForgeTypes;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IJeiRuntime;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jetbrains.annotations.Nullable;

/**
 * JEI integration: machine recipe categories, recipe transfer into the terminal, ghost-slot
 * dragging and access to JEI's search-bar text.
 */
@JeiPlugin
public final class NexusJeiPlugin implements IModPlugin {
    /**
     * Null until JEI hands over its runtime. Every static helper below checks it, so calls made
     * earlier are silently ignored or return null.
     */
    @Nullable
    private static IJeiRuntime runtime;

    @Override
    public Identifier getPluginUid() {
        return NexusMod.id("jei");
    }

    @Override
    public void registerItemSubtypes(ISubtypeRegistration registration) {
        // Facades are one item id but each wraps a different block, so JEI keeps a separate
        // entry per block instead of lumping them.
        registration.registerSubtypeInterpreter(
                NexusItems.FACADE.get(),
                new ISubtypeInterpreter<ItemStack>() {
                    @Override
                    public Object getSubtypeData(ItemStack stack, UidContext context) {
                        // Stacks whose blockOf values are equal share one JEI entry, and different
                        // blocks get separate entries.
                        return FacadeItem.blockOf(stack);
                    }
                });
    }

    /** Mark the Terminal Panel, the assembler and each machine as catalysts of their categories. */
    @Override
    public void registerRecipeCatalysts(IRecipeCatalystRegistration registration) {
        // Crafting recipes can be worked in the terminal and in the assembler.
        registration.addRecipeCatalyst(
                new ItemStack(NexusItems.TERMINAL_PANEL.get()), RecipeTypes.CRAFTING);
        registration.addRecipeCatalyst(
                new ItemStack(NexusItems.ASSEMBLER.get()), RecipeTypes.CRAFTING);
        // Each machine is the catalyst for its own category.
        for (MachineKind kind : MachineKind.values()) {
            registration.addRecipeCatalyst(
                    new ItemStack(MachineRecipeCategory.machineItem(kind)),
                    MachineRecipeCategory.typeOf(kind));
        }
    }

    @Override
    public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
        // Replaced each time JEI reports a runtime.
        runtime = jeiRuntime;
    }

    /** The search-bar text, or null while JEI's runtime isn't available. */
    @Nullable
    public static String filterText() {
        return runtime == null ? null : runtime.getIngredientFilter().getFilterText();
    }

    /** Set JEI's search-bar text if it differs from the current one. */
    public static void setFilterText(String text) {
        // Only writes when the text actually changes, so calling this repeatedly with the same
        // text does not reset JEI's filter. The text must be non-null, since equals is called on
        // it.
        if (runtime != null && !text.equals(runtime.getIngredientFilter().getFilterText())) {
            runtime.getIngredientFilter().setFilterText(text);
        }
    }

    /** Open JEI on recipes whose output is this stack. */
    public static void showRecipesFor(ItemStack stack) {
        if (runtime == null) {
            return;
        }
        IFocus<ItemStack> focus = runtime.getJeiHelpers()
                .getFocusFactory()
                .createFocus(RecipeIngredientRole.OUTPUT, VanillaTypes.ITEM_STACK, stack);
        runtime.getRecipesGui().show(focus);
    }

    /** One category per machine kind. */
    @Override
    public void registerCategories(IRecipeCategoryRegistration registration) {
        IGuiHelper gui = registration.getJeiHelpers().getGuiHelper();
        for (MachineKind kind : MachineKind.values()) {
            registration.addRecipeCategories(
                    new MachineRecipeCategory(gui, kind, MachineRecipeCategory.machineItem(kind)));
        }
    }

    /**
     * Adds a handful of example facade crafting recipes (a blank facade with a block yields that
     * block's facade) and the machine recipes of the current level.
     */
    @Override
    public void registerRecipes(IRecipeRegistration registration) {
        List<RecipeHolder<CraftingRecipe>> examples = new ArrayList<>();
        var samples = new Block[] {
            Blocks.STONE_BRICKS,
            Blocks.OAK_PLANKS,
            Blocks.POLISHED_DEEPSLATE,
            Blocks.GLASS,
            Blocks.OAK_LEAVES,
        };
        for (int i = 0; i < samples.length; i++) {
            Block block = samples[i];
            List<Ingredient> ingredients = List.of(
                    Ingredient.of(NexusItems.BLANK_FACADE.get()), Ingredient.of(block));
            ShapelessRecipe recipe = new ShapelessRecipe(
                    new Recipe.CommonInfo(false),
                    new CraftingRecipe.CraftingBookInfo(CraftingBookCategory.BUILDING, "nexus_facade"),
                    ItemStackTemplate.fromNonEmptyStack(FacadeItem.of(block, 1)),
                    ingredients);
            // The id uses only the block's path under this mod's namespace. For example,
            // OAK_PLANKS gives "facade_example/oak_planks".
            Identifier id =
                    NexusMod.id("facade_example/" + BuiltInRegistries.BLOCK.getKey(block).getPath());
            examples.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), recipe));
        }
        registration.addRecipes(RecipeTypes.CRAFTING, examples);

        // Machine recipes: each category gets the recipes of its own recipe type.
        ClientLevel level = Minecraft.getInstance().level;
        // With no client level loaded, the machine categories are registered with no recipes.
        if (level != null) {
            for (MachineKind kind : MachineKind.values()) {
                registration.addRecipes(
                        MachineRecipeCategory.typeOf(kind),
                        List.copyOf(Recipes.byType(level, kind.recipeType())));
            }
        }
    }

    /** Crafting recipes go into the terminal's crafting grid; any recipe can be encoded as a pattern. */
    @Override
    public void registerRecipeTransferHandlers(IRecipeTransferRegistration registration) {
        IRecipeTransferHandlerHelper helper = registration.getTransferHelper();
        registration.addRecipeTransferHandler(new CraftingTransfer(helper), RecipeTypes.CRAFTING);
        registration.addUniversalRecipeTransferHandler(new PatternTransfer(helper));
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        // Side panels are reported as extra areas so JEI's overlay stays clear of them.
        registration.addGenericGuiContainerHandler(
                NexusScreen.class,
                new IGuiContainerHandler<NexusScreen<?>>() {
                    @Override
                    public List<Rect2i> getGuiExtraAreas(NexusScreen<?> screen) {
                        // These rectangles are in absolute screen coordinates, as JEI expects for
                        // extra areas.
                        return screen.sidePanelsAbsolute();
                    }

                    @Override
                    public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                            IClickableIngredientFactory factory, NexusScreen<?> screen, double mx, double my) {
                        // Lets JEI look up the item or fluid in the hovered grid cell, anchored to
                        // that cell's own rect.
                        if (!(screen instanceof GridScreen<?> grid)) {
                            return Optional.empty();
                        }
                        ItemStack among = grid.ingredientUnderMouse(mx, my);
                        if (among != null) {
                            // An item under the mouse takes precedence over a fluid in the same
                            // cell.
                            return factory.createBuilder(among).buildWithArea(grid.cellRect(mx, my));
                        }
                        FluidStack among2 = grid.fluidUnderMouse(mx, my);
                        if (among2 != null) {
                            return factory.createBuilder(NeoForgeTypes.FLUID_STACK, among2)
                                    .buildWithArea(grid.cellRect(mx, my));
                        }
                        return Optional.empty();
                    }
                });
        // Drag a JEI ingredient onto a ghost slot to set it to that item.
        registration.addGhostIngredientHandler(NexusScreen.class, new GhostHandler());
    }

    private record CraftingTransfer(IRecipeTransferHandlerHelper helper)
            implements IRecipeTransferHandler<TerminalMenu, RecipeHolder<CraftingRecipe>> {
        @Override
        public Class<? extends TerminalMenu> getContainerClass() {
            return TerminalMenu.class;
        }

        @Override
        public Optional<MenuType<TerminalMenu>> getMenuType() {
            return Optional.of(NexusMenus.TERMINAL.get());
        }

        @Override
        public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
            return RecipeTypes.CRAFTING;
        }

        /**
         * Fills the terminal's crafting grid from the system and the player's inventory. On the
         * patterns tab the recipe is encoded as a pattern instead; other tabs are refused.
         *
         * <p>Input slots none of whose alternatives are available are reported as missing slots
         * while JEI only checks the transfer.
         */
        @Override
        @Nullable
        public IRecipeTransferError transferRecipe(
                TerminalMenu menu,
                RecipeHolder<CraftingRecipe> recipe,
                IRecipeSlotsView view,
                Player player,
                boolean maxTransfer,
                boolean doTransfer) {
            // The patterns tab is tested first, so a crafting recipe dropped there is encoded
            // rather than filled. That path does not look at the player's inventory.
            if (menu.tab() == TerminalTab.PATTERNS) {
                return PatternTransfer.encode(menu, recipe, view, doTransfer);
            }
            if (menu.tab() != TerminalTab.CRAFTING) {
                return helper.createUserErrorWithTooltip(
                        Component.translatable("nexus_systems.jei.use_crafting_tab"));
            }
            List<IRecipeSlotView> inputs = view.getSlotViews(RecipeIngredientRole.INPUT);
            // A crafting view is expected to expose exactly nine input slots, one per cell of the
            // 3x3 grid.
            if (inputs.size() != 9) {
                return helper.createInternalError();
            }

            // Which input slots nothing currently supplies (for missing-ingredient feedback).
            List<List<ItemStack>> wanted = new ArrayList<>(9);
            List<IRecipeSlotView> missing = new ArrayList<>();
            for (IRecipeSlotView slot : inputs) {
                List<ItemStack> alternatives = slot.getItemStacks().toList();
                wanted.add(FillGridPayload.sendable(
                        alternatives, alt -> usable(menu.repo(), player, alt)));
                // A slot with no alternatives is an empty grid cell and is never counted as
                // missing.
                if (!alternatives.isEmpty() && !available(menu.repo(), player, alternatives)) {
                    missing.add(slot);
                }
            }
            // Missing slots are reported only on the check pass. On the actual transfer, the fill
            // request is still sent and the server gets whatever is available.
            if (!missing.isEmpty() && !doTransfer) {
                return helper.createUserErrorForMissingSlots(
                        Component.translatable("nexus_systems.jei.missing"), missing);
            }
            if (doTransfer) {
                ClientPacketDistributor.sendToServer(
                        new FillGridPayload(menu.containerId, wanted));
            }
            // Null tells JEI the transfer is allowed or done.
            return null;
        }

        /** Whether any of the slot's alternatives is in the system or the player's inventory. */
        private static boolean available(
                GridRepo repo, Player player, List<ItemStack> alternatives) {
            for (ItemStack alt : alternatives) {
                if (usable(repo, player, alt)) {
                    return true;
                }
            }
            return false;
        }

        private static boolean usable(
                GridRepo repo, Player player, ItemStack alt) {
            var key = ItemKey.of(alt);
            // An alternative that has no key is never found in the system and is only looked up in
            // the inventory.
            if (key != null && repo.amount(key) > 0) {
                return true;
            }
            // Armor and offhand are not searched. Components must match exactly, but the stack
            // count is ignored.
            for (ItemStack inv : player.getInventory().getNonEquipmentItems()) {
                if (ItemStack.isSameItemSameComponents(inv, alt)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** Ghost handler: dropping a JEI item onto a visible ghost slot sends it to the server. */
    private static final class GhostHandler implements IGhostIngredientHandler<NexusScreen> {
        @Override
        public <I> List<Target<I>> getTargetsTyped(NexusScreen screen, ITypedIngredient<I> ingredient, boolean doStart) {
            Optional<ItemStack> stack = ingredient.getItemStack();
            // Fluids, chemicals and other non-item ingredients produce no drop targets.
            if (stack.isEmpty()) {
                return List.of();
            }
            // Assumes every NexusScreen's menu is a NexusMenu. Any other menu would throw here.
            NexusMenu menu = (NexusMenu) screen.getMenu();
            List<Target<I>> targets = new ArrayList<>();
            for (int i = 0; i < menu.slots.size(); i++) {
                // Only ghost slots that are enabled, active and at x of -1000 or more become
                // targets.
                if (!(menu.slots.get(i) instanceof GhostSlot g) || !g.isEnabled() || !menu.slots.get(i).isActive() || menu.slots.get(i).x < -1000) {
                    continue;
                }
                // Copied into an effectively final local so the anonymous target can capture it.
                int slot = i;
                // Slot positions are relative to the GUI, so the GUI origin is added. With guiLeft
                // 100 and slot x 8, the area starts at x 108 and is 16 pixels wide.
                Rect2i area = new Rect2i(screen.getGuiLeft() + menu.slots.get(i).x, screen.getGuiTop() + menu.slots.get(i).y, 16, 16);
                targets.add(new Target<>() {
                    @Override
                    public Rect2i getArea() {
                        return area;
                    }

                    @Override
                    public void accept(I ingredient) {
                        // Sends the stack read when the targets were built. The accepted
                        // ingredient parameter is not used.
                        ClientPacketDistributor.sendToServer(new SetGhostPayload(menu.containerId, slot, stack.get()));
                    }
                });
            }
            return targets;
        }

        /**
         * Nothing is held between drags, so there is nothing to clean up.
         */
        @Override
        public void onComplete() {
        }
    }

    /**
     * The pattern tab as a universal transfer target: a JEI recipe dropped on the terminal is
     * sent to the server as a pattern. Only works on the patterns tab.
     */
    private record PatternTransfer(IRecipeTransferHandlerHelper helper)
            implements IUniversalRecipeTransferHandler<TerminalMenu> {
        @Override
        public Class<? extends TerminalMenu> getContainerClass() {
            return TerminalMenu.class;
        }

        @Override
        public Optional<MenuType<TerminalMenu>> getMenuType() {
            return Optional.of(NexusMenus.TERMINAL.get());
        }

        @Override
        @Nullable
        public IRecipeTransferError transferRecipe(
                TerminalMenu menu,
                Object recipe,
                IRecipeSlotsView view,
                Player player,
                boolean maxTransfer,
                boolean doTransfer) {
            if (menu.tab() != TerminalTab.PATTERNS) {
                return helper.createUserErrorWithTooltip(
                        Component.translatable("nexus_systems.jei.use_patterns_tab"));
            }
            return encode(menu, recipe, view, doTransfer);
        }

        /**
         * Encode the recipe as a pattern: a 3x3 crafting recipe keeps its grid layout, anything
         * else becomes a processing pattern of up to 9 inputs and 3 outputs, with fluids and
         * chemicals carried as capsules.
         */
        @Nullable
        static IRecipeTransferError encode(
                TerminalMenu menu, Object recipe, IRecipeSlotsView view, boolean doTransfer) {
            // The check pass always succeeds, so the transfer button is offered even when nothing
            // can be encoded.
            if (!doTransfer) {
                return null; // JEI calls once without doTransfer to show the "+"
            }
            // Only a crafting recipe with exactly nine input slots keeps its grid layout. Anything
            // else falls through to the processing branch, which also clears crafting. The payload
            // therefore receives true for processing.
            boolean crafting = recipe instanceof RecipeHolder<?> holder
                    && holder.value() instanceof CraftingRecipe;
            List<IRecipeSlotView> inputViews = view.getSlotViews(RecipeIngredientRole.INPUT);
            List<ItemStack> inputs = new ArrayList<>();
            if (crafting && inputViews.size() == 9) {
                // Take each slot's most-stocked alternative.
                for (IRecipeSlotView slot : inputViews) {
                    inputs.add(pick(menu.repo(), slot));
                }
            } else {
                // Non-crafting recipe: classify each slot by what it carries.
                crafting = false;
                for (IRecipeSlotView slot : inputViews) {
                    ItemStack portion = portionOf(slot);
                    if (!portion.isEmpty()) {
                        // Capsule inputs are never merged, so two equal fluid slots stay separate
                        // entries. Anything past the ninth entry is dropped.
                        if (inputs.size() < 9) {
                            inputs.add(portion); // capsule input
                        }
                    } else {
                        merge(inputs, pick(menu.repo(), slot), 9);
                    }
                }
            }

            List<ItemStack> outputs = new ArrayList<>();
            for (IRecipeSlotView slot : view.getSlotViews(RecipeIngredientRole.OUTPUT)) {
                ItemStack portion = portionOf(slot);
                if (!portion.isEmpty()) {
                    // At most three outputs. Extra output slots are dropped without an error.
                    if (outputs.size() < 3) {
                        outputs.add(portion);
                    }
                } else {
                    // Outputs use the displayed stack, not the most-stocked alternative as inputs
                    // do.
                    merge(outputs, slot.getDisplayedItemStack().orElse(ItemStack.EMPTY), 3);
                }
            }
            ClientPacketDistributor.sendToServer(new SetPatternPayload(
                    menu.containerId,
                    !crafting,
                    inputs,
                    outputs));
            return null;
        }

        /**
         * The displayed fluid or Mekanism chemical as a capsule stack, or empty for anything else.
         */
        private static ItemStack portionOf(IRecipeSlotView slot) {
            var shown = slot.getDisplayedIngredient().orElse(null);
            if (shown == null) {
                return ItemStack.EMPTY;
            }
            var fluid = shown.getIngredient(NeoForgeTypes.FLUID_STACK)
                    .orElse(null);
            if (fluid != null && !fluid.isEmpty()) {
                var key = FluidKey.of(fluid);
                // A fluid with no key yields EMPTY rather than a capsule.
                return key == null ? ItemStack.EMPTY
                        : VirtualKeys.capsule(
                                VirtualKeys.fluid(key), fluid.getAmount());
            }
            // Mekanism types appear only inside MekChemical. That class is loaded on first use, so
            // this guard keeps the code working when Mekanism is absent.
            if (ModList.get().isLoaded("mekanism")) {
                // Any ingredient that is not a ChemicalStack yields EMPTY.
                return MekChemical.portion(shown.getIngredient());
            }
            return ItemStack.EMPTY;
        }

        /** The slot's alternative with the most stock (ties/none → the displayed representative). */
        private static ItemStack pick(GridRepo repo, IRecipeSlotView slot) {
            ItemStack best = slot.getDisplayedItemStack().orElse(ItemStack.EMPTY);
            // Starting below zero lets an unstocked alternative register as the best amount while
            // best stays the displayed stack. The strict comparison keeps the earlier alternative
            // on ties. For example, stocks A=0, B=5, C=5 pick B, and all zeros keep the displayed
            // stack, or EMPTY if none is shown.
            long bestAmount = -1;
            for (ItemStack alt : slot.getItemStacks().toList()) {
                var key = ItemKey.of(alt);
                long amount = key == null ? 0 : repo.amount(key);
                if (amount > bestAmount) {
                    bestAmount = amount;
                    if (amount > 0) {
                        best = alt;
                    }
                }
            }
            // A copy, because merge later grows list entries in place. Without it, the stack held
            // by JEI would change.
            return best.copy();
        }

        /** Add into a stack of the same item (component-aware), or append while under the limit. */
        private static void merge(List<ItemStack> stacks, ItemStack stack, int cap) {
            if (stack.isEmpty()) {
                return;
            }
            for (ItemStack other : stacks) {
                if (ItemStack.isSameItemSameComponents(other, stack)) {
                    // Identical items are summed into one entry. For example, two input slots each
                    // showing one iron ingot become a single stack of two.
                    other.grow(stack.getCount());
                    return;
                }
            }
            if (stacks.size() < cap) {
                // Copied because the outputs path passes JEI's displayed stack directly. A later
                // grow must not touch JEI's stack.
                stacks.add(stack.copy());
            }
        }
    }

    /** Mekanism chemicals as capsule stacks; only used when Mekanism is loaded. */
    private static final class MekChemical {
        static ItemStack portion(Object ingredient) {
            // An empty stack or a chemical without a registry id yields EMPTY. Otherwise the
            // capsule carries the stack's amount.
            if (!(ingredient instanceof ChemicalStack stack) || stack.isEmpty()) {
                return ItemStack.EMPTY;
            }
            var id = MekanismAPI.CHEMICAL_REGISTRY.getKey(stack.getChemical());
            return id == null
                    ? ItemStack.EMPTY
                    : VirtualKeys.capsule(
                            VirtualKeys.chemical(
                                    new ChemicalKey(id)),
                            stack.amount());
        }
    }
}
