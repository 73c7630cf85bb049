package com.datastax.bdp.gcore.context;

import com.datastax.bdp.gcore.config.definition.ConfigOption;
import com.datastax.bdp.gcore.events.EventObserverManager;
import com.datastax.bdp.gcore.events.EventTimer;
import com.datastax.bdp.gcore.events.StateType;
import com.datastax.bdp.gcore.time.TimeProvider;
import com.datastax.dse.byos.shade.com.google.common.base.Preconditions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Where code finds its settings, clock and event sinks. Contexts are layered (system, graph,
 * transaction): an option set on a context wins, else its parent answers, else the option's default.
 */
public abstract class Context
{
    private final Context parent;
    private final Map<String, ?> settings;
    private final TimeProvider timeProvider;
    private final EventObserverManager observers;
    protected final ConcurrentMap<List<Object>, Supplier<?>> states = new ConcurrentHashMap<>();

    /**
     * @param settings the values set on this context, by option name
     */
    protected Context(Context parent, Map<String, ?> settings, TimeProvider timeProvider, EventObserverManager observers)
    {
        this.parent = parent;
        this.settings = settings;
        this.timeProvider = timeProvider;
        this.observers = observers;
    }

    protected static Map<String, Object> byName(Map<ConfigOption<?>, ?> options)
    {
        Map<String, Object> settings = new HashMap<>();
        options.forEach((option, value) -> settings.put(option.getName(), value));
        return settings;
    }

    public <T> T get(ConfigOption<T> option)
    {
        if (settings.containsKey(option.getName()))
            return option.convert(settings.get(option.getName()));
        return parent != null ? parent.get(option) : option.getDefaultValue();
    }

    /**
     * False when no layer sets the option and it has no default.
     */
    public boolean has(ConfigOption<?> option)
    {
        return get(option) != null;
    }

    public TimeProvider getTimeProvider()
    {
        return timeProvider;
    }

    public ClassContext bind(Class<?> clazz)
    {
        return new ClassContext(this, clazz);
    }

    public <T, A> void register(StateType<T, A> type, Supplier<T> supplier)
    {
        register(type, supplier, null);
    }

    /**
     * Makes a state (a value, or an action on an object) known under this context.
     *
     * @throws IllegalArgumentException when the type is already registered with these attributes
     */
    public <T, A> void register(StateType<T, A> type, Supplier<T> supplier, A attributes)
    {
        Preconditions.checkArgument(states.putIfAbsent(Arrays.asList(type, attributes), supplier) == null,
                                    "%s (%s) is already registered", type, attributes);
    }

    /**
     * Starts timing an event; its observers hear of it when the timer stops.
     */
    public <A> EventTimer<A> start(StateType<?, A> type, A attributes)
    {
        long started = System.nanoTime();
        return new EventTimer<A>()
        {
            public void stop()
            {
                observers.onEvent(type, attributes, System.nanoTime() - started);
            }

            public A getAttributes()
            {
                return attributes;
            }
        };
    }

    /**
     * Reports an error (the throwable may be null) to the observers; it does not throw.
     */
    public <A> void exception(StateType<?, A> type, A attributes, Throwable error)
    {
        observers.onException(type, attributes, error);
    }

    protected Context getParent()
    {
        return parent;
    }

    protected EventObserverManager getObservers()
    {
        return observers;
    }
}
