// Stand-in for NeoForge's ModelProperty: only what nexus_systems calls (a key into ModelData).
package net.neoforged.neoforge.model.data;

public class ModelProperty<T> {
    public ModelProperty() {}
}
