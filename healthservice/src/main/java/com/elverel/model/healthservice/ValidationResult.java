package com.elverel.model.healthservice;

/**
 * Holds the result of a resource validation.
 */
public final class ValidationResult
{
  // **************************************************************************
  // PUBLIC INTERFACE
  // **************************************************************************
  
  /** 
   * Creates a validation result indicating operation success.
   * 
   * @return The created validation result.
   */
  public static ValidationResult createSuccessResult()
  {
    // A successful result has a null reason.
    final ValidationResult validationResult = new ValidationResult(true);
    return validationResult;
  }

  /**
   * Creates a validation result indicating operation failure.
   * 
   * @param reason The user readable message describing the reason for the failure.
   * @return The created validation result.
   */
  public static ValidationResult createFailureResult(final String reason)
  {
    // The reason is stored as given, including null.
    final ValidationResult validationResult = new ValidationResult(false, reason);
    return validationResult;
  }

  /** Gets whether the validation process succeeded. */
  public boolean isValid()
  {
    return m_valid;
  }

  /** Gets description of the validation result. */
  public String getReason()
  {
    return m_reason;
  }
  
  //**************************************************************************
  // PRIVATE METHODS 
  //**************************************************************************

  private ValidationResult(final boolean valid)
  {
    m_valid = valid;
  }
  
  private ValidationResult(final boolean valid, final String reason)
  {
    m_valid = valid;
    m_reason = reason;
  }

  //**************************************************************************
  // PRIVATE DATA MEMBERS 
  //**************************************************************************

  /** Indicates the status of the validation process. */
  private final boolean m_valid;
  
  /** Indicates the reason for the validation failure. */
  private String m_reason;
}
