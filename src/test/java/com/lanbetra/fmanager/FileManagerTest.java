/*
 * Exercises the FileManager servlet end to end over real HTTP. Each test writes a config file
 * naming a temporary home folder plus extra settings, starts an embedded Jetty server on a
 * loopback port, and sends GET, form-encoded POST or multipart requests through HttpURLConnection.
 * makeHome rebuilds the same fixture before every test, and stop shuts down every server started
 * since then. A test may call start more than once, and later requests go to the newest server
 * because listen overwrites base. Assertions check both the returned HTML and the resulting files
 * on disk.
 */
package com.lanbetra.fmanager;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileManagerTest {

 /**
  * JUnit supplies a fresh temporary directory per test; home and every config file live under it,
  * and the securityKeepsInsideHome test adds a sibling folder outside home.
  */
 @TempDir Path tmp;
 /**
  * Tests compare page text against the absolute string form of this folder, so paths appear
  * unencoded in most assertions.
  */
 private File home;
 private String base;
 /**
  * Holds the connection of the most recent call, so tests can read its status, content type and
  * headers after the body.
  */
 private HttpURLConnection conn;
 /**
  * Its size also numbers the config files, so a second start in one test does not overwrite the
  * first config.
  */
 private List servers=new ArrayList();

@BeforeEach
public void makeHome() throws IOException {
 home=new File(tmp.toFile(),"home");
 // mkdirs also creates home itself, so the writes below have a parent folder.
 new File(home,"sub/inner").mkdirs();
 write("a.txt","alpha\nbeta\n");
 write("b.txt","bee\n");
}

@AfterEach
public void stop() throws Exception {
 for (int i=0; i<servers.size(); i++) ((Server)servers.get(i)).stop();
}

// --- the jobs -------------------------------------------------

@Test
public void framesPage() throws Exception {
 // Empty settings leave only the dir line in the config.
 start("");
 String page=call("");
 assertTrue(page.contains(":evaluation version"));
 // Without a mode setting, only the up and down frames are expected and no left tree frame.
 assertTrue(page.contains("<frame name=\"up\" src=\""+base+"?act=shw&fname="+home+"\">"));
 assertTrue(page.contains("<frame name=\"down\" src=\""+base+"?act=cmd\">"));
 assertFalse(page.contains("name=\"left\""));
 // A bare path as the whole query, or a POST with act=cnc and crt, changes which folder the up
 // frame opens.
 assertTrue(call(home+"/sub").contains("act=shw&fname="+home+"/sub\""));
 assertTrue(post("act=cnc","crt",home+"/sub").contains("act=shw&fname="+home+"/sub\""));
}

@Test
public void folderList() throws Exception {
 new File(home,"adir").mkdir();
 // c.dat checks that show=txt hides other extensions; banner.html is named by head= and its markup
 // must appear verbatim.
 write("c.dat","hidden");
 write("banner.html","<i>Banner</i>");
 // A fixed timestamp lets the date column be compared with the same instant formatted by the
 // configured pattern.
 new File(home,"b.txt").setLastModified(1500000000000L);
 start("date=yyyy-MM-dd\nshow=txt\nhead="+home+"/banner.html");
 String page=call("act=shw&fname="+home);
 assertTrue(page.contains("<i>Banner</i>"));
 // Only the up-link is expected to carry its path URL-encoded.
 assertTrue(page.contains("fname="+URLEncoder.encode(home.getParent())+" title=\"one level up\""));
 // Folders, shown as &lt;name>, must come before files, each group in name order.
 assertOrder(page,new String[] {"&lt;adir>","&lt;sub>","a.txt","b.txt"});
 assertFalse(page.contains("c.dat"));
 String row=page.substring(page.indexOf("b.txt</a>"));
 // The size column right after the name must show b.txt's 4 bytes.
 assertTrue(row.startsWith("b.txt</a></b></font></td>\n<td nowrap><font color=\"#FFFFFF\"><b>&nbsp;4</b>"));
 assertTrue(row.contains(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1500000000000L))));
 // %3C and %3E decode to angle brackets, and the error message is expected to escape the opening
 // one.
 assertTrue(call("act=shw&fname="+home+"/no%3Cfile%3E").contains("directory: no&lt;file>"));
}

