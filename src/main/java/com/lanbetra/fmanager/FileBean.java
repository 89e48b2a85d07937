/*
 * Wraps a java.io.File and exposes its name, directory flag, length and modification time as bean
 * getters.
 */
package com.lanbetra.fmanager;

import java.io.File;

public class FileBean {

 private File file;

public FileBean(File file) {
 this.file=file;
}

public String getName() {
 return file.getName();
}

public boolean getIsDirectory() {
 return file.isDirectory();
}

public long getSize() {
 return file.length();
}

public long getLastModified() {
 return file.lastModified();
}

}
