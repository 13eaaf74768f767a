// Stand-in for NeoForge's SimpleUnbakedStandaloneModel: only what nexus_systems calls (a model path and its rotation).
package net.neoforged.neoforge.client.model.standalone;

import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.resources.Identifier;

public record SimpleUnbakedStandaloneModel<T>(Identifier model, ModelState state) {
    public static SimpleUnbakedStandaloneModel<BlockStateModelPart> simpleModelWrapper(Identifier model, ModelState state) {
        return new SimpleUnbakedStandaloneModel<>(model, state);
    }
}
