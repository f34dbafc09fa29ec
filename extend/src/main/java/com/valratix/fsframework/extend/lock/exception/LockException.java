/*
 * An unchecked exception for lock failures. It offers the four usual RuntimeException constructor
 * forms, so callers need not declare it.
 */
package com.valratix.fsframework.extend.lock.exception;

/**
 * 分布式锁异常
 */
public class LockException extends RuntimeException {

  private static final long serialVersionUID = 4301947712530519213L;

  public LockException() {
    super();
  }

  public LockException(String message, Throwable cause) {
    super(message, cause);
  }

  public LockException(String message) {
    super(message);
  }

  public LockException(Throwable cause) {
    super(cause);
  }
}
