package com.wellerix.nav.extract;

import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.RelationManagerFactory;

import java.util.Collection;
import java.util.List;

/**
 * Gives the extraction tasks of one service for an extraction cycle.
 */
public interface ExtractorFactory {

  /**
   * @param currentlyRunningTasks the tasks this factory returned before that still run
   * @return the tasks to run now, none when the service has nothing to start
   */
  List<Runnable> getTasks(ElementManagerFactory emf, RelationManagerFactory rmf,
      Collection<Runnable> currentlyRunningTasks);
}
