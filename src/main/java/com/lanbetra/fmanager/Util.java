/*
 * Lists the immediate subdirectories of a directory as FileBean objects.
 */
package com.lanbetra.fmanager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Util {

/** Returns a list of all subdirectories in the directory */
public static List getDirectory(String root, File workingDirectory) { 
 String[] items=workingDirectory.list();
 List dirs=new ArrayList();
 // A null listing, from an unreadable path or a non-directory, yields an empty list.
 if (items==null) return dirs;
 for (int i=0; i<items.length; i++) {
  String item=items[i];
  // Names are resolved against root, not workingDirectory.
  File file=new File(root, item);
  item=file.getName(); 
  if (!item.equals("..") && !item.equals(".") && file.isDirectory()) {
   dirs.add(new FileBean(file));
  }
 }
 return dirs;
}

}
