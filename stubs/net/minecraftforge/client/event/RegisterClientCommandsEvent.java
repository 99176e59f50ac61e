// Stand-in for Forge's RegisterClientCommandsEvent: Forge-bus event where client commands are registered (no command dispatcher here).
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

public class RegisterClientCommandsEvent extends Event { }
