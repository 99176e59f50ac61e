/*
 * Server side of the photo page: PART equals the 12,000-byte parts the client sends, and Exchange
 * groups a player, received bytes, a reply and a status per thread. Every method here does nothing
 * or returns false.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;

import net.minecraft.server.level.ServerPlayer;

final class ComputerPhotos{
    static final int PART=12_000;
    private static final class Exchange{ServerPlayer player;ByteArrayOutputStream bytes;JsonObject response;String status;Exchange(ServerPlayer player){}}
    private static ThreadLocal<Exchange>CURRENT;
    static void register(){}
    private static void handle(ServerPlayer player,String action,JsonObject data){}
    static boolean capture(ServerPlayer player,PhotoPackets.Reply reply){return false;}
    private static boolean allow(ServerPlayer player,JsonObject data){return false;}
}
