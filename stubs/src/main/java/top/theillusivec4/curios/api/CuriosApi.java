// Stand-in for Curios' CuriosApi: only what nexus_systems calls, with the slots Curios data gives players.
package top.theillusivec4.curios.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandlerModifiable;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jetbrains.annotations.Nullable;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Players get the slot types that {@code data/<ns>/curios/entities/*.json} files
 * ({@code {"entities": ["player"], "slots": ["curio"]}}) give them, one slot per type; an item is
 * worn in a slot when it is in the item tag {@code curios:<slot type>}.
 */
public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();
    @Nullable
    private static List<String> playerSlots;

    private CuriosApi() {}

    /** The entity's Curios slots, or empty when it has none. */
    public static synchronized Optional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        // Only players get slots in this stub, unlike Curios, where the entities data may also
        // give slots to other living entity types.
        if (!(entity instanceof Player) || playerSlots().isEmpty()) return Optional.empty();
        return Optional.of(INVENTORIES.computeIfAbsent(entity, e -> new Inventory(playerSlots())));
    }

    /** The slot types players get, in the order the data files name them. */
    public static synchronized List<String> playerSlots() {
        if (playerSlots == null) {
            List<String> slots = new ArrayList<>();
            for (List<JsonElement> files : TagLoader.listJson("curios/entities").values()) {
                for (JsonElement file : files) {
                    JsonObject json = file.getAsJsonObject();
                    boolean players = false;
                    for (JsonElement e : json.getAsJsonArray("entities")) {
                        String id = e.getAsString();
                        players |= id.equals("player") || id.equals("minecraft:player");
                    }
                    if (!players) continue;
                    for (JsonElement s : json.getAsJsonArray("slots")) {
                        if (!slots.contains(s.getAsString())) slots.add(s.getAsString());
                    }
                }
            }
            playerSlots = List.copyOf(slots);
        }
        return playerSlots;
    }

    /** One entity's slots: the stacks worn, one per slot type. */
    private static final class Inventory implements ICuriosItemHandler {
        private final ItemStackHandler stacks;

        Inventory(List<String> types) {
            // One slot per type, unlike Curios, where slot data may give a type several slots;
            // fitting here rests only on the curios:<type> item tag.
            this.stacks = new ItemStackHandler(types.size()) {
                @Override
                public boolean isItemValid(int slot, ItemStack stack) {
                    return stack.is(TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("curios", types.get(slot))));
                }
            };
        }

        @Override
        public IItemHandlerModifiable getEquippedCurios() {
            return stacks;
        }
    }
}
