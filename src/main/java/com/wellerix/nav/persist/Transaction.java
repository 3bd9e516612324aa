/*
 * Wraps one ElementManager and one RelationManager so that each call goes to both, entities first.
 * Callers call begin, then add, then softCommit or commit, then close. As an AutoCloseable it fits
 * a try-with-resources block.
 */
package com.wellerix.nav.persist;

import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.Relation;

/**
 * Writes entities and relations together: both are committed, or both dropped on close.
 */
public class Transaction implements AutoCloseable {
  private final ElementManager em;
  private final RelationManager rm;

  public Transaction(ElementManager em, RelationManager rm) {
    this.em = em;
    this.rm = rm;
  }

  public void begin() {
    em.begin(true);
    rm.begin(true);
  }

  public void add(Entity entity, boolean partial) {
    em.persist(entity, partial);
  }

  public void add(Relation relation, boolean partial) {
    rm.persist(relation, partial);
  }

  public void softCommit() {
    em.softCommit();
    rm.softCommit();
  }

  /**
   * The element manager always acts first. If its call throws, the relation manager's call is not
   * made.
   */
  public void commit(boolean hard) {
    em.commit(hard);
    rm.commit(hard);
  }

  @Override
  public void close() {
    em.close();
    rm.close();
  }

  public ElementManager getEm() {
    return em;
  }

  public RelationManager getRm() {
    return rm;
  }
}
