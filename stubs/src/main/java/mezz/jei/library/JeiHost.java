// Stand-in for JEI's plugin host: runs plugins' registration in JEI's order and keeps what they registered.
package mezz.jei.library;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.gui.widgets.IRecipeExtrasBuilder;
import mezz.jei.api.gui.widgets.IRecipeWidget;
import mezz.jei.api.gui.widgets.ITextWidget;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.ingredients.subtypes.ISubtypeInterpreter;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocus;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.category.IRecipeCategory;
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
import mezz.jei.api.runtime.IIngredientFilter;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.client.renderer.Rect2i;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;
import standin.Host;

/**
 * One JEI session: {@link #start} hands every registration to the plugins, then the runtime. The
 * registrations are kept in the public fields; the helpers below do what JEI's screens would do
 * with them (subtype lookup, recipe layout, transfer, ghost drops, clickable ingredients).
 */
public final class JeiHost implements ISubtypeRegistration, IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IRecipeTransferRegistration, IGuiHandlerRegistration, IJeiRuntime,
        IJeiHelpers, IGuiHelper, IFocusFactory, IIngredientFilter, IRecipesGui, IRecipeTransferHandlerHelper,
        IClickableIngredientFactory {

    public final List<IModPlugin> plugins = new ArrayList<>();
    public final Map<Item, ISubtypeInterpreter<ItemStack>> subtypes = new LinkedHashMap<>();
    public final List<IRecipeCategory<?>> categories = new ArrayList<>();
    public final Map<IRecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    public final Map<IRecipeType<?>, List<IRecipeTransferHandler<?, ?>>> transferHandlers = new LinkedHashMap<>();
    public final List<IUniversalRecipeTransferHandler<?>> universalTransferHandlers = new ArrayList<>();
    public final Map<Class<?>, IGuiContainerHandler<?>> guiHandlers = new LinkedHashMap<>();
    public final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();
    /** The search bar's text. */
    public String filterText = "";
    /** The focus the recipes screen last opened on, or null. */
    @Nullable
    public IFocus<?> shown;

    /** Starts JEI with every class annotated {@link JeiPlugin} in the loaded mods, as JEI finds them. */
    public static JeiHost load() {
        List<IModPlugin> found = new ArrayList<>();
        for (Class<?> c : Host.annotatedClasses("Lmezz/jei/api/JeiPlugin;")) {
            try {
                found.add((IModPlugin) c.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make JEI plugin " + c, e);
            }
        }
        return start(found.toArray(IModPlugin[]::new));
    }

    /** Runs each plugin's registration phases in JEI's order, then hands over the runtime. */
    public static JeiHost start(IModPlugin... plugins) {
        JeiHost host = new JeiHost();
        host.plugins.addAll(List.of(plugins));
        for (IModPlugin p : plugins) p.registerItemSubtypes(host);
        for (IModPlugin p : plugins) p.registerCategories(host);
        for (IModPlugin p : plugins) p.registerRecipes(host);
        for (IModPlugin p : plugins) p.registerRecipeCatalysts(host);
        for (IModPlugin p : plugins) p.registerRecipeTransferHandlers(host);
        for (IModPlugin p : plugins) p.registerGuiHandlers(host);
        for (IModPlugin p : plugins) p.onRuntimeAvailable(host);
        return host;
    }

    // ---- registrations ----

    @Override
    public void registerSubtypeInterpreter(Item item, ISubtypeInterpreter<ItemStack> interpreter) {
        subtypes.put(item, interpreter);
    }

    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        categories.addAll(List.of(recipeCategories));
    }

    @Override
    public <T> void addRecipes(IRecipeType<T> recipeType, List<T> list) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(list);
    }

    @Override
    public void addRecipeCatalyst(ItemStack catalyst, IRecipeType<?>... recipeTypes) {
        for (IRecipeType<?> type : recipeTypes) catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(catalyst);
    }

    @Override
    public IRecipeTransferHandlerHelper getTransferHelper() {
        return this;
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(
            IRecipeTransferHandler<C, R> handler, IRecipeType<R> recipeType) {
        transferHandlers.computeIfAbsent(recipeType, t -> new ArrayList<>()).add(handler);
    }

    @Override
    public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(IUniversalRecipeTransferHandler<C> handler) {
        universalTransferHandlers.add(handler);
    }

    @Override
    public <T> void addGenericGuiContainerHandler(Class<?> guiClass, IGuiContainerHandler<T> handler) {
        guiHandlers.put(guiClass, handler);
    }

    @Override
    public <T> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }

    // ---- runtime and helpers ----

    @Override
    public IIngredientFilter getIngredientFilter() {
        return this;
    }

    @Override
    public IRecipesGui getRecipesGui() {
        return this;
    }

    @Override
    public String getFilterText() {
        return filterText;
    }

    @Override
    public void setFilterText(String text) {
        // Only the text is kept here; JEI's filter also narrows the ingredient list it shows.
        filterText = text;
    }

    @Override
    public <V> void show(IFocus<V> focus) {
        // Only the focus is kept here; JEI's show opens the recipes screen on it.
        shown = focus;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return this;
    }

    @Override
    public IFocusFactory getFocusFactory() {
        return this;
    }

    @Override
    public IDrawable createDrawableItemLike(ItemLike item) {
        return new IDrawable() {
            @Override public int getWidth() { return 16; }
            @Override public int getHeight() { return 16; }
        };
    }

    /** A transfer error as JEI keeps it: its kind, message and the slots it marks. */
    public record TransferError(Type getType, @Nullable Component message, List<IRecipeSlotView> slots)
            implements IRecipeTransferError {
    }

    @Override
    public IRecipeTransferError createInternalError() {
        return new TransferError(IRecipeTransferError.Type.INTERNAL, null, List.of());
    }

    @Override
    public IRecipeTransferError createUserErrorWithTooltip(Component message) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, message, List.of());
    }

    @Override
    public IRecipeTransferError createUserErrorForMissingSlots(Component message, Collection<IRecipeSlotView> slots) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, message, List.copyOf(slots));
    }

    // ---- what JEI's screens do with the registrations ----

    /** The subtype data JEI tells entries of one item apart by (null: no interpreter or no subtype). */
    @Nullable
    public Object subtypeData(ItemStack stack) {
        ISubtypeInterpreter<ItemStack> interpreter = subtypes.get(stack.getItem());
        // Always asks in the Ingredient context here; JEI also asks with UidContext.Recipe when it
        // matches recipes.
        return interpreter == null ? null : interpreter.getSubtypeData(stack, UidContext.Ingredient);
    }

    /** The registered category of a recipe type, or null. */
    @SuppressWarnings("unchecked")
    @Nullable
    public <T> IRecipeCategory<T> category(IRecipeType<T> type) {
        for (IRecipeCategory<?> c : categories) {
            if (c.getRecipeType().getUid().equals(type.getUid())) return (IRecipeCategory<T>) c;
        }
        return null;
    }

    /** The recipes registered for a type (empty when none). */
    @SuppressWarnings("unchecked")
    public <T> List<T> recipes(IRecipeType<T> type) {
        return (List<T>) (List<?>) recipes.getOrDefault(type, List.of());
    }

    /** A recipe laid out by its category (slots, then extras), as the recipes screen shows it. */
    public <T> Layout layout(IRecipeCategory<T> category, T recipe) {
        Layout layout = new Layout();
        // The focus group is always empty here, where JEI passes the focus the recipes screen was
        // opened on.
        category.setRecipe(layout, recipe, IFocusGroup.EMPTY);
        category.createRecipeExtras(layout, recipe, IFocusGroup.EMPTY);
        return layout;
    }

    /** A slots view of plain item slots: one input slot per list (an empty list is an empty slot), then the outputs. */
    public static IRecipeSlotsView slots(List<List<ItemStack>> inputs, List<ItemStack> outputs) {
        Layout layout = new Layout();
        for (List<ItemStack> in : inputs) layout.addInputSlot(0, 0).addItemStacks(in);
        for (ItemStack out : outputs) layout.addOutputSlot(0, 0).addItemStack(out);
        return layout;
    }

    /**
     * The recipe-transfer button: the handler registered for the type whose container class fits the
     * menu, else a universal handler that fits; an internal error when none fits.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Nullable
    public <R> IRecipeTransferError transfer(AbstractContainerMenu menu, IRecipeType<R> type, R recipe,
            IRecipeSlotsView view, Player player, boolean maxTransfer, boolean doTransfer) {
        for (IRecipeTransferHandler handler : transferHandlers.getOrDefault(type, List.of())) {
            if (handler.getContainerClass().isInstance(menu)) {
                return handler.transferRecipe(menu, recipe, view, player, maxTransfer, doTransfer);
            }
        }
        for (IUniversalRecipeTransferHandler handler : universalTransferHandlers) {
            if (handler.getContainerClass().isInstance(menu)) {
                return handler.transferRecipe(menu, recipe, view, player, maxTransfer, doTransfer);
            }
        }
        return createInternalError();
    }

    /** The areas JEI's overlay keeps clear of on the screen. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Rect2i> extraAreas(Object screen) {
        List<Rect2i> out = new ArrayList<>();
        for (var e : guiHandlers.entrySet()) {
            if (e.getKey().isInstance(screen)) out.addAll(((IGuiContainerHandler) e.getValue()).getGuiExtraAreas(screen));
        }
        return out;
    }

    /** The slots a category (or {@link #slots}) laid out, and the texts its extras show. */
    public static final class Layout implements IRecipeLayoutBuilder, IRecipeSlotsView, IRecipeExtrasBuilder {
        private final List<IRecipeSlotView> views = new ArrayList<>();
        public final List<Component> texts = new ArrayList<>();

        @Override
        public IRecipeWidget addAnimatedRecipeArrowWidget(int ticksPerCycle) {
            return new IRecipeWidget() {
                @Override public IRecipeWidget setPosition(int x, int y) { return this; }
            };
        }

        @Override
        public ITextWidget addText(Component text, int maxWidth, int maxHeight) {
            // Width, height, position and colour are ignored here; JEI's text widget wraps and
            // draws the text with them.
            texts.add(text);
            return new ITextWidget() {
                @Override public ITextWidget setPosition(int x, int y) { return this; }

                @Override public ITextWidget setColor(int color) { return this; }
            };
        }

        @Override
        public IRecipeSlotBuilder addInputSlot(int x, int y) {
            return add(RecipeIngredientRole.INPUT);
        }

        @Override
        public IRecipeSlotBuilder addOutputSlot(int x, int y) {
            return add(RecipeIngredientRole.OUTPUT);
        }

        @Override
        public List<IRecipeSlotView> getSlotViews() {
            return views;
        }

        private IRecipeSlotBuilder add(RecipeIngredientRole role) {
            Slot slot = new Slot(role);
            views.add(slot);
            return slot;
        }
    }

    /** One laid-out slot: its ingredients; the first is the one displayed. */
    private static final class Slot implements IRecipeSlotView, IRecipeSlotBuilder {
        private final RecipeIngredientRole role;
        private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();

        Slot(RecipeIngredientRole role) {
            this.role = role;
        }

        @Override public RecipeIngredientRole getRole() { return role; }

        @Override public Stream<ITypedIngredient<?>> getAllIngredients() { return ingredients.stream(); }

        @Override
        public Optional<ITypedIngredient<?>> getDisplayedIngredient() {
            // Always the first ingredient here; JEI's slots cycle through theirs over time.
            return ingredients.stream().findFirst();
        }

        @Override
        public IRecipeSlotBuilder addItemStacks(List<ItemStack> stacks) {
            for (ItemStack s : stacks) addItemStack(s);
            return this;
        }

        @Override
        public IRecipeSlotBuilder addItemStack(ItemStack stack) {
            if (!stack.isEmpty()) ingredients.add(ITypedIngredient.of(mezz.jei.api.constants.VanillaTypes.ITEM_STACK, stack));
            return this;
        }

        /**
         * Slot backgrounds are not kept here; JEI's draw one behind the slot.
         */
        @Override public IRecipeSlotBuilder setStandardSlotBackground() { return this; }

        @Override public IRecipeSlotBuilder setOutputSlotBackground() { return this; }
    }
}
