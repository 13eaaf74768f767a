// Stand-in for Minecraft's GameTestSequence: steps run one after another on the test's ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;

public class GameTestSequence {
    private record Step(int delay, Runnable action, boolean retry) {}

    private final GameTestHelper helper;
    private final List<Step> steps = new ArrayList<>();
    private int current;
    private long stepStart = -1;

    GameTestSequence(GameTestHelper helper) {
        this.helper = helper;
    }

    public GameTestSequence thenWaitUntil(Runnable condition) {
        this.steps.add(new Step(0, condition, true));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        this.steps.add(new Step(0, action, false));
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        this.steps.add(new Step(ticks, action, false));
        return this;
    }

    public void thenSucceed() {
        this.steps.add(new Step(0, this.helper::succeed, false));
    }

    /** Host: runs the steps that are due on this tick; a waiting step stops here until a later tick. */
    void tick(long tick) {
        while (this.current < this.steps.size() && !this.helper.isDone()) {
            Step step = this.steps.get(this.current);
            if (this.stepStart < 0) {
                this.stepStart = tick;
            }
            if (tick - this.stepStart < step.delay()) {
                return;
            }
            if (step.retry()) {
                if (!this.helper.attempt(step.action())) {
                    return;
                }
            } else {
                step.action().run();
            }
            this.current++;
            this.stepStart = -1;
        }
    }
}
