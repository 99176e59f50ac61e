// Stand-in for Forge's RegisterClientReloadListenersEvent: mod-bus event adding reload listeners to the client resource manager.
package net.minecraftforge.client.event;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraftforge.eventbus.api.Event;

public class RegisterClientReloadListenersEvent extends Event {
    /** Read by name through reflection (ClientGeckoReloadGuard). */
    private final ReloadableResourceManager resourceManager;

    public RegisterClientReloadListenersEvent(ReloadableResourceManager resourceManager) { this.resourceManager = resourceManager; }

    public void registerReloadListener(PreparableReloadListener listener) { resourceManager.registerReloadListener(listener); }
}
