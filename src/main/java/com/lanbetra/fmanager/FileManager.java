/*
 * Runs a browser file manager as a servlet over one configured home directory. init reads a
 * name=value configuration file into the defaults table and fills in missing values; every request
 * then reads its settings from that table. doPost chooses an action from the act query parameter:
 * listing, sending a file, editing and saving, uploading, creating a directory, copying or moving,
 * deleting, or drawing a directory tree. It answers with HTML pages and generated JavaScript laid
 * out in frames. The listing frame records checkbox selections in a JavaScript array, and the
 * command frame reads that array and the listing's crt field before it posts. When security is 1,
 * request paths pass through secureDirectory and isInsideHome before files are touched.
 */
package com.lanbetra.fmanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

// === FILE MANAGER SERVLET ========================

// ------- INITIALIZATION PARAMETERS --------
// Parameter: config
// Short description: configuration file name
// Default value: no default value
// The file contains name=value lines; lines starting with # or //
// are skipped. A relative file name is resolved against the root
// of the Web application.
// ------------------------------------------------------------
// Keys of the configuration file:
// ------------------------------------------------------------
// Parameter: mode
// Default value: 1
// If value is 1 then the servlet shows one pane with files,
// otherwise it adds a pane with the directory tree
// ------------------------------------------------------------
// Parameter: dir
// Short description: Home directory
// Default value: '.'
// ------------------------------------------------------------
// Parameter: date
// Short description: SimpleDateFormat pattern for modification dates
// ex: d/M/y hh:mm:ss
// ------------------------------------------------------------
// Parameter: size
// Short description: size of font
// If this parameter is missing then the attribute is not used
// ------------------------------------------------------------
// Parameter: face
// Short description: font face
// If this parameter is missing then the attribute is not used
// ------------------------------------------------------------
// Parameters: bgcolor, fgcolor, visicolor
// Short description: background, foreground and visited link colors
// Default values: #3366FF, #FFFFFF, #FFFF00
// ------------------------------------------------------------
// Parameter: title
// Short description: title message
// ------------------------------------------------------------
// Parameter: maxFileSize
// Short description: maximum number of bytes written for an uploaded file
// If this parameter is missing then there is no limit
// ------------------------------------------------------------
// Parameter: edit
// Short description: list of editable file extentions
// Format for a value is ','separated extentions (ex: ,html,htm,shtml,)
// If this parameter is blank then the default list is used
// ------------------------------------------------------------
// Parameter: show
// Short description: list of visible file extentions
// If this parameter is missing then all files are visible
// Format for a value is ','separated extentions (ex: ,html,htm,shtml,)
// ------------------------------------------------------------
// Parameter: encoding
// Short description: encoding for editor
// Default value: ISO-8859-1
// ------------------------------------------------------------
// Parameter: head
// Short description: file name of an HTML banner
// ------------------------------------------------------------
// Parameter: authorized
// Short description: session attribute required for access
// ------------------------------------------------------------
// Parameter: login
// Short description: login URL or path for unauthorized users
// ------------------------------------------------------------
// Parameter: style
// Short description: URL of a style sheet
// ------------------------------------------------------------
// Parameters: upload_enabled, edit_enabled, mkdir_enabled,
//             copy_enabled, rename_enabled, delete_enabled
// Short description: 1 enables the operation
// Default value: 1
// ------------------------------------------------------------
// Parameter: window
// Short description: 1 sends downloaded files as attachments
// Default value: 0
// ------------------------------------------------------------
// Parameter: security
// Short description: 1 keeps paths inside the home directory
// Default value: 0
// ------------------------------------------------------------

public class FileManager extends HttpServlet implements FileManagerConst
{

// === CONSTANTS ==================================================
  private final static String SHOW       = "shw";
  /**
   * Action codes carried in the act query parameter and matched one by one in doPost; the
   * generated links and scripts insert the same constants, so a value changed here changes both
   * sides together.
   */
  private final static String SHOWDIR    = "shwd";
  private final static String DELETE     = "dlt";
  private final static String MKDIR      = "mkdir";
  private final static String FILE       = "file";
  private final static String UPLOAD     = "upload";
  /**
   * CURRENT, OPENED, CLOSED, UPDATE, NEWNAME, TARGET and EDITOR name query or form fields that the
   * generated HTML and JavaScript write and doPost, showDir or saveFile read back, so each name
   * must match on both sides.
   */
  private final static String CURRENT    = "crt";
  private final static String COMMANDS   = "cmd";
  private final static String MOVE       = "move";
  private final static String COPY       = "copy";
  private final static String EDIT       = "edit";
  private final static String TARGET     = "trgt";
  private final static String SAVE       = "save";
  private final static String CANCEL     = "cnc";
  private final static String EDITOR     = "edtr";
  private final static String CLOSED     = "clsd";
  private final static String OPENED     = "opd";
  private final static String UPDATE     = "updt";
  private final static String NEWNAME    = "nwnm";
  private final static String DIR        = "dir";
  /**
   * Configuration key for the visible-extension list, kept apart from the SHOW action code;
   * readConfig stores its value as an upper-case comma-wrapped list.
   */
  private final static String SHOWFILES  = "show";
  private final static String BGCOLOR    = "bgcolor";
  private final static String FGCOLOR    = "fgcolor";
  private final static String VISICOLOR  = "visicolor";
  private final static String SIZE       = "size";
  private final static String FACE       = "face";
  private final static String TITLE      = "title";
  private final static String HEAD       = "head";
  private final static String CONFIG     = "config";
  /**
   * Configuration key for the editable-extension list; its value is the same text as the EDIT
   * action code, but one is looked up in defaults and the other is compared with act, so they
   * never meet.
   */
  private final static String TXTFILES   = "edit";
  private final static String MODE       = "mode";
  private final static String WINDOW     = "window";

  private final static String DATE       = "date";
  private final static String ENCODING   = "encoding";
  private final static String SECURITY   = "security";
  private final static String MAXFILESIZE= "maxFileSize";
  /**
   * Keys under which init stores prebuilt HTML for the font and body tags; init writes them last,
   * so anything the configuration file gave under these names is overwritten.
   */
  private final static String FONTSET    = "FONTSET";
  private final static String BODYSET    = "BODYSET";
  private final static String AUTHORIZED = "authorized";
  private final static String LOGIN      = "login";
  private final static String STYLE      = "style";

  private final static String UPLOAD_ENABLED = "upload_enabled";
  private final static String EDIT_ENABLED = "edit_enabled";
  private final static String MKDIR_ENABLED = "mkdir_enabled";
  private final static String COPY_ENABLED = "copy_enabled";
  private final static String RENAME_ENABLED = "rename_enabled";
  private final static String DELETE_ENABLED = "delete_enabled";
  
  /**
   * FNAME and ACTION are searched in the raw query string as "fname=" and "act=" by getFromQuery,
   * and FNAME is also the name of the form fields that carry selected names.
   */
  private final static String FNAME      = "fname";
  private final static String ACTION     = "act";

  /**
   * Joins selected names in the command scripts and opened paths in the tree form; StringTokenizer
   * treats this string as a set of delimiter characters, so a list is split at every single comma
   * and empty pieces are dropped.
   */
  private final static String FILE_DELIMETER  = ",,";
  /**
   * Suffix of the backup copy that saveFile writes before overwriting an existing file under its
   * own name.
   */
  private final static String BAK             = ".bak";

  /**
   * Replaced in init by the file.separator and line.separator system properties; both are static,
   * so every instance of this servlet shares the values.
   */
  private static String separator = "";
  private static String newline   = "\n";

  /**
   * Chunk size for file copying and the per-call limit for upload line reads; a multipart line
   * longer than 4096 bytes arrives in several reads.
   */
  private final static int BUFFER_SIZE = 4*1024;
  private final static String DEFAULT_DIR = ".";
  private final static String DEFAULT_BGCOLOR = "#3366FF";
  private final static String DEFAULT_FGCOLOR = "#FFFFFF";
  private final static String DEFAULT_VISICOLOR = "#FFFF00";
  private final static String DEFAULT_TITLE = "Samplesoft FileManager";
  /**
   * Wrapped in commas so isTextFile can look for ",EXT,"; setDefaults upper-cases it because only
   * configured lists are upper-cased in readConfig.
   */
  private final static String DEFAULT_TXTFILES = ",txt,htm,html,shtml,java,jsp,cpp,h,jsp,pl,sh,csh,xml,bat,php,ini,";
  private final static String DEFAULT_ENCODING = "ISO-8859-1";
  private final static String DEFAULT_MODE = "1";
  private final static String DEFAULT_WINDOW = "0";
  private final static String DEFAULT_SECURITY = "0";

  private final static String DEFAULT_UPLOAD_ENABLED = "1";
  private final static String DEFAULT_EDIT_ENABLED = "1";
  private final static String DEFAULT_MKDIR_ENABLED = "1";
  private final static String DEFAULT_COPY_ENABLED = "1";
  private final static String DEFAULT_RENAME_ENABLED = "1";
  private final static String DEFAULT_DELETE_ENABLED = "1";
  
  /**
   * Holds the configuration values, the defaults, a SimpleDateFormat under DATE and the BODYSET
   * and FONTSET markup; only init writes it, and request handlers only read it.
   */
  private Hashtable defaults;
  /**
   * Used by lookupFile to resolve relative configuration and banner names against the Web
   * application root.
   */
  private ServletContext context;

// === METHODS ==================================================
private String readFile(String filename, boolean addbreak)
{
 // With addbreak each line is HTML-escaped and prefixed with <br> for display in a page; without
 // it the raw text is returned, and getEditForm escapes it as a whole for the editor.
 StringBuffer result = new StringBuffer("");
 String info = "";
 if (addbreak) info = "<br>";
 try
  {
   FileInputStream inStream = new FileInputStream(filename);
   // InputStreamReader without a charset decodes with the platform default encoding, not with the
   // configured editor encoding.
   BufferedReader dataInput = new BufferedReader(new InputStreamReader(inStream));
   String line;
   while( (line = dataInput.readLine()) != null )
        {
         result.append(info);
         result.append(addbreak?escapeText(line):line);
         // Every line, the last included, ends with the platform newline, so content without a
         // final line break gains one.
         result.append(newline);
        }
  dataInput.close();
  inStream.close();
  }
 catch (Exception e)
  {
   // the editor opens a new file under this name
   if ("noname.txt".equals(new File(filename).getName())) return "";
   else return ("CANNOT_READ" + " " + filename);
  }
 // On a read failure the caller receives the text CANNOT_READ and the path in place of the
 // content, which sendFile and the editor show as the file's text.
 return result.toString();
}

private String getBanner(String filename)
{

 // Reads the banner named by the head key through lookupFile and returns it unescaped, so the file
 // is inserted as HTML and followed by a <br>.
 StringBuffer result = new StringBuffer("");
  try
   {
    BufferedReader dataInput = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(filename))));
    String line;
    while( (line = dataInput.readLine()) != null )
         {
          result.append(line);
          result.append(newline);
         }
   dataInput.close();
   result.append("<br>\n");
  }
 catch (Exception e)
  {
  }
 // Any exception yields whatever was read so far, which is an empty string when the file cannot be
 // opened, so a missing banner never stops the page from being drawn.
 return result.toString();
}

private boolean dumpFile(String filename, OutputStream outStream)
{

  // Copies the file into outStream in 4 KB chunks; the stream belongs to the caller and is never
  // closed here, so sendFile and copyFile flush and close it themselves.
  byte[] buffer = new byte[BUFFER_SIZE];
  int readed;
  boolean isOK = true;
  FileInputStream inStream = null;
  try
   {
    inStream = new FileInputStream(filename);
    while( (readed=inStream.read(buffer)) != -1 )
         {  outStream.write(buffer,0,readed); } // end of while
    inStream.close();
   }
  catch (Exception e)
    {
     isOK = false;
     if (inStream != null) try { inStream.close(); } catch (IOException e1) {}
    }

  // false means the source could not be opened or a read or write threw; bytes written before the
  // failure stay in outStream.
  return isOK;
}