@Test
public void folderTree() throws Exception {
 new File(home,"sub2/inner2").mkdirs();
 // mode=2 adds a left frame holding the folder tree.
 start("mode=2");
 String page=call("");
 assertTrue(page.contains("<frame name=\"left\" src=\""+base+"?act=shwd&crt="+home+"\">"));
 // opd and clsd are lists separated by double commas; sub2 appears in both, and the assertions
 // expect it to end up closed.
 page=post("act=shwd&updt=1","crt",home.toString(),"opd","sub,,sub2","clsd","sub2");
 // Open sub links through cd, its child inner through od with an absolute path, and closed sub2
 // through od with its children hidden.
 assertTrue(page.contains("javascript:cd('sub');\">sub</a>"));
 assertTrue(page.contains("javascript:od('"+home+"/sub/inner');\">inner</a>"));
 assertTrue(page.contains("javascript:od('sub2');\">sub2</a>"));
 assertFalse(page.contains("inner2"));
 assertTrue(page.contains("name=\"opd\" value=\"sub\""));
}

@Test
public void commandPane() throws Exception {
 start("");
 String page=call("act=cmd");
 String[] buttons={" Upload "," Edit "," MkDir "," Copy "," Ren/Move "," Del "};
 // The second argument names the missing button in a failure message.
 for (int i=0; i<buttons.length; i++) assertTrue(page.contains("value=\""+buttons[i]+"\""),buttons[i]);
 assertFalse(page.contains("disabled"));
 assertTrue(page.contains("name=\"crt\" value=\""+home+"\""));
}

@Test
public void viewAndDownload() throws Exception {
 // Both files get identical bytes, so differing content types show that the type follows the file
 // name.
 byte[] png={(byte)0x89,'P','N','G',0,1,2,(byte)0xff};
 Files.write(new File(home,"p.png").toPath(),png);
 Files.write(new File(home,"d.bin").toPath(),png);
 write("t.txt","if a<b\n");
 start("");
 String page=call("act=file&fname="+home+"/a.txt");
 // Text comes back as HTML with each line prefixed by <br> and < escaped, as the t.txt case
 // checks.
 assertTrue(page.startsWith("<html>\n<br>alpha\n<br>beta\n"));
 assertTrue(conn.getContentType().startsWith("text/html"));
 assertTrue(call("act=file&fname="+home+"/t.txt").startsWith("<html>\n<br>if a&lt;b\n"));
 assertTrue(page.contains("Samplesoft</a>&nbsp;ver. 4.0"));
 // Binary bodies must round-trip unchanged; ISO-8859-1 maps each byte to one char, so getBytes
 // restores them.
 assertArrayEquals(png,call("act=file&fname="+home+"/p.png").getBytes("ISO-8859-1"));
 assertEquals("image/png",conn.getContentType());
 assertArrayEquals(png,call("act=file&fname="+home+"/d.bin").getBytes("ISO-8859-1"));
 assertTrue(conn.getContentType().startsWith("application/octet-stream"));
 assertEquals("inline;filename=d.bin",conn.getHeaderField("Content-Disposition"));
 // base now points at the window=1 server, where the same download is expected as an attachment.
 start("window=1");
 call("act=file&fname="+home+"/d.bin");
 assertEquals("attachment;filename=d.bin",conn.getHeaderField("Content-Disposition"));
}

@Test
public void upload() throws Exception {
 // A tab-indented line and a final line without a newline must both survive the upload unchanged.
 String text="first line\nsecond line\n\tthird line\nno newline at the end";
 start("");
 upload("up.txt",text);
 assertEquals(text,read("up.txt"));
 // an odd count of lines ends on the other line buffer
 upload("odd.txt","one\ntwo\nthree");
 assertEquals("one\ntwo\nthree",read("odd.txt"));
 // An empty file name must create nothing.
 upload("",text);
 assertArrayEquals(new String[] {"a.txt","b.txt","odd.txt","sub","up.txt"},sorted(home.list()));
 // With maxFileSize=12, the stored file must keep the first line but come out shorter than the
 // text.
 start("maxFileSize=12");
 upload("cut.txt",text);
 assertTrue(read("cut.txt").startsWith("first line\n"));
 assertTrue(read("cut.txt").length()<text.length());
}

