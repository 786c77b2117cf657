/*
 * Holds the counters of one scan as public atomic integers, so visitors of the walk that run on
 * different threads can increment them without extra locking.
 */
package com.telralix.insight.scan.file;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Counters of one scan, shared by all visitors of the walk.
 */
public class Stats
{
  public final AtomicInteger files = new AtomicInteger();

  public final AtomicInteger classFiles = new AtomicInteger();

  public final AtomicInteger directories = new AtomicInteger();

  public final AtomicInteger archives = new AtomicInteger();

  public final AtomicInteger symlinks = new AtomicInteger();

  public final AtomicInteger inaccessibleFiles = new AtomicInteger();

  public final AtomicInteger errorCount = new AtomicInteger();
}
