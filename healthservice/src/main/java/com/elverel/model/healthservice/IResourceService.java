package com.elverel.model.healthservice;

import java.util.Collection;

/**
 * Defines the interface for services exposing resources. A resource is taken to be 
 * any piece of state which is necessary for the Health Service to function.
 * 
 * @param <T> - The type of resource exposed by this resource service.
 */
public interface IResourceService<T  extends IResource>
{
  // **************************************************************************
  // PUBLIC INTERFACE
  // **************************************************************************
    
  /** 
   * Creates a resource in the Health Service. 
   * 
   * @param resource - The resource configuration information.  
   */
  void create(T resource);
  
  /** 
   * Deletes the information related to the specified resource from the Health Service. 
   * 
   * @param name - The name of the resource to delete. 
   */
  void delete(String name);
  
  /** 
   * Gets the specified resource.
   * 
   * @param name - The name of the resource.
   * @return - The specified resource.
   */
  T get(String name);
  
  /**
   * Gets a list of all known resources. 
   * 
   * @return - The list of resources.
   */
  Collection<T> list();
  
  /** 
   * Returns true if the specified resource exists. 
   * 
   * @param name - The name of the resource.
   * @return - <c>true</c> if the resource exists, <c>false</c> otherwise.
   */
  boolean has(String name);
  
  /** 
   * Validates the specified resource.
   * 
   * @param resource - The specified resource.
   * @return - The result of the validation.
   */
  ValidationResult validate(T resource);
}