@Test
public void makeFolder() throws Exception {
 start("");
 assertTrue(post("act=mkdir","fname","made","crt",home.toString()).contains("&lt;made>"));
 assertTrue(new File(home,"made").isDirectory());
}

@Test
public void deleteSelected() throws Exception {
 write("c.txt","c");
 start("");
 // The selection is sent as names each prefixed by ",,", the same format copy, move and edit use.
 post("act=dlt","fname",",,a.txt,,b.txt","crt",home.toString());
 assertArrayEquals(new String[] {"c.txt","sub"},sorted(home.list()));
}

@Test
public void copyIntoFolder() throws Exception {
 new File(home,"dest").mkdir();
 start("");
 post("act=copy","fname",",,a.txt,,sub","crt",home.toString(),"trgt",home+"/dest");
 assertEquals("alpha\nbeta\n",read("dest/a.txt"));
 assertTrue(new File(home,"dest/sub/inner").isDirectory());
 assertTrue(new File(home,"a.txt").isFile());
 // The target sub2 does not exist yet, so the copy is expected to take that name, relative to crt.
 post("act=copy","fname",",,sub","crt",home.toString(),"trgt","sub2");
 assertTrue(new File(home,"sub/inner").isDirectory());
 assertTrue(new File(home,"sub2/inner").isDirectory());
}

@Test
public void renameAndMove() throws Exception {
 start("");
 // Moving to a name that is not a folder renames the file; the next move into the existing sub
 // keeps the name.
 post("act=move","fname",",,b.txt","crt",home.toString(),"trgt","d.txt");
 assertEquals("bee\n",read("d.txt"));
 assertFalse(new File(home,"b.txt").exists());
 post("act=move","fname",",,a.txt","crt",home.toString(),"trgt","sub");
 assertEquals("alpha\nbeta\n",read("sub/a.txt"));
 assertArrayEquals(new String[] {"d.txt","sub"},sorted(home.list()));
}

@Test
public void editor() throws Exception {
 write("x.ini","<b>k & v</b>\n");
 write("p.png","png");
 start("");
 // The editor must open x.ini, passing over p.png, with its markup escaped inside the textarea.
 String page=post("act=edit","fname",",,p.png,,x.ini,,a.txt","crt",home.toString());
 assertTrue(page.contains("File: "+home+"/x.ini"));
 assertTrue(page.contains(">\n&lt;b>k &amp; v&lt;/b>\n\n</textarea>"));
 assertTrue(page.contains("?fname=x.ini&act='+par"));
 // A selection with nothing editable falls back to the frames page.
 assertTrue(post("act=edit","fname",",,p.png","crt",home.toString()).contains("<frameset"));
 assertTrue(post("act=edit","fname",",,noname.txt","crt",home.toString()).contains("cols=\"80\">\n\n</textarea>"));
}

@Test
public void saveAndSaveAs() throws Exception {
 start("");
 // Saved files are expected to end with this text after the editor content.
 String copyright="\n&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Samplesoft</a>&nbsp;ver. 4.0";
 // An empty nwnm overwrites the file and keeps the old content in a .bak copy; saving under a new
 // name writes no backup.
 assertTrue(post("fname=a.txt&act=save","edtr","new text","crt",home.toString(),"nwnm","").contains("<frameset"));
 assertEquals("new text"+copyright,read("a.txt"));
 assertEquals("alpha\nbeta\n",read("a.txt.bak"));
 post("fname=a.txt&act=save","edtr","other","crt",home.toString(),"nwnm","z.txt");
 assertEquals("other"+copyright,read("z.txt"));
 assertFalse(new File(home,"z.txt.bak").exists());
 post("fname=noname.txt&act=save","edtr","fresh","crt",home.toString(),"nwnm","");
 assertEquals("fresh"+copyright,read("noname.txt"));
 post("fname=a.txt&act=save","edtr","in sub","crt",home.toString(),"nwnm","sub/s.txt");
 assertEquals("in sub"+copyright,read("sub/s.txt"));
}

