/*
 * Lock failure type whose five constructors mirror RedisTryLockException's, each forwarding to
 * LockException.
 */
package com.valratix.fsframework.extend.lock.exception;

public class ZookeeperLockException extends LockException {
  
  private static final long serialVersionUID = -7784521238814676157L;
  
  public ZookeeperLockException() {
    super();
  }
  
  /**
   * @param message
   * @param cause
   */
  public ZookeeperLockException(String message, Throwable cause) {
    super(message, cause);
  }
  
  /**
   * @param message
   */
  public ZookeeperLockException(String message) {
    super(message);
  }
  
  /**
   * @param msgFormat
   * @param args
   */
  public ZookeeperLockException(String msgFormat, Object... args) {
    // Formats with String.format, so use %s placeholders; a lone Throwable argument selects the
    // message-and-cause constructor instead.
    super(String.format(msgFormat, args));
  }
  
  /**
   * @param cause
   */
  public ZookeeperLockException(Throwable cause) {
    super(cause);
  }
}
