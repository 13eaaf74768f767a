/*
 * Turns annotated static methods of the listed test classes into native game tests and batch
 * hooks. register scans each class once, filing @BeforeBatch and @AfterBatch methods into
 * per-batch lists and queuing each @GameTest method both as a deferred test function and as a
 * pending Test record. When RegisterGameTestsEvent fires, onRegisterTests builds one Batch
 * environment per batch name and registers a FunctionGameTestInstance for each pending test. The
 * Batch environment reads the shared hook maps by name in setup and teardown, so register must
 * finish its scan before that event and before any test runs.
 */
package dev.nexus.gametest.framework;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import dev.nexus.NexusMod;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.FunctionGameTestInstance;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.TestData;
import net.minecraft.gametest.framework.TestEnvironmentDefinition;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.RegisterGameTestsEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers our {@code @GameTest}-style methods natively on NeoForge.
 *
 * <p>Each annotated static method of the listed classes is registered as a test function +
 * {@link FunctionGameTestInstance}, with grouping done by a {@link Batch}
 * {@link TestEnvironmentDefinition} that runs our {@code @BeforeBatch}/{@code @AfterBatch} hooks
 * reflectively.
 */
public final class NexusGameTestRegistry {
    /**
     * Only static members; never instantiated.
     */
    private NexusGameTestRegistry() {}

    // Classes scanned for test and batch methods; any not on the classpath are skipped.
    private static final String[] CLASSES = {
            "dev.nexus.gametest.NexusGameTests",
            "dev.nexus.gametest.EnergyGameTests",
            "dev.nexus.gametest.RobustnessGameTests",
            "dev.nexus.gametest.LogicControllerGameTests",
            "dev.nexus.gametest.PanelAndPriorityGameTests",
            "dev.nexus.gametest.CraftingReturnGameTests",
            "dev.nexus.gametest.DiagnosticsAndTreeGameTests",
            "dev.nexus.gametest.PortsAndEnergyGameTests",
            "dev.nexus.gametest.ScreenPartsGameTests",
            "dev.nexus.gametest.StressGameTests",
            "dev.nexus.gametest.ShowcaseGameTests",
            "dev.nexus.gametest.PartPlacementGameTests",
            "dev.nexus.gametest.devmods.IntegrationGameTests"
    };

    /**
     * Each entry's id is the lower-cased method name, and onRegisterTests points each test at its
     * function through a key built from that same name.
     */
    private static final DeferredRegister<Consumer<GameTestHelper>> FUNCTIONS =
            DeferredRegister.create(Registries.TEST_FUNCTION, "nexus_systems");
    /**
     * Holds the single "batch" environment type so Batch definitions can be encoded and decoded.
     */
    private static final DeferredRegister<MapCodec<? extends TestEnvironmentDefinition<?>>> ENVIRONMENT_TYPES =
            DeferredRegister.create(Registries.TEST_ENVIRONMENT_DEFINITION_TYPE, "nexus_systems");

    private record Test(String name, GameTest spec) {}
    /**
     * Filled only by register and read later by onRegisterTests; keeping the list preserves the
     * order in which the tests were found.
     */
    private static final List<Test> TESTS = new ArrayList<>();
    /**
     * Batch name to its setup hooks; linked maps keep the hooks of a batch in the order register
     * added them.
     */
    private static final Map<String, List<Method>> BEFORE = new LinkedHashMap<>();
    private static final Map<String, List<Method>> AFTER = new LinkedHashMap<>();

    /** Test environment for one batch: runs its @BeforeBatch hooks in setup and its @AfterBatch
     *  hooks in teardown. */
    public record Batch(String name) implements TestEnvironmentDefinition<Boolean> {
        /**
         * A Batch is encoded as its name under the field "batch", so decoding yields an equal
         * record whose hooks are looked up again by that name.
         */
        public static final MapCodec<Batch> CODEC = Codec.STRING.fieldOf("batch").xmap(Batch::new, Batch::name);

        @Override
        public Boolean setup(ServerLevel level) {
            // A batch with no @BeforeBatch hooks has no map entry, so get returns null and run
            // does nothing; the TRUE result is handed back to teardown unused.
            run(BEFORE.get(this.name), level);
            return Boolean.TRUE;
        }

