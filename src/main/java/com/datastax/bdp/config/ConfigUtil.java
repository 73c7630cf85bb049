package com.datastax.bdp.config;

import java.util.Arrays;

import org.apache.cassandra.exceptions.ConfigurationException;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the raw values of the settings file into typed values.
 */
public class ConfigUtil
{
    private static final Logger logger = LoggerFactory.getLogger(ConfigUtil.class);

    /**
     * Resolves one setting: an empty raw value gives the default, any other is converted and validated.
     * The Boolean of each pair tells whether the value is the default.
     */
    public static abstract class ParamResolver<T>
    {
        protected final String name;
        protected final T defaultValue;
        private Object rawParam;
        private boolean usedDuringInitialization;

        public ParamResolver(String name, T defaultValue)
        {
            this.name = name;
            this.defaultValue = defaultValue;
        }

        public ParamResolver<T> withRawParam(Object rawParam)
        {
            this.rawParam = rawParam;
            return this;
        }

        /**
         * Marks a setting that the start needs: a wrong value then stops the start instead of
         * falling back to the default.
         */
        public ParamResolver<T> usedDuringInitialization()
        {
            this.usedDuringInitialization = true;
            return this;
        }

        public T get()
        {
            return isNotEmpty(rawParam) ? validateOrGetDefault(convert(rawParam)).getLeft() : defaultValue;
        }

        protected boolean isNotEmpty(Object rawParam)
        {
            return rawParam != null && !rawParam.toString().trim().isEmpty();
        }

        protected Pair<T, Boolean> validateOrGetDefault(Pair<T, Boolean> value)
        {
            return value;
        }

        protected abstract Pair<T, Boolean> convert(Object rawParam);

        protected Pair<T, Boolean> fail(String message)
        {
            String error = name + ": " + message;
            if (usedDuringInitialization)
                throw new ConfigurationException(error);
            logger.error("{}; using the default value {}", error, defaultValue);
            return Pair.of(defaultValue, true);
        }
    }

    /**
     * Resolves the name of an enum constant, ignoring case.
     */
    public static class EnumParamResolver<E extends Enum<E>> extends ParamResolver<E>
    {
        private final Class<E> enumClass;

        public EnumParamResolver(String name, E defaultValue, Class<E> enumClass)
        {
            super(name, defaultValue);
            this.enumClass = enumClass;
        }

        @Override
        protected Pair<E, Boolean> convert(Object rawParam)
        {
            for (E value : enumClass.getEnumConstants())
            {
                if (value.name().equalsIgnoreCase(rawParam.toString().trim()))
                    return Pair.of(value, false);
            }
            return fail(String.format("Invalid value '%s', expected one of %s", rawParam, Arrays.toString(enumClass.getEnumConstants())));
        }
    }
}
