/*
 * main loads the options file, builds a NavServer and schedules runCycle on one scheduler thread
 * with a fixed delay, starting at once. The constructor opens an embedded Solr container with
 * entities and relations cores and wraps them in element and relation manager factories. It then
 * wires one S3 extractor factory that shares a state store, a sequence generator and a bucket id
 * cache. Each cycle asks every factory for tasks, runs them on a daemon pool and tracks them until
 * they end. close stops the pool, then the container, and a shutdown hook calls it.
 */
package com.wellerix.nav.server;

import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.events.EventService;
import com.wellerix.nav.events.SourceExtractionEvent;
import com.wellerix.nav.extract.EntityFilters;
import com.wellerix.nav.extract.ExtractorFactory;
import com.wellerix.nav.extract.ExtractorManager;
import com.wellerix.nav.extract.ExtractorStateStore;
import com.wellerix.nav.idgenerator.SequenceGenerator;
import com.wellerix.nav.persist.ElementManagerFactory;
import com.wellerix.nav.persist.Linker;
import com.wellerix.nav.persist.RelationManagerFactory;
import com.wellerix.nav.persist.SourceManager;
import com.wellerix.nav.s3.extractor.S3BucketIdCache;
import com.wellerix.nav.s3.extractor.S3ExtractorFactory;
import com.wellerix.nav.s3.model.S3Bucket;
import com.wellerix.nav.s3.model.S3Object;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.eventbus.Subscribe;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The service: reads its options, opens the catalog and runs an extraction cycle every
 * interval until stopped. Usage: NavServer OPTIONS_FILE
 */
public class NavServer implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(NavServer.class);
  /**
   * The shipped Solr home, copied under the data directory on first start.
   */
  private static final String[] SOLR_HOME_FILES = {"solr.xml",
      "configsets/catalog/conf/solrconfig.xml", "configsets/catalog/conf/schema.xml",
      "entities/core.properties", "relations/core.properties"};

  final CoreContainer catalog;
  /**
   * The same two factories are passed to every extractor factory in every cycle.
   */
  final ElementManagerFactory emf;
  final RelationManagerFactory rmf;
  private final List<ExtractorFactory> extractorFactories;
  /**
   * Holds the tasks each factory handed out that have not finished. The sets are concurrent
   * because pool threads remove tasks while the cycle thread adds them.
   */
  private final Map<ExtractorFactory, Set<Runnable>> runningTasks = Maps.newConcurrentMap();
  /**
   * Daemon threads do not keep the JVM alive. The cached pool starts a new thread whenever all its
   * threads are busy.
   */
  private final ExecutorService pool = Executors.newCachedThreadPool(
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("extraction-%d").build());

  public NavServer(NavOptions options) throws IOException {
    // The catalog must be opened first, because both factories embed cores of this container.
    catalog = openCatalog(options.getDataDir().resolve("solr"));
    emf = new ElementManagerFactory(new SolrServer(new EmbeddedSolrServer(catalog, "entities")),
        S3Bucket.class, S3Object.class);
    rmf = new RelationManagerFactory(new SolrServer(new EmbeddedSolrServer(catalog, "relations")));
    // The source manager, linker and extractor factory get this same store and generator, so all
    // of them draw ids from one generator.
    ExtractorStateStore stateStore = new ExtractorStateStore(options.getDataDir().resolve("state"));
    SequenceGenerator sequenceGenerator = new SequenceGenerator(stateStore);
    S3BucketIdCache bucketIdCache = new S3BucketIdCache(emf);
    EventService eventService = new EventService();
    // The logger's @Subscribe method receives each SourceExtractionEvent posted to this service.
    eventService.register(new ExtractionLog());
    extractorFactories = ImmutableList.of(new S3ExtractorFactory(options,
        new SourceManager(stateStore, sequenceGenerator), stateStore, sequenceGenerator,
        bucketIdCache, new Linker(emf, rmf, sequenceGenerator, bucketIdCache), eventService,
        new EntityFilters(options.getExcludeFilter()),
        new ExtractorManager(options.getPausedServices())));
  }

  public static void main(String[] args) throws IOException {
    // args[0] is the options file path. With no argument this throws
    // ArrayIndexOutOfBoundsException.
    NavOptions options = NavOptions.load(Paths.get(args[0]));
    NavServer server = new NavServer(options);
    ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    // The scheduler is stopped before the server closes, so no cycle is started after the pool and
    // catalog are shut down.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      scheduler.shutdownNow();
      server.close();
    }));
    LOG.info("Catalog open in {}; extraction every {} s.", options.getDataDir().toAbsolutePath(),
        options.getExtractionIntervalSeconds());
    // With a fixed delay, the next cycle starts one interval after runCycle returns, for example
    // 60 s after. runCycle only submits tasks, so a cycle does not wait for extraction. The catch
    // is needed because an exception escaping a scheduled task cancels all its later runs.
    scheduler.scheduleWithFixedDelay(() -> {
      try {
        server.runCycle();
      } catch (RuntimeException e) {
        LOG.error("Extraction cycle failed.", e);
      }
    }, 0, options.getExtractionIntervalSeconds(), TimeUnit.SECONDS);
  }

  /**
   * Starts the tasks that each extractor factory gives, handing it those it gave before that
   * still run. A task that fails is logged.
   */
  public List<Future<?>> runCycle() {
    List<Future<?>> started = Lists.newArrayList();
    for (ExtractorFactory factory : extractorFactories) {
      Set<Runnable> running = runningTasks.computeIfAbsent(factory,
          f -> ConcurrentHashMap.newKeySet());
      // The factory gets an immutable copy, a snapshot that tasks ending meanwhile do not change.
      for (Runnable task : factory.getTasks(emf, rmf, ImmutableList.copyOf(running))) {
        // The task is added before it is submitted. If it were added after, a task that ended at
        // once would be removed first and then stay in the set for good.
        running.add(task);
        started.add(pool.submit(() -> {
          try {
            task.run();
          } catch (RuntimeException e) {
            LOG.error("Extraction task failed.", e);
          } finally {
            // finally removes the task even when it throws an Error, so later cycles are not told
            // it still runs.
            running.remove(task);
          }
        }));
      }
    }
    // The futures let a caller wait for this cycle's tasks; main ignores them.
    return started;
  }

  @Override
  public void close() {
    // Running tasks are interrupted before the cores close, but the pool does not wait for them to
    // end.
    pool.shutdownNow();
    catalog.shutdown();
  }

  /**
   * A shipped file is copied only when its target is absent, so files already under the Solr home
   * are kept on later starts. For example, entities/core.properties lands at
   * DATA_DIR/solr/entities/core.properties.
   */
  private static CoreContainer openCatalog(Path solrHome) throws IOException {
    for (String file : SOLR_HOME_FILES) {
      Path target = solrHome.resolve(file);
      if (!Files.exists(target)) {
        Files.createDirectories(target.getParent());
        try (InputStream in = NavServer.class.getResourceAsStream("/solr/" + file)) {
          Files.copy(in, target);
        }
      }
    }
    return CoreContainer.createAndLoad(solrHome);
  }

  /**
   * Logs each finished extraction run.
   */
  static class ExtractionLog {
    @Subscribe
    public void onExtraction(SourceExtractionEvent event) {
      // One event can report several sources, each with its own run id.
      for (Map.Entry<Source, String> run : event.getSourceToExtractorRunId().entrySet()) {
        LOG.info("Extraction run {} of source {} finished.", run.getValue(),
            run.getKey().getOriginalName());
      }
    }
  }
}
