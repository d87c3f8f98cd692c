/* Stand-in for Iris/Oculus's CapturedRenderingState (stubs/): only the members the mod calls. */
package net.irisshaders.iris.uniforms;

public class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    /** The pack's item id of the item being drawn (the currentRenderedItem uniform); 0 for none. */
    private int currentRenderedItem;

    public int getCurrentRenderedItem() {
        return currentRenderedItem;
    }

    public void setCurrentRenderedItem(int item) {
        this.currentRenderedItem = item;
    }
}
