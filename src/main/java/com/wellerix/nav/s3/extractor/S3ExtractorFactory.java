/*
 * Decides on each poll whether to start S3 extraction and, if so, builds one runnable that runs
 * six child steps in a fixed order on the thread that runs it. All steps share one Source lookup
 * and one extractor run ID, both fixed when the runnable is built. The extractor, bucket handler
 * and folder updater also share one S3ExtractorContext. The handler and folder updater reload the
 * state file that the extractor step saves, so they depend on that step running first. The
 * children run in a plain loop, so an exception in any step stops every later one.
 */
package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.events.SourceExtractionEvent;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.extract.Util;
import com.wellerix.nav.extract.UtilityIdGenerator;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.persist.Transaction;
import com.wellerix.nav.s3.S3ExtractorContext;
import com.wellerix.nav.s3.S3Utils;
import com.wellerix.nav.server.NavOptions;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.s3_extractor.shaded.fasterxml.jackson.databind.DeserializationFeature;
import com.s3_extractor.shaded.fasterxml.jackson.databind.ObjectMapper;
import com.s3_extractor.shaded.fasterxml.jackson.datatype.joda.JodaModule;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Create S3 tasks sequential runnable with the following:
 * 1. An S3 extractor runnable.
 * 2. A bucket extraction handler working on the current S3 extractor state.
 * 3. The linker for the S3 source and the current Extractor Run ID.
 * 4. An updater for implicit folders in the current extraction buckets.
 * 5. Publishes the Source Extraction Event containing a map of the Source (S3) -> Extractor Run ID
 * 6. Updates the global Extractor Run ID of the S3 source
 *
 * No task is enqueued if an S3 task is currently running, if S3 extraction is disabled or paused,
 * or if the S3 keys are missing.
 */
@Component
public class S3ExtractorFactory implements ExtractorFactory {
  private static final Logger LOG = LoggerFactory.getLogger(S3ExtractorFactory.class);
  private final NavOptions options;
  private final ExtractorStateStore stateStore;
  private final SequenceGenerator sequenceGenerator;
  private final SourceManager sourceManager;
  private final Linker linker;
  /**
   * Reaches the rest of the extraction only through the contexts built here, for example to read
   * the custom queues JSON. Unknown JSON properties are ignored and Joda date types are supported.
   */
  private final ObjectMapper mapper;
  private final EventService eventService;
  private final EntityFilters filters;
  private final ExtractorManager extractorManager;
  /**
   * The same cache instance goes into every context this factory builds, so what it holds outlives
   * a single extraction run.
   */
  private S3BucketIdCache bucketIdCache;

  @Autowired
  public S3ExtractorFactory(NavOptions options,
      SourceManager sourceManager,
      ExtractorStateStore stateStore,
      SequenceGenerator sequenceGenerator,
      S3BucketIdCache bucketIdCache,
      Linker linker,
      EventService eventService,
      EntityFilters filters,
      ExtractorManager extractorManager) {
    this.options = options;
    this.sequenceGenerator = sequenceGenerator;
    this.stateStore = stateStore;
    this.sourceManager = sourceManager;
    this.bucketIdCache = bucketIdCache;
    this.linker = linker;
    this.eventService = eventService;
    this.filters = filters;
    this.extractorManager = extractorManager;

    // Shaded jackson
    this.mapper =  new ObjectMapper();
    this.mapper.registerModule(new JodaModule());
    this.mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }

  @Override
  public List<Runnable> getTasks(
      ElementManagerFactory emf,
      RelationManagerFactory rmf,
      Collection<Runnable> currentlyRunningTasks) {
    List<Runnable> tasks = Lists.newArrayList();
    Source s3Source = S3Utils.getS3Source(sourceManager);
    // The checks short-circuit from left to right, so the extractor manager is asked only when S3
    // extraction is enabled in the options. Any one failing check yields an empty list, never
    // null. The S3 source is fetched before the checks, so that lookup runs even when nothing is
    // enqueued.
    if (!options.getS3Options().isS3ExtractorEnabled()
        || !extractorManager.isExtractorEnabledOrAddServiceToMap(s3Source.getOriginalName())
        || !options.getS3Options().isS3KeysNotEmpty()
        || isS3TaskRunning(currentlyRunningTasks)) {
      LOG.debug("Not enqueuing any tasks for service {}. Either the extraction is paused or the " +
              "keys are missing or s3 extraction task is still running", s3Source.getOriginalName());
    } else {
      // Each call adds at most one sequential runnable, and the running-task check above keeps a
      // second one from being queued while the first is still in the running collection.
      tasks.add(createS3TasksSequentialRunnable(emf, rmf));
    }

    return tasks;
  }

  private Runnable createS3TasksSequentialRunnable(
      final ElementManagerFactory emf,
      final RelationManagerFactory rmf) {
    List<Runnable> tasks = Lists.newArrayList();

    Source s3Source = S3Utils.getS3Source(sourceManager);
    // The run ID is computed once, when the runnable is built rather than when it runs. This way
    // the context, linker, event and final run-ID update all refer to the same run.
    String extractorRunId = UtilityIdGenerator.getNextExtractorRunId(s3Source);
    final S3ExtractorContext context = createS3ExtractorContext(s3Source, extractorRunId);

    // The order matters. The extractor step loads, updates and saves the state file, and the
    // following steps read that saved file, so moving this step would leave them reading an older
    // or missing state.
    tasks.add(createS3ExtractorRunnable(emf, rmf, context)); // Initial S3 ExtractorRunnable.
    tasks.add(createS3BucketExtractionHandler(emf, context));
    tasks.add(createS3LinkerRunnable(s3Source, extractorRunId));
    tasks.add(createImplicitFolderUpdaterRunnable(emf, rmf, context));
    tasks.add(createEventPublisherTask(s3Source, extractorRunId));
    tasks.add(createUpdateExtractorRunIdRunnable(s3Source, sourceManager, extractorRunId));

    return new S3TasksSequentialRunnable(tasks);
  }

