// Stand-in for Minecraft's FunctionGameTestInstance: a test whose body is a registered test function.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class FunctionGameTestInstance extends GameTestInstance {
    private final ResourceKey<Consumer<GameTestHelper>> function;

    public FunctionGameTestInstance(ResourceKey<Consumer<GameTestHelper>> function,
                                    TestData<Holder<TestEnvironmentDefinition<?>>> info) {
        super(info);
        this.function = function;
    }

    public ResourceKey<Consumer<GameTestHelper>> function() {
        return this.function;
    }

    @Override
    public void run(GameTestHelper helper) {
        // Reads the body from the static TEST_FUNCTION registry, where Minecraft uses the test
        // level's registry access.
        Consumer<GameTestHelper> body = BuiltInRegistries.TEST_FUNCTION.getValue(this.function);
        if (body == null) {
            throw new IllegalStateException("no test function " + this.function);
        }
        body.accept(helper);
    }
}
