// Stand-in for Forge's ClientPlayerNetworkEvent: client connection events, here the logout from a world.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent { }
}
