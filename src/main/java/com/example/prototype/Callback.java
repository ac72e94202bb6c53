package com.example.prototype;

/**
 * Action run once a background job (such as a file download) has finished.
 */
public interface Callback {
    /**
     * Runs on the main thread when it is passed to Utilities.downloadFile.
     */
    void execute();
}
