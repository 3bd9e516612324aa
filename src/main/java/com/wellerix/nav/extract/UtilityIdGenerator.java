package com.wellerix.nav.extract;

import com.wellerix.nav.core.model.Source;

import java.util.concurrent.atomic.AtomicLong;

public class UtilityIdGenerator {
  private static final AtomicLong LAST_RUN = new AtomicLong();

  /**
   * The source id and a number that grows with each run, taken from the clock so that it
   * also grows across restarts.
   */
  public static String getNextExtractorRunId(Source source) {
    long run = LAST_RUN.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
    return source.getId() + "##" + run;
  }
}