  private S3ExtractorRunnable createS3ExtractorRunnable(
      ElementManagerFactory emf,
      RelationManagerFactory rmf,
      S3ExtractorContext context) {
    return new S3ExtractorRunnable(emf, rmf, stateStore, context);
  }

  private S3ExtractorContext createS3ExtractorContext(Source source, String currentExtractorRunId) {
    return new S3ExtractorContext(
        options,
        source,
        currentExtractorRunId,
        sequenceGenerator,
        bucketIdCache,
        mapper,
        filters);
  }

  /*
    Runs the bucket extraction handler on the current S3 extractor state.
   */
  private Runnable createS3BucketExtractionHandler(
      final ElementManagerFactory emf,
      final S3ExtractorContext context) {
    return new Runnable() {
      @Override
      public void run() {
        // The state is loaded when the step runs, not when it is built, so it reflects what the
        // extractor step just saved. A missing file makes checkNotNull throw a
        // NullPointerException, which stops the remaining steps.
        S3ExtractorState state = loadS3ExtractorState();

        S3BucketExtractionHandler handler = new S3BucketExtractionHandler(emf.createElementManager(), context);
        handler.handle(state);
      }
    };
  }

  /*
    Runs the linker for the S3 source and the given extractor run.
   */
  private Runnable createS3LinkerRunnable(final Source source, final String extractorRunId) {
    return new Runnable() {
      @Override
      public void run() {
        Util.updateExtractionThreadName("S3-Linker");
        linker.link(source, extractorRunId);
      }
    };
  }

  private Runnable createImplicitFolderUpdaterRunnable(
      final ElementManagerFactory emf,
      final RelationManagerFactory rmf,
      final S3ExtractorContext context) {
    return new Runnable() {
      @Override
      public void run() {
        Util.updateExtractionThreadName("S3-ImplicitStateUpdater");
        S3ImplicitFolderUpdater updater = new S3ImplicitFolderUpdater(
            new Transaction(emf.createElementManager(), rmf.createRelationManager()),
            context,
            loadS3ExtractorState().getCurrentExtractionBuckets());
        updater.updateState();
      }
    };
  }

  private Runnable createUpdateExtractorRunIdRunnable(
      final Source source,
      final SourceManager sourceManager,
      final String extractorRunId) {
    return new Runnable() {
      @Override
      public void run() {
        Util.updateExtractionThreadName("S3-UpdateExtractorRunId");
        // Rebuilds the source from its identity, id, original name, URL and type, passing null as
        // the third constructor argument. It hands this copy, not the captured source, to the
        // run-ID update.
        Source updatedSource = new Source(
            source.getIdentity(),
            source.getId(),
            null,
            source.getOriginalName(),
            source.getSourceUrl(),
            source.getSourceType()
        );
        // This is the last step, so it is reached only if every earlier step finished without
        // throwing.
        sourceManager.updateGlobalSourceExtractorIteration(updatedSource, extractorRunId);
      }
    };
  }

  private Runnable createEventPublisherTask(final Source s3Source, final String extractorRunId) {
    return new Runnable() {
      @Override
      public void run() {
        // The map always holds exactly one entry, mapping the S3 source to this run's ID.
        Map<Source, String> sourceToExtractorRunIdMap = Maps.newHashMap();
        sourceToExtractorRunIdMap.put(s3Source, extractorRunId);
        eventService.publish(new SourceExtractionEvent(sourceToExtractorRunIdMap));
      }
    };
  }

  @VisibleForTesting
  boolean isS3TaskRunning(Collection<Runnable> currentlyRunningTasks) {
    for (Runnable runningTask : currentlyRunningTasks) {
      if (runningTask instanceof S3TasksSequentialRunnable) {
        return true;
      }
    }
    return false;
  }

  private S3ExtractorState loadS3ExtractorState() {
    // Uses the same file name that S3ExtractorRunnable saves to, which is how the later steps see
    // the extractor step's result.
    S3ExtractorState state = stateStore.load(S3ExtractorState.class, S3Utils.getS3StateJsonFileName());
    Preconditions.checkNotNull(
        state,
        "Failed to get current extraction buckets. State file not found.");
    return state;
  }

  /*
    A runnable which executes a series of "child" runnables sequentially.
   */
  /* Visible for testing */
  @VisibleForTesting
  static class S3TasksSequentialRunnable implements Runnable {
    private final Collection<Runnable> tasks;

    S3TasksSequentialRunnable(Collection<Runnable> tasks) {
      // Stores the collection as given, so the children run in its iteration order, which is the
      // insertion order of the list built above.
      this.tasks = tasks;
    }

    @Override
    public void run() {
      for (Runnable task : tasks) {
        task.run();
      }
    }
  }
}
