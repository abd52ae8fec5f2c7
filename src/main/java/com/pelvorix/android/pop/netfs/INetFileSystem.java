/*
 * Declares what a network storage back end offers the file manager: sign-in and registration of
 * accounts, queries on files and folders, creating, deleting, renaming and moving them, byte
 * streams for reading and writing, and free space. The file calls name the account and a server ID
 * alongside the path, and getLastErrorString gives the account's last error after a call is
 * refused.
 */
package com.pelvorix.android.pop.netfs;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A network file system back end as the file manager uses it. Paths start with "/"; user_name
 * names a signed-in account.
 */
public interface INetFileSystem {
    boolean isPagingSupported();

    boolean exists(String user_name, String serverID, String path) throws NetFsException;

    boolean createFile(String user_name, String serverID, String path, boolean is_dir) throws NetFsException;

    boolean deleteFile(String user_name, String serverID, String path) throws NetFsException;

    boolean renameFile(String user_name, String serverID, String src, String dest) throws NetFsException;

    boolean moveFile(String user_name, String serverID, String src, String dest) throws NetFsException;

    NetFileInfo getFileInfo(String user_name, String serverID, String path) throws NetFsException;

    long getFileLength(String user_name, String serverID, String path) throws NetFsException;

    /**
     * offset is the byte position where reading starts; the tests expect offset 1000 of a
     * 5000-byte file to give its last 4000 bytes.
     */
    InputStream getFileInputStream(String username, String serverID, String path, long offset) throws NetFsException;

    OutputStream getFileOutputStream(String user, String cacheCode, String path, long file_size) throws NetFsException;

    boolean mkDirs(String user_name, String serverID, String path) throws NetFsException;

    boolean isDir(String user_name, String serverID, String path) throws NetFsException;

    long getLeftSpaceSize(String user_name, String serverID, String path) throws NetFsException;

    /**
     * The tests compare this with UbuntuFileSystem.ERROR_ACCESS_FORBIDDEN after a refused call for
     * the same account.
     */
    String getLastErrorString(String loginuser);

    boolean authenticate(String user, String passwd) throws NetFsException;

    int register(String s, String s1, Object[] objects) throws NetFsException;

    void close();

    void setPrivateContent(String s, String s1, Object o);

    String getOAuthLoginUrl();

    boolean getRegisterPrepareInfo(Object[] objects);
}
