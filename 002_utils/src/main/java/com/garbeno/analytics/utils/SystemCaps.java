/*
 * Holds reuse levels for a document builder factory and a document builder, and turns a level into
 * a Holder that caches one object per process, per thread, or not at all. The defaults share the
 * factory across threads and never reuse the builder, and ConfigReader can override both. Also
 * reports whether the JVM's architecture name looks 64-bit, and the processor count.
 */
package com.garbeno.analytics.utils;

import java.util.Locale;

/**
 * 
 * Class provides information about the capabilities of underlying system
 * 
 * 
 */
public class SystemCaps {

    static public enum ReuseCaps {
        // object can not be reused
        NOREUSE,
        // object can be reued if used on the same thread
        SAMETHREAD,
        // object is thread safe
        CONCURRENT
    }

    public SystemCaps() {
        m_DocumentBuilderFactoryReuseCaps = ReuseCaps.CONCURRENT;
        m_DocumentBuilderReuseCaps = ReuseCaps.NOREUSE;
    }

    public ReuseCaps m_DocumentBuilderFactoryReuseCaps;
    public ReuseCaps m_DocumentBuilderReuseCaps;

    /**
     * A cache slot: get returns the stored object or null, and set stores one.
     */
    public abstract static class Holder<T> {

        public abstract T get();

        public abstract void set(T t);
    }

    /**
     * Never keeps anything, so get always returns null and the caller creates a new object each
     * time.
     */
    public static class NoHolder<T> extends Holder<T> {

        @Override
        public T get() {
            return null;
        }

        @Override
        public void set(T t) {
        }

    }

    static public class ThreadHolder<T> extends Holder<T> {

        /**
         * Each thread sees only the value it set itself, and null before it sets one.
         */
        ThreadLocal<T> m_ThreadedT = new ThreadLocal<T>();

        @Override
        public T get() {
            return m_ThreadedT.get();
        }

        @Override
        public void set(T t) {
            m_ThreadedT.set(t);
        }
    }

    static public class StaticHolder<T> extends Holder<T> {

        /**
         * A single value seen by every thread that uses this holder.
         */
        T m_t;

        @Override
        public T get() {
            return m_t;
        }

        @Override
        public void set(T t) {
            m_t = t;
        }

    }

    /**
     * Maps NOREUSE to NoHolder, SAMETHREAD to ThreadHolder and CONCURRENT to StaticHolder.
     */
    public static <T> Holder<T> makeHolder(ReuseCaps caps) {
        switch (caps) {
        case NOREUSE:
            return new NoHolder<T>();
        case SAMETHREAD:
            return new ThreadHolder<T>();
        case CONCURRENT:
            return new StaticHolder<T>();
        }
        return null;
    }

    public static class ConfigReader extends AbstractConfigReader {
        public static SystemCaps readConfig(AbstractConfig config) throws AbstractConfigException {
            return new ConfigReader()._readConfig(config);
        }

        private SystemCaps _readConfig(AbstractConfig config) throws AbstractConfigException {
            SystemCaps ret = new SystemCaps();

            if (config == null) {
                return ret;
            }

            // The configured string must equal a constant name exactly, case included, such as
            // "SAMETHREAD"; any other text makes Enum.valueOf throw IllegalArgumentException.
            String strReuseCaps = getStringParam(config, "oracle.bi.presentation.systemcaps.DocumentBuilderFactoryReuse",
                    ret.m_DocumentBuilderFactoryReuseCaps.toString(), false);
            ret.m_DocumentBuilderFactoryReuseCaps = Enum.valueOf(ReuseCaps.class, strReuseCaps);

            strReuseCaps = getStringParam(config, "oracle.bi.presentation.systemcaps.DocumentBuilderReuse", ret.m_DocumentBuilderReuseCaps
                    .toString(), false);
            ret.m_DocumentBuilderReuseCaps = Enum.valueOf(ReuseCaps.class, strReuseCaps);

            return ret;
        }

    }

    static public boolean is64bit() {
        String arch = System.getProperty("os.arch");
        // Uppercasing in the English locale lets "amd64" match "AMD64" whatever the default locale
        // is; a missing property becomes "" and yields false.
        arch = (arch != null) ? arch.trim().toUpperCase(Locale.ENGLISH) : "";
        // Checks the architecture names of known 64-bit platforms.
        return arch.startsWith("X86_64") || arch.startsWith("AMD64")
                || arch.startsWith("X64")
                || arch.contains("PPC64")
                || arch.contains("SPARCV9")
                || arch.contains("IA64W");

    }

    static public int numProcessors() {
        Runtime rt = Runtime.getRuntime();
        // Queried from the runtime on every call, with no caching.
        return rt.availableProcessors();
    }

}
