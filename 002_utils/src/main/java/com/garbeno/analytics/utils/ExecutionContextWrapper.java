package com.garbeno.analytics.utils;

/** Execution context of the current thread, created on demand */
public class ExecutionContextWrapper {

    private static final ThreadLocal<ExecutionContextWrapper> m_current = new ThreadLocal<ExecutionContextWrapper>();

    private ExecutionContextWrapper() {
    }

    /** The context of the current thread; creates one when there is none */
    public static ExecutionContextWrapper get() {
        ExecutionContextWrapper ec = m_current.get();
        if (ec == null) {
            ec = new ExecutionContextWrapper();
            m_current.set(ec);
        }
        return ec;
    }

    /** The context of the current thread, or null when none was created */
    public static ExecutionContextWrapper getOnlyIfAlreadyCreated() {
        return m_current.get();
    }

    /** Detaches this context from the current thread */
    public void deactivate() {
        if (m_current.get() == this) {
            m_current.remove();
        }
    }

}
