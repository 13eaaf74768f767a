// Stand-in for AE2's managed grid node: a node in the grid of the AE2 blocks beside it, offering the services its owner added.
package appeng.me;

import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.IGridNodeListener;
import appeng.api.networking.IManagedGridNode;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jetbrains.annotations.Nullable;

/**
 * The node an owner configures, then creates once it is in a level: it joins the {@link Grid} of
 * the nodes beside it (and leaves it when destroyed), telling the owner each time its grid changes.
 * The node keeps no saved state of its own.
 */
public final class ManagedGridNode<T> implements IManagedGridNode {
    private final T owner;
    private final IGridNodeListener<T> listener;
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    @Nullable
    private Node node;
    Level level;
    BlockPos pos;
    Grid grid;

    public ManagedGridNode(T owner, IGridNodeListener<T> listener) {
        this.owner = owner;
        this.listener = listener;
    }

    /**
     * This stub ignores the in-world flag, tag name, idle power use and visual item, while AE2
     * keeps them on the node.
     */
    @Override public IManagedGridNode setInWorldNode(boolean inWorld) { return this; }

    @Override public IManagedGridNode setTagName(String tagName) { return this; }

    @Override public IManagedGridNode setIdlePowerUsage(double usagePerTick) { return this; }

    @Override public IManagedGridNode setVisualRepresentation(ItemLike item) { return this; }

    @Override
    public <S> IManagedGridNode addService(Class<S> serviceClass, S service) {
        services.put(serviceClass, service);
        return this;
    }

    @Override
    public void create(Level level, @Nullable BlockPos pos) {
        if (node != null) return;
        this.level = level;
        this.pos = pos == null ? BlockPos.ZERO : pos.immutable();
        node = new Node();
        Grid.join(this);
    }

    @Override
    public void destroy() {
        if (node == null) return;
        Grid.leave(this);
        Node gone = node;
        node = null;
        listener.onGridChanged(owner, gone);
    }

    @Override
    @Nullable
    public IGridNode getNode() {
        return node;
    }

    /**
     * This stub writes and reads nothing, while AE2 saves node data under the node's tag name.
     */
    @Override
    public void serialize(ValueOutput output) {
    }

    @Override
    public void deserialize(ValueInput input) {
    }

    <S> List<S> services(Class<S> type) {
        Object s = services.get(type);
        return s == null ? List.of() : List.of(type.cast(s));
    }

    void gridChanged() {
        listener.onGridChanged(owner, node);
    }

    private final class Node implements IGridNode {
        @Override public IGrid getGrid() { return grid; }
    }
}
