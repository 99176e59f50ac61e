// Stand-in for Minecraft 1.20.1's LevelResource: a named place inside the world's folder.
package net.minecraft.world.level.storage;

public final class LevelResource {
    /** ROOT: the world's folder itself. */
    public static final LevelResource f_78182_ = new LevelResource(".");
    private final String id;

    private LevelResource(String id) { this.id = id; }

    /** getId */
    public String m_78187_() { return id; }
}
