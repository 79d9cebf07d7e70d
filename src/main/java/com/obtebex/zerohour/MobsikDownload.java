/*
 * Downloads one file into a target file, resuming a partial copy with Range and If-Range requests
 * and keeping the resume URL and ETag in a sidecar ".url" metadata file. Each pass of the loop in
 * download opens one connection and sorts the reply into one of these cases: redirect, expired
 * link, busy, server error, 416, resolver JSON, or file body. It then either retries under capped
 * per-call counters with delays, or streams the body and returns. Progress, events and a server
 * SHA-256 go to the Listener, and every wait goes through the Sleeper with cancellation checks
 * before and after. finalHost, serverSha and resumes stay set on the instance after the call.
 */
package com.obtebex.zerohour;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Listener defaults let a caller implement only progress. When online() returns false, download
 * polls before connecting. Failure carries a short code as its message, and download rethrows it
 * unchanged instead of counting it as a lost connection.
 */
final class MobsikDownload{interface Listener{void progress(String phase,long received,long total,long speed);default void event(String code,String detail){}default boolean online(){return true;}default void checksum(String sha){}}interface Sleeper{void sleep(long milliseconds)throws InterruptedException;}static final class Failure extends IOException{final String code;Failure(String code){super(code);this.code=code;}}final boolean local;final Sleeper sleeper;String finalHost="";
/**
 * retryAfter reads Retry-After only as whole seconds clamped to 1..60, so "120" gives 60000 ms and
 * "0" gives 1000 ms. A date or empty value falls back to 30000 ms. safe masks http(s) URLs and
 * line breaks before text reaches events. waitFor restores the interrupt flag before turning an
 * interrupt into InterruptedIOException.
 */
String serverSha="";int resumes;MobsikDownload(boolean local,Sleeper sleeper){this.local=local;this.sleeper=sleeper;}MobsikDownload(boolean local){this(local,Thread::sleep);}static boolean sha(String value){return value!=null&&value.matches("[a-fA-F0-9]{64}");}static long retryAfter(String value){long seconds;try{seconds=Math.max(1,Math.min(60,Long.parseLong(value.trim())));}catch(Exception ignored){return 30_000;}return seconds*1000L;}static String header(HttpURLConnection connection,String name){String value=connection.getHeaderField(name);return value==null?"":value.trim();}static String safe(String value){return value.replaceAll("(?i)https?://[^\\s]+","[url]").replaceAll("[\\r\\n]"," ");}void waitFor(long milliseconds)throws IOException{try{GameDelivery.checkCancelled();sleeper.sleep(milliseconds);GameDelivery.checkCancelled();}catch(InterruptedException failure){Thread.currentThread().interrupt();throw new InterruptedIOException("paused");}}
URL checked(String address)throws IOException{URL url=new URL(address);if(!"https".equals(url.getProtocol())&&!(local&&"http".equals(url.getProtocol())&&"127.0.0.1".equals(url.getHost())))throw new Failure("https_required");if(url.getUserInfo()!=null)throw new Failure("invalid_url");return url;}
/**
 * truncate empties the file by opening it without append. forget fails only when an existing
 * metadata file cannot be deleted.
 */
static void truncate(File file)throws IOException{try(FileOutputStream output=new FileOutputStream(file)){output.getFD().sync();}}static void forget(File metadata)throws IOException{if(metadata.exists()&&!metadata.delete())throw new IOException("Cannot remove download metadata");
}
/**
 * Metadata is two lines, the URL and then the tag. It is written to .tmp, synced, then renamed
 * over the metadata file, and a failed rename raises IOException.
 */
void save(File metadata,URL url,String tag)throws IOException{File temporary=new File(metadata+".tmp");try(FileOutputStream output=new FileOutputStream(temporary)){output.write((url+"\n"+tag+"\n").getBytes(StandardCharsets.UTF_8));output.getFD().sync();}if(!temporary.renameTo(metadata))throw new IOException("Cannot save download metadata");}
/**
 * The try value is zero-based, so the first request reports try=0.
 */
String detail(URL url,int status,String range,long length,long existing,String tag,int request){return safe("host="+url.getHost()+" status="+status+" cr="+range+" len="+length+" existing="+existing+" etag="+tag+" try="+request);}
/**
 * A target longer than expectedSize cannot be resumed and is emptied, while a negative
 * expectedSize means unknown size and skips this. The stored URL and tag are used only for a
 * non-empty target and metadata under 16384 bytes. An unreadable or rejected stored URL drops the
 * metadata and falls back to address.
 */
void download(String address,File target,long expectedSize,GameDelivery.Resolver resolver,Listener listener)throws Exception{File metadata=new File(target+".url");URL url=checked(address);if(target.length()>expectedSize&&expectedSize>=0){truncate(target);forget(metadata);}URL source=url;String tag="";if(metadata.isFile()&&metadata.length()<16384&&target.length()>0){try(BufferedReader reader=new BufferedReader(new InputStreamReader(new FileInputStream(metadata),StandardCharsets.UTF_8))){source=checked(reader.readLine());tag=reader.readLine();if(tag==null)tag="";}catch(IOException ignored){forget(metadata);tag="";source=url;}}
// Each counter caps one kind of failure for this call only. The offline loop waits 500 ms after
// every check, so at least one wait happens even if the next check is already online.
int tries=0,redirects=0,invalid=0,busy=0,serverErrors=0,rangeChanges=0,changes=0;while(true){GameDelivery.checkCancelled();if(!listener.online()){listener.progress("waiting",target.length(),expectedSize,0);boolean online;do{online=listener.online();waitFor(500);}while(!online);}
// Resuming asks for bytes from the current file length. If-Range is sent only with a strong ETag,
// so a changed remote file should come back as a full 200. Redirects are followed by hand so every
// hop passes checked. Identity encoding keeps byte offsets equal to file offsets.
finalHost=source.getHost();long start=target.length();HttpURLConnection connection=(HttpURLConnection)source.openConnection();try{connection.setConnectTimeout(30_000);connection.setReadTimeout(120_000);connection.setInstanceFollowRedirects(false);connection.setRequestProperty("User-Agent","Mobsik-Universal-Loader/2.0");connection.setRequestProperty("X-Requested-With","XMLHttpRequest");connection.setRequestProperty("Accept","application/zip,application/json");connection.setRequestProperty("Accept-Encoding","identity");connection.setRequestProperty("Accept-Language",MobsikText.effective("",Locale.getDefault().getLanguage()));String referer=source.getHost().endsWith("yandex.ru")||source.getHost().endsWith("yandex.net")?"https://disk.yandex.ru/":"https://store.example/";connection.setRequestProperty("Referer",referer);connection.setRequestProperty("Cache-Control","no-cache");if(start>0){connection.setRequestProperty("Range","bytes="+start+"-");if(!tag.isEmpty()&&!tag.startsWith("W/"))connection.setRequestProperty("If-Range",tag);}
// Location is resolved against the current URL. Redirects and resolver hops share one counter, and
// the eleventh throws redirect_limit.
int code=connection.getResponseCode();String range=header(connection,"Content-Range");String nextTag=header(connection,"ETag");long length=connection.getContentLengthLong();tries++;String detail=detail(source,code,range,length,start,nextTag,tries-1);if(Arrays.asList(301,302,303,307,308).contains(code)){if(++redirects>10)throw new Failure("redirect_limit");String location=header(connection,"Location");if(location.isEmpty())throw new Failure("redirect_missing");source=checked(new URL(source,location).toString());connection.disconnect();continue;}
// Auth errors and HTML pages count as an expired link. The metadata is dropped and the download
// restarts from address after 2 s, and the fourth such reply throws link_expired.
String type=header(connection,"Content-Type").toLowerCase(Locale.ROOT);if(code==401||code==403||(((code==200||code==206)&&(type.contains("text/html")||type.contains("application/xhtml"))))){listener.event(code==401||code==403?"HTTP "+code:"link_expired_html",detail);if(++invalid>3)throw new Failure("link_expired");forget(metadata);tag="";source=url;redirects=0;connection.disconnect();waitFor(2_000);continue;}
// Every third busy reply also counts toward invalid and restarts from address. busy is reset here
// and after other replies, so it counts busy replies in a row.
if(code==429||code==503){String event=code==503?"resume_denied_503":"http_429";listener.event(event,detail);waitFor(retryAfter(header(connection,"Retry-After")));if(++busy>=3){if(++invalid>3)throw new Failure("server_busy");forget(metadata);tag="";source=url;redirects=0;busy=0;}connection.disconnect();continue;}
// Backoff doubles from 2 s: 2, 4, 8, 16, then a 30 s cap. The seventh server error throws, and
// this counter is shared with lost connections.
if(code>=500){listener.event("HTTP "+code,detail);if(++serverErrors>6)throw new Failure("HTTP "+code);busy=0;waitFor(Math.min(30_000,2_000L<<(serverErrors-1)));connection.disconnect();continue;}
if(code==416){Matcher unsatisfied=Pattern.compile("bytes \\*/(\\d+)").matcher(range);if(!(expectedSize>=0&&start==expectedSize)&&!(unsatisfied.matches()&&start==Long.parseLong(unsatisfied.group(1)))){listener.event("http_416_restart",detail);if(++rangeChanges>4)throw new Failure("range_mismatch");busy=0;truncate(target);forget(metadata);tag="";connection.disconnect();continue;}connection.disconnect();return;}
// Any other status outside 200 and 206 fails at once.
if(code!=200&&code!=206){listener.event("HTTP "+code,detail);throw new Failure("HTTP "+code);}busy=0;
// A JSON answer carries the actual download link for the resolver.
if(type.contains("json")){if(++redirects>10)throw new Failure("redirect_limit");ByteArrayOutputStream body=new ByteArrayOutputStream();try(InputStream input=connection.getInputStream()){byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1){if(body.size()+read>65536)throw new Failure("invalid_resolver");body.write(buffer,0,read);}}source=checked(new URL(source,resolver.parse(new String(body.toByteArray(),StandardCharsets.UTF_8))).toString());connection.disconnect();continue;}
// A 64-hex checksum header is lowercased, kept in serverSha and reported.
String checksum=header(connection,"X-Checksum-Sha256");if(sha(checksum))listener.checksum(serverSha=checksum.toLowerCase(Locale.ROOT));
// A 206 needs "bytes a-b/total" with b below total and a either 0 or the resume offset. A known
// Content-Length must also equal b-a+1, so start 1000 with "bytes 1000-4999/5000" needs length
// 4000. For a 200, rangeEnd stays at expectedSize-1.
long totalLength=length,rangeStart=0,rangeEnd=expectedSize-1;String failure=null;if(code==206){Matcher parsed=Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(range);if(!parsed.matches())failure="range_mismatch";else{rangeStart=Long.parseLong(parsed.group(1));rangeEnd=Long.parseLong(parsed.group(2));totalLength=Long.parseLong(parsed.group(3));if(rangeEnd<rangeStart||rangeEnd>=totalLength||!(rangeStart==0||rangeStart==start))failure="range_mismatch";else if(length>=0&&length!=rangeEnd-rangeStart+1)failure="range_len_mismatch";}}
// An odd-numbered range failure keeps the partial file and an even-numbered one empties it. The
// fourth throws.
if(failure!=null){listener.event(failure,detail);if(++rangeChanges>=4)throw new Failure(failure);if(rangeChanges%2==0){truncate(target);forget(metadata);tag="";}connection.disconnect();continue;}
// A total that differs from expectedSize means the remote file changed, so the partial data is
// dropped. An unknown total of -1 skips this check.
if(expectedSize>=0&&totalLength>=0&&totalLength!=expectedSize){listener.event("file_changed",detail);if(++changes>3)throw new Failure("file_changed");truncate(target);forget(metadata);tag="";source=url;redirects=0;connection.disconnect();waitFor(2_000);continue;}
// A full body (200, or a range starting at zero) replaces the partial file; a resumed range must keep the same tag.
boolean sameContent=true;if(code==200){if(start>0)listener.event("if_range_full_restart",detail);}else if(rangeStart==0&&start>0)listener.event("if_range_full_restart",detail);else if(start>0)sameContent=tag.isEmpty()||nextTag.isEmpty()||tag.equals(nextTag);if(!sameContent){listener.event("file_changed",detail);if(++changes>3)throw new Failure("file_changed");truncate(target);forget(metadata);tag="";source=url;redirects=0;connection.disconnect();continue;}
// One byte is peeked: a body starting with '<' at offset 0 is handled like an expired link.
// Otherwise the byte is pushed back so no data is lost.
int first;try(PushbackInputStream input=new PushbackInputStream(new BufferedInputStream(connection.getInputStream()),1)){first=input.read();if(rangeStart==0&&first=='<'){listener.event("unexpected_html",detail);if(++invalid>3)throw new Failure("link_expired");forget(metadata);tag="";redirects=0;source=url;busy=0;connection.disconnect();waitFor(2_000);continue;}if(first>=0)input.unread(first);
// Metadata is saved before writing so an interrupted transfer can resume with this URL and tag. A
// resumed range appends and a full body overwrites. Writing past expectedSize or rangeEnd+1
// throws. Speed uses windows over 250 ms with rangeStart reused as the window start, so 500000
// bytes in 0.5 s reports 1000000 B/s.
tag=nextTag;save(metadata,source,tag);finalHost=source.getHost();if(rangeStart>0)resumes++;long downloaded=rangeStart;long lastTime=System.nanoTime();try(FileOutputStream output=new FileOutputStream(target,rangeStart>0)){byte[] buffer=new byte[262_144];int read;while((read=input.read(buffer))!=-1){GameDelivery.checkCancelled();if(expectedSize>=0&&downloaded+read>expectedSize)throw new Failure("range_len_mismatch");if(code==206&&downloaded+read>rangeEnd+1)throw new Failure("range_len_mismatch");output.write(buffer,0,read);downloaded+=read;long now=System.nanoTime();if(now-lastTime>250_000_000L){long speed=(long)((downloaded-rangeStart)*1_000_000_000.0/(now-lastTime));listener.progress("download",downloaded,expectedSize,speed);lastTime=now;rangeStart=downloaded;}}output.getFD().sync();}
// A short body raises EOFException, which the IOException handler below treats as a lost
// connection and retries from the new length. That backoff caps its shift at 4 and stops at 30 s.
// It rethrows after the seventh failure only while online, so failures while offline keep
// retrying.
if(expectedSize>=0&&downloaded!=expectedSize){listener.event("connection_lost",detail);throw new EOFException("connection_lost");}listener.progress("download",downloaded,expectedSize,0);return;}
}catch(Failure failure){throw failure;}
catch(IOException connectionFailure){GameDelivery.checkCancelled();listener.event("connection_lost","host="+source.getHost()+" cause="+connectionFailure.getClass().getSimpleName()+" existing="+target.length());listener.progress("waiting",target.length(),expectedSize,0);serverErrors++;if(serverErrors>6&&listener.online())throw connectionFailure;waitFor(Math.min(30_000,2_000L<<Math.min(4,serverErrors-1)));}finally{connection.disconnect();}
}}}
