// Stand-in for Jade's plugin host: registers plugins and builds the tooltip of a looked-at block.
package snownee.jade.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;
import standin.Host;

/**
 * One Jade session: {@link #start} runs each plugin's common and client registration; {@link #tooltip}
 * does what Jade does when a player looks at a block: the server providers write the block entity's
 * data, the tag goes to the client, and the client providers turn it into lines.
 */
public final class JadeHost implements IWailaCommonRegistration, IWailaClientRegistration {
    public final List<Map.Entry<Class<?>, IServerDataProvider<BlockAccessor>>> dataProviders = new ArrayList<>();
    public final List<Map.Entry<Class<? extends Block>, IBlockComponentProvider>> components = new ArrayList<>();
    private final IPluginConfig config = new IPluginConfig() {};

    /**
     * Starts Jade with every class annotated {@link WailaPlugin} in the loaded mods whose named mod
     * (the annotation's value) is loaded, as Jade finds them.
     */
    public static JadeHost load() {
        List<IWailaPlugin> found = new ArrayList<>();
        for (Class<?> c : Host.annotatedClasses("Lsnownee/jade/api/WailaPlugin;")) {
            String modId = c.getAnnotation(WailaPlugin.class).value();
            if (modId.isEmpty() || ModList.get().isLoaded(modId)) {
                try {
                    found.add((IWailaPlugin) c.getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot make Jade plugin " + c, e);
                }
            }
        }
        return start(found.toArray(IWailaPlugin[]::new));
    }

    public static JadeHost start(IWailaPlugin... plugins) {
        JadeHost host = new JadeHost();
        for (IWailaPlugin p : plugins) p.register(host);
        for (IWailaPlugin p : plugins) p.registerClient(host);
        return host;
    }

    @Override
    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends BlockEntity> blockEntityClass) {
        dataProviders.add(Map.entry(blockEntityClass, provider));
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        components.add(Map.entry(blockClass, provider));
    }

    /** The tooltip lines for the block at {@code pos}: server data first, then the client providers. */
    public List<Component> tooltip(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag data = new CompoundTag();
        if (be != null) {
            Accessor server = new Accessor(be, data);
            for (var e : dataProviders) if (e.getKey().isInstance(be)) e.getValue().appendServerData(data, server);
        }
        // What the client receives is a copy of what the server wrote.
        Accessor client = new Accessor(be, data.copy());
        Block block = level.getBlockState(pos).getBlock();
        List<Component> lines = new ArrayList<>();
        // Every registered provider runs against an empty config here, unlike Jade, whose plugin
        // config can switch providers off.
        for (var e : components) if (e.getKey().isInstance(block)) e.getValue().appendTooltip(lines::add, client, config);
        return lines;
    }

    private record Accessor(@Nullable BlockEntity getBlockEntity, CompoundTag getServerData) implements BlockAccessor {
    }
}
