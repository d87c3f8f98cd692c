/* Stand-in for Iris/Oculus's AdvancedShadowCullingFrustum (stubs/): the box tests and the field the mod's
   ShadowCullingMixin hooks and reads. Boxes are tested against the shadow pass's view frustum (JOML). */
package net.irisshaders.iris.shadows.frustum.advanced;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class AdvancedShadowCullingFrustum {
    private final Vector3f shadowLightVectorFromOrigin;
    private final FrustumIntersection frustum;

    /** shadowProjectionView: the shadow pass's projection times model-view. */
    public AdvancedShadowCullingFrustum(Matrix4f shadowProjectionView, Vector3f shadowLightVectorFromOrigin) {
        this.frustum = new FrustumIntersection(shadowProjectionView);
        this.shadowLightVectorFromOrigin = new Vector3f(shadowLightVectorFromOrigin).normalize();
    }

    /** 0 when the box is outside, 1 when it crosses the frustum's edge, 2 when it is wholly inside. */
    public int checkCornerVisibility(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        int result = frustum.intersectAab(minX, minY, minZ, maxX, maxY, maxZ);
        if (result == FrustumIntersection.INSIDE) {
            return 2;
        }
        return result == FrustumIntersection.INTERSECT ? 1 : 0;
    }

    public boolean checkCornerVisibilityBool(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        return frustum.testAab(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
