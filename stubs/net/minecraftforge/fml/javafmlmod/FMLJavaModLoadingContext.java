/* Stand-in for Forge 1.20.1's FMLJavaModLoadingContext (stubs/): the mod being constructed and its own event bus. */
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static volatile FMLJavaModLoadingContext current;

    private final IEventBus modEventBus;

    /** Made by the launcher for each mod and made current while the mod's constructor runs. */
    public FMLJavaModLoadingContext(IEventBus modEventBus) {
        this.modEventBus = modEventBus;
    }

    public static void setCurrent(FMLJavaModLoadingContext context) {
        current = context;
    }

    public static FMLJavaModLoadingContext get() {
        return current;
    }

    public IEventBus getModEventBus() {
        return modEventBus;
    }
}
