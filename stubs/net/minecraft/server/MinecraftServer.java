// Stand-in for Minecraft 1.20.1's integrated MinecraftServer: a player list, a tick count and a task queue run on the launcher thread.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldDir;
    private final Thread thread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    /** Built on the launcher thread, which is then the server thread. */
    public MinecraftServer(Path worldDir) { this.worldDir = worldDir; }

    /** getPlayerList */
    public PlayerList m_6846_() { return playerList; }

    /** getTickCount */
    public int m_129921_() { return tickCount; }

    /** isSameThread */
    public boolean m_18695_() { return Thread.currentThread() == thread; }

    /** Queues the task for the server thread; it runs at the next runTasks or tick. */
    public void execute(Runnable task) { tasks.add(task); }

    /** Launcher hook: runs every queued task (including ones queued meanwhile); true if any ran. */
    public boolean runTasks() {
        boolean ran = false;
        for (Runnable task; (task = tasks.poll()) != null; ran = true) task.run();
        return ran;
    }

    /** Launcher hook: one server tick (queued tasks, then the count). */
    public void tick() {
        runTasks();
        tickCount++;
    }

    /** getWorldPath: the resource's place inside the world's folder. */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); }

    /** Launcher hook: the world directory (its serverconfig/ holds the SERVER configs). */
    public Path worldDir() { return worldDir; }
}
