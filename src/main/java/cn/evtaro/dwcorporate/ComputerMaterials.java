/*
 * Materials hooks for the server side: register hooks the computer app "materials" (the 物资交付
 * page and its item picker), handle runs the request like a MaterialPackets request with CAPTURED
 * set, and capture hands that View to the open computer app instead of the channel.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;

final class ComputerMaterials{
    static ThreadLocal<Boolean>CAPTURED=ThreadLocal.withInitial(()->false);
    static void register(){ComputerRuntime.app("materials",ComputerMaterials::handle);}
    static void handle(ServerPlayer player,String action,JsonObject data){
        CAPTURED.set(true);
        try{CorporatePackets.send(player,MaterialPackets.reply(player,new MaterialPackets.Request("","computer",false,
                MaterialPackets.text(data,"company"),action==null?"":action,data==null?"{}":data.toString())));}
        finally{CAPTURED.remove();}
    }
    static boolean capture(ServerPlayer player,CorporatePackets.View view){
        if(!CAPTURED.get())return false;
        ComputerRuntime.view(player,"materials",view.json(),view.status(),0);
        return true;
    }
}
