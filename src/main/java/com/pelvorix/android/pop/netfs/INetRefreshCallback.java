package com.pelvorix.android.pop.netfs;

/**
 * Handed in by the file manager with a listing request.
 */
public interface INetRefreshCallback {
}
