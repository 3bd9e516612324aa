package com.wellerix.nav.events;

import com.google.common.eventbus.EventBus;

/**
 * Hands each published event to the registered subscribers' {@code @Subscribe} methods.
 */
public class EventService {
  private final EventBus eventBus = new EventBus("nav-events");

  public void register(Object subscriber) {
    eventBus.register(subscriber);
  }

  public void publish(SourceExtractionEvent event) {
    eventBus.post(event);
  }
}
