/* Stand-in for Iris/Oculus's AdvancedShadowCullingFrustum (stubs/): the box tests and the field the mod's
   ShadowCullingMixin hooks and reads. A box (relative to the camera) is kept when it lies in the shadow pass's
   view and can cast a shadow into the player's view: the player's frustum extruded away from the light, that is
   its planes that face the light (a box outside one of those stays outside however far its shadow falls). */
package net.irisshaders.iris.shadows.frustum.advanced;

import java.util.ArrayList;
import java.util.List;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class AdvancedShadowCullingFrustum {
    private final Vector3f shadowLightVectorFromOrigin;
    private final FrustumIntersection frustum;
    /** The player's frustum planes that face the light (inward normals, normalized). */
    private final List<Vector4f> casterPlanes = new ArrayList<>();

    /**
     * shadowProjectionView: the shadow pass's projection times model-view; playerProjectionView the player's,
     * camera-relative; the light vector points towards the sun (or moon).
     */
    public AdvancedShadowCullingFrustum(Matrix4f shadowProjectionView, Matrix4f playerProjectionView,
                                        Vector3f shadowLightVectorFromOrigin) {
        this.frustum = new FrustumIntersection(shadowProjectionView);
        this.shadowLightVectorFromOrigin = new Vector3f(shadowLightVectorFromOrigin).normalize();
        for (int i = 0; i < 6; i++) {
            Vector4f plane = playerProjectionView.frustumPlane(i, new Vector4f());
            if (plane.x * this.shadowLightVectorFromOrigin.x + plane.y * this.shadowLightVectorFromOrigin.y
                    + plane.z * this.shadowLightVectorFromOrigin.z >= 0) {
                casterPlanes.add(plane);
            }
        }
    }

    /** 0 when the box is outside, 1 when it crosses the shadow view's edge, 2 when it is wholly inside. */
    public int checkCornerVisibility(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        int result = frustum.intersectAab(minX, minY, minZ, maxX, maxY, maxZ);
        if (result != FrustumIntersection.INSIDE && result != FrustumIntersection.INTERSECT
                || !castsIntoView(minX, minY, minZ, maxX, maxY, maxZ)) {
            return 0;
        }
        return result == FrustumIntersection.INSIDE ? 2 : 1;
    }

    public boolean checkCornerVisibilityBool(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        return frustum.testAab(minX, minY, minZ, maxX, maxY, maxZ) && castsIntoView(minX, minY, minZ, maxX, maxY, maxZ);
    }

    private boolean castsIntoView(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        for (Vector4f p : casterPlanes) {
            // The box's corner farthest along the plane's normal decides.
            if (p.x * (p.x >= 0 ? maxX : minX) + p.y * (p.y >= 0 ? maxY : minY) + p.z * (p.z >= 0 ? maxZ : minZ) + p.w < 0) {
                return false;
            }
        }
        return true;
    }
}