private boolean copyFile(String filename_in, String filename_out)
{
  // Opening the output first creates or truncates filename_out, then dumpFile fills it; the result
  // is false when opening either file fails or the copy fails.
  FileOutputStream outStream;
  boolean isOK;
  try
   {
    outStream = new FileOutputStream(filename_out);
    isOK = dumpFile(filename_in,outStream);
    outStream.close();
   }
  catch (Exception e)
    { isOK = false; }

  return isOK;
}

private boolean copyDirectory(String dir, String subdir, String outdir)
{
  // Copies dir/subdir into outdir/subdir; copyObject calls it with subdir "." when the target is a
  // new directory, so the source's contents land directly inside the new directory.
  File inDir  = new File(dir,subdir);
  File outDir = new File(outdir,subdir);
  String[] names = inDir.list();
  boolean isOK = true;

  // The target directory is made only when it is missing; just an exception from mkdir ends the
  // copy with false.
  if (!outDir.isDirectory())
    try { outDir.mkdir(); }
    catch (Exception e) { return false; }

  // the loop ends when the index runs past the end of the list
  try
    {
     for (int i=0; i>=0; i++)
       {
        if (names[i].equals(".")||names[i].equals("..")) continue;
        // Each entry goes back through copyObject with isRename false, so nested directories are
        // copied and never renamed; the first failing entry stops the loop and returns false.
        isOK = copyObject(dir+separator+subdir,names[i],outdir+separator+subdir,false);
        if (!isOK) return false;
       }
    }
   catch (Exception e)
    {}
  
  return isOK;
}

private boolean copyObject(String inDir, String inName, String outDir, boolean isRename)
{
  // Works out the copy target from outDir: an existing directory receives the object under its own
  // name, and any other name becomes the new name; a relative name is tried against the source
  // directory.
  File inFile = new File(inDir,inName);
  // new File(outDir) resolves a relative name against the JVM working directory, so the
  // isDirectory tests below first look there and only then against inDir.
  File outFile = new File(outDir);

  // An unreadable source returns false, and copyFiles then skips the delete step of a move.
  if (!inFile.canRead()) return false;

  if (inFile.isFile())
   {
     if (outFile.isDirectory())
         // file - dir
        return copyFile(inDir+separator+inName,outDir+(outDir.endsWith(separator)?"":separator)+inName);
     else
        {
         // Example: inDir /d, inName x.txt, outDir "sub" where /d/sub is a directory gives
         // /d/sub/x.txt; with outDir "y.txt" and no such directory the copy goes to /d/y.txt.
         if (new File(inDir+separator+outDir).isDirectory())
           // file - dir relative to the source directory
           return copyFile(inDir+separator+inName,inDir+separator+outDir+(outDir.endsWith(separator)?"":separator)+inName);
         else
          // file - file
         return copyFile(inDir+separator+inName,outFile.isAbsolute()?outDir:inDir+separator+outDir);
        }
   } // if Obj is File
  else
  { // Obj is Directory
   // Example: copying directory /d/a to an existing directory /e creates /e/a and copies the
   // contents into it.
   if (outFile.isDirectory())
        // dir - dir
     return copyDirectory(inDir,inName,outDir);
   else
     { // create new file object for new file name
       // A relative new name is taken against the source directory, so moving /d/a to "b" renames
       // it to /d/b.
       File rawFile = outFile.isAbsolute()?outFile:new File(inDir+separator+outDir);
       if (rawFile.isDirectory())
           // dir - new dir
          return copyDirectory(inDir,inName,inDir+separator+outDir);
       else if (!isRename)
           // dir - new name: a new directory gets a copy of the contents
          return rawFile.mkdir() && copyDirectory(inDir+separator+inName,".",rawFile.getPath());
       else
         try
           { // dir-new file==rename
             // File.renameTo reports failure with false rather than an exception; its result is
             // returned as is, and copyFiles then deletes the old path, which no longer exists
             // after a successful rename.
             return inFile.renameTo(rawFile);
           }
          catch (Exception e)
            { return false; }
     }
  } // if Obj is Directory
}

private String simplifyDir(String dir)
{
 // Removes one trailing "..", together with the component before it, and repeats while the path
 // still ends in "..". Example: "/data/docs/.." loses "/docs/.." and becomes "/data".
 String ret = dir;
 int pos = 0;
 pos = ret.lastIndexOf("..");
 // A ".." found at index 3 or less returns the path unchanged, so short forms such as "/.." or
 // "./.." pass through as given.
 if (pos<=3) return ret;
 if (!ret.endsWith("..")) return ret;

 ret = ret.substring(0,pos);
 // If the ".." is not preceded by a separator, as in "/data/docs..", the original string is
 // returned untouched.
 if (!ret.endsWith(separator)) return dir;
 ret = ret.substring(0,ret.length()-separator.length());
 pos = ret.lastIndexOf(separator);
 // When only one root-level component is left, e.g. "/ab/.." reduces to "/ab" with its last
 // separator at index 0, the original "/ab/.." is returned instead of an empty path.
 if (pos<=0) return dir;
 ret = ret.substring(0,pos);
 return simplifyDir(ret);
}

public void init(ServletConfig config) throws ServletException
{
 // Order matters: the separators are set first because readConfig and later helpers build paths
 // with them, configuration values are read before setDefaults so they win over defaults, and the
 // markup is built last from the resolved colors.
 super.init(config);
 separator = System.getProperty("file.separator");
 newline = System.getProperty("line.separator");
 String configName = null;
 context = config.getServletContext();
 defaults = new Hashtable();
 // Without a config init parameter no file is read and only the defaults from setDefaults apply.
 if ( (configName=getInitParameter(CONFIG)) != null )
      readConfig(configName,defaults);
 setDefaults(defaults);

 // Prebuilt body tag reused by every page; the link colors follow the foreground color and the
 // visited and active colors follow visicolor.
 String bodySet = "<body text=\""+getParameter(FGCOLOR)+"\" " +
              "bgcolor=\"" + getParameter(BGCOLOR) + "\" " +
              "link=\"" +    getParameter(FGCOLOR) + "\" " +
              "vlink=\"" +   getParameter(VISICOLOR) + "\" " +
              "alink=\"" +   getParameter(VISICOLOR) + "\">";

 String fontSet = "<font color=\"" + getParameter(FGCOLOR) + "\"";
 String value = getParameter(SIZE);
 // size and face have no defaults, so their attributes are added only when the configuration file
 // sets them.
 if (value!=null) fontSet+= " size=\""+value+"\"";
 value = getParameter(FACE);
 if (value!=null) fontSet+= " face=\""+value+"\"";
 fontSet+= ">";

 defaults.put(BODYSET,bodySet);
 defaults.put(FONTSET,fontSet);
}

private void setDefaults(Hashtable table)
{
 // Fills in only keys that are still absent. date, size, face, head, show, authorized, login,
 // style and maxFileSize get no default, and callers treat their absence as the feature being off.
 if ( table.get(DIR) == null )
    table.put(DIR,DEFAULT_DIR);

 if ( table.get(BGCOLOR) == null )
    table.put(BGCOLOR,DEFAULT_BGCOLOR);

 if ( table.get(FGCOLOR) == null )
    table.put(FGCOLOR,DEFAULT_FGCOLOR);

 if ( table.get(VISICOLOR) == null )
    table.put(VISICOLOR,DEFAULT_VISICOLOR);

 if ( table.get(TITLE) == null )
    table.put(TITLE,DEFAULT_TITLE);

 if ( table.get(MODE) == null )
    table.put(MODE,DEFAULT_MODE);

 if ( table.get(WINDOW) == null )
    table.put(WINDOW,DEFAULT_WINDOW);


 // The default editable list is upper-cased here because isTextFile compares upper-case
 // extensions.
 if ( table.get(TXTFILES) == null )
    table.put(TXTFILES,DEFAULT_TXTFILES.toUpperCase());

 if ( table.get(SECURITY) == null )
    table.put(SECURITY,DEFAULT_SECURITY);

 if ( table.get(ENCODING) == null )
    table.put(ENCODING,DEFAULT_ENCODING);

 if ( table.get(UPLOAD_ENABLED) == null )
    table.put(UPLOAD_ENABLED,DEFAULT_UPLOAD_ENABLED);

 if ( table.get(EDIT_ENABLED) == null )
    table.put(EDIT_ENABLED,DEFAULT_EDIT_ENABLED);

 if ( table.get(MKDIR_ENABLED) == null )
    table.put(MKDIR_ENABLED,DEFAULT_MKDIR_ENABLED);

 if ( table.get(COPY_ENABLED) == null )
    table.put(COPY_ENABLED,DEFAULT_COPY_ENABLED);

 if ( table.get(RENAME_ENABLED) == null )
    table.put(RENAME_ENABLED,DEFAULT_RENAME_ENABLED);

 if ( table.get(DELETE_ENABLED) == null )
    table.put(DELETE_ENABLED,DEFAULT_DELETE_ENABLED);
    
}

private void readConfig(String filename, Hashtable table) throws ServletException
{
 try
   {
    // A relative configuration name is resolved against the Web application root through
    // lookupFile; any read error stops init with a ServletException.
    BufferedReader dataInput = new BufferedReader(new InputStreamReader(new FileInputStream(lookupFile(filename))));
    String line;
    while( (line = dataInput.readLine()) != null )
         {
          // Lines are trimmed, so indented keys count; a later line with the same key replaces an
          // earlier one in the Hashtable.
          line = line.trim();
          if (line.length()>0)
             {
              int i = line.indexOf("=");
              // The "=" must be neither the first nor the last character of the trimmed line, so
              // "key=" with no value is skipped and the key falls back to setDefaults.
              if ( (i>0) && (i<line.length()-1) )
                 {
                  // The comment test runs only on lines that passed the "=" test; lines without
                  // "=" were already skipped above.
                  if ( (line.charAt(0)!='#') && (!line.startsWith("//")) ) // skip comments
                     table.put(line.substring(0,i).trim(), line.substring(i+1).trim());
                 } // if (i>0)
             } // if (line.length()>0)
         } // while
    dataInput.close();
   } // end try
  catch (Exception e)  { throw new ServletException("Cannot read configuration file "+filename,e); }

 // check the parameters
 String val = null;
 if ( (val = (String) table.get(DIR)) != null )
 // check existing of directory
    {
     // A relative dir is resolved against the JVM working directory, unlike the configuration file
     // name; a path that is not a readable directory is dropped, and setDefaults then puts "." in
     // its place.
     File file = new File(val);
     if (file==null)
            table.remove(DIR);
     else if (!(file.isDirectory()&&file.canRead()))
            table.remove(DIR);
    } // if directory not exist delete from table
 if ( (val = (String) table.get(DATE)) != null )
 // check syntax of date's format
    {
     try
       {
        // The pattern string is replaced by a compiled SimpleDateFormat, so DATE must be read only
        // through getDate, because getParameter casts values to String; an invalid pattern throws
        // and the key is removed.
        SimpleDateFormat fmt = new SimpleDateFormat(val);
        table.remove(DATE);
        table.put(DATE,fmt);
       }
     catch (Exception e) { table.remove(DATE); }
   } // if date not correct. Delete from table

 if ( (val = (String) table.get(TXTFILES)) != null)
 // check list of editable files
    {
     if (val.length()==0) table.remove(TXTFILES);
     else
        {
         // Normalises the list to the ",A,B," form; example: "html,htm" becomes ",HTML,HTM,".
         if (!(val.startsWith(",")))
         // start symbol not found
          val = "," + val;
         if (!(val.endsWith(",")))
         // last symbol not found
          val += ",";
         table.remove(TXTFILES);
         table.put(TXTFILES,val.toUpperCase());
        } // else if (val.length==0)

    } // of if TXTFILES

 if ( (val = (String) table.get(SHOWFILES)) != null)
 // check list of visible files
    {
         // Same normalisation for the visible list; example: "txt" becomes ",TXT,".
         if (!(val.startsWith(",")))
         // start symbol not found
          val = "," + val;
         if (!(val.endsWith(",")))
         // last symbol not found
          val += ",";
         table.remove(SHOWFILES);
         table.put(SHOWFILES,val.toUpperCase());
    } // of if SHOWFILES
} // end of readConfig

private String getParameter(String name)
{
 // Returns null for an absent key; a non-String value here, such as the compiled DATE format,
 // would throw ClassCastException.
 return (String) defaults.get(name);
}

