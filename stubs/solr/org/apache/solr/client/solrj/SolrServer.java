/*
 * Stand-in for the SolrServer class that SolrJ 9 no longer has: a SolrClient that hands every
 * request on to another client, here the EmbeddedSolrServer of one catalog core. Its query
 * throws only SolrServerException, as the old class's did. Not part of Apache Solr.
 */
package org.apache.solr.client.solrj;

import java.io.IOException;

import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;

public class SolrServer extends SolrClient {
  private final SolrClient client;

  public SolrServer(SolrClient client) {
    this.client = client;
  }

  @Override
  public NamedList<Object> request(SolrRequest<?> request, String collection)
      throws SolrServerException, IOException {
    return client.request(request, collection);
  }

  @Override
  public QueryResponse query(SolrParams params, SolrRequest.METHOD method)
      throws SolrServerException {
    try {
      return super.query(params, method);
    } catch (IOException e) {
      throw new SolrServerException(e);
    }
  }

  /**
   * Leaves the catalog open: its owner shuts it down.
   */
  @Override
  public void close() {
  }
}
