/*
 * Orders FileBean objects with directories before files, then by name in the direction set by the
 * constructor's sort mode.
 */
package com.lanbetra.fmanager;

import java.util.Comparator;

public class FileComparator implements Comparator, FileManagerConst {

 private int howTo;

public FileComparator(int howTo) {
 this.howTo=howTo;
}

public int compare(Object o1,Object o2) {
 FileBean file1=(FileBean)o1;
 FileBean file2=(FileBean)o2;
 if (file1.getIsDirectory() && !file2.getIsDirectory()) return -1;
 if (!file1.getIsDirectory() && file2.getIsDirectory()) return 1;
 if (howTo==SORT_NAME_ASC) return file1.getName().compareTo(file2.getName());
 if (howTo==SORT_NAME_DESC) return file2.getName().compareTo(file1.getName());
 // Unknown modes leave entries of the same kind equal.
 return 0;
}

}
