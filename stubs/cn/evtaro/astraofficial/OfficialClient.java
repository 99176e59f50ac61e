// Stand-in for the astraofficial sign-in service (client side): the client is authorised while it plays as a signed-in player.
package cn.evtaro.astraofficial;

import net.minecraft.client.Minecraft;

public final class OfficialClient {
    public static boolean authorized() { return Minecraft.m_91087_().f_91074_ != null; }
}
