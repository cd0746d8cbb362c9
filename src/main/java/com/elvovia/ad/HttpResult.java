/*
 * Holds the outcome of one HTTP request: the URL, a success flag, the status code, the content
 * type and a body kept either as bytes or as a string. The URL-only constructor marks a failure,
 * and every other constructor marks success. The getters convert the body between the two forms as
 * UTF-8 when it was stored in the other form.
 */
package com.elvovia.ad;

import java.io.UnsupportedEncodingException;

/**
 * represents response content.
 * might be a String or byte array.
 */
class HttpResult {
  private String url;
  private boolean success;
  private int httpStatus;
  private String contentType;
  private String contentAsString;
  private byte[] contentAsBytes;

  /**
   * Every success constructor goes through here, so success is true whatever the status code;
   * callers must check getHttpStatus themselves.
   */
  private HttpResult(String url, int httpStatus, String contentType,
      byte[] contentAsBytes, String contentAsString) {
    super();
    this.url = url;
    this.success = true;
    this.httpStatus = httpStatus;
    this.contentType = contentType;
    this.contentAsString = contentAsString;
    this.contentAsBytes = contentAsBytes;
  }

  HttpResult(String url, int httpStatus, String contentType, byte[] contentAsBytes) {
    this(url, httpStatus, contentType, contentAsBytes, null);
  }

  HttpResult(String url, int httpStatus, String contentType, String contentAsString) {
    this(url, httpStatus, contentType, null, contentAsString);
  }

  HttpResult(String url, int httpStatus) {
    this(url, httpStatus, null, null, null);
  }

  /**
   * Failure form: the status stays 0, and the content type and body stay null.
   */
  HttpResult(String url) {
    this.url = url;
    this.success = false;
  }

  /** getter */
  public String getUrl() {
    return url;
  }

  /** getter */
  public boolean isSuccess() {
    return success;
  }

  public int getHttpStatus() {
    return httpStatus;
  }

  /** getter */
  public String getContentType() {
    return contentType;
  }

  /** getter */
  public String getContentAsString() {
    // Returns the stored string, else decodes the bytes as UTF-8, else null. The result is not
    // stored, so each call decodes again.
    if (contentAsString != null) return contentAsString;
    if (contentAsBytes == null) return null;
    try {
      return new String(contentAsBytes, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }

  /** getter */
  public byte[] getContentAsByteArray() {
    // Mirror of getContentAsString: returns the stored bytes, else encodes the string as UTF-8,
    // producing a new array on each call.
    if (contentAsBytes != null) return contentAsBytes;
    if (contentAsString == null) return null;
    try {
      return contentAsString.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      return null;
    }
  }
}
