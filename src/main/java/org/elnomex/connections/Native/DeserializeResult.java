/*
 * Carries what a deserialize step produced: an object, a success flag and optional call
 * information. The public constructors all funnel into the private one, and only the two-argument
 * boolean form can report failure.
 */
package org.elnomex.connections.Native;

/** Return type of all deserialize*() functions. */
public class DeserializeResult
{
    /**
     * Success with an object and no call information.
     */
    public DeserializeResult(Object object)
    {
        this(object, true, null);
    }

    /**
     * No object; the outcome is given explicitly, together with call information.
     */
    public DeserializeResult(boolean result, Object objectInfo)
    {
        this(null, result, objectInfo);
    }

    public DeserializeResult(Object object, Object objectInfo)
    {
        this(object, true, objectInfo);
    }

    private DeserializeResult(Object object, boolean result, Object objectInfo)
    {
        _result = result;
        _object = object;
        _objectInfo = objectInfo;
    }

    public final boolean getResult()
    {
        return _result;
    }

    public final Object getObject()
    {
        return _object;
    }

    public final Object getObjectInfo()
    {
        return _objectInfo;
    }

    final boolean _result;
    final Object _object;
    final Object _objectInfo;
};
