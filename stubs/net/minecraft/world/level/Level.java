// Stand-in for Minecraft 1.20.1's Level: only the side flag; nothing is simulated.
package net.minecraft.world.level;

public abstract class Level {
    /** isClientSide */
    public final boolean f_46443_;

    protected Level(boolean clientSide) { this.f_46443_ = clientSide; }
}
