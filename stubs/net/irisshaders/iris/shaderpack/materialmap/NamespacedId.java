/* Stand-in for Iris/Oculus's NamespacedId (stubs/): only the members the mod calls, plus what the id maps
   need of a key (equality, its two parts). */
package net.irisshaders.iris.shaderpack.materialmap;

public final class NamespacedId {
    private final String namespace;
    private final String name;

    public NamespacedId(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedId other && namespace.equals(other.namespace) && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + name.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + name;
    }
}
