/*
 * Checked exception used when configuration values cannot be read, are missing or are invalid.
 */
package com.garbeno.analytics.utils;

public class AbstractConfigException extends Exception
{
    public AbstractConfigException()
    { super(); }
    public AbstractConfigException(String strDetails)
    { super(strDetails); }
    public AbstractConfigException(Throwable t)
    { super(t); }
}
