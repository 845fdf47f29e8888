package com.fennerix.discovery.probe.wmi;

/**
 * Listens to progress callbacks from a running WmiProcessor
 */
public interface WmiProgressListener {
  /**
   * Receives the estimated and total counts as the processor works.
   */
  public void progress(int numEstimated, int numTotal);
}