public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
{
 // GET and POST share one handler, so links, frame URLs and form posts reach the same action
 // dispatch.
 doPost(request, response);
}

public void doPost(HttpServletRequest request, HttpServletResponse response)
throws ServletException, IOException
{
  String action_ = "",
         fname_ = "",
         updt_ = "",
         crt_ = "",
         newname_ = "";

  // The base URL without a query string is the prefix of every link, frame source and form action
  // built for this response.
  String url = HttpUtils.getRequestURL(request).toString();
  int i = url.indexOf("?");
  if (i>0) url = url.substring(0,i);

  // When authorized is configured, the session must carry an attribute with that name;
  // getSession(true) creates a session if there is none, so the check never sees a null session.
  String login = getParameter(AUTHORIZED);
  if ( (login != null) && (request.getSession(true).getAttribute(login)==null) )
  // user is not authorized
    {
      login = getParameter(LOGIN);
     if (login == null)
     // login application is not set
       {
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<p><font face=\"Arial\" size=+2>You are not authorized</font>");
        out.println("<p><p>&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Samplesoft</a>&nbsp;ver. 4.0");
        out.println("</html>");
        out.flush();
        out.close();
       } // if login == null
     else
       { // login is defined
        // A login value starting with HTTP in any case (this includes https) is treated as a full
        // URL and redirected to; anything else is forwarded inside the application.
        if (login.toUpperCase().startsWith("HTTP"))
         { // login is HTTP URL
          response.sendRedirect(response.encodeRedirectURL(login));
         }
        else
         { // login is a path inside the application
          getServletConfig().getServletContext().
                 getRequestDispatcher(login).forward(request,response);
         }

       } // of if login is defined
     return;
    } // of if login


  // No query, or an empty one, opens the frameset at the configured home directory.
  String query = request.getQueryString();
  if (query == null)
      { sendFrames(url,getParameter(DIR),response);
        return; }
  if (query.length()==0)
      { sendFrames(url,getParameter(DIR),response);
        return; }
  // The values come from the raw query string through getFromQuery, which decodes + and %XX
  // itself; newname comes from the form because the editor posts it as a field.
  action_ = getFromQuery(query, ACTION+"=");
  fname_  = getFromQuery(query, FNAME+"=");
  crt_    = getFromQuery(query, CURRENT+"=");
  updt_   = getFromQuery(query, UPDATE+"=");
  newname_= request.getParameter(NEWNAME);
  // An empty new name is turned into null so saveFile writes back to the original name and makes a
  // backup.
  if ( (newname_!=null) && (newname_.length()==0) ) newname_=null;

  if (action_.length()==0 )
  // if no action then use frames
     {
      // A query without act is taken as a whole as the directory for the frames, e.g.
      // "?/data/docs" opens the frames there; in security mode a path outside home is replaced by
      // home.
      if ("1".equals(getParameter(SECURITY))) {
        query = secureDirectory(query);
      }
      sendFrames(url,query,response);
      return;
     }
  // Forms post fname and crt as hidden fields while act stays in the action URL, so values missing
  // from the query are read from the form body.
  if (fname_.length()==0 )
  // if no filname then filename from Form
     fname_ = request.getParameter(FNAME);
  if (crt_.length()==0 )
  // if no current directory then from form
     crt_ = request.getParameter(CURRENT);
  if ("1".equals(getParameter(SECURITY))) {
    // Only SHOW and FILE take a full path in fname; for the other actions fname holds names
    // relative to crt, which are checked later with isInsideHome. A crt missing from both query
    // and form becomes the home directory here.
    if (action_.equals(SHOW) || action_.equals(FILE)) {
      fname_ = secureDirectory(fname_);
    }
    crt_ =  secureDirectory(crt_);
  }
  // action selection
  if (action_.equals(SHOW))
          showFile(fname_,url,request,response);
  else if (action_.equals(DELETE))
          {
            // When delete is disabled nothing is removed, but the listing is still redrawn so the
            // listing frame does not stay blank.
            if ((getParameter(DELETE_ENABLED)).equals("1")) {
                deleteFile(fname_,crt_,url);
            }
            showFile(crt_,url,request,response);
            return;
          }
  else if (action_.equals(MKDIR))
            mkdirFile(fname_,crt_,url,request,response);
  else if (action_.equals(UPLOAD))
           { // start uploading
            if ((getParameter(UPLOAD_ENABLED)).equals("1")) {
                // The multipart body is read straight from the input stream, so no request
                // parameter may be read before this point or the body could already be consumed.
                ServletInputStream servletInStream = request.getInputStream();
                String encode = request.getCharacterEncoding();
                String boundary = request.getContentType();
                int pos;
                // Example: a content type "multipart/form-data; boundary=XYZ" gives "--XYZ", the
                // form in which boundary lines appear in the body; 9 is the length of "boundary=".
                // Without that marker the whole content type is used unchanged.
                if ( (pos = boundary.indexOf("boundary=")) != -1 )
                   boundary = "--"+boundary.substring(pos+9);
                uploadFile(crt_,boundary,servletInStream,encode);
            }
            showFile(crt_,url,request,response);
           } // end uploading
  else if (action_.equals(FILE))
          sendFile(fname_,response);
  else if (action_.equals(COMMANDS))
          showCommands(fname_,url,request,response);
  else if (action_.equals(COPY))
          copyFiles(false,fname_,crt_,request.getParameter(TARGET),url,request,response);
  else if (action_.equals(MOVE))
          copyFiles(true,fname_,crt_,request.getParameter(TARGET),url,request,response);
  else if (action_.equals(EDIT))
          editFiles(fname_,crt_,url,request,response);
  else if (action_.equals(CANCEL))
          sendFrames(url,crt_,response);
  else if (action_.equals(SAVE))
          saveFile(fname_,newname_,crt_,url,request,response);
  else if (action_.equals(SHOWDIR))
          showDir(crt_,url,updt_,request,response);

}

/**
 * Builds the frameset. With mode 1 the rows are the listing frame "up" and the command frame
 * "down"; otherwise the top row splits into the tree frame "left" and "up", so parent.frames
 * indexes 0 and 1 point at different frames in the two modes.
 */
private void sendFrames(String url, String filename, HttpServletResponse response) throws IOException
{
  PrintWriter out = response.getWriter();
  String mode_ = getParameter(MODE);
  String style = getParameter(STYLE);

  response.setContentType("text/html");

  out.println("<html>");
  out.println("<head>");
  out.print("<title>");
  out.print(getParameter(TITLE));
  out.print(":evaluation version");
  out.println("</title>");
  if (style != null) {
      out.print("<link rel=\"stylesheet\" href=\"");
      out.print(style);
      out.print("\" type=\"text/css\">\n");
  }
  out.println("</head>");
  // filename goes into the frame URLs without URL encoding; the listing and tree requests read it
  // back through getFromQuery.
  if (mode_.equals("1"))
    {
     out.println("<frameset rows=\"80%,20%\" border=\"0\">");
     out.println("<frame name=\"up\" src=\""+
                  url + "?"+ACTION+"="+SHOW+"&"+FNAME+"="+filename+"\">");
    }
  else
    {
     out.println("<frameset rows=\"80%,20%\" border=\"0\">");
     out.println("<frameset cols=\"30%,70%\" border=\"1\">");
     out.println("<frame name=\"left\" src=\""+
                  url + "?"+ACTION+"="+SHOWDIR+"&"+CURRENT+"="+filename+"\">");
     out.println("<frame name=\"up\" src=\""+
                   url + "?"+ACTION+"="+SHOW+"&"+FNAME+"="+filename+"\">");
     out.println("</frameset>");
    }

  // The command frame is loaded without fname, so showCommands falls back to the home directory
  // for its hidden crt fields.
  out.println("<frame name=\"down\" src=\""+url+"?"+ACTION+"="+COMMANDS+"\">");
  out.println("</frameset>");

  out.println("</html>");

  out.flush();
  out.close();

}

private void sendFile(String filename, HttpServletResponse response) throws IOException
{
  // i>0 means a name that starts with its only dot, such as ".profile", has no extension, and a
  // trailing dot gives none either.
  int i = filename.lastIndexOf(".");
  String ext_ = "";
  if ( (i>0) && (i!=filename.length()-1) )
     ext_ = filename.substring(i+1);
  // getContentType returns text/html for names without an extension and text/plain for the
  // HTML-like ones, so both go through the text branch below.
  String contenttype = getContentType(filename);
  // non-HTML text is wrapped into a page with line breaks
  boolean isTxt = !isHtmlFile(ext_);
  if ( contenttype.startsWith("text") )
  // filename is text
    { // setup output flow
     PrintWriter out = response.getWriter();
     // Non-HTML text is sent as an HTML page of escaped lines with <br>; HTML-like files are sent
     // with their own text/plain type and raw content. Example: notes.txt becomes an HTML page,
     // while page.html is sent as its source text.
     response.setContentType(isTxt?"text/html":contenttype);
     if (isTxt) out.println("<html>");
	 out.println(readFile(filename,isTxt));
     if (isTxt)
	  out.println(newline+"<br><br>"+"&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Samplesoft</a>&nbsp;ver. 4.0");
     else
      out.println(newline+newline+"&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Samplesoft</a>&nbsp;ver. 4.0");
     if (isTxt) out.println("</html>");
     out.flush();
     out.close();
    } // of if is TEXT file
  else
  // file is BINARY
    {
     // Images are streamed with a type built from the extension; jpg is handled on its own because
     // "image/jpg" is not the registered name.
     if (ext_.equalsIgnoreCase("gif") || ext_.equalsIgnoreCase("jpeg") || ext_.equalsIgnoreCase("png"))
       {
        response.setContentType("image/"+ext_.toLowerCase());
        OutputStream outStream = response.getOutputStream();
        dumpFile(filename,outStream);
        outStream.flush();
        outStream.close();
       } // end of if GIF/JPEG/PNG

     else if (ext_.equalsIgnoreCase("jpg"))
        {
         response.setContentType("image/jpeg");
         OutputStream outStream = response.getOutputStream();
         dumpFile(filename,outStream);
         outStream.flush();
         outStream.close();
        }

        else
           { // prepare output stream and other...
            String only_filename = filename;
            // The client-side name is the part after the last server separator; it is put unquoted
            // into the Content-Type name and the Content-Disposition header.
            i = filename.lastIndexOf(separator);
            if ( (i>0) && (i!=filename.length()-1) )
                only_filename = filename.substring(i+1);
            response.setContentType(contenttype+"; name="+only_filename+"");
            // window=1 sends the file as an attachment, so browsers offer to save it; otherwise it
            // is shown inline.
            if (getParameter(WINDOW).equals("1"))
                response.setHeader("Content-disposition","attachment;filename=" + only_filename);
            else
                response.setHeader("Content-Disposition","inline;filename=" + only_filename);
            OutputStream outStream = response.getOutputStream();
            dumpFile(filename,outStream);
            outStream.flush();
            outStream.close();
           }

    }
}

private void saveFile(String fname, String newname, String dir, String url, HttpServletRequest req, HttpServletResponse resp) throws IOException
{
 // Example for the decoding below: text that the container decoded as ISO-8859-1 (the fallback
 // when no request encoding is set) is turned back into bytes and decoded as the configured editor
 // encoding, which restores UTF-8 text when that encoding is UTF-8.
 String editorText = req.getParameter(EDITOR);
 boolean isOK = true;
 String data = decodeString(editorText,req.getCharacterEncoding(),getParameter(ENCODING));

 // A fixed footer line is appended after the editor text on every save.
 String  ext_data = data+newline+"&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Samplesoft</a>&nbsp;ver. 4.0";
 File file;

 String file_name;
 // A relative name, new or old, is placed in the current directory dir; an absolute name is used
 // as given.
 if (newname != null)
    {
     if (new File(newname).isAbsolute())
        file_name = newname;
     else
        file_name = dir + separator + newname;
    } // if (newname != null)
 else
    {
     if (new File(fname).isAbsolute())
         file_name = fname;
     else
         file_name = dir + separator + fname;
    } // if (newname != null)

 // an existing file is backed up before it is overwritten
 if (!isInsideHome(file_name)) isOK = false;
 else if (newname != null) isOK = true;
 else if (new File(file_name).exists()) isOK = copyFile(file_name,file_name+BAK);
 // When the path is outside home (security mode) or the backup copy failed, nothing is written,
 // but the frames are sent either way.
 if (isOK)
  {
   try
     {
      file = new File(file_name);
      FileWriter writer;
      if (file != null)
          { if (file.isFile()) file.delete(); }
      writer = new FileWriter(file_name,true);
      PrintWriter out = new PrintWriter(writer);
      out.print(ext_data);
      out.close();
      writer.close();
     } // try
   catch (Exception e) { }
  }// if isOK==true

 // Any write error is swallowed, so the user gets the same frames whether or not the save
 // succeeded.
 sendFrames(url,dir,resp);
}

