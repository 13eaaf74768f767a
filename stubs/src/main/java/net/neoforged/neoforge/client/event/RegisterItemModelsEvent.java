// Stand-in for NeoForge's RegisterItemModelsEvent: only what nexus_systems calls; fills ItemModels.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.item.ItemModel;
import net.minecraft.client.renderer.item.ItemModels;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterItemModelsEvent extends Event implements IModBusEvent {
    public void register(Identifier id, MapCodec<? extends ItemModel.Unbaked> codec) {
        ItemModels.ID_MAPPER.put(id, codec);
    }
}
