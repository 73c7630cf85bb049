/*
 * Member injector for DseGraphFactoryImpl: it fills the static factory field from a provider.
 * Because that field is static, each injection replaces the value for every instance and for the
 * static getFactory and open helpers.
 */
package com.datastax.bdp.graph.impl;

import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.MembersInjector;

public final class DseGraphFactoryImpl_MembersInjector
    implements MembersInjector<DseGraphFactoryImpl> {
  private final Provider<DseGraphFactoryImpl> factoryProvider;

  public DseGraphFactoryImpl_MembersInjector(Provider<DseGraphFactoryImpl> factoryProvider) {
    assert factoryProvider != null;
    this.factoryProvider = factoryProvider;
  }

  @Override
  public void injectMembers(DseGraphFactoryImpl instance) {
    // Null instances are rejected explicitly, even though the assignment below writes a static
    // field.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.factory = factoryProvider.get();
  }

  public static MembersInjector<DseGraphFactoryImpl> create(
      Provider<DseGraphFactoryImpl> factoryProvider) {
    return new DseGraphFactoryImpl_MembersInjector(factoryProvider);
  }
}