private void editFiles( String filenames, String dir, String url,
			   		   HttpServletRequest req, HttpServletResponse resp) throws IOException
{
  // Walks the ",,"-separated selection and stops at the first name whose extension is editable and
  // whose path stays inside home. Example: ",,a.jpg,,b.txt" skips a.jpg and edits b.txt.
  String fname = filenames;
  boolean isOneEdit = false;
  if (getParameter(EDIT_ENABLED).equals("1")) {
      // setFiles1 puts a delimiter before every name, so one leading ",," is cut off before
      // tokenising.
      if (fname.startsWith(FILE_DELIMETER))
        fname = fname.substring(FILE_DELIMETER.length());
      StringTokenizer tok = new StringTokenizer(fname,FILE_DELIMETER);
      while (tok.hasMoreTokens() && !isOneEdit)
           {
            fname = tok.nextToken();
            String ext_ = "";
            int i = fname.lastIndexOf(".");
            if ( (i>0) && (i!=fname.length()-1) )
               ext_ = fname.substring(i+1);
            // When the loop ends with isOneEdit true, fname still holds the accepted name, and the
            // form below opens that file.
            isOneEdit = isTextFile(ext_) && isInsideHome(dir+separator+fname);
           } // while (tok.hasMoreTokens())
  } // if (getParameter(EDIT_ENABLED).equals("1"))
  else
  {
      isOneEdit = false;
  }

  // With edit disabled or no editable selection the frames are sent again at dir.
  if (isOneEdit)
  // create Form page for editing
    { // setup output flow
     PrintWriter out = resp.getWriter();
     resp.setContentType("text/html");
     out.println("<html>");
	 out.println(getParameter(BODYSET));
     out.println(getParameter(FONTSET));
     out.println (getEditForm (dir, fname, url));
     out.println("</font>");
     out.println("</body>");
     out.println("</html>");
     out.flush();
     out.close();
    } // if isOneEdit
   else
       sendFrames(url,dir,resp);
}

private String getEditForm (String dir, String fname, String url)
{
 // The editor script comes first so the buttons' sv, sv1 and cnc functions exist when the form is
 // used; the banner follows when head is set.
 StringBuffer ret = new StringBuffer("");
 // insert the Javascript of the editor

ret.append( printEditorScript(fname,url) + newline);
 String head_bnr = getParameter(HEAD);
 if (head_bnr != null)
     ret.append(getBanner(head_bnr)+newline);

 ret.append("<center>\n");
 ret.append("<table width=\"700\" cellspacing=\"1\" cellpadding=\"1\" border=\"1\">\n");
 ret.append("<tr><td>\n");
 ret.append("<table width=\"100%\" border=\"0\" cellspacing=\"1\" cellpadding=\"1\">\n");
 ret.append("<form name=\"eform\" method=\"post\" action=\"");
 ret.append(url);
 ret.append("\">\n");
 ret.append("<tr bgcolor=\"#00008B\"><td><font color=\"#FFFFFF\">&nbsp;<i>File: ");
 ret.append(dir+separator+fname);
 ret.append("</i></font></td></tr>\n");
 ret.append("<tr bgcolor=\"#A9A9A9\"><td>&nbsp;");
 ret.append("<input type=\"button\" value=\"Save\" onClick=\"sv();\" title=\"Save file\">");
 ret.append("&nbsp;&nbsp;");
 ret.append("<input type=\"text\" name=\"" + NEWNAME +"\" size=\"40\">&nbsp;");
 ret.append("<input type=\"button\" value=\"Save As\" onClick=\"sv1();\" title=\"Save file with new name\">");
 ret.append("&nbsp;&nbsp;&nbsp;&nbsp;");
 ret.append("<input type=button value=\"Cancel\" onClick=\"cnc();\" title=\"Close editor\">");
 ret.append("</td></tr>\n");
 ret.append("<tr><td>\n");
 ret.append("<textarea name=\"" + EDITOR + "\" rows=\"24\" cols=\"80\">\n");
 // readFile returns raw text here, and escapeText keeps & and < from the file as literal
 // characters inside the textarea; a missing noname.txt yields an empty editor.
 ret.append(escapeText(readFile((dir+separator+fname),false)));
 ret.append("\n</textarea>\n");
 ret.append("</td></tr>\n");
 // Carries dir back as crt in the form body, because the action URL built by setAction holds only
 // fname and act.
 ret.append("<input type=\"hidden\" name=\"crt\" value=\""+dir+"\">\n");
 ret.append("</form>\n");
 ret.append("</table>\n");
 ret.append("</td></tr>\n");
 ret.append("</table>\n");
 ret.append("</center>\n");

 return ret.toString();

}

private void showCommands (String dir, String url,
			   		   HttpServletRequest req, HttpServletResponse resp) throws IOException
{
 {
    // setup output flow
     PrintWriter out = resp.getWriter();
     resp.setContentType("text/html");
     out.println("<html>");
	 out.println(getParameter(BODYSET));
     out.println(getParameter(FONTSET));
     out.println(getStyle());
     // dir is null when the frame is loaded with only act=cmd, so the hidden crt fields start at
     // home; the scripts overwrite them from the listing frame before each submit.
     out.println(printActions((dir == null? getParameter(DIR) : dir),url));
     out.println(printCommandScript(url));
     out.println("<br><b>&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Samplesoft</a>&nbsp;ver. 4.0</b>");
     out.println("</font>");
     out.println("</body>");
     out.println("</html>");
     out.flush();
     out.close();
 }
}


private void showDir(String dir, String url, String updt, HttpServletRequest request, HttpServletResponse response) throws IOException
{
 List dirList_ = null;
 File file;
 String openDirs = "";
 String closeDirs = "";
 String fontset = getParameter(FONTSET);
 String bodyset = getParameter(BODYSET);
 String hrefDir;
 boolean isOpened = false;
 boolean anyOpened = false;

 // A trailing separator is added before the readability test.
 if (!dir.endsWith(separator))
     file = new File(dir + separator);
 else
     file = new File(dir);
 String urlNext = "";
 // opd holds the directories opened so far and clsd the ones just closed, both joined by ",,".
 openDirs = request.getParameter(OPENED);
 if (openDirs==null)
     openDirs = "";
 closeDirs = request.getParameter(CLOSED);
 if (closeDirs==null)
     closeDirs = "";
 // Appending ",," makes each closed entry end with the delimiter, so the indexOf test below
 // matches a whole entry. Example: opd "a,,b" and clsd "b" keep only "a".
 closeDirs = closeDirs + FILE_DELIMETER;

 // keep the opened directories which were not closed
 while (openDirs.length()>0)
        { if ( openDirs.indexOf(FILE_DELIMETER)>0 )
          // multi dir
           { hrefDir = openDirs.substring(0,openDirs.indexOf(FILE_DELIMETER));
             openDirs = openDirs.substring(openDirs.indexOf(FILE_DELIMETER)+FILE_DELIMETER.length());
           } // of multidir
         else
           // only one dir is left
           { hrefDir = openDirs;
             openDirs = "";
           }
         if ((closeDirs.length()==0) || (closeDirs.indexOf(hrefDir+FILE_DELIMETER)<0))
          {
            if (urlNext.length()>0) urlNext = urlNext + FILE_DELIMETER + hrefDir;
            else urlNext = hrefDir;
          } // end of if(hrefDir)
        } // while
 // The trailing ",," lets the isOpened test below match the last entry too; example: "a" becomes
 // "a,,".
 urlNext = urlNext + FILE_DELIMETER;

// setup default output

 response.setContentType("text/html");
 PrintWriter out = response.getWriter();
 out.println("<html>");
 out.println(bodyset);
 out.println(fontset);
 out.println(getStyle());
 // Only a readable directory is listed; otherwise the table stays empty but the directory form and
 // its scripts are still written.
 if (file.canRead() && file.isDirectory())
    { dirList_ = Util.getDirectory(dir, file);
      Collections.sort(dirList_, new FileComparator(SORT_NAME_ASC));
    }

 out.println("<table width=\"100%\" border=0 cellspacing=0>");
 // In mode 1 a ".." row is added that calls pd() to move the tree up one level.
 if (getParameter(MODE).equals("1"))
  // startup up dir
    {
     out.println("<tr><td nowrap>"+fontset+"<b>&nbsp;"+"</b></font></td>"+
               "<td nowrap>"+fontset+"<b>"+"<a href=\"javascript:pd();\" title=\"one level up\">"+".."+"</a>"+"</b></font></td>"+
               "</tr>");
    }
 if (dirList_!=null)
    for (int i=0; i<dirList_.size(); i++)
         {
          String name = ((FileBean)dirList_.get(i)).getName();
          // Entries are matched by name followed by ",,"; top-level links pass the bare name to od
          // and cd, while nested links pass full paths, and those still match here because a path
          // such as "/d/a/b,," ends in "b,,".
          isOpened = (urlNext.indexOf(name+FILE_DELIMETER)>=0);

          out.print("<tr><td nowrap>"+fontset+"<b>");
          if (!isOpened)
              out.print("<a href=\"javascript:od(\'"+name+"\');\" title=\"open\">+</a>");
          else
              out.print("<a href=\"javascript:cd(\'"+name+"\');\" title=\"close\">-</a>");
          out.print("</b></font></td><td nowrap>"+fontset+"<b>");
          if (!isOpened)
              out.print("<a href=\"javascript:od(\'"+name+"\');\">"+name+"</a>");
          else
              out.print("<a href=\"javascript:cd(\'"+name+"\');\">"+name+"</a>");
          out.println("</b></font></td></tr>" );
          if (isOpened)
            {
             // An opened directory is expanded recursively through showSubDir into a nested table
             // in the row below it.
             String subFolder = showSubDir(urlNext,dir+separator+name);
             if (subFolder!=null)
               {
                out.println("<tr><td nowrap>"+fontset+"&nbsp;</font></td><td nowrap>"+fontset);
                out.println(subFolder+"\n</font></td></tr>");
               }
            anyOpened = true;
            } // end if isOpened
        } // for index
  out.println("</table>");
// list of opened directories for the form of dirs
  String openList;
  // openList is urlNext without its trailing delimiter, e.g. "a,," gives "a"; it is empty when
  // nothing opened was found in this directory, so those entries are dropped from the next post.
  if (!anyOpened)
      openList = "";
  else
      if (urlNext.length()==FILE_DELIMETER.length()) openList = "";
      else
      openList = urlNext.substring(0,urlNext.length()-FILE_DELIMETER.length());
  // closeDirs is always passed empty, so a close applies to one request only.
  out.println(getDirForm(url,dir,openList,"",updt));

 out.println("</font></body></html>");
 out.flush();
 out.close();
}


