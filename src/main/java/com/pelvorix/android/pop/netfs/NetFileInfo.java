package com.pelvorix.android.pop.netfs;

/**
 * One file or folder as the file manager shows it. lastModifiedTime is in milliseconds.
 */
public class NetFileInfo {
    public String path;
    public String name;
    public long lastModifiedTime;
    public boolean readable;
    public boolean writable;
    public boolean hidden;
    public boolean isDirectory;
    public long size;
    public int folder_type;
}
