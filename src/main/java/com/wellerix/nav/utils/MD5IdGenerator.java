package com.wellerix.nav.utils;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5IdGenerator {

  /**
   * Hex MD5 of the values, each followed by a zero byte so that ("ab", "c") and ("a", "bc")
   * differ.
   */
  public static String generateIdentity(String... values) {
    try {
      MessageDigest md5 = MessageDigest.getInstance("MD5");
      for (String value : values) {
        md5.update(String.valueOf(value).getBytes(Charsets.UTF_8));
        md5.update((byte) 0);
      }
      return BaseEncoding.base16().lowerCase().encode(md5.digest());
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
