/* Stand-in for Iris/Oculus's BlockEntry (stubs/): one block named in a pack's block.properties line, with
   the block state property values it is limited to (empty: every state of the block). */
package net.irisshaders.iris.shaderpack.materialmap;

import java.util.Map;

public record BlockEntry(NamespacedId id, Map<String, String> propertyPredicates) {
}
