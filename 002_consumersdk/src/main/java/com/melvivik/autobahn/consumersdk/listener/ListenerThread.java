package com.melvivik.autobahn.consumersdk.listener;

/**
 * Abstract class that represents a listener thread for Autobahn place holder methods
 */
public abstract class ListenerThread extends Thread {
  /**
   * AutobahnConsumer calls this and then drops the thread from its map.
   */
  abstract public void stopListening();

  abstract public boolean isRunning();
}
