package com.wellerix.nav.extract;

import com.s3_extractor.shaded.fasterxml.jackson.annotation.JsonAutoDetect;
import com.s3_extractor.shaded.fasterxml.jackson.annotation.PropertyAccessor;
import com.s3_extractor.shaded.fasterxml.jackson.databind.DeserializationFeature;
import com.s3_extractor.shaded.fasterxml.jackson.databind.ObjectMapper;
import com.s3_extractor.shaded.fasterxml.jackson.datatype.joda.JodaModule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Keeps extractor state as JSON files in the state directory, one file a name.
 */
public class ExtractorStateStore {
  private final Path directory;
  private final ObjectMapper mapper = new ObjectMapper()
      .registerModule(new JodaModule())
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  public ExtractorStateStore(Path directory) {
    this.directory = directory;
  }

  /**
   * @return the state saved under the name, or null when none was
   */
  public <T> T load(Class<T> stateClass, String name) {
    Path file = getFile(name);
    try {
      return Files.exists(file) ? mapper.readValue(file.toFile(), stateClass) : null;
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot read state " + file, e);
    }
  }

  /**
   * Writes a new file and moves it over the old one, so a failed write leaves the old state.
   */
  public void save(Object state, String name) {
    Path file = getFile(name);
    try {
      Files.createDirectories(directory);
      Path next = Files.createTempFile(directory, name, ".tmp");
      mapper.writeValue(next.toFile(), state);
      Files.move(next, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot write state " + file, e);
    }
  }

  private Path getFile(String name) {
    return directory.resolve(name + ".json");
  }
}