@Test
public void accessControl() throws Exception {
 // authorized alone must yield a refusal message; with login also set, the request must be
 // redirected with 302 to that URL.
 start("authorized=user");
 assertTrue(call("act=shw&fname="+home).contains("You are not authorized"));
 start("authorized=user\nlogin=http://login.invalid/in");
 call("");
 assertEquals(302,conn.getResponseCode());
 assertTrue(conn.getHeaderField("Location").startsWith("http://login.invalid/in"));
}

@Test
public void securityKeepsInsideHome() throws Exception {
 File outside=new File(tmp.toFile(),"outside");
 outside.mkdir();
 File kept=new File(outside,"kept.txt");
 Files.write(kept.toPath(),"kept".getBytes("ISO-8859-1"));
 start("security=1");
 String crt=home.toString();
 // Saving to an absolute outside path or over an outside file, and deleting, editing or copying
 // through ../, must all leave outside untouched.
 post("fname=a.txt&act=save","edtr","x","crt",crt,"nwnm",outside+"/new.txt");
 post("fname="+kept+"&act=save","edtr","x","crt",crt,"nwnm","");
 post("act=dlt","fname",",,../outside/kept.txt","crt",crt);
 assertTrue(post("act=edit","fname",",,../outside/kept.txt","crt",crt).contains("<frameset"));
 post("act=copy","fname",",,../outside/kept.txt","crt",crt,"trgt","sub/got.txt");
 assertArrayEquals(new String[] {"kept.txt"},outside.list());
 assertEquals("kept",new String(Files.readAllBytes(kept.toPath()),"ISO-8859-1"));
 assertFalse(new File(home,"sub/got.txt").exists());
 post("act=move","fname",",,sub","crt",crt,"trgt","moved");
 assertTrue(new File(home,"moved/inner").isDirectory());
 // Asking for a folder outside home, or climbing above it with .., must show home instead.
 assertTrue(call(outside.toString()).contains("fname="+home+"\""));
 assertTrue(call("act=shw&fname="+home+"/sub/../..").contains("value=\""+home+"\""));
 // Copy targets outside home, absolute or relative, must be refused, while a folder inside home
 // still receives the copy.
 post("act=copy","fname",",,a.txt","crt",crt,"trgt",outside.toString());
 post("act=copy","fname",",,a.txt","crt",crt,"trgt","../outside");
 assertEquals(1,outside.list().length);
 post("act=copy","fname",",,a.txt","crt",crt,"trgt","moved");
 assertTrue(new File(home,"moved/a.txt").isFile());
}

@Test
public void disabledOperationsChangeNothing() throws Exception {
 start("upload_enabled=0\nedit_enabled=0\nmkdir_enabled=0\ncopy_enabled=0\nrename_enabled=0\ndelete_enabled=0");
 String page=call("act=cmd");
 // split yields one more piece than there are matches, so six disabled buttons give seven pieces.
 assertEquals(6,page.split(" disabled onClick").length-1);
 String crt=home.toString();
 upload("up.txt","text");
 post("act=mkdir","fname","made","crt",crt);
 post("act=copy","fname",",,a.txt","crt",crt,"trgt","c.txt");
 post("act=move","fname",",,b.txt","crt",crt,"trgt","d.txt");
 post("act=dlt","fname",",,a.txt","crt",crt);
 assertTrue(post("act=edit","fname",",,a.txt","crt",crt).contains("<frameset"));
 assertArrayEquals(new String[] {"a.txt","b.txt","sub"},sorted(home.list()));
}

@Test
public void webApplicationDeploys() throws Exception {
 listen(new WebAppContext("src/main/webapp","/"));
 String page=call("");
 // The webapp folder is expected to deploy in tree mode rooted at ".".
 assertTrue(page.contains("<frame name=\"left\" src=\""+base+"?act=shwd&crt=.\">"));
 assertTrue(call("act=cmd").contains("value=\" Upload \""));
 ServletContextHandler context=new ServletContextHandler();
 // With a config path that does not exist, the servlet must list nothing and answer with status
 // 500.
 context.addServlet(FileManager.class,"/").setInitParameter("config",tmp+"/missing.conf");
 listen(context);
 assertFalse(call("act=shw&fname="+home).contains("a.txt"));
 assertEquals(500,conn.getResponseCode());
}