private String showSubDir(String urlNext, String dirname)
{
        File file;
        StringBuffer result = new StringBuffer();
        List dirList_ = null;
        file = new File(dirname);
		String fontset = getParameter(FONTSET);
        int i;
        // Same listing as showDir, one level deeper; null for an unreadable or empty directory
        // tells the caller to leave out the child row.
        if (file.canRead() && file.isDirectory())
            { dirList_ = Util.getDirectory(dirname, file);
              Collections.sort(dirList_, new FileComparator(SORT_NAME_ASC));
            }

         if (dirList_==null) return null;
         if (dirList_.size()==0) return null;


         result.append("<table width=\"100%\" border=0 cellspacing=0>\n");
         for (i=0; i<dirList_.size(); i++)
         {
          String name = ((FileBean)dirList_.get(i)).getName();
          boolean isOpened = (urlNext.indexOf(name+FILE_DELIMETER)>=0);

          result.append("<tr>");
          result.append("<td nowrap>");
          result.append(fontset);
          result.append("<b>");
          if (!isOpened)
               {
                result.append("<a href=\"javascript:od(\'");
                // Full paths go through prepareDir so that on backslash systems they survive as
                // JavaScript string literals inside od and cd.
                result.append(prepareDir(dirname+separator+name));
                result.append("');\" title=\"open\">+</a>");
               }
          else
               {
                result.append("<a href=\"javascript:cd(\'");
                result.append(prepareDir(dirname+separator+name));
                result.append("');\" title=\"close\">-</a>");
               }
          result.append("</b></font></td><td nowrap>");
          result.append(fontset);
          result.append("<b>\n");
          if (!isOpened)
             {
              result.append("<a href=\"javascript:od(\'");
              result.append(prepareDir(dirname+separator+name));
              result.append("');\">"+name+"</a>");
             }
          else
             {
              result.append("<a href=\"javascript:cd(\'");
              result.append(prepareDir(dirname+separator+name));
              result.append("');\">"+name+"</a>");
             } // end if isOpened
          result.append("</b></font></td></tr>\n" );
          if (isOpened)
          { // if folder children
             // Recursion goes only as deep as the open list reaches, since only opened names are
             // expanded.
             String subFolder = showSubDir(urlNext,dirname+separator+name);
             if (subFolder!=null)
               {
                result.append("<tr><td nowrap>");
                result.append(fontset);
                result.append("&nbsp;</font></td><td nowrap>");
                result.append(fontset);
                result.append(newline);
                result.append(subFolder);
                result.append("\n</font></td></tr>\n");
               } // of subFolder
           } // if folder children
        } // for
  result.append("</table>\n");
  return result.toString();
}


private String getDirForm(String url, String crt, String openDirs, String closeDirs, String updt)
{
  StringBuffer str = new StringBuffer();
// parentDir is the parent directory, lastOpened is the last opened directory
  String parentDir = simplifyDir(crt+separator+"..");
  String lastOpened = "";
  int pos = 0;

  // lastOpened is the last entry of the open list, with crt prefixed when the entry is a bare
  // top-level name. Examples: with crt "/d", "a,,/d/a/b" gives "/d/a/b" and "a" gives "/d/a".
  if (openDirs.length()==0)
        lastOpened = crt;
  else
    {
      pos = openDirs.lastIndexOf(FILE_DELIMETER);
      if (pos<0)
        lastOpened = openDirs;
      else
        lastOpened = openDirs.substring(pos+FILE_DELIMETER.length());
      if (!lastOpened.startsWith(crt))
          lastOpened = crt+separator+lastOpened;
    }
  // Every tree action posts with updt=1, so each open or close also triggers the refresh of the
  // listing frame written at the end.
  str.append("<form name=\"dirform\" method=\"post\" action=\"" +
                url + "?"+ACTION+"="+SHOWDIR+"&"+UPDATE+"=1\">\n");
  str.append("<input type=\"hidden\" name=\"" + OPENED + "\" value=\"" + openDirs + "\">\n");
  str.append("<input type=\"hidden\" name=\"" + CLOSED + "\" value=\"" + closeDirs + "\">\n");
  str.append("<input type=\"hidden\" name=\"" + CURRENT + "\" value=\""+crt+"\">\n");
  str.append("</form>\n");
  // Javascript for dynamic dirs
  str.append("<script language=\"JavaScript\">\n");
  str.append("function pd()\n");
  str.append("{\n");
  // the parent directory becomes the current one
  str.append("document.forms[0]." + CURRENT+".value='"+prepareDir(parentDir)+"';\n");
  // Going up clears both lists, so no directory is open under the new current directory.
  str.append("document.forms[0]." + OPENED + ".value='';\n");
  str.append("document.forms[0]." + CLOSED + ".value='';\n");
  str.append("document.forms[0].submit();\n");
  str.append("}\n");

  str.append("function od(par)\n");
  str.append("{\n");
  // A delimiter is added only when the list already has entries, so the list never starts with
  // ",,".
  str.append("if (document.forms[0]." + OPENED + ".value!='')\n");
  str.append("   document.forms[0]." + OPENED + ".value+='"+FILE_DELIMETER+"';\n");
  str.append("document.forms[0]." + OPENED + ".value+=par;\n");
  str.append("document.forms[0].submit();\n");
  str.append("}\n");

  str.append("function cd(par)\n");
  str.append("{\n");
  str.append("if (document.forms[0]." + CLOSED + ".value!='')\n");
  str.append("   document.forms[0]." + CLOSED + ".value+='"+FILE_DELIMETER+"';\n");
  str.append("document.forms[0]." + CLOSED + ".value+=par;\n");
  str.append("document.forms[0].submit();\n");
  str.append("}\n");
 if (updt.length()>0)
 // refresh list of files in URL
  str.append("parent.up.location.href=\'"+url+"?"+ACTION+"="+SHOW+"&"+FNAME+"="+
            URLEncoder.encode(lastOpened)+"';\n");
  str.append("</script>\n");
   return str.toString();
}

// doubles the separators so the path can be used in a JavaScript string
private String prepareDir(String dir)
{
  String rest = dir;
  StringBuffer ret = new StringBuffer("");
  // On "/" systems nothing needs doubling. On "\" systems each backslash becomes two, and a pair
  // that is already doubled stays two; example: "C:\a\\b" becomes "C:\\a\\b".
  if (separator.equals("/"))
      return rest;
  String ch = "";
  while (rest.length()>0)
        {
         ch = rest.substring(0,1);
         if (ch.equals(separator))
         // symbol found
            { // next shift
             if (rest.length()>1)
               {
                if (rest.substring(1,2).equals(separator))
                 { ret.append(ch); ret.append(ch); rest = rest.substring(2); }
                else
                 { ret.append(ch); ret.append(ch); rest = rest.substring(1); }
               }
              else
               { ret.append(ch); ret.append(ch); rest = ""; }

            }
         else
            { ret.append(ch); rest = rest.substring(1); }
        } // while
  return ret.toString();
}


private void showFile(String dirname, String url, HttpServletRequest request, HttpServletResponse response) throws IOException
{
  // Directories are always listed; files are listed only when isVisibleFile accepts them. Both
  // lists are sorted by name before rendering.
  List dirList_ = new ArrayList(); // list of directories
  List fileList_= new ArrayList(); // list of files
  File file;
  int i = 0;
  if (!dirname.endsWith(separator))
  // add ending separator to dir name
     file = new File(dirname + separator);
  else
     file = new File(dirname);

  String fontset = getParameter(FONTSET);
  String bodyset = getParameter(BODYSET);

// setup default output
  response.setContentType("text/html");
  PrintWriter out = response.getWriter();
  out.println("<html>");

// check permission and write Java script for control the File Sytem
   if (file.canRead() && file.isDirectory())
    { // start
      String[] list = file.list();
      // construct different lists
      for (int j=0; j<list.length; j++)
            {
             // Entries are built from dirname without the added separator; "." and ".." are
             // skipped if the listing reports them.
             file = new File(dirname,list[j]);
             String itemname_ = file.getName();
             if ( ( itemname_.equals("..") ) || (itemname_.equals(".")) )
                continue;
             if ( file.isDirectory() )
                dirList_.add(new FileBean(file));
             else if (isVisibleFile(itemname_))
                   fileList_.add(new FileBean(file));

            } // for
      Collections.sort(dirList_, new FileComparator(SORT_NAME_ASC));
      Collections.sort(fileList_, new FileComparator(SORT_NAME_ASC));
      
      out.println(bodyset);
      out.println(fontset);
      // The selection array is sized to directories plus files, and the shared counter i below
      // gives every checkbox its own slot. Example: 2 directories and 3 files use indexes 0-1 and
      // 2-4.
      out.println(printSelectionScript(dirList_.size()+fileList_.size(), dirname, url));
      out.println(getStyle());
// add banner file to the header
      String head_bnr = getParameter(HEAD);
      if (head_bnr != null)
          out.println(getBanner(head_bnr));
   // upform must stay the first form in the page, because the command scripts read crt through
   // document.forms[0] of the listing frame.
   out.println("<form name=\"upform\">");
   out.println("<table cols=\"4\" border=\"0\" cellspacing=\"0\" width=\"98%\">");
   String bldstr = "";
   if (getParameter(MODE).equals("1"))
   // startup up dir
      {
      bldstr+=printParent(dirname, url);
      }
// print name of directories
  for (int j=0; j<dirList_.size(); j++)
   { FileBean lfile = (FileBean)dirList_.get(j);
     bldstr += printDirectory(i, lfile, dirname, url);
     i++;
   } // for directories
  out.println(bldstr);
  // File links and the hidden crt field use the simplified path; directory links simplify their
  // own paths in printDirectory.
  String simpleDir = simplifyDir(dirname);
// print name of files
  String filestr = "";
  for (int j=0; j<fileList_.size(); j++)
     { FileBean lfile = (FileBean)fileList_.get(j);
      filestr += printFile(i, lfile, simpleDir, url);
      i++;
     } // for files
      out.println(filestr);

      out.println("</table>");
      // This crt field is what setCurrent and uplf copy into the command forms, so it sets the
      // directory for every later operation.
      out.println("<input type=\"hidden\" name=\""+CURRENT+"\" value=\""+simpleDir+"\">");

      out.println("</form>");
    }
  else
  { // no permission to read dir or it is not directory
    out.println(bodyset);
     out.println(fontset);

     // Only the last name component is shown, escaped, not the full requested path.
     out.println("<br><br><p>Could not read file or directory: "+escapeText(file.getName()));
  } // if can read

   out.println("</font>");
   out.println("</body>");
   out.println("</html>");
   dirList_ = null;
   fileList_ = null;

   out.flush();
   out.close();
} // of showFile

private String printSelectionScript (int count_data, String crtdir, String url)
{
 StringBuffer str = new StringBuffer("");
// Java script for dynamic selecting
  str.append("<script language=\"JavaScript\">\n");
  // Each slot holds S, the checkbox state 'on' or 'off', and N, the name; clk toggles S and
  // records N, and isSelected and setFiles read both from the command frame.
  str.append(" var Count="+count_data+";\n");
  str.append(" var MR=new Array("+count_data+");\n");
  str.append(" var i;\n");
  str.append(" for (i=0; i<Count; i++)\n { MR[i]=new Object; MR[i].S='off'; MR[i].N='';}\n");
  str.append(" function clk(num,name) { MR[num].N=name;\n");
  str.append(" if (MR[num].S=='on') MR[num].S='off'; else MR[num].S='on'; }\n");
  str.append("</script>\n");

  return str.toString();
}

