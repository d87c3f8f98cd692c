/* Stand-in for Minecraft 1.20.1's CollisionContext (stubs/): only the members the mod calls. */
package net.minecraft.world.phys.shapes;

/** Who asks for a collision shape; the stand-in's shapes do not depend on the asker. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    /** empty() */
    static CollisionContext m_82749_() {
        return EMPTY;
    }
}
