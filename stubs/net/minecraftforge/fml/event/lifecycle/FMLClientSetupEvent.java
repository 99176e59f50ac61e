// Stand-in for Forge's FMLClientSetupEvent: mod-bus event fired after common setup on the client.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLClientSetupEvent extends Event { }
