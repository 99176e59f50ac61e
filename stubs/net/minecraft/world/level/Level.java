// Stand-in for Minecraft 1.20.1's Level: only the side flag and the dimension; nothing is simulated.
package net.minecraft.world.level;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public abstract class Level {
    /** isClientSide */
    public final boolean f_46443_;

    /** OVERWORLD: the stand-in's one level. */
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(ResourceKey.m_135788_(new ResourceLocation("dimension")), new ResourceLocation("overworld"));

    protected Level(boolean clientSide) { this.f_46443_ = clientSide; }

    /** dimension */
    public ResourceKey<Level> m_46472_() { return f_46428_; }
}
