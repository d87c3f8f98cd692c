/* Stand-in for Minecraft 1.20.1's SoundType (stubs/): sound families compared by identity; names whose family is not known here are their own field names. */
package net.minecraft.world.level.block;

public class SoundType {
    // The sounds a block makes are not played by the stand-in, so a family is only its name.
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType EMPTY = new SoundType("empty");
    public static final SoundType BASALT = new SoundType("basalt");
    public static final SoundType AMETHYST_CLUSTER = new SoundType("amethyst_cluster");
    /** GRASS */
    public static final SoundType f_56740_ = new SoundType("grass");
    /** LILY_PAD */
    public static final SoundType f_56741_ = new SoundType("lily_pad");
    /** METAL */
    public static final SoundType f_56743_ = new SoundType("metal");
    /** GLASS */
    public static final SoundType f_56744_ = new SoundType("glass");
    /** ANVIL */
    public static final SoundType f_56749_ = new SoundType("anvil");
    /** WET_GRASS */
    public static final SoundType f_56752_ = new SoundType("wet_grass");
    /** BAMBOO_SAPLING */
    public static final SoundType f_56755_ = new SoundType("bamboo_sapling");
    /** SWEET_BERRY_BUSH */
    public static final SoundType f_56757_ = new SoundType("sweet_berry_bush");
    /** CROP */
    public static final SoundType f_56758_ = new SoundType("crop");
    /** VINE */
    public static final SoundType f_56760_ = new SoundType("vine");
    /** LANTERN */
    public static final SoundType f_56762_ = new SoundType("lantern");
    /** NETHERITE_BLOCK */
    public static final SoundType f_56725_ = new SoundType("netherite_block");
    /** CHAIN */
    public static final SoundType f_56728_ = new SoundType("f_56728_");
    /** ROOTS */
    public static final SoundType f_56712_ = new SoundType("roots");
    /** a nether plant family */
    public static final SoundType f_56722_ = new SoundType("f_56722_");
    /** AMETHYST */
    public static final SoundType f_154654_ = new SoundType("amethyst");
    /** COPPER */
    public static final SoundType f_154663_ = new SoundType("copper");
    /** a plant family */
    public static final SoundType f_154664_ = new SoundType("f_154664_");
    /** a plant family */
    public static final SoundType f_154665_ = new SoundType("f_154665_");
    /** a plant family */
    public static final SoundType f_154666_ = new SoundType("f_154666_");
    /** a plant family */
    public static final SoundType f_154667_ = new SoundType("f_154667_");
    /** a plant family */
    public static final SoundType f_154670_ = new SoundType("f_154670_");
    /** a plant family */
    public static final SoundType f_154671_ = new SoundType("f_154671_");
    /** a plant family */
    public static final SoundType f_154673_ = new SoundType("f_154673_");
    /** a plant family */
    public static final SoundType f_271137_ = new SoundType("f_271137_");
    /** a plant family */
    public static final SoundType f_271370_ = new SoundType("f_271370_");

    private final String name;

    public SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "SoundType[" + name + "]";
    }
}
