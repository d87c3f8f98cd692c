/* Stand-in for Iris/Oculus's CustomTextureData (stubs/): a custom texture a pack declares. Only the
   resource kind the mod tests for is stood in. */
package net.irisshaders.iris.shaderpack.texture;

public abstract class CustomTextureData {
    /** A texture named by a resource location (namespace:location) rather than a file in the pack. */
    public static final class ResourceData extends CustomTextureData {
        private final String namespace;
        private final String location;

        public ResourceData(String namespace, String location) {
            this.namespace = namespace;
            this.location = location;
        }

        public String getNamespace() {
            return namespace;
        }

        public String getLocation() {
            return location;
        }
    }
}
