// Stand-in for Minecraft 1.20.1's Entity: identity, level, position (the world spawn; nothing moves it) and look rotation only.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

public abstract class Entity {
    private final UUID uuid;
    private final Level f_19853_;
    private double x, y = 64, z;
    private float f_19857_;
    private float f_19858_;

    protected Entity(Level level, UUID uuid) { this.f_19853_ = level; this.uuid = uuid; }

    /** getUUID */
    public UUID m_20148_() { return uuid; }

    /** The Mojang name of m_20148_, also called by the mod. */
    public UUID getUUID() { return uuid; }

    /** level */
    public Level m_9236_() { return f_19853_; }

    /** getX, getY, getZ */
    public double m_20185_() { return x; }
    public double m_20186_() { return y; }
    public double m_20189_() { return z; }

    /** turn: mouse look by (yaw, pitch) deltas, pitch kept within ±90°. */
    public void m_19884_(double yaw, double pitch) {
        f_19858_ = Math.clamp(f_19858_ + (float) pitch * 0.15F, -90.0F, 90.0F);
        f_19857_ += (float) yaw * 0.15F;
    }
}
