package com.mireria.utopicstandart.Communication;

/**
 * Listener of CommunicationManager. Every call arrives on the main looper.
 */
public interface ICommunicationObserver {
    void onConnected();

    void onDisconnected();

    void onDataReceived(byte[] data);
}