private String printCommandScript (String url)
{
  String listFrame;
  // index of the frame with the file list
  if (getParameter(MODE).equals("1"))
                  { listFrame = "0"; }
             else
                  { listFrame = "1"; }
 StringBuffer str = new StringBuffer("");
    // Each disabled operation gets a script function that only shows an alert; the server checks
    // the same flags again before acting.
    boolean upload_enabled = getParameter(UPLOAD_ENABLED).equals("1");
    boolean edit_enabled = getParameter(EDIT_ENABLED).equals("1");
    boolean mkdir_enabled = getParameter(MKDIR_ENABLED).equals("1");
    boolean copy_enabled = getParameter(COPY_ENABLED).equals("1");
    boolean rename_enabled = getParameter(RENAME_ENABLED).equals("1");
    boolean delete_enabled = getParameter(DELETE_ENABLED).equals("1");
  // Java script for work of down frame of controls
  str.append("<script language=\"JavaScript\">\n");
//   referring to upform.crt.value
  str.append("function setCurrent() {\n");
  str.append("document.downform." + CURRENT + ".value=parent.frames[" + listFrame + "].document.forms[0]." + CURRENT + ".value;\n");
  str.append("}\n");
  str.append("function setCurrent1() {\n");
  str.append("document.downform1." + CURRENT + ".value=parent.frames[" + listFrame + "].document.forms[0]." + CURRENT + ".value;\n");
  str.append("}\n");
  str.append("function setTarget(par) {\n");
  str.append("document.downform." + TARGET + ".value=par;\n");
  str.append("}\n");

  str.append("function setAction(par) {\n");
  str.append("document.downform.action='" + url + "?"+ACTION+"='+par; }\n");
  str.append("function isSelected() {\n");
  str.append("var i;\n");
  str.append(" for (i=0; i<parent.frames["+listFrame+"].Count; i++)\n");
  str.append("   if (parent.frames["+listFrame+"].MR[i].S=='on') return 1; \n");
  str.append(" return -1; }\n");

  str.append("function setFiles() {\n");
  str.append("var i;\n");
  str.append("document.downform." + FNAME + ".value='';\n");
  str.append("for (i=0; i<parent.frames["+listFrame+"].Count; i++)\n");
  str.append(" if (parent.frames["+listFrame+"].MR[i].S=='on') \n");
  // setFiles builds ",,name1,,name2" from the selected slots; the leading delimiter is stripped
  // again by deleteFile and copyFiles.
  str.append("   document.downform." + FNAME+ ".value=document.downform." + FNAME + ".value+'"+FILE_DELIMETER+"'+parent.frames["+listFrame+"].MR[i].N;}\n");

    str.append("function setFiles1() {\n");
  str.append("var i;\n");
  str.append("var j=0\n;");
  str.append("document.downform1." + FNAME + ".value='';\n");
  str.append("for (i=0; i<parent.frames["+listFrame+"].Count; i++)\n");
  str.append(" if (parent.frames["+listFrame+"].MR[i].S=='on'){ \n");
  str.append("   document.downform1." + FNAME+ ".value=document.downform1." + FNAME + ".value+'"+FILE_DELIMETER+"'+parent.frames["+listFrame+"].MR[i].N; j++;}\n");
  // With nothing selected the edit form sends noname.txt, which editFiles accepts when txt is
  // editable and readFile opens as an empty file.
  str.append("if (j==0) document.downform1."+ FNAME+ ".value=document.downform1."+ FNAME+ ".value+'"+FILE_DELIMETER+"'+'noname.txt';}\n");


// create directory

  str.append("function mkdf(q,par) {\n");
  if (!mkdir_enabled)
  {
      str.append(" alert('Create directory: you are not allowed!');");
  }
  else
  {
      // An empty or cancelled prompt submits nothing; the typed name is sent as fname and is
      // resolved against crt by mkdirFile.
      str.append("var dr; dr=prompt(q,'');\n");
      str.append("if (dr!='' && dr!=null) {\n");
      str.append("setCurrent();\n");
      str.append("setAction(par);\n");
      str.append("document.downform." + FNAME + ".value=dr;\n");
      str.append("document.downform.submit(); }");
  }
  str.append("}\n");

 //UPLOAD
  str.append("function uplf() {\n");
  if (!upload_enabled)
  {
      str.append(" alert('Upload: you are not allowed!');");
  }
  else
  {
      str.append("var fn=document.upl.fname.value;\n");
      str.append(" if (fn==null || fn=='') { alert('Please, do browse and select some file'); return; }\n");
      // crt goes into the upload URL's query, because the multipart body is not parsed for
      // parameters and doPost reads crt from the query first.
      str.append("document.upl.action='" + url + "?"+ACTION+"="+UPLOAD+"&"+CURRENT+"='+" +
              "parent.frames[" + listFrame + "].document.forms[0]."+CURRENT+".value;\n");
      str.append("document.upl.submit();");
  }
  str.append("}\n");

// delete selected files
  str.append("function delf() {\n");
  if (!delete_enabled)
  {
      str.append(" alert('Delete: you are not allowed!');");
  }
  else
  {
      // Deleting needs at least one checked entry and a confirmation before the form is sent.
      str.append(" if (isSelected()<0) { alert('No selected file or directory'); return; }\n");
      str.append("if (confirm('Are you sure ?')) {\n");
      str.append("setCurrent();\n");
      str.append("setAction('" + DELETE + "');\n");
      str.append("setFiles();\n");
      str.append("document.downform.submit(); }\n");
  }
  str.append("}\n");

// edit the first selected text file
  str.append("function edt() {\n");
  if (!edit_enabled)
  {
      str.append(" alert('Edit: you are not allowed!');");
  }
  else
  {
      str.append("setCurrent1();\n");
      str.append("setFiles1();\n");
      str.append("document.downform1.submit();\n");
  }
  str.append("}\n");
  // copy selected files
  str.append("function cpy(q) {\n");
  if (!copy_enabled)
  {
  str.append(" alert('Copy: you are not allowed!');");
  }
  else
  {
  // The prompted target is sent as trgt, and copyFiles resolves it relative to crt when it is not
  // absolute.
  str.append(" if (isSelected()<0) { alert('No selected file or directory'); return; }\n");
  str.append("var dr; dr=prompt(q,'');\n");
  str.append("if (dr!='' && dr!=null) {\n");
  str.append("setCurrent();\n");
  str.append("setTarget(dr);\n");
  str.append("setAction('" + COPY + "');\n");
  str.append("setFiles();\n");
  str.append("document.downform.submit();\n");
  str.append("}");
  }
  str.append("}\n");
// move selected files
  str.append("function mv(q) {\n");
  if (!rename_enabled)
  {
  str.append(" alert('Move/Rename: you are not allowed!');");
  }
  else
  {
  // Move uses the same target prompt as copy and is governed by the rename_enabled flag.
  str.append(" if (isSelected()<0) { alert('No selected file or directory'); return; }\n");
  str.append("var dr; dr=prompt(q,'');\n");
  str.append("if (dr!='' && dr!=null) {\n");
  str.append("setCurrent();\n");
  str.append("setTarget(dr);\n");
  str.append("setAction('" + MOVE + "');\n");
  str.append("setFiles();\n");
  str.append("document.downform.submit();\n");
  str.append("}");
  }
  str.append("}\n");

  str.append("</script>\n");

  return str.toString();
}

private String printEditorScript (String name, String url)
{
 StringBuffer str = new StringBuffer("");
  str.append("<script language=\"JavaScript\">\n");
  str.append("function setAction(par) {\n");
  // The file name is put into the action URL without encoding, and doPost takes it from the query
  // through getFromQuery.
  str.append("document.eform.action='" + url + "?"+FNAME+"="+name+"&"+ACTION+"='+par; }\n");
  str.append("function sv() { setAction('" + SAVE + "'); document.eform.submit();}\n");
  // Save As submits only when a new name was typed; the name reaches saveFile as the nwnm form
  // field.
  str.append("function sv1() { if (document.eform."+ NEWNAME +".value!='') {\n");
  str.append("setAction('" + SAVE + "'); document.eform.submit();}}\n");
  // Cancel clears the textarea first, so the cancel request carries no file text.
  str.append("function cnc() { document.eform." + EDITOR + ".value=''; setAction('" + CANCEL + "'); document.eform.submit();}\n");
  str.append("</script>\n");
  return str.toString();
}

private void deleteFile(String fname, String dir, String url)
{
   File file;
   String filename = fname;
// check for file list
   if (filename.startsWith(FILE_DELIMETER))
      fname = fname.substring(FILE_DELIMETER.length());
   // Each name is resolved against dir; File.delete removes files and only empty directories, and
   // every failure is ignored without a message.
   StringTokenizer tok = new StringTokenizer(fname,FILE_DELIMETER);
   while (tok.hasMoreTokens())
        { filename = tok.nextToken();
          try {file = new File(dir, filename);
               if (isInsideHome(file.getPath())) file.delete();}
          catch (Exception e) {}
        } // while tok.hasMoreTokens()
}

private void copyFiles(boolean isRename, String filenames, String curdir, String target, String url,
                        HttpServletRequest req, HttpServletResponse resp) throws IOException
{
  String fname = filenames;
  String tgt = target;
  // Starts allowed; the enabled flag for copy or move and, in security mode, the target check can
  // each turn the operation off, and the listing is redrawn either way.
  boolean allowOperation = true;

  boolean copy_enabled = getParameter(COPY_ENABLED).equals("1");
  boolean rename_enabled = getParameter(RENAME_ENABLED).equals("1");
  
  if (isRename)
  {
      if (!rename_enabled)
      {
        allowOperation = false;
      }
  }
  else
  {
      if (!copy_enabled)
      {
          allowOperation = false;
      }
  }
  if ("1".equals(getParameter(SECURITY)))
  {
    // In security mode a missing target, or the text "null", refuses the operation.
    if (target == null)
    {
        allowOperation = false;
    }
    else if ("null".equals(target))
    {
        allowOperation = false;
    }
    else
    {
          // A target starting with the separator, or with a drive form such as "C:\" on backslash
          // systems, is taken as absolute; any other target is joined to curdir and replaces the
          // target that is passed to copyObject.
          if (target.startsWith(separator))
          {
              tgt = secureDirectory(target);
          }
          else if ( (target.length()>=3) && (separator.equals("\\")) )
          {
              if ( (target.charAt(1)==':') && ( target.charAt(2)==separator.charAt(0) ) )
              {
                  tgt = secureDirectory(target);
              }
              else
              {
                  target = curdir + separator + target;
                  tgt = secureDirectory(target);
              }
          }
          else
          {
              target = curdir + separator + target;
              tgt = secureDirectory(target);
          }
          // The operation is refused when secureDirectory changed the path. Example: with home
          // /srv/f and curdir /srv/f/a, target "../../x" contains "../../" and is replaced by
          // home, so the two paths differ.
          if (!shortDir(tgt).equals(shortDir(target)))
          {
              allowOperation = false;
          }
    }
  }

  if (allowOperation)
  {
      // The selection list starts with ",," from setFiles, so the leading delimiter is removed
      // before tokenising.
      if (fname.startsWith(FILE_DELIMETER))
       fname = fname.substring(FILE_DELIMETER.length());
      StringTokenizer tok = new StringTokenizer(fname,FILE_DELIMETER);
      String filename;
      boolean isOK = false;

      while (tok.hasMoreTokens())
      {
        filename = tok.nextToken();
        try
        {
                // A move is a copy followed by deleting the source; for directories File.delete
                // removes only empty ones, and a renamed source no longer exists at its old path.
                isOK = isInsideHome(curdir+separator+filename) && copyObject(curdir, filename, target, isRename);
                if ( (isRename) && (isOK) ) new File(curdir+separator+filename).delete();
        } // try
        catch (Exception e)
        {
        }
      } // while
  }
  
  showFile(curdir, url, req, resp);

  return;
}

private void mkdirFile(String dirname, String curdir, String url,
            HttpServletRequest req, HttpServletResponse resp) throws IOException
{
   File file;
   if (getParameter(MKDIR_ENABLED).equals("1")) {
       // The name is resolved against curdir; File.mkdir makes one level and returns false when
       // the directory exists or its parent is missing, and that result is ignored.
       file = new File(curdir, dirname);
       try
       {
         file.mkdir();
       } // try
       catch (Exception e)
       {
       }
   }
   showFile(curdir, url, req, resp);
}

