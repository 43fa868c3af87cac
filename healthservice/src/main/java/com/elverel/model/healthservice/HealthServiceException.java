package com.elverel.model.healthservice;

import com.elverel.healthcore.HealthException;

/**
 * An exception class used by the Health Service.
 */
public final class HealthServiceException
  extends HealthException
{  
  /**
   * Creates a Health Service exception.
   */
  public HealthServiceException()
  {
    // All four constructors only delegate to HealthException so each of its construction forms is
    // available here.
    super();
  }

  /**
   * Creates a Health Service exception using the specified message.
   * 
   * @param message The exception message.
   */
  public HealthServiceException(final String message)
  {
    super(message);
  }
  
  /**
   * Creates a Health Service exception using the specified inner exception.
   * 
   * @param cause The cause exception.
   */
  public HealthServiceException(final Throwable cause)
  {
    super(cause);
  }

  /**
   * Creates a Health Service exception using the specified message and inner exception.
   * 
   * @param message The exception message.
   * @param cause The cause exception.
   */
  public HealthServiceException(final String message, final Throwable cause)
  {
    // Keeps the cause chained so the root failure survives in logs and stack traces.
    super(message, cause);
  }
}
