package com.elverel.model.healthservice;

/**
 * Describes a resource used as part of the Health Service internal state which is 
 * stored in a file.
 */
public interface IStoredResource extends IResource
{
  /** Stores the resource to the specified file. */
  void store(String filePath);

  /** Loads the resource from the specified file. */
  void load(String filePath);
}
