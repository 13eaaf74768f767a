// Stand-in host example: loads nexus_systems as the game would (the host's part), then plays or runs the game tests.
package standin;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.registries.datamaps.DataMapLoader;
import net.neoforged.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

public final class Host {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    /** Registries whose entries others' entries use while being made, so they go first. */
    private static final List<String> FIRST = List.of("minecraft:data_component_type", "minecraft:sound_event",
            "minecraft:fluid", "minecraft:block", "minecraft:item");

    /** The other mods' stand-in content (their @Mod classes), constructed when the start option names the mod. */
    private static final List<Class<?>> STAND_IN_MODS = List.of(appeng.standin.Ae2StandIn.class,
            mekanism.common.standin.MekanismStandIn.class);

    private static MinecraftServer server;
    private static RegisterGameTestsEvent gameTests;
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    private static final List<ModContainer> CONTAINERS = new ArrayList<>();
    private static boolean clientRunning;
    private static boolean clientConstructed;
    private static ServerPlayer player;

    static {
        // The event bus logs through log4j's API; without log4j-core it would complain once on start.
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
    }

    private Host() {
    }

    public static void main(String[] args) throws IOException {
        String mode = args.length > 0 ? args[0] : "play";
        if (mode.equals("gametest")) {
            MinecraftServer s = start(false);
            int failed = GameTestRunner.run(s, gameTests.tests(), Arrays.asList(args).subList(1, args.length));
            s.stop();
            System.exit(failed == 0 ? 0 : 1);
        } else if (mode.equals("play")) {
            play(start(true));
        } else {
            System.err.println("usage: Host play | gametest [name...]");
            System.exit(2);
        }
    }

    /** The tests the mod registered (after start). */
    public static RegisterGameTestsEvent gameTests() {
        return gameTests;
    }

    /**
     * Loads the mods and starts the server (overworld and nether), with the client when {@code client};
     * a later call returns the same server (starting the client then if asked and not yet running).
     */
    public static synchronized MinecraftServer start(boolean client) {
        if (server == null) load(client);
        if (client && !clientRunning) {
            if (!clientConstructed) constructMods(true, false);
            startClient();
        }
        return server;
    }

    private static void load(boolean client) {
        bootstrap();
        // The other mods the start option names (-Dstandin.mods=ae2,mekanism) load too, before the mods ordered after them.
        Map<String, String> mods = new java.util.LinkedHashMap<>();
        for (String id : System.getProperty("standin.mods", "").split(",")) {
            if (!id.isBlank()) mods.put(id.strip(), id.strip());
        }
        mods.putAll(readModsToml());
        for (Map.Entry<String, String> mod : mods.entrySet()) {
            IEventBus bus = BusBuilder.builder().build();
            CONTAINERS.add(ModList.get().add(new ModContainer(mod.getKey(), mod.getValue())));
            MOD_BUSES.add(bus);
        }
        constructMods(client, true);
        List<Registry<?>> order = new ArrayList<>();
        for (String id : FIRST) order.add(BuiltInRegistries.REGISTRY.getValue(Identifier.parse(id)));
        BuiltInRegistries.REGISTRY.stream().filter(r -> !order.contains(r)).forEach(order::add);
        for (Registry<?> registry : order) postAll(new RegisterEvent((MappedRegistry<?>) registry));
        loadPlain(Registries.CONFIGURED_FEATURE, ConfiguredFeature::new);
        loadPlain(Registries.PLACED_FEATURE, PlacedFeature::new);
        loadPlain(NeoForgeRegistries.Keys.BIOME_MODIFIERS, BiomeModifier::new);
        TagLoader.loadAll();
        loadConfigs(false);
        postAll(new RegisterCapabilitiesEvent());
        postAll(new RegisterPayloadHandlersEvent());
        RegisterDataMapTypesEvent dataMaps = postAll(new RegisterDataMapTypesEvent());
        DataMapLoader.load(dataMaps.types());
        postAll(new RegisterTicketControllersEvent());
        if (client) {
            Minecraft mc = Minecraft.start(new File("run"));
            for (IEventBus bus : MOD_BUSES) mc.postRegistrationEvents(bus);
        }
        loadConfigs(true);
        server = new MinecraftServer(RegistryAccess.EMPTY, RecipeManager.load(), new Commands());
        server.start();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        gameTests = postAll(new RegisterGameTestsEvent());
    }

