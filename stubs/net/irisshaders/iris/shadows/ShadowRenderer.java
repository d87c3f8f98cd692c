/* Stand-in for Iris/Oculus's ShadowRenderer (stubs/): only the member the mod reads. */
package net.irisshaders.iris.shadows;

import org.joml.Matrix4f;

public class ShadowRenderer {
    /** The shadow pass's model-view matrix; null until a shadow pass has run. */
    public static Matrix4f MODELVIEW;
}
