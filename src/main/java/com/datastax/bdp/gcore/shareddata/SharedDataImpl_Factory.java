/*
 * Dagger-style factory that builds a new SharedDataImpl on each get(). It resolves its providers,
 * calls the constructor, and then runs member injection on the result. The Context provider is
 * passed to the constructor itself, unresolved, so the instance decides when to ask it for a
 * Context. One String provider is called twice and supplies both of the last two constructor
 * arguments, so those two get equal values only if the provider returns the same string on both
 * calls.
 */
package com.datastax.bdp.gcore.shareddata;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.gcore.datastore.DataStore;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.dse.byos.shade.javax.inject.Provider;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Factory;

import java.util.concurrent.ScheduledExecutorService;

public final class SharedDataImpl_Factory implements Factory<SharedDataImpl> {
  private final MembersInjector<SharedDataImpl> membersInjector;
  private final Provider<Context> contextProvider;
  private final Provider<ObjectMapper> objectMapperProvider;
  private final Provider<TimeProvider> timeProvider;
  private final Provider<DataStore> dataStoreProvider;
  private final Provider<ScheduledExecutorService> schedulerProvider;
  private final Provider<Boolean> systemProvider;
  private final Provider<String> dataspaceAndKeyspaceProvider;

  public SharedDataImpl_Factory(
      MembersInjector<SharedDataImpl> membersInjector,
      Provider<Context> contextProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<TimeProvider> timeProvider,
      Provider<DataStore> dataStoreProvider,
      Provider<ScheduledExecutorService> schedulerProvider,
      Provider<Boolean> systemProvider,
      Provider<String> dataspaceAndKeyspaceProvider) {
    // These asserts run only when assertions are enabled. Without them a null provider is accepted
    // and fails with a NullPointerException at the first get().
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
    assert objectMapperProvider != null;
    this.objectMapperProvider = objectMapperProvider;
    assert timeProvider != null;
    this.timeProvider = timeProvider;
    assert dataStoreProvider != null;
    this.dataStoreProvider = dataStoreProvider;
    assert schedulerProvider != null;
    this.schedulerProvider = schedulerProvider;
    assert systemProvider != null;
    this.systemProvider = systemProvider;
    assert dataspaceAndKeyspaceProvider != null;
    this.dataspaceAndKeyspaceProvider = dataspaceAndKeyspaceProvider;
  }

  @Override
  public SharedDataImpl get() {
    // Constructor arguments are resolved first and member injection runs afterwards, so injected
    // fields are still unset while the constructor runs. The system flag is unboxed with
    // booleanValue, so a null Boolean from its provider throws NullPointerException.
    SharedDataImpl instance =
        new SharedDataImpl(
            contextProvider,
            objectMapperProvider.get(),
            timeProvider.get(),
            dataStoreProvider.get(),
            schedulerProvider.get(),
            systemProvider.get().booleanValue(),
            dataspaceAndKeyspaceProvider.get(),
            dataspaceAndKeyspaceProvider.get());
    // Applies field and method injection to the finished instance before it is handed out.
    membersInjector.injectMembers(instance);
    return instance;
  }

  /**
   * Static entry point that only wraps the constructor, with the same non-null requirements.
   */
  public static Factory<SharedDataImpl> create(
      MembersInjector<SharedDataImpl> membersInjector,
      Provider<Context> contextProvider,
      Provider<ObjectMapper> objectMapperProvider,
      Provider<TimeProvider> timeProvider,
      Provider<DataStore> dataStoreProvider,
      Provider<ScheduledExecutorService> schedulerProvider,
      Provider<Boolean> systemProvider,
      Provider<String> dataspaceAndKeyspaceProvider) {
    return new SharedDataImpl_Factory(
        membersInjector,
        contextProvider,
        objectMapperProvider,
        timeProvider,
        dataStoreProvider,
        schedulerProvider,
        systemProvider,
        dataspaceAndKeyspaceProvider);
  }
}
