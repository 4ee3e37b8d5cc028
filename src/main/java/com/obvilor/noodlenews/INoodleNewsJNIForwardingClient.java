package com.obvilor.noodlenews;

/**
 * A client that reports its session and callbacks to the native game.
 */
public interface INoodleNewsJNIForwardingClient extends INoodleNewsBaseClient {
}
