/*
 * Carries either a value of type T on success or an error code on failure. valueOf and errorOf
 * build the two forms and leave the other field null.
 */
package com.elvovia.ad;

class IOResult<T> {
  
  private boolean success;
  private T value;
  private FiveAdListener.ErrorCode errorCode;
  
  /**
   * The public constructor accepts any mix of flag, code and value; only the two factories keep
   * them consistent.
   */
  public IOResult(boolean success, FiveAdListener.ErrorCode errorCode, T value) {
    this.success = success;
    this.errorCode = errorCode;
    this.value = value;
  }
  
  public static <T> IOResult<T> valueOf(T value) {
    return new IOResult<T>(true, null, value);
  }
  
  public static <T> IOResult<T> errorOf(FiveAdListener.ErrorCode errorCode) {
    return new IOResult<T>(false, errorCode, null);
  }
  
  public boolean isSuccess() {
    return success;

  }
  
  public FiveAdListener.ErrorCode getErrorCode() {
    return errorCode;
  }
  
  public T getValue() {
    return value;
  }
}
