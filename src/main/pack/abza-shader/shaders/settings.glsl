// The pack's options: Iris lists them on its settings screen, and Shaders Companion reads them.

#define COMPANION_DOOR_LIGHT // Light passes through closed doors and trapdoors.
#define LENS_DROPS // Drops stay on the lens after the camera leaves a liquid.
#define LENS_DROPS_AMOUNT 1.0 // How many lens drops. [0.25 0.5 0.75 1.0 1.5 2.0]
#define LENS_DROPS_SIZE 1.0 // How large lens drops are. [0.5 0.75 1.0 1.25 1.5 2.0]

// A switch counts as an option where the pack tests it.
#ifdef COMPANION_DOOR_LIGHT
#endif
#ifdef LENS_DROPS
#endif