// --- helpers --------------------------------------------------

private void start(String settings) throws Exception {
 // dir always comes first, and the settings follow as one key=value per line.
 File conf=new File(tmp.toFile(),"fm"+servers.size()+".conf");
 Files.write(conf.toPath(),("dir="+home+"\n"+settings+"\n").getBytes("ISO-8859-1"));
 ServletContextHandler context=new ServletContextHandler(ServletContextHandler.SESSIONS);
 context.addServlet(FileManager.class,"/").setInitParameter("config",conf.getAbsolutePath());
 listen(context);
}

private void listen(ServletContextHandler context) throws Exception {
 Server server=new Server();
 // No port is set, so Jetty binds a free one, which is read back after start to build base.
 ServerConnector connector=new ServerConnector(server);
 connector.setHost("127.0.0.1");
 server.addConnector(connector);
 server.setHandler(context);
 server.start();
 servers.add(server);
 base="http://127.0.0.1:"+connector.getLocalPort()+"/";
}

private String call(String query, String contentType, byte[] body) throws IOException {
 conn=(HttpURLConnection)new URL(base+(query.length()>0?"?"+query:"")).openConnection();
 // Redirects are not followed, so the 302 and its Location header can be checked.
 conn.setInstanceFollowRedirects(false);
 if (body!=null)
  {
   conn.setDoOutput(true);
   conn.setRequestProperty("Content-Type",contentType);
   OutputStream out=conn.getOutputStream();
   out.write(body);
   out.close();
  }
 // For status 400 and above the body is on the error stream, which can be null, hence the null
 // check in the loop.
 InputStream in=conn.getResponseCode()<400?conn.getInputStream():conn.getErrorStream();
 ByteArrayOutputStream data=new ByteArrayOutputStream();
 byte[] buf=new byte[4096];
 int n;
 while (in!=null && (n=in.read(buf))!=-1) data.write(buf,0,n);
 return data.toString("ISO-8859-1");
}

private String call(String query) throws IOException {
 return call(query,null,null);
}

/**
 * fields alternate name and value; names go unencoded and values URL-encoded, so
 * post("act=x","a","1 2") sends a=1+2 while act travels in the query.
 */
private String post(String query, String... fields) throws IOException {
 StringBuffer form=new StringBuffer("");
 for (int i=0; i<fields.length; i+=2)
    form.append((i>0?"&":"")+fields[i]+"="+URLEncoder.encode(fields[i+1],"ISO-8859-1"));
 return call(query,"application/x-www-form-urlencoded",form.toString().getBytes("ISO-8859-1"));
}

private void upload(String name, String text) throws IOException {
 // Hand-built multipart body with boundary XyZ and one file part named fname; the CRLF before the
 // closing boundary is not part of the file.
 String body="--XyZ\r\nContent-Disposition: form-data; name=\"fname\"; filename=\""+name+"\"\r\n"+
             "Content-Type: text/plain\r\n\r\n"+text+"\r\n--XyZ--\r\n";
 call("act=upload&crt="+home,"multipart/form-data; boundary=XyZ",body.getBytes("ISO-8859-1"));
}

private void write(String name, String text) throws IOException {
 Files.write(new File(home,name).toPath(),text.getBytes("ISO-8859-1"));
}

private String read(String name) throws IOException {
 return new String(Files.readAllBytes(new File(home,name).toPath()),"ISO-8859-1");
}

/**
 * File.list gives no fixed order, so the array is sorted in place before comparison.
 */
private static String[] sorted(String[] names) {
 Arrays.sort(names);
 return names;
}

private static void assertOrder(String page, String[] parts) {
 // Starting at -1 lets the first part match anywhere; a missing part yields -1 and fails the
 // check.
 int at=-1;
 for (int i=0; i<parts.length; i++)
    {
     int next=page.indexOf(parts[i]);
     assertTrue(next>at,parts[i]+" out of order");
     at=next;
    }
}

}
