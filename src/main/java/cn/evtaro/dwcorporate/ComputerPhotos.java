/*
 * Server side of the photo page: PART equals the 12,000-byte parts the client sends, and Exchange
 * groups a player, received bytes, a reply and a status per thread. handle runs the page's list,
 * get and upload through PhotoStore with CURRENT set, and capture turns PhotoStore's replies into
 * the page's JSON: the thumbnail's parts into one Base64 "part", list and saved into "album", a
 * non-final upload part into "progress" with the next offset.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

final class ComputerPhotos{
    static final int PART=12_000;
    private static final class Exchange{ServerPlayer player;ByteArrayOutputStream bytes;JsonObject response;String status;Exchange(ServerPlayer player){this.player=player;bytes=new ByteArrayOutputStream();status="";}}
    private static final ThreadLocal<Exchange>CURRENT=new ThreadLocal<>();
    static void register(){ComputerRuntime.app("photos",ComputerPhotos::handle);}
    /**
     * Only list, get and upload reach PhotoStore; a refused body gets a status and no JSON, so the
     * page keeps what it shows.
     */
    private static void handle(ServerPlayer player,String action,JsonObject data){
        if(!Set.of("list","get","upload").contains(action)||!allow(player,data)){ComputerRuntime.view(player,"photos","","图片请求无效",0);return;}
        String id=data.has("id")?data.get("id").getAsString():"";byte[]bytes=data.has("bytes")?Base64.getDecoder().decode(data.get("bytes").getAsString()):new byte[0];int offset=data.has("offset")?data.get("offset").getAsInt():0;
        Exchange exchange=new Exchange(player);CURRENT.set(exchange);
        try{PhotoStore.handle(player,new PhotoPackets.Request(action,id,offset,data.has("total")?data.get("total").getAsInt():0,bytes));}finally{CURRENT.remove();}
        // PhotoStore answers an upload only at its end or on a refusal; every other part is acknowledged here.
        if(exchange.response==null&&action.equals("upload")){exchange.response=new JsonObject();exchange.response.addProperty("kind","progress");exchange.response.addProperty("id",id);exchange.response.addProperty("offset",offset+bytes.length);}
        ComputerRuntime.view(player,"photos",exchange.response==null?"":exchange.response.toString(),exchange.status,0);
    }
    /** True while a page request of this player runs: the reply is kept for the page instead of being sent. */
    static boolean capture(ServerPlayer player,PhotoPackets.Reply reply){
        Exchange exchange=CURRENT.get();if(exchange==null||exchange.player!=player)return false;
        if(!reply.status().isBlank())exchange.status=reply.status();
        JsonObject response=new JsonObject();response.addProperty("kind",reply.kind());response.addProperty("id",reply.id());
        switch(reply.kind()){
            case "part"->{exchange.bytes.write(reply.data(),0,reply.data().length);if(reply.offset()+reply.data().length<reply.total())return true;response.addProperty("bytes",Base64.getEncoder().encodeToString(exchange.bytes.toByteArray()));}
            case "list","saved"->response.add("album",JsonParser.parseString(reply.json()));
            case "error"->{}
            default->{return true;}
        }
        exchange.response=response;return true;
    }
    /** The body's fields, where present, have the page's shapes: an id of at most 36 characters, whole offsets and one Base64 part. */
    private static boolean allow(ServerPlayer player,JsonObject data){
        try{
            for(String key:Set.of("id","bytes","offset","total")){JsonElement value=data.get(key);if(value!=null&&(!value.isJsonPrimitive()||(key.equals("id")||key.equals("bytes"))!=value.getAsJsonPrimitive().isString()))return false;}
            if(data.has("id")&&data.get("id").getAsString().length()>36)return false;
            if(data.has("bytes")&&Base64.getDecoder().decode(data.get("bytes").getAsString()).length>PART)return false;
            if(data.has("offset"))data.get("offset").getAsInt();if(data.has("total"))data.get("total").getAsInt();
            return player!=null;
        }catch(RuntimeException invalid){return false;}
    }
}
