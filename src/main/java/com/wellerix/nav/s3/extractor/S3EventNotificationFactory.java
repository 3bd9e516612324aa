package com.wellerix.nav.s3.extractor;

import com.wellerix.nav.s3.model.S3EventNotification;
import com.google.common.base.Preconditions;
import com.s3_extractor.shaded.fasterxml.jackson.databind.JsonNode;
import com.s3_extractor.shaded.fasterxml.jackson.databind.ObjectMapper;
import com.s3_extractor.shaded.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;

/**
 * Creates an S3EventNotification object from a message JSON string.
 */
class S3EventNotificationFactory {
  private final ObjectMapper mapper;

  /**
   * Creates a S3EventNotificationFactory with an ObjectMapper.
   *
   * @param mapper ObjectMapper to parse JSON string into notification
   */
  S3EventNotificationFactory(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  /**
   * Creates a S3EventNotification from a message JSON string.
   *
   * @param messageId message ID
   * @param messageJson message JSON string
   * @return a S3EventNotification
   * @throws Exception if the JSON string is malformed
   */
  S3EventNotification createNotification(String messageId, String messageJson) throws Exception {
    JsonNode messageJsonNode = mapper.readTree(messageJson);
    JsonNode records = messageJsonNode.get("Records");
    Preconditions.checkNotNull(records, "Malformed message json.", messageJson);
    // Only the first record is used. Any further records in the message are ignored.
    JsonNode jsonNode = records.get(0);
    // The message ID is written into the record itself so that treeToValue maps it onto the
    // notification.
    setMessageId(jsonNode, messageId);
    // Keys arrive URL-encoded. Decoding turns "a+b%2Fc" into "a b/c" before the key is stored
    // back.
    setKey(jsonNode, decode(getKey(jsonNode)));
    return mapper.treeToValue(jsonNode, S3EventNotification.class);
  }

  private void setMessageId(JsonNode jsonNode, String messageId) {
    ((ObjectNode) jsonNode).put("messageId", messageId);
  }

  private void setKey(JsonNode jsonNode, String key) throws Exception {
    // The cast assumes s3.object is a JSON object. If it is absent, path returns a missing node
    // and the cast throws.
    JsonNode s3 = jsonNode.path("s3");
    JsonNode object = s3.path("object");
    ((ObjectNode) object).put("key", key);
  }

  private String decode(String encodedPath) throws Exception {
    return URLDecoder.decode(encodedPath, "UTF-8");
  }

  private String getKey(JsonNode jsonNode) {
    JsonNode s3 = jsonNode.path("s3");
    JsonNode s3Object = s3.path("object");
    return s3Object.path("key").asText();
  }
}