    /** Constructs each mod's @Mod classes: the common ones (when {@code common}), the client ones (when {@code client}). */
    private static void constructMods(boolean client, boolean common) {
        clientConstructed |= client;
        List<Class<?>> candidates = new ArrayList<>(annotatedClasses(MOD_ANNOTATION));
        candidates.addAll(STAND_IN_MODS);
        for (int i = 0; i < CONTAINERS.size(); i++) {
            ModContainer container = CONTAINERS.get(i);
            for (Class<?> c : findModClasses(container.getModId(), candidates)) {
                boolean clientOnly = !Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER);
                if (clientOnly ? !client : !common) continue;
                try {
                    // Only a public constructor taking exactly an event bus and a mod container is
                    // tried here, unlike NeoForge's loader, which also accepts @Mod constructors
                    // with other combinations of those arguments (and the dist), so such a class
                    // fails here with IllegalStateException.
                    c.getConstructor(IEventBus.class, ModContainer.class).newInstance(MOD_BUSES.get(i), container);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct " + c.getName(), e);
                }
            }
        }
    }

    /**
     * Reads the configs from their TOML files, as at a start: the client and common ones from run/config, the
     * server ones (with the world) from run/world/serverconfig.
     */
    public static void loadConfigs(boolean serverConfigs) {
        Path dir = serverConfigs ? Path.of("run", "world", "serverconfig") : Path.of("run", "config");
        for (ModContainer c : CONTAINERS) {
            for (ModConfig cfg : c.getConfigs()) {
                if ((cfg.getType() == ModConfig.Type.SERVER) == serverConfigs) cfg.getSpec().load(dir.resolve(cfg.getFileName()));
            }
        }
    }

    /**
     * The client on the title screen, and the one player of the empty world, whose messages are printed. After a
     * client tick there (in which a mod may open a world itself) the player chooses the world and joins it.
     */
    private static void startClient() {
        if (Minecraft.getInstance() == null) {
            Minecraft mc = Minecraft.start(new File("run"));
            for (IEventBus bus : MOD_BUSES) mc.postRegistrationEvents(bus);
            loadConfigs(false);
        }
        clientRunning = true;
        player = new ServerPlayer(server, server.overworld(), new GameProfile(UUID.randomUUID(), "Player"));
        player.setPermissionLevel(Commands.LEVEL_OWNERS);
        player.setPos(0.5, 64, 0.5);
        ServerPlayer.CLIENT_LINKS.add(new ServerPlayer.ClientLink() {
            @Override
            public void message(ServerPlayer to, Component message, boolean overlay) {
                System.out.println((overlay ? "[overlay] " : "[chat] ") + message.getString());
            }
        });
        WorldOpenFlows.openWorld = Host::joinWorld;
        Minecraft.getInstance().tick();
        if (Minecraft.getInstance().player == null) joinWorld();
    }

    /** The player enters the host's one world, which keeps the player's data while it is away. */
    private static void joinWorld() {
        server.getPlayerList().placeNewPlayer(player);
        Minecraft.getInstance().join(server, player);
    }

    /** Leaves the world as the game does: the player out of it, the client back on the title screen. */
    public static synchronized void leaveWorld() {
        player.closeContainer();
        server.getPlayerList().remove(player);
        Minecraft.getInstance().leave();
    }

    private static <E extends net.neoforged.bus.api.Event> E postAll(E event) {
        for (IEventBus bus : MOD_BUSES) bus.post(event);
        return event;
    }

    /** A data-driven registry kept plain: one entry per data/<ns>/<registry path>/<name>.json. */
    private static <T> void loadPlain(ResourceKey<? extends Registry<T>> key, Supplier<T> factory) {
        Identifier reg = key.identifier();
        String dir = reg.getNamespace().equals("minecraft") ? reg.getPath() : reg.getNamespace() + "/" + reg.getPath();
        MappedRegistry<T> registry = BuiltInRegistries.getOrCreate(key);
        // Each file only yields a fresh object from the factory under its id, and the JSON content
        // is never read, unlike the game, which decodes every file with the registry's codec.
        for (Identifier id : TagLoader.listJson(dir).keySet()) registry.register(ResourceKey.create(key, id), factory.get());
    }

    /** Loads the host's vanilla content into the registries. */
    private static void bootstrap() {
        List.of(DataComponents.DAMAGE, SoundEvents.METAL_PLACE, Fluids.EMPTY, Blocks.AIR, Items.AIR,
                BlockEntityType.CHEST, RecipeType.CRAFTING, net.minecraft.world.item.enchantment.Enchantments.SILK_TOUCH);
    }

    /** The play mode: one player in an empty world; chat commands from standard input, a second of ticks after each. */
    private static void play(MinecraftServer s) throws IOException {
        ServerPlayer player = s.getPlayerList().getPlayers().get(0);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int seconds = 1;
            if (line.startsWith("/")) s.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
            else if (line.matches("wait \\d{1,6}")) seconds = Integer.parseInt(line.substring(5)); // time passes
            else Minecraft.getInstance().input(line); // client input: key, type, mouse, click, use (see Minecraft.input)
            for (int i = 0; i < 20 * seconds; i++) {
                s.tickServer();
                Minecraft.getInstance().tick();
            }
        }
        s.stop();
    }

    /** Mod id to display name, from every mods.toml on the class path. */
    private static Map<String, String> readModsToml() {
        Map<String, String> mods = new java.util.LinkedHashMap<>();
        Pattern modId = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
        Pattern name = Pattern.compile("(?m)^\\s*displayName\\s*=\\s*\"([^\"]+)\"");
        try {
            for (URL url : Collections.list(Host.class.getClassLoader().getResources(MODS_TOML))) {
                String toml;
                try (var stream = url.openStream()) {
                    toml = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                }
                String mods0 = toml.split("\\[\\[dependencies", 2)[0];
                Matcher id = modId.matcher(mods0);
                Matcher dn = name.matcher(mods0);
                while (id.find()) mods.put(id.group(1), dn.find() ? dn.group(1) : id.group(1));
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + MODS_TOML, e);
        }
        return mods;
    }

    /** Those of the candidates (the @Mod classes found, and the stand-ins') annotated @Mod(modId); common ones first. */
    private static List<Class<?>> findModClasses(String modId, List<Class<?>> candidates) {
        List<Class<?>> found = new ArrayList<>();
        for (Class<?> c : candidates) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) found.add(c);
        }
        found.sort((a, b) -> Boolean.compare(!Arrays.asList(a.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER),
                !Arrays.asList(b.getAnnotation(Mod.class).dist()).contains(Dist.DEDICATED_SERVER)));
        return found;
    }

    /**
     * The classes beside each mods.toml on the class path whose class file carries the annotation
     * descriptor (such as {@code Lnet/neoforged/fml/common/Mod;}), as the loaders of the game and of
     * plugin-finding mods scan for them.
     */
    public static List<Class<?>> annotatedClasses(String descriptor) {
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = Host.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources(MODS_TOML))) {
                Path root;
                if (url.getProtocol().equals("jar")) {
                    java.nio.file.FileSystem fs;
                    try {
                        fs = FileSystems.getFileSystem(url.toURI());
                    } catch (java.nio.file.FileSystemNotFoundException e) {
                        fs = FileSystems.newFileSystem(url.toURI(), Map.of());
                    }
                    root = fs.getPath("/");
                } else {
                    root = Path.of(url.toURI()).getParent().getParent();
                }
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                        // A class is picked when its raw bytes, read as ISO-8859-1 so that each
                        // byte is one char, contain the descriptor text anywhere, rather than read
                        // from the class's annotation structure as FML's scan does; findModClasses
                        // later keeps only classes that really carry @Mod.
                        if (!new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains(descriptor)) continue;
                        String rel = root.relativize(f).toString().replace('\\', '/');
                        found.add(Class.forName(rel.substring(0, rel.length() - 6).replace('/', '.'), false, loader));
                    }
                }
            }
        } catch (IOException | ReflectiveOperationException | java.net.URISyntaxException e) {
            throw new IllegalStateException("Cannot scan for " + descriptor, e);
        }
        return found;
    }
}
