/*
 * Loads a bundled sticker manifest from the classpath, validates every field into immutable Entry
 * records, and turns a chosen entry's asset into a PNG of at most 400,000 bytes within 512 by 288
 * pixels. load reads the manifest and falls back to an empty Catalog with a message on any
 * failure. prepare reads the entry's asset and checks its length, SHA-256, real format, size and
 * frame count against the Entry. It then returns the source PNG unchanged or re-encodes a scaled
 * copy, so entries must come from parse, whose fields serve as the expected values.
 */
package cn.evtaro.dwcorporate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class StickerCatalog{
  /**
   * Assets and manifest.json are resolved under RESOURCE. MAX_SOURCE_BYTES (10 MiB) caps both the
   * manifest's bytes field and how much of an asset prepare reads.
   */
  public static final String RESOURCE = "/assets/astrastickers/stickers/"; public static final int MAX_SOURCE_BYTES = 10 * 1024 * 1024;
  /**
   * One validated sticker: asset is relative to RESOURCE, sha256 is lowercase hex, and bytes,
   * width and height are the exact values prepare compares the real image against.
   */
  public record Entry(String id,String label,String asset,String mime,String sha256,int bytes,int width,int height,String attribution){}
  /**
   * parse leaves message empty when there is at least one entry.
   */
  public record Catalog(String title,List<Entry> entries,String message){}
  public record Prepared(byte[] png,int width,int height){}
  private StickerCatalog(){}
  /**
   * Never throws: a missing manifest and any read or parse failure each yield an empty Catalog
   * with its own message, so callers always get something to render.
   */
  public static Catalog load(){try(InputStream in=StickerCatalog.class.getResourceAsStream(RESOURCE+"manifest.json")){return in==null?new Catalog("Twitch 社区反应",List.of(),"素材准备中"):parse(in);}catch(Exception e){return new Catalog("Twitch 社区反应",List.of(),"素材目录暂不可用");}}
  /**
   * Reads 262,144 bytes plus one, so a larger manifest is detected without reading it all. The
   * root needs schemaVersion 1 and a fixed packId, and at most 128 stickers are accepted. Ids must
   * be unique, and assets must sit under images/ with an extension matching mime. width*height is
   * computed as long, so 8192 by 8192 cannot overflow before the 16,000,000 check. licenseUrl must
   * be present, as JSON null or an https string. packVersion, uploader, author and license are
   * checked but not kept. Gson's RuntimeException on a missing key or wrong type becomes
   * IOException, so one bad entry rejects the whole catalog.
   */
  public static Catalog parse(InputStream input)throws IOException{byte[] raw=input.readNBytes(262144+1);if(raw.length>262144)throw new IOException("目录过大");try{JsonObject root=JsonParser.parseString(new String(raw,StandardCharsets.UTF_8)).getAsJsonObject();if(root.get("schemaVersion").getAsInt()!=1||!string(root,"packId",100).equals("astra:twitch-reactions"))throw new IOException("目录版本不支持");string(root,"packVersion",40);String title=string(root,"title",80);JsonArray items=root.getAsJsonArray("stickers");if(items.size()>128)throw new IOException("素材数量超限");List<Entry>entries=new ArrayList<>();Set<String>ids=new HashSet<>();for(JsonElement element:items){JsonObject item=element.getAsJsonObject();String id=string(item,"id",64);String asset=string(item,"asset",160);String mime=string(item,"mime",20);String hash=string(item,"sha256",64);if(!id.matches("[a-z0-9][a-z0-9_-]{0,63}")||!ids.add(id)||!asset.matches("images/[a-z0-9][a-z0-9_.-]*\\.(png|jpg|jpeg)")||!hash.matches("[a-f0-9]{64}"))throw new IOException("素材标识无效");if(!(mime.equals("image/png")&&asset.endsWith(".png")||mime.equals("image/jpeg")&&(asset.endsWith(".jpg")||asset.endsWith(".jpeg"))))throw new IOException("格式不匹配");int bytes=integer(item,"bytes",1,MAX_SOURCE_BYTES);int width=integer(item,"width",1,8192);int height=integer(item,"height",1,8192);if((long)width*height>16_000_000L)throw new IOException("源像素超限");JsonObject source=item.getAsJsonObject("source");JsonElement verified=source.get("redistributionVerified");JsonElement license=source.get("licenseUrl");if(verified==null||!verified.isJsonPrimitive()||!verified.getAsJsonPrimitive().isBoolean()||!string(source,"pageUrl",2048).startsWith("https://"))throw new IOException("素材来源字段无效");if(license==null||!license.isJsonNull()&&!string(source,"licenseUrl",2048).startsWith("https://"))throw new IOException("素材许可链接无效");if(source.has("licenseStatus")&&!Set.of("verified","unknown").contains(string(source,"licenseStatus",20)))throw new IOException("素材许可状态无效");if(source.has("uploader"))string(source,"uploader",200);string(source,"author",200);string(source,"license",100);String note=source.get("attribution").getAsString();if(note.length()>1000)throw new IOException("署名过长");entries.add(new Entry(id,string(item,"label",80),asset,mime,hash,bytes,width,height,note));}return new Catalog(title,List.copyOf(entries),entries.isEmpty()?"素材准备中":"");}catch(RuntimeException e){throw new IOException("素材目录无效",e);}}
  /**
   * Requires a non-blank string of at most max characters. With a missing key, Gson's get returns
   * null and the call throws a RuntimeException, which parse rewraps.
   */
  private static String string(JsonObject object,String key,int max)throws IOException{String value=object.get(key).getAsString();if(value.isBlank()||value.length()>max)throw new IOException("无效字段："+key);return value;}
  /**
   * Goes through BigDecimal, so 3.0 is accepted as 3 while 3.5 or anything beyond int range fails
   * intValueExact. The value must then lie within min..max inclusive.
   */
  private static int integer(JsonObject object,String key,int min,int max)throws IOException{BigDecimal decimal=object.get(key).getAsBigDecimal();int value;try{value=decimal.intValueExact();}catch(ArithmeticException e){throw new IOException("无效整数");}if(value<min||value>max)throw new IOException("字段超限："+key);return value;}
  /**
   * Reads one byte over the cap, so an oversized asset fails the length check in the other prepare
   * instead of being silently cut short.
   */
  public static Prepared prepare(Entry entry)throws IOException{try(InputStream input=StickerCatalog.class.getResourceAsStream(RESOURCE+entry.asset())){if(input==null)throw new IOException("素材尚未就绪");return prepare(entry,input.readNBytes(MAX_SOURCE_BYTES+1));}}
  /**
   * Checks run cheapest first: exact length, SHA-256, the PNG chunk scan, then ImageIO's detected
   * format, dimensions and frame count, all before any pixels are decoded. A PNG of 16..512 by
   * 16..288 pixels and at most 400,000 bytes is returned as is. Otherwise scale starts at the
   * largest factor up to 1 that fits 512 by 288, so 1024 by 576 gives 0.5 and 256 by 144. Each
   * result is centred on a transparent canvas at least 16 pixels a side, and while the PNG exceeds
   * 400,000 bytes scale shrinks by 0.8, for up to 32 tries.
   */
  public static Prepared prepare(Entry entry,byte[] source)throws IOException{if(source.length!=entry.bytes()||source.length>MAX_SOURCE_BYTES)throw new IOException("素材长度不匹配");try{String hash=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(source));if(!hash.equals(entry.sha256()))throw new IOException("素材校验不匹配");}catch(NoSuchAlgorithmException e){throw new IOException(e);}if(entry.mime().equals("image/png"))checkStaticPng(source);BufferedImage original;try(ImageInputStream stream=ImageIO.createImageInputStream(new ByteArrayInputStream(source))){Iterator<ImageReader> readers=ImageIO.getImageReaders(stream);if(!readers.hasNext())throw new IOException("无法读取素材");ImageReader reader=readers.next();try{reader.setInput(stream);String format=reader.getFormatName().toLowerCase(Locale.ROOT);if(!(entry.mime().equals("image/png")&&format.equals("png"))&&!(entry.mime().equals("image/jpeg")&&(format.equals("jpeg")||format.equals("jpg"))))throw new IOException("真实格式不匹配");int width=reader.getWidth(0),height=reader.getHeight(0);if(width!=entry.width()||height!=entry.height()||width>8192||height>8192||(long)width*height>16_000_000L||reader.getNumImages(true)!=1)throw new IOException("素材尺寸或帧数不匹配");original=reader.read(0);}finally{reader.dispose();}}int sourceWidth=original.getWidth(),sourceHeight=original.getHeight();if(entry.mime().equals("image/png")&&sourceWidth>=16&&sourceHeight>=16&&sourceWidth<=512&&sourceHeight<=288&&source.length<=400_000)return new Prepared(source,sourceWidth,sourceHeight);double scale=Math.min(1D,Math.min(512D/sourceWidth,288D/sourceHeight));for(int attempt=0;attempt<32;attempt++){int targetWidth=Math.max(1,(int)Math.round(sourceWidth*scale)),targetHeight=Math.max(1,(int)Math.round(sourceHeight*scale));int width=Math.max(16,targetWidth),height=Math.max(16,targetHeight);BufferedImage canvas=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);Graphics2D graphics=canvas.createGraphics();try{graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);graphics.drawImage(original,(width-targetWidth)/2,(height-targetHeight)/2,targetWidth,targetHeight,null);}finally{graphics.dispose();}ByteArrayOutputStream output=new ByteArrayOutputStream();if(!ImageIO.write(canvas,"PNG",output))throw new IOException("PNG编码不可用");byte[] converted=output.toByteArray();if(converted.length<=400_000)return new Prepared(converted,width,height);scale*=0.8D;}throw new IOException("素材不能适配照片上限");}
  // Rejects animated PNGs (APNG chunks) and anything after IEND; the long is the 8-byte PNG signature.
  private static void checkStaticPng(byte[] data)throws IOException{if(data.length<33||ByteBuffer.wrap(data).getLong()!=-8552249625308161526L)throw new IOException("PNG头无效");int offset=8;boolean end=false;while(offset+12<=data.length){int length=ByteBuffer.wrap(data,offset,4).getInt();if(length<0||offset+12L+length>data.length)throw new IOException("PNG块无效");String type=new String(data,offset+4,4,StandardCharsets.US_ASCII);if(type.equals("acTL")||type.equals("fcTL")||type.equals("fdAT"))throw new IOException("仅支持静态表情");offset+=12+length;if(type.equals("IEND")){end=true;if(offset!=data.length)throw new IOException("PNG尾部无效");break;}}if(!end)throw new IOException("PNG未完整");}
}