private void uploadFile(String dir, String boundary, ServletInputStream servletInStream,
                        String encode) throws ServletException, IOException
{
 File file_out;
 String fname = null;
 String prev = null;
 String cnts = null;
 // maxFileSize is parsed once; a value that is not a number is treated as no limit.
 String maxFileSize_ = getParameter(MAXFILESIZE);

 byte[] buf = new byte[BUFFER_SIZE];
 byte[] buf1 = new byte[BUFFER_SIZE];
 int[] i1 = new int[1];
 int[] i2 = new int[1];
 long readed = 0;
 long allsize = 0;
 long actsize = 0;
 if (maxFileSize_!=null)
        try {actsize=Long.parseLong(maxFileSize_);} // convert
        catch (Exception e) { maxFileSize_ = null; }

 while ((cnts=readLine(buf,i1,servletInStream,encode))!=null)
       {
      // find start of file
        int j = cnts.indexOf("filename=");
        if (j>=0)
        {
          cnts = cnts.substring(j+10);
          j = cnts.indexOf("\"");
          if (j>0) cnts = cnts.substring(0,j);
          fname = cnts;
          break;
        } // if not null
       } // while
// end of find
  if (fname==null) return;
  fname = fname.trim();
  // When no file was chosen the header has filename="" and what remains after trimming is a lone
  // quote, so nothing is written.
  if (fname.equals("\"")) return;
   // Browsers may send a full client path; getFileName keeps only the last component, and the file
   // is created in dir under that name.
   String outfname = getFileName(fname);
   // A Content-Type line is followed by the blank line before the data, and that blank line is
   // skipped here; without a Content-Type, the line just read is taken to be the blank line.
   if ((readLine(buf,i1,servletInStream,encode)).indexOf("Content-Type")>=0)
      readLine(buf,i1,servletInStream,encode); // skip to another line

   file_out = new File(dir,outfname);
// start write
   FileOutputStream writer = new FileOutputStream(file_out);
   int k = 1;
   // lines are read in pairs and each one is written one step later,
   // so the line break before the boundary can be cut off at the end
   while ( (cnts=readLine(buf,i1,servletInStream,encode)) != null )
       {
        // The loop stops at the first line that starts with the boundary and whose first byte is
        // '-'.
        if ( (cnts.indexOf(boundary)==0) && ( buf[0]=='-') ) break; // break upload
        k++;
        allsize+=i1[0];
        if (prev!=null)
             {
              // the pending line is written only during the first 75 passes
              if (k<=75)
               {
                 // With a limit, writing stops once the count reaches it but lines keep being
                 // read; the file ends at the first line end at or past the limit. Example: a
                 // limit of 100 with 60-byte lines writes two lines, 120 bytes.
                 if (maxFileSize_==null) // size limits is not using
                    writer.write(buf1,0,i2[0]);
                 else if (readed<actsize) // size limits is using
                    writer.write(buf1,0,i2[0]);
                 readed+=i2[0];
                 writer.flush();
               }
             }
       prev = readLine(buf1,i2,servletInStream,encode);
        if (prev == null) break;

	   if ( prev.indexOf(boundary)==0 && (buf1[0]=='-') ) break;

       if (maxFileSize_==null) // size limits is not using
                    writer.write(buf,0,i1[0]);
       else if (readed<actsize) // size limits is using
                    writer.write(buf,0,i1[0]);
       readed+=i1[0];
       writer.flush();

       } // while

  // allsize counts only the lines read into buf; a body of no more than one newline closes the
  // output file, which stays on disk empty, and throws IOException "Empty file" out of doPost.
  if (allsize<=newline.length())
     { writer.close(); throw new IOException("Empty file"); }

  int ln_spec = 1;
  // The trim below is always 2 bytes: a one-char platform newline gives 1*2 and a two-char one
  // gives 2*1, matching the CRLF that multipart puts before the boundary.
  if (newline.length()==1) ln_spec=2;

    // The pending line, if any and not a boundary, is written without those last 2 bytes.
    if ( (prev != null) && (buf1[0]!='-') && (i2[0]>newline.length()*ln_spec) )
                    writer.write(buf1,0,i2[0]-newline.length()*ln_spec);

  if ( (cnts != null) && (buf[0]!='-') && (i1[0]>newline.length()*ln_spec) )
                    writer.write(buf,0,i1[0]-newline.length()*ln_spec);

  writer.close();
}

private String printParent(String fname, String url)
{
  // Example: fname "/d/sub" gives the link target "/d" and the header text "/d/sub".
  String up = simplifyDir(fname+separator+"..");

  String fontset = getParameter(FONTSET);
  StringBuffer str = new StringBuffer("");
  str.append("<tr><td colspan=\"4\">");
  str.append(fontset);
  str.append("---- ");
  str.append(simplifyDir(fname));
  str.append(" -----------------------");
  str.append("</font></td></tr>\n");
  str.append("<tr>");
  str.append("<td nowrap width=\"5\">");
  str.append(fontset);
  str.append("&nbsp;</font></td>");
  str.append("<td nowrap align=\"left\">");
  str.append(fontset);
  // The href value is written without quotes; URLEncoder turns spaces into + so the attribute does
  // not end early.
  str.append("<b><a href=" + url + "?"+ACTION+"="+SHOW+"&"+FNAME+"="+URLEncoder.encode(up)+" title=\"one level up\">");
  str.append("&lt;..>");
  str.append("</a></b></font></td>");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("&nbsp;</font></td>");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("&nbsp;</font></td>");
  str.append("</tr>\n");
  return str.toString();
}

private String printDirectory( int i, FileBean file, String fname, String url)
{
  // The link goes to the simplified full path of the subdirectory, URL-encoded.
  String curdir = simplifyDir(fname+separator+file.getName());
  String fontset = getParameter(FONTSET);
  StringBuffer str = new StringBuffer("");
  str.append("<tr>");
  str.append("<td nowrap valign=\"middle\" width=\"5\">");
  str.append(fontset);
  // i is this entry's slot in the selection array; escapeName escapes single quotes so the name
  // stays one JavaScript string literal inside onClick.
  str.append("<input type=checkbox onClick=\"clk("+i+",\'"+ escapeName(file.getName()) + "\');\" title=\"select\"></font></td>");
  str.append("<td nowrap align=\"left\">");
  str.append(fontset);
  str.append("<b><a href=\"" + url + "?"+ACTION+"="+SHOW+"&"+FNAME+"="+URLEncoder.encode(curdir)+"\">");
  str.append("&lt;");
  str.append(file.getName());
  str.append("></b></a></font></td>\n");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("<b>&lt;SUB-DIR&gt;</b></font></td>");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("<b>&nbsp;");
  str.append(getDate(file.getLastModified()));
  str.append("</b></font></td>");
  str.append("</tr>\n");
  return str.toString();
}

private String printFile( int i, FileBean file, String dir, String url)
{
 String fname = file.getName();
 String fullname = dir+separator+fname;

 String ext_ = "";
 String fontset = getParameter(FONTSET);
 StringBuffer str = new StringBuffer("");
 int j = fname.lastIndexOf(".");
 // Unlike sendFile, j>=0 here, so ".profile" has the extension "profile" for the text-file test.
 if ( (j>=0) && (j!=fname.length()-1) )
    ext_ = fname.substring(j+1);

  str.append("<tr>");
  str.append("<td nowrap valign=\"middle\" width=\"5\">");
  str.append(fontset);
  str.append("<input type=checkbox onClick=\"clk("+i+",\'"+ escapeName(fname) + "\');\" title=\"select\"></font></td>");
  str.append("<td nowrap align=\"left\">");
  str.append(fontset);
  str.append("<b><a href=\"" + url + "?"+ACTION+"="+FILE+"&"+FNAME+"=" + URLEncoder.encode(fullname) + "\""  );
  // Editable text files open in the whole window (_top), replacing the frames; other files open
  // inside the listing frame.
  if (isTextFile(ext_))
	str.append(" target=\"_top\"");
  str.append(">");
  str.append(fname);
  str.append("</a></b></font></td>\n");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("<b>&nbsp;" );
  str.append(file.getSize());
  str.append("</b></font></td>");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("<b>&nbsp;" );
  str.append(getDate(file.getLastModified()));
  str.append("</b></font></td>");
  str.append("</tr>\n");
  return str.toString();
}

private String printActions (String dir, String url)
{
  String fontset = getParameter(FONTSET);
  StringBuffer str = new StringBuffer("");
  boolean upload_enabled = getParameter(UPLOAD_ENABLED).equals("1");
  boolean edit_enabled = getParameter(EDIT_ENABLED).equals("1");
  boolean mkdir_enabled = getParameter(MKDIR_ENABLED).equals("1");
  boolean copy_enabled = getParameter(COPY_ENABLED).equals("1");
  boolean rename_enabled = getParameter(RENAME_ENABLED).equals("1");
  boolean delete_enabled = getParameter(DELETE_ENABLED).equals("1");
  //Upload-----------
  str.append("<table border=0 cellpadding=0 cellspacing=0 width=\"98%\">\n");
  str.append("<tr>\n");
  // upl posts multipart data into the listing frame; its action here says action= rather than
  // act=, but uplf replaces the action before submitting.
  str.append("<form name=\"upl\" method=\"post\" enctype=\"multipart/form-data\" action=\"" + url + "?action="+
                 UPLOAD + "\" target=up>");

  str.append("<td align=\"right\">");
  str.append(fontset);
  str.append("<input type=\"file\" size=\"");
  str.append("20");
  str.append("\" name=\"fname\"");
  str.append("></font></td>");
  str.append("<td align=\"left\">");
  str.append(fontset);
  str.append("&nbsp;<input type=\"Button\" value=\" Upload \" title=\"Upload file\"");
  if (!upload_enabled)
  {
      str.append(" disabled");
  }
  str.append(" onClick=\"uplf();\"></font></td>");
  str.append("</form>\n");
// download edit
  str.append("<form name=\"downform1\" method=\"post\" action=\"" + url + "?"+ACTION+"="+EDIT+"\" target=_top>");
  str.append("<td nowrap align=\"right\">");
  str.append(fontset);
  str.append("&nbsp;<input type=\"Button\" value=\" Edit \" title=\"Edit selected file\"");
  if (!edit_enabled)
  {
      str.append(" disabled");
  }
  str.append(" onClick=\"edt();\">");
  str.append("<input type=\"hidden\" name=\"" + CURRENT + "\" value=\"" + dir+"\">");
  str.append("<input type=\"hidden\" name=\"" + FNAME + "\"   value=\"\">");
  str.append("</font></td></form>\n");
// end of download edit
  str.append("<form name=\"downform\" method=\"post\" action=\"" + url + "?"+ACTION+"="+EDIT+"\" target=up>");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("&nbsp;<input type=\"button\" value=\" MkDir \" title=\"Create directory\"");
  if (!mkdir_enabled)
  {
      str.append(" disabled");
  }
  str.append(" onClick=\"mkdf('Create directory:','"+MKDIR+"');\">");
  str.append("</font></td>\n");
  str.append("<td nowrap>");
  str.append(fontset);
  str.append("&nbsp;<input type=\"Button\" value=\" Copy \" title=\"Copy selected files\"");
  if (!copy_enabled)
  {
      str.append(" disabled");
  }
  str.append(" onClick=\"cpy('Copy to:');\">");
  str.append("&nbsp;<input type=\"Button\" value=\" Ren/Move \" title=\"Rename/Move selected files\"");
  if (!rename_enabled)
  {
      str.append(" disabled");
  }
  str.append(" onClick=\"mv('Move to:');\">");
  str.append("</font></td>\n");
  str.append("<td nowrap align=\"left\">");
  str.append(fontset);
  str.append("&nbsp;<input type=\"Button\" value=\" Del \" title=\"Delete selected files\"");
  if (!delete_enabled)
  {
      str.append(" disabled");
  }
  str.append(" onClick=\"delf();\">");
  str.append("</font></td>\n");

  str.append("<input type=\"hidden\" name=\"" + CURRENT + "\" value=\"" + dir+"\">");
  str.append("<input type=\"hidden\" name=\"" + TARGET + "\"  value=\"\">");
  str.append("<input type=\"hidden\" name=\"" + FNAME + "\"   value=\"\">");
  str.append("</form>");
  str.append("</tr>");
  str.append("</table>\n");

  return str.toString();
}

private String getDate(long time)
{
    // Date.toString has the form "EEE MMM dd HH:mm:ss zzz yyyy"; substring(4) drops the weekday
    // and the space after it.
    Date date = new Date(time);
    SimpleDateFormat sdf = (SimpleDateFormat) defaults.get(DATE);
    String ret = "";
    if (sdf == null) {
        return date.toString().substring(4);
    }
    try {
        // SimpleDateFormat is not thread-safe and one instance is shared by all requests, so each
        // call formats with its own clone.
        ret = ((SimpleDateFormat) sdf.clone()).format(date);
    } catch (Exception e) {
        ret = date.toString().substring(4);
    }
    return ret;
}

private String getStyle()
{
return "<style type=\"text/css\"> a { text-decoration:none } </style>";
}

private String readLine(byte[] buf, int[] readed, ServletInputStream in, String encode)
{
 try
   {
    // Reads bytes up to and including a newline, or at most buf.length bytes; the count goes back
    // through readed[0] because Java has no output parameters.
    readed[0] = in.readLine(buf,0,buf.length);
    if (readed[0] == -1) return null;
   } // try
 catch (IOException e) { return null; }

 try
  {
   // The text is used only to find headers and boundaries; the raw bytes left in buf are what
   // uploadFile writes. An unknown encoding returns null, which ends the upload loops.
   if (encode==null)
       return new String(buf,0,readed[0]);
   else
       return new String(buf,0,readed[0],encode);
  }
 catch (Exception e) { return null; }

}

