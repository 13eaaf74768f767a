// Stand-in for Minecraft's SoundEvents: the sounds nexus_systems names, registered as host content.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent METAL_PLACE = register("block.metal.place");
    public static final SoundEvent CHAIN_PLACE = register("block.chain.place");
    public static final SoundEvent CHAIN_BREAK = register("block.chain.break");
    public static final SoundEvent ITEM_FRAME_ROTATE_ITEM = register("entity.item_frame.rotate_item");
    public static final Holder<SoundEvent> NOTE_BLOCK_BELL = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(register("block.note_block.bell"));

    private SoundEvents() {
    }

    private static SoundEvent register(String id) {
        Identifier location = Identifier.withDefaultNamespace(id);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, location, SoundEvent.createVariableRangeEvent(location));
    }
}
