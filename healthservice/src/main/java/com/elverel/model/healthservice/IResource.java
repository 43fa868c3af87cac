package com.elverel.model.healthservice;

/**
 * Describes a resource used as part of the Health Service internal state.
 */
public interface IResource
{
  // **************************************************************************
  // PUBLIC INTERFACE
  // **************************************************************************
    
  /** 
   * Returns the resource name.
   * 
   * @return An identifier for the resource.
   */
  String getName();
}
