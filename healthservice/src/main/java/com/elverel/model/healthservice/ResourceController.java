package com.elverel.model.healthservice;

import com.elverel.model.healthservice.jmx.JMXResource;
import com.elverel.model.healthservice.jmx.JMXResourceService;
import com.elverel.model.healthservice.runner.HealthRunner;
import com.elverel.model.healthservice.runner.HealthRunnerInstance;
import com.elverel.model.healthservice.runner.HealthRunnerInstanceService;
import com.elverel.model.healthservice.runner.HealthRunnerService;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Serves the resources of an IResourceService over REST: GET the collection lists them, GET and
 * DELETE collection/name get and delete one, POST the collection creates one and PUT the
 * collection replaces one. A resource that fails validation answers 400 with the reason, a
 * missing one 404, an existing one on create 409, and what the service does not support 405.
 * 
 * @param <T> - The type of resource served.
 */
public abstract class ResourceController<T extends IResource>
{
  // **************************************************************************
  // THE SERVED COLLECTIONS
  // **************************************************************************

  /** Serves the JMX resources. */
  @RestController
  @RequestMapping("/jmx")
  public static final class JMXResourceController extends ResourceController<JMXResource>
  {
    @Autowired
    public JMXResourceController(final JMXResourceService resourceService)
    {
      // Injection by concrete type decides which service this collection serves.
      super(resourceService);
    }
  }

  /** Serves the Health Runners. */
  @RestController
  @RequestMapping("/healthrunners")
  public static final class HealthRunnerController extends ResourceController<HealthRunner>
  {
    @Autowired
    public HealthRunnerController(final HealthRunnerService resourceService)
    {
      super(resourceService);
    }

    /** The Health Runner Manager keeps the first registration under a name, so none is replaced. */
    @Override
    public ResponseEntity<String> update(final HealthRunner resource)
    {
      // Thrown, not returned, so this controller's exception handler turns it into 405 with this
      // message as the body.
      throw new UnsupportedOperationException(
        "A Health Runner cannot be replaced: it keeps its first registration until the Health "
          + "Service restarts.");
    }
  }

  /** Serves the Health Runner instances. */
  @RestController
  @RequestMapping("/healthrunnerinstances")
  public static final class HealthRunnerInstanceController
    extends ResourceController<HealthRunnerInstance>
  {
    @Autowired
    public HealthRunnerInstanceController(final HealthRunnerInstanceService resourceService)
    {
      super(resourceService);
    }
  }

  /** Serves the health status of the Health Service. */
  @RestController
  public static final class HealthStatusController
  {
    /**
     * Field injection, unlike the resource controllers, which take their service in the
     * constructor.
     */
    @Autowired
    private HealthStatusService m_healthStatusService;

    @GetMapping("/healthstatus")
    public boolean isHealthy()
    {
      // The boolean is written as the response body.
      return m_healthStatusService.isHealthy();
    }
  }

  // **************************************************************************
  // PUBLIC INTERFACE
  // **************************************************************************

  protected ResourceController(final IResourceService<T> resourceService)
  {
    m_resourceService = resourceService;
  }

  @GetMapping
  public Collection<T> list()
  {
    // The service's collection is returned as is and serialized as the response body.
    return m_resourceService.list();
  }

  @GetMapping("/{name}")
  public ResponseEntity<T> get(@PathVariable final String name)
  {
    if (!m_resourceService.has(name))
    {
      // An unknown name answers 404 with an empty body.
      return ResponseEntity.notFound().build();
    }
    return ResponseEntity.ok(m_resourceService.get(name));
  }

  @PostMapping
  public ResponseEntity<String> create(@RequestBody final T resource)
  {
    // Validation runs before the existence check, so an invalid resource answers 400 even when its
    // name is already taken.
    final ValidationResult validationResult = m_resourceService.validate(resource);
    if (!validationResult.isValid())
    {
      return ResponseEntity.badRequest().body(validationResult.getReason());
    }
    // The name is checked only after validation has passed.
    if (m_resourceService.has(resource.getName()))
    {
      return ResponseEntity.status(HttpStatus.CONFLICT).body(
        String.format("The resource: %s already exists.", resource.getName()));
    }
    m_resourceService.create(resource);
    // 201 with no body and no location header.
    return ResponseEntity.status(HttpStatus.CREATED).build();
  }

  @PutMapping
  public ResponseEntity<String> update(@RequestBody final T resource)
  {
    // Same order as create: 400 for an invalid resource comes before 404 for an unknown name.
    final ValidationResult validationResult = m_resourceService.validate(resource);
    if (!validationResult.isValid())
    {
      return ResponseEntity.badRequest().body(validationResult.getReason());
    }
    if (!m_resourceService.has(resource.getName()))
    {
      return ResponseEntity.notFound().build();
    }
    // Replacing is a delete followed by a create; if create throws, the old resource is already
    // gone.
    m_resourceService.delete(resource.getName());
    m_resourceService.create(resource);
    // 200 with an empty body.
    return ResponseEntity.ok().build();
  }

  @DeleteMapping("/{name}")
  public ResponseEntity<String> delete(@PathVariable final String name)
  {
    if (!m_resourceService.has(name))
    {
      return ResponseEntity.notFound().build();
    }
    m_resourceService.delete(name);
    // 204 with an empty body once the resource is deleted.
    return ResponseEntity.noContent().build();
  }

  @ExceptionHandler(UnsupportedOperationException.class)
  public ResponseEntity<String> handleUnsupportedOperation(final UnsupportedOperationException e)
  {
    // Any UnsupportedOperationException from this controller's handlers, including one thrown by
    // the resource service, answers 405 with its message as the body.
    return ResponseEntity.status(HttpStatus.METHOD_NOT_ALLOWED).body(e.getMessage());
  }

  // **************************************************************************
  // PRIVATE DATA MEMBERS 
  // **************************************************************************

  /** The service whose resources are served. */
  private final IResourceService<T> m_resourceService;
}
