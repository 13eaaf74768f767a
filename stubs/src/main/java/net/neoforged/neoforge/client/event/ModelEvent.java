// Stand-in for NeoForge's ModelEvent: only what nexus_systems calls.
package net.neoforged.neoforge.client.event;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.standalone.SimpleUnbakedStandaloneModel;
import net.neoforged.neoforge.client.model.standalone.StandaloneModelKey;

public abstract class ModelEvent extends Event {
    public static class RegisterStandalone extends ModelEvent implements IModBusEvent {
        public static final Map<StandaloneModelKey<?>, SimpleUnbakedStandaloneModel<?>> MODELS = new HashMap<>();

        public <T> void register(StandaloneModelKey<T> key, SimpleUnbakedStandaloneModel<T> model) {
            MODELS.put(key, model);
        }
    }

    public static class ModifyBakingResult extends ModelEvent implements IModBusEvent {
        private final BakingResult result;

        public ModifyBakingResult(Map<BlockState, BlockStateModel> blockStateModels) {
            this.result = new BakingResult(blockStateModels);
        }

        public BakingResult getBakingResult() {
            return result;
        }
    }

    public record BakingResult(Map<BlockState, BlockStateModel> blockStateModels) {
        public BakingResult() {
            this(new HashMap<>());
        }
    }
}
