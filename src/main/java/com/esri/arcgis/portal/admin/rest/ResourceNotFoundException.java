/*
 * Unchecked exception for a resource that cannot be found. The no-argument constructor uses
 * DEFAULT_MESSAGE, which is decoded once during class initialisation. The other constructors pass
 * their arguments straight to RuntimeException.
 */
package com.esri.arcgis.portal.admin.rest;

public class ResourceNotFoundException extends RuntimeException {

  /**
   * Set before any constructor can run, so the no-argument form always has this value ready.
   */
  private static final String DEFAULT_MESSAGE = decrypt("");

  // XOR-decodes a string with a repeating five-value key
  private static String decrypt(String data) {
    // Same position-mod-5 XOR walk as in AdminBaseResource, but with its own five key values.
    char[] ca = data.toCharArray();
    for (int i = 0, n = ca.length; i < n; i++) {
      switch (i % 5) {
        case 0:
          ca[i] ^= 0x7a;
          break;
        case 1:
          ca[i] ^= 0x3a;
          break;
        case 2:
          ca[i] ^= 0x41;
          break;
        case 3:
          ca[i] ^= 0x4e;
          break;
        default:
          ca[i] ^= 0x6;
      }
    }
    return new String(ca).intern();
  }

  public ResourceNotFoundException() {
    super(DEFAULT_MESSAGE);
  }

  public ResourceNotFoundException(String message) {
    super(message);
  }

  public ResourceNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }

  public ResourceNotFoundException(Throwable cause) {
    super(cause);
  }

  public ResourceNotFoundException(
    String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
    super(message, cause, enableSuppression, writableStackTrace);
  }

}
