/* Stand-in for Forge 1.20.1's FluidType (stubs/): a kind of fluid's physical numbers. */
package net.minecraftforge.fluids;

public class FluidType {
    private final int lightLevel;
    private final int density;
    private final int temperature;
    private final int viscosity;

    /** density and viscosity in Forge's units (water is 1000), temperature in kelvin. */
    public FluidType(int lightLevel, int density, int temperature, int viscosity) {
        this.lightLevel = lightLevel;
        this.density = density;
        this.temperature = temperature;
        this.viscosity = viscosity;
    }

    public int getLightLevel() {
        return lightLevel;
    }

    public int getDensity() {
        return density;
    }

    public int getTemperature() {
        return temperature;
    }

    public int getViscosity() {
        return viscosity;
    }
}
