// Stand-in for WTHIT's plugin host: loads the plugins named in waila_plugins.json and builds a block's tooltip body.
package mcp.mobius.waila.plugin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import mcp.mobius.waila.api.IBlockAccessor;
import mcp.mobius.waila.api.IBlockComponentProvider;
import mcp.mobius.waila.api.IClientRegistrar;
import mcp.mobius.waila.api.ICommonRegistrar;
import mcp.mobius.waila.api.IDataProvider;
import mcp.mobius.waila.api.IDataReader;
import mcp.mobius.waila.api.IDataWriter;
import mcp.mobius.waila.api.IPluginConfig;
import mcp.mobius.waila.api.IServerAccessor;
import mcp.mobius.waila.api.IWailaClientPlugin;
import mcp.mobius.waila.api.IWailaCommonPlugin;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * One WTHIT session. {@link #load} reads every {@code waila_plugins.json} on the class path: each
 * entry {@code "id": {"entrypoints": {"common": class, "client": class}}} names the plugin classes,
 * which are made with their no-argument constructor and registered. {@link #tooltip} writes the
 * server data of the block entity and hands it to the body providers of the block.
 */
public final class WthitHost implements ICommonRegistrar, IClientRegistrar {
    public final List<String> pluginIds = new ArrayList<>();
    public final List<Map.Entry<Class<?>, IDataProvider<?>>> dataProviders = new ArrayList<>();
    public final List<Map.Entry<Class<?>, IBlockComponentProvider>> bodies = new ArrayList<>();
    private final IPluginConfig config = new IPluginConfig() {};

    /** Loads the plugins named by the class path's waila_plugins.json files (client ones too when asked). */
    public static WthitHost load(boolean client) throws IOException, ReflectiveOperationException {
        WthitHost host = new WthitHost();
        ClassLoader loader = WthitHost.class.getClassLoader();
        for (URL url : Collections.list(loader.getResources("waila_plugins.json"))) {
            JsonObject file;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                file = JsonParser.parseReader(reader).getAsJsonObject();
            }
            for (Map.Entry<String, JsonElement> plugin : file.entrySet()) {
                // Only the entrypoints object of each entry is read, so every listed plugin is
                // loaded, whereas WTHIT also honours an entry's other keys, such as its required
                // mods, before loading it.
                JsonObject entry = plugin.getValue().getAsJsonObject().getAsJsonObject("entrypoints");
                host.pluginIds.add(plugin.getKey());
                if (entry.has("common")) {
                    ((IWailaCommonPlugin) make(loader, entry.get("common").getAsString())).register(host);
                }
                if (client && entry.has("client")) {
                    ((IWailaClientPlugin) make(loader, entry.get("client").getAsString())).register(host);
                }
            }
        }
        return host;
    }

    private static Object make(ClassLoader loader, String name) throws ReflectiveOperationException {
        return Class.forName(name, true, loader).getDeclaredConstructor().newInstance();
    }

    @Override
    public <T> void blockData(IDataProvider<T> provider, Class<?> clazz) {
        dataProviders.add(Map.entry(clazz, provider));
    }

    @Override
    public void body(IBlockComponentProvider provider, Class<?> clazz) {
        bodies.add(Map.entry(clazz, provider));
    }

    /** The body lines for the block at {@code pos}. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Component> tooltip(Level level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        CompoundTag data = new CompoundTag();
        if (be != null) {
            IDataWriter writer = () -> data;
            IServerAccessor<Object> accessor = () -> be;
            for (var e : dataProviders) {
                if (e.getKey().isInstance(be)) ((IDataProvider) e.getValue()).appendData(writer, accessor, config);
            }
        }
        CompoundTag received = data.copy();
        IDataReader reader = () -> received;
        IBlockAccessor accessor = () -> reader;
        Object block = level.getBlockState(pos).getBlock();
        List<Component> lines = new ArrayList<>();
        // Body providers run in the order they were registered, whereas WTHIT orders them by the
        // priority given at registration.
        for (var e : bodies) if (e.getKey().isInstance(block)) e.getValue().appendBody(lines::add, accessor, config);
        return lines;
    }
}
