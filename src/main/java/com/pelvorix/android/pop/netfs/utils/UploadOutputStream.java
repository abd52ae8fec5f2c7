package com.pelvorix.android.pop.netfs.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Write end of an upload pipe: the task sends what the pipe's read end gives and reports with
 * setResult. close() ends the pipe, waits for the task and throws when the upload failed.
 */
public class UploadOutputStream extends PipedOutputStream {
    private Thread task;
    private PipedInputStream in;
    private volatile boolean result = false;

    public void setTask(Thread task, PipedInputStream in) {
        this.task = task;
        this.in = in;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    @Override
    public void close() throws IOException {
        super.close();
        try {
            task.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("upload interrupted");
        }
        in.close();
        if (!result) {
            throw new IOException("upload failed");
        }
    }
}
