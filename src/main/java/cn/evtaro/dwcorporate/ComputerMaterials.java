/*
 * Materials hooks for the server side: register and handle accept requests without acting on them,
 * and capture always returns false.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

final class ComputerMaterials{
    static ThreadLocal<Boolean>CAPTURED;
    static void register(){}
    static void handle(ServerPlayer player,String action,JsonObject data){}
    static boolean capture(ServerPlayer player,CorporatePackets.View view){return false;}
}
