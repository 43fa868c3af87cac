/*
 * Keeps each resource of type T as its own file inside a per-type subdirectory of the Health
 * Service directory, and rebuilds resources by creating a fresh instance of the resource class and
 * letting it load itself from that file. The constructor works out both directories and creates
 * them before any other call touches the disk. The create, delete, get, list and has methods are
 * synchronized on the storage object, so file access through one instance is serialized. Each of
 * them maps a name to a file path through getResourceFilePath, while the file contents are written
 * and read only by the resource's own store and load methods.
 */
package com.elverel.model.healthservice;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines a file based storage of resources exposed 
 * by an IResourceService class.
 * 
 * @param <T> - The type of resource to store.
 */
public abstract class ResourceStorage<T extends IStoredResource>
{
  //**************************************************************************
  // PUBLIC INTERFACE
  //**************************************************************************
    
  public ResourceStorage(final String resourceDirectoryName, final Class<T> resourceClass)
  {
    m_storageDirectory = HealthServiceConfigurationManager.healthServiceDirectory();
    m_resourceDirectory = calculateResourceDirectory(m_storageDirectory, resourceDirectoryName);  
    m_resourceClass = resourceClass;
    
    // The storage directory is created before the nested resource directory because mkdir makes
    // one level only, so reversing these calls would fail when neither directory exists yet.
    createDirectoryIfDoesNotExist(m_storageDirectory);
    createDirectoryIfDoesNotExist(m_resourceDirectory);
  }  
  
  public synchronized void create(final T resource)
  {
    final String filePath = getResourceFilePath(resource.getName());
    resource.store(filePath);
  } 
  
  public synchronized void delete(final String name)
  {
    final String filePath = getResourceFilePath(name);
    final File file = new File(filePath);
    // The boolean returned by File.delete is not checked, so deleting a name that has no file does
    // nothing and raises no error.
    file.delete();
  }
  
  public synchronized T get(final String name)
  {
    final String filePath = getResourceFilePath(name);
    // Existence is not checked here, so callers can use has first when the name may be unknown.
    final T resource = loadResource(filePath);
    return resource;
  }
  
  public synchronized Collection<T> list()
  {
    final Collection<T> resources = new ArrayList<T>();
    final File resourceDirectory = new File(m_resourceDirectory);
    final FileFilter fileFilter = new FileFilter()
    {
      @Override
      public boolean accept(final File file)
      {
        // With the extension "health_resource", a regular file named "alpha.health_resource" is
        // accepted, while directories and files with other endings are skipped.
        final String fileExtension = String.format(".%s", RESOURCE_FILE_EXTENSION);
        return file.isFile() && file.getName().endsWith(fileExtension);
      }
    };
    for (final File resourceFile : resourceDirectory.listFiles(fileFilter))
    {
      // Every call loads new instances from disk, and the result follows the order of listFiles,
      // which is not guaranteed.
      final T resource = loadResource(resourceFile.getAbsolutePath());
      resources.add(resource);
    }
    return resources;
  }
  
  public synchronized boolean has(final String name)
  {
    final String filePath = getResourceFilePath(name);
    final File file = new File(filePath);
    return file.exists();
  }
  
  public String getStorageDirectory()
  {
    return m_storageDirectory;
  }
  
  public String getResourceDirectory()
  {
    return m_resourceDirectory;
  }
  
  //**************************************************************************
  // PROTECTED METHODS
  //**************************************************************************
  
  protected void createDirectoryIfDoesNotExist(final String path)
  {
    final File directory = new File(path);
    if (directory.exists())
    {
      return;
    }
    
    if (!directory.mkdir())
    {
      String errorMessage = String.format(
        "The Health Service failed to create directory: %s", path);
      m_logger.error(errorMessage);
      throw new HealthServiceException(errorMessage);
    }
  }

  //**************************************************************************
  // PRIVATE METHODS
  //**************************************************************************
    
  private T loadResource(final String filePath)
  {
    T resource = null;
    try
    {
      // Needs an accessible no-argument constructor on the resource class; when one is missing,
      // the exceptions below are raised.
      resource = m_resourceClass.newInstance();
    }
    catch (InstantiationException e)
    {
      // handleExceptionInLoadResource always throws, so resource is never null when load runs
      // below.
      handleExceptionInLoadResource(e, filePath);
    }
    catch (IllegalAccessException e)
    {
      handleExceptionInLoadResource(e, filePath);
    }
    
    resource.load(filePath);
    return resource;
  }

  /**
   * For the name "alpha" this builds "<resourceDirectory>/alpha.health_resource". The name is
   * appended as given, without escaping.
   */
  private String getResourceFilePath(final String name)
  {
    final StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append(m_resourceDirectory);
    pathBuilder.append('/');
    pathBuilder.append(name);
    pathBuilder.append(".");
    pathBuilder.append(RESOURCE_FILE_EXTENSION);
    return pathBuilder.toString();
  }
  
  /**
   * For the storage directory "D" and the name "runners", this joins them as "D/runners".
   */
  private static String calculateResourceDirectory(
    final String storageDirectory, 
    final String resourceDirectoryName)
  {
    final StringBuilder pathBuilder = new StringBuilder();
    pathBuilder.append(storageDirectory);
    pathBuilder.append('/');
    pathBuilder.append(resourceDirectoryName);
    return pathBuilder.toString();
  }
  
  private void handleExceptionInLoadResource(final Exception e, final String filePath)
  {
    // Includes the root cause message from ExceptionUtils, and the original exception is kept as
    // the cause of the thrown HealthServiceException.
    final String errorMessage = String.format(
      "Failed to load the resource class: %s from file: %s due to the following error: %s",
      m_resourceClass.getCanonicalName(),
      filePath,
      ExceptionUtils.getRootCauseMessage(e));
    m_logger.error(errorMessage);
    throw new HealthServiceException(errorMessage, e);    
  }
  
  //**************************************************************************
  // PRIVATE DATA MEMBERS 
  //**************************************************************************

  /** The file extension common for all resource files. */
  private static final String RESOURCE_FILE_EXTENSION = "health_resource";
  
  /** The directory which stores the health service related configuration files. */
  private final String m_storageDirectory;
  
  /** The path to the directory which stores the application resources. */
  private final String m_resourceDirectory;

  /** The class of application resources. */
  private final Class<T> m_resourceClass;
  
  /** The logger. */
  private final Log m_logger = LogFactory.getLog(this.getClass());
}
