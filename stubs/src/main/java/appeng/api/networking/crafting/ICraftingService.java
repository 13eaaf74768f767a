// Stand-in for AE2's ICraftingService: only what nexus_systems calls.
package appeng.api.networking.crafting;

import appeng.api.networking.security.IActionSource;
import appeng.api.stacks.AEKey;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public interface ICraftingService {
    Set<AEKey> getCraftables(Predicate<AEKey> filter);

    boolean isCraftable(AEKey what);

    Future<ICraftingPlan> beginCraftingCalculation(Level level, ICraftingSimulationRequester simRequester,
            AEKey craftWhat, long amount, CalculationStrategy strategy);

    ICraftingSubmitResult submitJob(ICraftingPlan job, @Nullable ICraftingRequester requestingMachine,
            @Nullable ICraftingCPU target, boolean prioritizePower, IActionSource src);

    Collection<ICraftingCPU> getCpus();

    /** Whether any node on the grid asks for an emitable item. */
    boolean isRequestingAny();

    long getRequestedAmount(AEKey what);
}
