/*
 * Lock failure raised by RedisDistributedLock with a key message and the cause; each constructor
 * only forwards to LockException.
 */
package com.valratix.fsframework.extend.lock.exception;

public class RedisTryLockException extends LockException {
  
  private static final long serialVersionUID = -5740691674643051630L;

  public RedisTryLockException() {
    super();
  }
  
  /**
   * @param message
   * @param cause
   */
  public RedisTryLockException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * @param message
   */
  public RedisTryLockException(String message) {
    super(message);
  }
  
  /**
   * @param msgFormat
   * @param args
   */
  public RedisTryLockException(String msgFormat, Object... args) {
    // Builds the message with String.format, so placeholders are %s style, not the {0} style used
    // by callers.
    super(String.format(msgFormat, args));
  }
  
  /**
   * @param cause
   */
  public RedisTryLockException(Throwable cause) {
    super(cause);
  }
}
