/*
 * Renames the current thread, labelling whichever extraction runs on it.
 */
package com.wellerix.nav.extract;

public class Util {

  public static void updateExtractionThreadName(String name) {
    Thread.currentThread().setName(name);
  }
}
