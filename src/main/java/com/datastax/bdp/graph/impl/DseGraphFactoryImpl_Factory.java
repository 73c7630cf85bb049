/*
 * Dagger factory for DseGraphFactoryImpl: get takes the three constructor arguments from their
 * providers, builds the instance, then runs the members injector on it so the static factory field
 * is set before the instance is returned.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.com.google.inject.Injector;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.MembersInjector;
import dagger.internal.Factory;

public final class DseGraphFactoryImpl_Factory implements Factory<DseGraphFactoryImpl> {
  private final MembersInjector<DseGraphFactoryImpl> membersInjector;

  private final Provider<Injector> dseInjectorProvider;

  private final Provider<OverridesProvider> graphOverridesProvider;

  private final Provider<GraphSystemFactory> managementProvider;

  /**
   * Each argument is checked only by an assert, so a null passes silently when assertions are
   * disabled and fails later in get.
   */
  public DseGraphFactoryImpl_Factory(
      MembersInjector<DseGraphFactoryImpl> membersInjector,
      Provider<Injector> dseInjectorProvider,
      Provider<OverridesProvider> graphOverridesProvider,
      Provider<GraphSystemFactory> managementProvider) {
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert dseInjectorProvider != null;
    this.dseInjectorProvider = dseInjectorProvider;
    assert graphOverridesProvider != null;
    this.graphOverridesProvider = graphOverridesProvider;
    assert managementProvider != null;
    this.managementProvider = managementProvider;
  }

  @Override
  public DseGraphFactoryImpl get() {
    // Each get builds a new instance and pulls fresh values from all three providers.
    DseGraphFactoryImpl instance =
        new DseGraphFactoryImpl(
            dseInjectorProvider.get(), graphOverridesProvider.get(), managementProvider.get());
    // Member injection runs after construction, so the constructor cannot rely on the static
    // factory field.
    membersInjector.injectMembers(instance);
    return instance;
  }

  public static Factory<DseGraphFactoryImpl> create(
      MembersInjector<DseGraphFactoryImpl> membersInjector,
      Provider<Injector> dseInjectorProvider,
      Provider<OverridesProvider> graphOverridesProvider,
      Provider<GraphSystemFactory> managementProvider) {
    return new DseGraphFactoryImpl_Factory(
        membersInjector, dseInjectorProvider, graphOverridesProvider, managementProvider);
  }
}
