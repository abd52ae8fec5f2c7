package com.pelvorix.android.pop.netfs;

/**
 * Checked exception of the INetFileSystem methods.
 */
public class NetFsException extends Exception {
}