private boolean isTextFile(String ext)
{
  // Matches ",EXT," in the upper-cased list; an empty extension looks for ",," and so matches only
  // if the list holds an empty entry.
  if ( getParameter(TXTFILES).indexOf("," + ext.toUpperCase() + ",")>=0 )
       return true;
  return false;
}

private boolean isVisibleFile(String filename)
{
  String  extensions = getParameter(SHOWFILES);
  String ext_ = "";
  // Without a show list every file is visible; with one, a name without an extension is visible
  // only when the list has an empty entry, i.e. two adjacent commas.
  if (extensions==null) return true;
         int i = filename.lastIndexOf(".");
         if ( (i>=0) && (i!=filename.length()-1) )
            ext_ = filename.substring(i+1);
  if (extensions.indexOf("," + ext_.toUpperCase() + ",")>=0 )
       return true;
  return false;
}

private boolean isHtmlFile(String ext)
{
  // HTML-like extensions, which sendFile sends raw instead of wrapping them in an escaped HTML
  // page.
  if (
      (ext.equalsIgnoreCase("htm")) ||
      (ext.equalsIgnoreCase("html")) ||
      (ext.equalsIgnoreCase("shtml")) ||
      (ext.equalsIgnoreCase("php")) ||
      (ext.equalsIgnoreCase("asp")) ||
      (ext.equalsIgnoreCase("aspx")) ||
      (ext.equalsIgnoreCase("jsp"))
     ) return true;
  return false;
}

private String getFromQuery(String query,String key)
{
 if (query==null) return "";
 // The key is found at its first occurrence anywhere in the query; the value runs to the next &
 // and is decoded. Example: key "fname=" in "act=shw&fname=%2Fdata" gives "/data".
 int i = query.indexOf(key);
 if (i<0) return "";
 String ret = query.substring(i+key.length());
 i = ret.indexOf("&");
 if (i<0)
    return decode(ret);
 return decode(ret.substring(0,i));
}

private String decodeString(String data, String dataEnc, String textEnc)
{
 String ret = null;
 try
   { if (dataEnc == null) dataEnc = "ISO-8859-1";
     ret = new String(data.getBytes(dataEnc),textEnc);  }
 catch (Exception e)
   { ret = data; }
 return ret;
}

private String decode(String encoded)
{
  StringBuffer buffer = new StringBuffer(0);
  for (int i = 0; i < encoded.length(); ++i)
       {
        char c = encoded.charAt(i);
        // Decodes + as a space and each %XX as one char of that value. Example: "%2F" builds 0x2
        // then 0x2F, i.e. "/". Multi-byte UTF-8 sequences therefore become several separate chars.
        if (c == '+')
         { buffer.append(' '); continue; }
        else if (c != '%')
          { buffer.append(c); continue; }
        char mask = 0;
        int digits = 0;
        while (++digits <= 2)
              {
               mask <<= 4;
               ++i;
               char d = encoded.charAt(i);
               if (d >= '0' && d <= '9') mask += (d - '0');
               else if ((d >= 'A' && d <= 'F') || (d >= 'a' && d <= 'f'))
               switch (d) {
               case 'a' : case 'A' : mask += 10; break;
               case 'b' : case 'B' : mask += 11; break;
               case 'c' : case 'C' : mask += 12; break;
               case 'd' : case 'D' : mask += 13; break;
               case 'e' : case 'E' : mask += 14; break;
               case 'f' : case 'F' : mask += 15; break;  }
               else break;
              } // loop while
         buffer.append(mask);
       } // for
return buffer.toString();
}

private String getContentType( String fname )
{
  int i = 0;
  String ext = null;
  if ( fname == null ) return "text/html";
  i = fname.lastIndexOf(".");
  // No dot, a dot only at the start, or a trailing dot gives text/html, so sendFile shows such
  // files as escaped text.
  if ( i <=0  )
       return "text/html";
  else
     { if ( i == fname.length()-1 ) return "text/html"; }
  // The extension is upper-cased once, and every test below compares upper-case names; the first
  // matching test wins, so order matters, e.g. RPM is tested before the RA prefix.
  ext = fname.substring(i+1).toUpperCase();
  if ( ext.equals("GIF") )	return "image/gif";
  if ( ext.equals("PNG") )    return "image/png";
  if ( ext.equals("TIF") || ext.equals("TIFF") )	return "image/tiff";
  if ( ext.equals("JPG")|| ext.equals("JPEG")|| ext.equals("JPE") ) return "image/jpeg";
  if ( ext.equals("TXT") ||
	   ext.equals("JAVA") || ext.equals("C") || ext.equals("CPP") ||
	   ext.startsWith("HTM") || ext.equals("SHTML") ||
	   ext.equals("JHTML") || ext.equals("JSP") || ext.equals("PHP") ||
	   ext.equals("BAT")
     ) return "text/plain";
  // Extensions added through the edit list that are not named above are served as text/plain.
  if ( isTextFile(ext) ) return "text/plain";
  if ( ext.equals("AU") || ext.equals("SND") ) return "audio/basic";
  if ( ext.equals("AVI") ) return "video/avi";
  if ( ext.equals("DVI") ) return "application/x-dvi";
  if ( ext.equals("GZ") ) return "application/x-gzip";
  if ( ext.equals("PS") || ext.equals("EPS") || ext.equals("AI") ) return "application/postscript";
  if ( ext.equals("PDF") ) return "application/pdf";
  if ( ext.equals("MAN") ) return "application/x-troff-man";
  if ( ext.equals("MP3") ) return "audio/mpeg";
  if ( ext.equals("MPEG")|| ext.equals("MPE") || ext.equals("MPG") || ext.equals("MPA") ) return "video/mpeg";
  if ( ext.equals("MID") || ext.equals("MIDI") ) return "audio/mid";
  if ( ext.equals("MTS") ) return "application/metastream";
  if ( ext.equals("MOV") || ext.equals("QT") ) return "video/quicktime";
  if ( ext.equals("PPT") ) return "application/powerpoint";
  if ( ext.equals("RPM") ) return "audio/x-pn-realaudio-plugin";
  if ( ext.equals("RTX") ) return "text/richtext";
  if ( ext.equals("RAM") || ext.startsWith("RA") ) return "audio/x-pn-realaudio";
  if ( ext.equals("SVF") ) return "application/x-shockwave-flash";
  if ( ext.equals("TEX") ) return "application/x-tex";
  if ( ext.equals("T") || ext.equals("TR") || ext.equals("ROFF") ) return "application/x-troff";
  if ( ext.equals("TCL") ) return "application/x-tcl";
  if ( ext.equals("WAV") ) return "audio/wav";
  if ( ext.equals("WRL") ) return "x-world/x-vrml";
  if ( ext.equals("DOC") || ext.equals("RTF") || ext.equals("DOT") )
     return "application/vnd.ms-word";
  if ( ext.equals("XLS") || ext.equals("XLM") || ext.equals("XLT") )
     return "application/vnd.ms-excel";
  if ( ext.equals("XML") || ext.equals("XSL") ) return "text/xml";
  if ( ext.equals("Z") ) return "application/x-compress";
  if ( ext.equals("ZIP") ) return "application/zip";

  // Anything unmatched is sent as a generic byte stream, which sendFile delivers inline or as an
  // attachment depending on window.
  return "application/octet-stream";
}

public String getServletInfo() {
        return "A FileManager servlet (c) Samplesoft  mailto: info@vendor.example";
    }

  private String getFileName(String rawFileName)
  {
  	  // Backslash is tried first, then slash, so client paths from either kind of system lose
  	  // their folders. Example: "C:\docs\a.txt" gives "a.txt"; a name ending in a separator is
  	  // returned unchanged.
  	  int n = rawFileName.lastIndexOf("\\");
      if ( (n >= 0) && (n<rawFileName.length()-1))
      return rawFileName.substring(n + 1);
      n = rawFileName.lastIndexOf("/");
      if ( (n >= 0) && (n<rawFileName.length()-1))
      return rawFileName.substring(n + 1);
      return rawFileName;
   }

// returns the path if it stays inside the home directory, otherwise the home directory
private String secureDirectory(String original)
{
  String ret = original;
  String home = getParameter(DIR);
  // A null path becomes the home directory and an empty one stays empty.
  if (original==null) return shortDir(home);
  if (original.length()==0) return shortDir(original);
  if (!ret.endsWith(separator)) ret = ret + separator;
  // Both paths end with a separator before the prefix test, so with home "/srv/f" the path
  // "/srv/fx" fails the test and becomes home.
  if (!home.endsWith(separator)) home = home + separator;

  if (!ret.startsWith(home)) return shortDir(home);
  if (ret.equals(home)) return shortDir(home);
  // A path without "../" inside home is returned as given, minus any trailing separator.
  if (ret.indexOf(".." + separator)<0) return shortDir(original);
  ret = ret.substring(home.length());
  // "/./" segments are removed before the ".." tests, so "a/./../" is judged as "a/../".
  ret = replaceString(ret, separator+"."+separator, separator);
  if (ret.startsWith(".." + separator)) return shortDir(home);
  // Examples with home /srv/f: "/srv/f/a/../b" keeps its value, while "/srv/f/../x" and
  // "/srv/f/a/../../x" both return home.
  if (ret.indexOf(".." + separator + ".." + separator)>=0) return shortDir(home);
  return shortDir(original);
}

// true when the security setting is off or the path stays inside the home directory
private boolean isInsideHome(String path)
{
  if (!"1".equals(getParameter(SECURITY))) return true;
  // Both paths are made absolute and normalized, and Path.startsWith compares whole name elements,
  // so with home /srv/f the path /srv/f/a/../b counts as inside and /srv/fx does not.
  return new File(path).getAbsoluteFile().toPath().normalize().startsWith(
         new File(getParameter(DIR)).getAbsoluteFile().toPath().normalize());
}

private String replaceString(String str, String searchString, String newString)
{
  // Replaces each match left to right and goes on after the replaced text. Example: replacing
  // "/./" by "/" turns "a/./b/./c" into "a/b/c".
  int ind = str.indexOf(searchString);
  String rest = "";
  if (ind<0) return str;
  if (ind>0) rest = str.substring(0, ind);
  rest = rest + newString;
  // A match that ends the string returns without another recursive call.
  if (ind+searchString.length()>=str.length()) return rest;
  return rest + replaceString(str.substring(ind+searchString.length()),
                              searchString, newString);
}

private String shortDir(String str)
{
  // Only one trailing separator is removed, so "/" becomes the empty string.
  if (str.endsWith(separator))
    return str.substring(0, str.length()-separator.length());
  else return str;
}

private String escapeName(String str)
{
  // Only single quotes are escaped, since names are placed inside single-quoted JavaScript strings
  // in onClick attributes.
  StringBuffer buffer = new StringBuffer("");
  char chr;
  for (int i_=0;i_<str.length();i_++)
      if ((chr = str.charAt(i_))=='\'')
               buffer.append("\\'");
      else buffer.append(chr);
  return buffer.toString();
}

// escapes markup characters so the text is shown unchanged inside a textarea
private String escapeText(String str)
{
  // Only & and < are replaced, which is enough for text placed between tags; > and quotes are left
  // as they are.
  StringBuffer buffer = new StringBuffer("");
  char chr;
  for (int i_=0;i_<str.length();i_++)
      if ((chr = str.charAt(i_))=='&')
               buffer.append("&amp;");
      else if (chr=='<')
               buffer.append("&lt;");
      else buffer.append(chr);
  return buffer.toString();
}

private File lookupFile(String fname)
// a relative name is resolved against the root of the Web application
{
  // When getRealPath returns null, new File(null, fname) resolves the name like new File(fname),
  // against the JVM working directory.
  File ret = null;
  File tmp = new File(fname);
  if (tmp.isAbsolute()) ret = tmp;
  else ret = new File(context.getRealPath("/"),fname);

  return ret;
}


}
