package com.obvilor.noodlenews;

/**
 * A client that registers the device for push messages.
 */
public interface INoodleNewsGCMClient {
    void startGCMService();
}
