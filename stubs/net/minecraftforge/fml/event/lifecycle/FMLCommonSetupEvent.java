// Stand-in for Forge's FMLCommonSetupEvent: mod-bus event fired after registration and config load.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.Event;

public class FMLCommonSetupEvent extends Event { }
