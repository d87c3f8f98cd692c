/* Stand-in for Forge 1.20.1's ModelData (stubs/): per-position data for a model; the mod only uses the empty one. */
package net.minecraftforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
