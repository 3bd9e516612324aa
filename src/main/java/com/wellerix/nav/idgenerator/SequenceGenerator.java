package com.wellerix.nav.idgenerator;

import com.wellerix.nav.extract.ExtractorStateStore;

/**
 * Hands out ids unique across threads and restarts: it saves the end of each block of ids
 * before it hands out the first of the block, and starts from the saved end after a restart.
 */
public class SequenceGenerator {
  private static final long BLOCK_SIZE = 1000;
  private static final String STATE_NAME = "sequence";

  private final ExtractorStateStore stateStore;
  private long next;
  private long blockEnd;

  public SequenceGenerator(ExtractorStateStore stateStore) {
    this.stateStore = stateStore;
    Long saved = stateStore.load(Long.class, STATE_NAME);
    this.next = saved == null ? 1 : saved;
    this.blockEnd = next;
  }

  public long getNextElementId() {
    return next();
  }

  public long getNextRelationId() {
    return next();
  }

  private synchronized long next() {
    if (next == blockEnd) {
      blockEnd = next + BLOCK_SIZE;
      stateStore.save(blockEnd, STATE_NAME);
    }
    return next++;
  }
}
