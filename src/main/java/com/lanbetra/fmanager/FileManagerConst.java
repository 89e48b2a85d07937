/*
 * Holds a version label, an HTML credit line embedding it, and FileComparator's two sort modes.
 */
package com.lanbetra.fmanager;

public interface FileManagerConst {
 public static final String VERSION="ver. 4.0";
 public static final String CPR="&copy;&nbsp;<a href=\"mailto:info@vendor.example\">Vendor</a>&nbsp;"+VERSION;
 public static final int SORT_NAME_ASC=1;
 public static final int SORT_NAME_DESC=2;
}