        @Override
        public void teardown(ServerLevel level, Boolean ignored) {
            run(AFTER.get(this.name), level);
        }

        @Override
        public MapCodec<Batch> codec() {
            return CODEC;
        }

        /**
         * Each hook is called statically with the level as its only argument; a hook that throws
         * surfaces as InvocationTargetException, which is wrapped here with the method named in
         * the message, and a later hook in the list is then not run.
         */
        private static void run(List<Method> methods, ServerLevel level) {
            if (methods == null) {
                return;
            }
            for (Method m : methods) {
                try {
                    m.invoke(null, level);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("batch method " + m, e);
                }
            }
        }
    }

    /**
     * Call this once: a second call would add every hook and test again and register the same ids
     * twice.
     */
    public static void register(IEventBus modBus) {
        for (String name : CLASSES) {
            Class<?> type;
            try {
                // Loads without initializing, so a test class's static initializer runs only when
                // one of its methods is first invoked.
                type = Class.forName(name, false, NexusGameTestRegistry.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue; // not on this run's classpath
            }
            for (Method m : type.getDeclaredMethods()) {
                // Non-static methods are skipped because every invocation passes a null receiver.
                if (!Modifier.isStatic(m.getModifiers())) continue;
                // The three annotations are checked independently, so a single method can be a
                // hook for several roles and a test at once.
                BeforeBatch before = m.getAnnotation(BeforeBatch.class);
                if (before != null) {
                    BEFORE.computeIfAbsent(before.batch(), b -> new ArrayList<>()).add(m);
                }
                AfterBatch after = m.getAnnotation(AfterBatch.class);
                if (after != null) {
                    AFTER.computeIfAbsent(after.batch(), b -> new ArrayList<>()).add(m);
                }
                GameTest spec = m.getAnnotation(GameTest.class);
                if (spec == null) continue;
                // Test and function ids are the lower-cased method name.
                String id = m.getName().toLowerCase(Locale.ROOT);
                Method method = m;
                // The supplier builds the function when the registry fills; each run then invokes
                // the method with that run's helper.
                FUNCTIONS.register(id, () -> helper -> invoke(method, helper));
                TESTS.add(new Test(id, spec));
            }
        }
        // Registered after the scan, exactly once per call.
        ENVIRONMENT_TYPES.register("batch", () -> Batch.CODEC);
        FUNCTIONS.register(modBus);
        ENVIRONMENT_TYPES.register(modBus);
        // Added last so the listener reads a TESTS list that the loop above has already filled.
        modBus.addListener(NexusGameTestRegistry::onRegisterTests);
    }

    /**
     * Unwraps the reflective wrapper so a RuntimeException or Error thrown by the test, such as an
     * assertion failure, reaches the test framework unchanged; checked exceptions become
     * IllegalStateException.
     */
    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException r) throw r;
            if (e.getCause() instanceof Error err) throw err;
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void onRegisterTests(RegisterGameTestsEvent event) {
        // One Batch environment per batch name, shared by every test in that batch.
        Map<String, Holder<TestEnvironmentDefinition<?>>> batches = new LinkedHashMap<>();
        for (Test t : TESTS) {
            // For example, the first test in batch "Energy" registers environment batch_energy;
            // every later test in "Energy" reuses that holder instead of registering again.
            Holder<TestEnvironmentDefinition<?>> env = batches.computeIfAbsent(t.spec().batch(),
                    b -> event.registerEnvironment(NexusMod.id("batch_" + b.toLowerCase(Locale.ROOT)),
                            new Batch(b)));
            // The template name is resolved through NexusMod.id, so the default "empty" becomes
            // that namespace's "empty" structure.
            TestData<Holder<TestEnvironmentDefinition<?>>> data = new TestData<>(
                    env,
                    NexusMod.id(t.spec().template()),
                    t.spec().timeoutTicks(),
                    0, // setupTicks
                    t.spec().required());
            // The test id and the function key share one name, which ties this instance to the
            // function queued in register.
            event.registerTest(NexusMod.id(t.name()), new FunctionGameTestInstance(
                    ResourceKey.create(Registries.TEST_FUNCTION, NexusMod.id(t.name())), data));
        }
    }
}
