/*
 * Dagger factory that builds a BasicMessengerImpl through its injected constructor, taking the
 * client, counter and context from three providers. Each get call makes a new messenger, with its
 * own scheduler and its own Router registered with gossip.
 */
package com.datastax.bdp.gcore.netmsg;

import com.datastax.bdp.gcore.context.Context;
import com.datastax.bdp.graph.impl.DseGraphCounter;
import com.datastax.bdp.node.transport.internode.InternodeClient;
import com.datastax.dse.byos.shade.javax.inject.Provider;

import dagger.internal.Factory;

public final class BasicMessengerImpl_Factory implements Factory<BasicMessengerImpl> {
  private final Provider<InternodeClient> clientProvider;

  private final Provider<DseGraphCounter> counterProvider;

  private final Provider<Context> contextProvider;

  public BasicMessengerImpl_Factory(
      Provider<InternodeClient> clientProvider,
      Provider<DseGraphCounter> counterProvider,
      Provider<Context> contextProvider) {
    // These null checks only run when assertions are enabled.
    assert clientProvider != null;
    this.clientProvider = clientProvider;
    assert counterProvider != null;
    this.counterProvider = counterProvider;
    assert contextProvider != null;
    this.contextProvider = contextProvider;
  }

  @Override
  public BasicMessengerImpl get() {
    return new BasicMessengerImpl(
        clientProvider.get(), counterProvider.get(), contextProvider.get());
  }

  /**
   * Static entry point that does the same as calling the constructor directly.
   */
  public static Factory<BasicMessengerImpl> create(
      Provider<InternodeClient> clientProvider,
      Provider<DseGraphCounter> counterProvider,
      Provider<Context> contextProvider) {
    return new BasicMessengerImpl_Factory(clientProvider, counterProvider, contextProvider);
  }
}
