// Stand-in for Jade's IWailaClientRegistration: only what nexus_systems calls.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

public interface IWailaClientRegistration {
    /** A tooltip provider for blocks of {@code blockClass} (or its subclasses). */
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
