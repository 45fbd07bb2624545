package org.elnomex.connections.Native;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.CopyOnWriteArrayList;

import org.elnomex.internalutils.Debug;
import org.elnomex.internalutils.LinkedListEx;
import org.elnomex.internalutils.LinkedListItem;
import org.elnomex.internalutils.ThrowHelper;
import org.elnomex.internalutils.TypeCode;
import org.elnomex.internalutils.Utils;
import org.elnomex.serialization.ElnoMexReader;
import org.elnomex.serialization.ElnoMexSmartStream;
import org.elnomex.serialization.ElnoMexWriter;
import org.elnomex.tools.ElnoMexGuid;

/**
 The static as well as internal part of the native YA-RPC serializer.
 */
public class ElnoMexNativeSerializer
{
   /**
    * All changes to this list are made while holding its own monitor.
    */
   static final LinkedListEx<IElnoMexNativeSerializationSurrogate> _surrogates = new LinkedListEx<>();
   /**
    * Volatile so serializing and deserializing can skip surrogates without locking when none are
    * registered.
    */
   static volatile int _surrogatesCount;
   /**
    * Every write of the count and the two cached snapshots happens inside this monitor, nested in
    * the list's monitor.
    */
   static final Object _lock = new Object();
   /**
    * Snapshot rebuilt lazily; null means it must be rebuilt from the list.
    */
   static IElnoMexNativeSerializationSurrogate[] _surrogatesAsArray = null;
   static CopyOnWriteArrayList<IElnoMexNativeSerializationSurrogate> _surrogatesAsReadOnly = null;


   /**
    Adds a serialization surrogate to the list of registered surrogates.
    @param surrogate           The surrogate to be added (can't be null).
    @param insertBefore        When not null, the surrogate will be added to the list before this one, otherwise it will be added at the end of the list.
    @return                    True if successfully added, false if already there.
    @throws IllegalArgumentException     Thrown in case of any problems with parameters.
    */
   public static boolean registerSerializationSurrogate(IElnoMexNativeSerializationSurrogate surrogate, IElnoMexNativeSerializationSurrogate insertBefore)
   {
      if (surrogate == null)
         throw new IllegalArgumentException("surrogate");

      // The duplicate check and the insertion run under one monitor, so two threads cannot add the
      // same surrogate twice.
      synchronized (_surrogates)
      {
         if (_surrogates.contains(surrogate))
            return false;

         if (insertBefore != null)
         {
            LinkedListItem<IElnoMexNativeSerializationSurrogate> beforeItem = _surrogates.find(insertBefore);
            // The throw happens before any insertion, so the list is unchanged when the reference
            // surrogate is missing.
            if (beforeItem == null)
               throw new IllegalArgumentException("insertBefore: The referenced serialization surrogate was not found (" + insertBefore.toString() + ").");

            _surrogates.insertBefore(surrogate, beforeItem);
         }
         else
         {
            _surrogates.addItem(surrogate);
         }

         // Dropping the snapshots makes the next reader rebuild them from the changed list; the
         // count feeds the lock-free check in serializeInternal.
         synchronized (_lock)
         {
            _surrogatesCount = _surrogates.getCount();
            _surrogatesAsArray = null;
            _surrogatesAsReadOnly = null;
         }

         return true;
      }
   }


   /**
    Removes the serialization surrogate from the list of registered surrogates
    @param surrogate           The surrogate to be removed (can't be null).
    @return                    True if successfully removed, false if the surrogate was not there.
    @throws IllegalArgumentException    Thrown in case of problems with parameter values.
    */
   public static boolean unregisterSerializationSurrogate(IElnoMexNativeSerializationSurrogate surrogate)
   {
      if (surrogate == null)
         throw new IllegalArgumentException("surrogate");

      synchronized (_surrogates)
      {
         boolean wasThere = _surrogates.removeItem(surrogate);

         // The snapshots are kept when nothing was removed.
         if (wasThere)
         {
            synchronized (_lock)
            {
               _surrogatesCount = _surrogates.getCount();
               _surrogatesAsArray = null;
               _surrogatesAsReadOnly = null;
            }
         }

         return wasThere;
      }
   }


   /**
    Returns the read-only collection of currently registered serialization surrogates.
    @return    The read-only collection of the registered serialization surrogates.
    */
   public static Collection<IElnoMexNativeSerializationSurrogate> getSurrogates()
   {
      // The field is read once into a local, so a concurrent reset to null between the test and
      // the return cannot return null.
      CopyOnWriteArrayList<IElnoMexNativeSerializationSurrogate> serializersAsReadOnly = _surrogatesAsReadOnly;

      if (serializersAsReadOnly != null)
         return serializersAsReadOnly;

      synchronized (_surrogates)
      {
         // Checked again under the monitor, since another thread may have built it meanwhile.
         if (_surrogatesAsReadOnly == null)
         {
            // Reuses the cached array when present, so both snapshots show the same list state.
            if (_surrogatesAsArray == null)
            {
               IElnoMexNativeSerializationSurrogate[] serializersAsArray = new IElnoMexNativeSerializationSurrogate[_surrogates.getCount()];
               _surrogates.copyTo(serializersAsArray, 0);

               synchronized (_lock)
               {
                  _surrogatesAsArray = serializersAsArray;
               }
            }

            // Built from the array, so it keeps the order of registration and of insertBefore.
            serializersAsReadOnly = new CopyOnWriteArrayList<>(_surrogatesAsArray);

            synchronized (_lock)
            {
               _surrogatesAsReadOnly = serializersAsReadOnly;
            }
         }

         return _surrogatesAsReadOnly;
      }
   }


   /**
    Returns the array of currently registered serialization surrogates.
    @return  The array of currently registered serialization surrogates.
    */
   static IElnoMexNativeSerializationSurrogate[] getSurrogatesArray()
   {
      // Same single read as in getSurrogates, for the lock-free path.
      IElnoMexNativeSerializationSurrogate[] serializersAsArray = _surrogatesAsArray;

      if (serializersAsArray != null)
         return serializersAsArray;

      synchronized (_surrogates)
      {
         if (_surrogatesAsArray == null)
         {
            // Zero-length when no surrogates are registered.
            serializersAsArray = new IElnoMexNativeSerializationSurrogate[_surrogates.getCount()];
            _surrogates.copyTo(serializersAsArray, 0);

            synchronized (_lock)
            {
               _surrogatesAsArray = serializersAsArray;
            }
         }

         return _surrogatesAsArray;
      }
   }


   /**
    Serializes the object of the specified type to the specified stream.
    @param context             Serialization context (can't be null).
    @param declaredType        Declared type of the object (can't be null).
    @param obj                 Object to be serialized (null is allowed too).
    @throws IllegalArgumentException    Thrown in case of null context, null declared type and/or type inconsistence between obj and its declared type.
    @throws ElnoMexNativeSerializationException  Thrown in case of serialization problems.
    */
   public static void serialize(ElnoMexNativeSerializationContext context, Class declaredType, Object obj)
   {
      //
      // Parameters' sanity check:
      //
      if (context == null)
         throw new IllegalArgumentException("context");

      if (declaredType == null)
         throw new IllegalArgumentException("type");

      // Only the type code must match, so a different class with the same code is accepted; null
      // is always accepted and written as a typed null.
      if (obj != null && !TypeCode.isTheSameTypeCode(obj, declaredType))
         throw new IllegalArgumentException("The object supplied is of different type (expected '" + obj.getClass().getName() + "', was '" + declaredType.getName() + "').");

      //
      // OK, calling the "internal" version of the method:
      //
      serializeInternal(context, declaredType, obj, declaredType, false);
   }


   /**
    Internal version of the "Serialize" method.
    @param context             Serialization context, the caller guarantees this can't be null.
    @param declaredType        Declared type of the serialized object, the caller guarantees this can't be null.
    @param obj                 Object to be serialized, null is allowed too.
    @param causalType          The type whose type code selects the serialization, expected to be the same as declaredType.
    @param skipSurrogates      Indicates whether the surrogate serialization should be skipped.
    @throws ElnoMexNativeSerializationException  Thrown in case of serialization problems.
    */
   public static void serializeInternal(ElnoMexNativeSerializationContext context, Class declaredType, Object obj, Class causalType, boolean skipSurrogates)
   {
      Debug.assertTrue(context != null);
      Debug.assertTrue(declaredType != null);
      Debug.assertTrue(obj == null || TypeCode.isTheSameTypeCode(obj, declaredType));
      // causalType selects the switch below; callers must pass the same class as declaredType.
      Debug.assertTrue(declaredType == causalType);

      ElnoMexWriter writer = context.getWriter();
      ElnoMexSmartStream stream = writer.getStream();

      // Start of this value: the rollback point on failure, the base for relative back-reference
      // offsets and the key registered for complex objects and strings.
      long streamPosition = stream.getWrite_Position();

      try
      {
         //
         // Are there any registered serialization surrogates? If some, we'll call them before the default serialization.
         //
         if (_surrogatesCount != 0 && !skipSurrogates)
         {
            // Unlocked read; if a registration change just reset it, getSurrogatesArray rebuilds
            // it.
            IElnoMexNativeSerializationSurrogate[] surrogates = _surrogatesAsArray;

            if (surrogates == null)
               surrogates = getSurrogatesArray();

            for (IElnoMexNativeSerializationSurrogate surrogate : surrogates)
            {
               // The first surrogate returning true owns the value; later surrogates and the
               // native encoding are skipped.
               if (surrogate.serialize(context, declaredType, obj))
                  return;
            }

            // Sanity check: unexpected serialization stream modification:
            if (stream.getWrite_Position() != streamPosition)
               throw new ElnoMexNativeSerializationException("Serialization failed, some serialization surrogate unexpectedly changed the stream write position (object '%s', type '%s', expected position %d, actual position %d).", Utils.objectToString(obj), declaredType.getName(), streamPosition, stream.getWrite_Position());
         }

         //
         // Non-null object, native serializer is now handling following situations:
         //    - complex object or array or string which support back-references,
         //    - any object which can't be handled by the native serializer is silently ignored.
         // Exception is thrown for inconsistent data.
         //
         if (obj != null)
         {
            // The type code comes from causalType, not from the runtime class; only the complex
            // object test below looks at the runtime class.
            switch (TypeCode.getTypeCode(causalType))
            {
                case TypeCode.OBJECT:
                    if (IElnoMexNativeSerializable.class.isAssignableFrom(obj.getClass()))
                    {
                        IElnoMexNativeSerializable ser = (IElnoMexNativeSerializable)obj;
                        // Identity lookup: reaching the same instance again writes a
                        // back-reference instead of a second copy, which also ends reference
                        // cycles.
                        long backRefPosition = context.getBackReference(ser);

                        if (backRefPosition >= 0)
                        {
                            Debug.assertTrue(streamPosition > backRefPosition);

                            writer.write(ElnoMexNativeCommonType.BackReference);
                            // The offset is negative, target minus current position: an object at
                            // 10 referenced from a value at 50 is written as -40.
                            writer.writeZetCode(backRefPosition - streamPosition);
                            //
                            // Back-reference written, OK, we're done
                            //

                            return;
                        }

                        //
                        // When this is the case, the complex object must be serialized at full, together with its length etc. Leaving room (1 byte + 8 bytes of int64) for its length:
                        //
                        context.addBackReference(ser, streamPosition); // This places the offset in the cache, so that it gets available when next time referenced from within writeTo.
                        // The object is already registered, so references to itself from within
                        // writeTo become back-references. Header is 9 bytes: this signature byte
                        // plus an 8-byte length placeholder patched after writeTo.
                        writer.write((byte)104);
                        writer.write((long)0);

                        // Nested values written by writeTo share this context, so they use the
                        // same back-reference map and stream.
                        ser.writeTo(context);

                        long positionCurrent = stream.getWrite_Position();

                        // Detects writeTo moving the write position back before this object's
                        // signature byte.
                        if (positionCurrent < streamPosition + 1)
                           throw new ElnoMexNativeSerializationException("Serialization failed, the object decreased the stream write position (object '%s', type '%s').", Utils.objectToString(obj), declaredType.getName());

                        // Going back to fill in the length of the written object:
                        stream.setWrite_Position(streamPosition + 1);
                        // The length covers only the body after the 9-byte header: start 100 and
                        // end 130 give 130 - 100 - 9 = 21.
                        writer.write(positionCurrent - streamPosition - 9);
                        // Returns to the end of the body so following values are appended after
                        // it.
                        stream.setWrite_Position(positionCurrent);

                        //
                        // And that's it with the complex objects.
                        //
                        return;
                    }

                    // No complex object, what now? Are we maybe asked to make a serialization of an array?
                    if (obj.getClass().isArray())
                    {
                        // Yes, this is an array, so, trying to serialize the object as an array:
                        if (writer.writeArrayInternal(obj, 0, Array.getLength(obj), declaredType, context))
                            return;
                    }
                    // Anything that is neither array nor complex object nor GUID is silently ignored.
                    else if (declaredType == Utils.TYPE_GUID) // This is the only more "complex" non-native type (beside of the decimal type which is still not supported):
                    {
                       // A GUID is recognised by its declared type only.
                       writer.write((byte)88);
                       writer.write((ElnoMexGuid)obj);
                       return;
                    }
                    // Nothing was written for this value; execution continues after the switch.
                    break;
               case TypeCode.BOOLEAN:
                  writer.write((byte)8);
                  writer.write(((Boolean)obj).booleanValue());
                  return;
               case TypeCode.CHAR:
                  writer.write((byte)96);
                  writer.write(((Character)obj).charValue());
                  return;
               case TypeCode.BYTE:
                  writer.write((byte)16);
                  writer.write(((Byte)obj).byteValue());
                  return;
               case TypeCode.INT16:
                  writer.write((byte)24);
                  writer.write(((Short)obj).shortValue());
                  return;
               case TypeCode.INT32:
                  writer.write((byte)32);
                  writer.write(((Integer)obj).intValue());
                  return;
               case TypeCode.INT64:
                  writer.write((byte)40);
                  writer.write(((Long)obj).longValue());
                  return;
               case TypeCode.SINGLE:
                  writer.write((byte)48);
                  writer.write(((Float)obj).floatValue());
                  return;
               case TypeCode.DOUBLE:
                  writer.write((byte)56);
                  writer.write(((Double)obj).doubleValue());
                  return;
               case TypeCode.DECIMAL:
                  // Caught below, which truncates the stream to the start position and wraps the
                  // error.
                  throw new UnsupportedOperationException("TypeCode.DECIMAL - Not yet implemented");
               case TypeCode.DATETIME:
                  writer.write((byte)72);
                  writer.write((Date)obj);
                  return;
               case TypeCode.STRING:
                  {
                     String str = (String)obj;
                     // Strings use the same identity map: only the same String instance becomes a
                     // back-reference, an equal copy is written again.
                     long backRefPosition = context.getBackReference(str);

                     if (backRefPosition >= 0)
                     {
                        Debug.assertTrue(streamPosition > backRefPosition);

                        writer.write(ElnoMexNativeCommonType.BackReference);
                        // Same relative offset as for complex objects.
                        writer.writeZetCode(backRefPosition - streamPosition);
                        //
                        // Back-reference written, OK, we're done.
                        //
                     }
                     else
                     {
                        //
                        // Registering the string's offset first, so that later occurrences can refer back to it:
                        //
                        context.addBackReference(str, streamPosition);
                        writer.write((byte)97);
                        writer.writeStringInternal(str.toCharArray(), 0, str.length(), true);
                     }
                  }
                  return;
            }
         }
         else //  obj == null
         {
            // A null is a single signature byte with no payload; the deserializer turns nulls of
            // numbers, booleans and chars into zero, false or '\0'.
            switch (TypeCode.getTypeCode(causalType))
            {
                case TypeCode.BOOLEAN:
                    writer.write((byte)-120);
                    return;
                case TypeCode.CHAR:
                    writer.write((byte)-32);
                    return;
                case TypeCode.BYTE:
                    writer.write((byte)-112);
                    return;
                case TypeCode.INT16:
                    writer.write((byte)-104);
                    return;
                case TypeCode.INT32:
                    writer.write((byte)-96);
                    return;
                case TypeCode.INT64:
                    writer.write((byte)-88);
                    return;
                case TypeCode.SINGLE:
                    writer.write((byte)-80);
                    return;
                case TypeCode.DOUBLE:
                    writer.write((byte)-72);
                    return;
                case TypeCode.DECIMAL:
                    writer.write((byte)-64);
                    return;
                case TypeCode.DATETIME:
                    writer.write((byte)-56);
                    return;
                case TypeCode.STRING:
                    writer.write((byte)-31);
                    return;
                case TypeCode.OBJECT:
                    // With no runtime class, the declared type alone decides how the null is
                    // written.
                    if (IElnoMexNativeSerializable.class.isAssignableFrom(declaredType))
                    {
                        writer.write((byte)-24);
                        return;
                    }

                    // No complex object?? What now? Are we maybe asked to make a serialization of an array?
                    if (declaredType.isArray())
                    {
                        // Yes, this is an array, so, trying to serialize the object as an array:
                        if (writer.writeArrayInternal(null, 0, 0, declaredType, context))
                            return;
                    }
                    else if (declaredType == Utils.TYPE_GUID)
                    {
                        writer.write((byte)-40);
                        return;
                    }
                    // Unhandled declared types leave the stream unchanged.
                    break;
                }
         }

         //
         // Nothing could be written for this object; the writer is flushed anyway.
         //
         writer.flush();

      }
      catch (Exception ex)
      {
         //
         // For the case of an error, we must rollback the stream into the original state, we don't mess up the stream with useless data:
         //
         stream.setLength(streamPosition);
         // Back-references from the truncated part are dropped too, or a later value could point
         // into bytes that no longer exist.
         context.rollbackBackreferences(streamPosition);

         //
         // And finally create and throw exception. If the thrown exception is the YA-RPC exception, we just wrap it.
         // Otherwise we create and throw new YA-RPC exception with the original as inner exception. But in both cases, the stream must have been already rolled back.
         //
         if (ex.getClass().isAssignableFrom(ElnoMexNativeSerializationException.class))
            throw new ElnoMexNativeSerializationException(ex, "serializeInternal");
         else
            throw new ElnoMexNativeSerializationException(ex, "Serialization failed for an uknown reason (object '%s', type '%s').", Utils.objectToString(obj), declaredType.getName());
      }
   }


   /**
    Deserializes and returns the object.
    @param context             Deserialization context (can't be null).
    @param declaredType        Declared type of the object (can't be null).
    @return                    Deserialized object (may be null).
    @throws IllegalArgumentException     Thrown in case of some parameter problems.
    @throws ElnoMexNativeSerializationException  Thrown in case that deserialization fails.
    */
   public static Object deserialize(ElnoMexNativeDeserializationContext context, Class declaredType)
   {
      //
      // Parameters' sanity check:
      //
      if (context == null)
         throw new IllegalArgumentException("context");

      if (declaredType == null)
         throw new IllegalArgumentException("type");

      //
      // OK, calling the internal static method:
      //
      return deserializeInternal(context, declaredType, false);
   }


   /**
    Deserializes and returns the object.
    @param context             Deserialization context, the caller guarantees this can't be null.
    @param declaredType        Declared type of the object, the caller guarantees this can't be null.
    @param skipSurrogates      Indicates whether the surrogate serialization should be skipped.
    @return                    Deserialized object (may be null).
    @throws ElnoMexNativeSerializationException  Thrown in case that deserialization fails.
    */
   public static Object deserializeInternal(ElnoMexNativeDeserializationContext context, Class declaredType, boolean skipSurrogates)
   {
      Debug.assertTrue(context != null);
      Debug.assertTrue(declaredType != null);

      Object obj = null;
      ElnoMexReader reader = context.getReader();
      ElnoMexSmartStream stream = reader.getStream();

      // Start of this value: the rollback point, the base of back-reference offsets and the key
      // under which complex objects and strings are registered.
      long streamPosition = stream.getRead_Position();
      // After a back-reference is followed, holds the position just after it, restored once the
      // target is read again; -1 means none was followed.
      long restoreStreamPosition = -1;
      // True only while this method has a read limit pushed, so the catch block pops exactly that
      // one.
      boolean popLimits = false;

      try
      {
         //
         // Are there any registered serialization surrogates? If some, we'll call them before the default deserialization.
         //
         if (_surrogatesCount != 0 && !skipSurrogates)
         {
            IElnoMexNativeSerializationSurrogate[] surrogates = _surrogatesAsArray;

            if (surrogates == null)
               surrogates = getSurrogatesArray();

            for (IElnoMexNativeSerializationSurrogate surrogate : surrogates)
            {
               // The first surrogate reporting success supplies the value as is.
               DeserializeResult dr = surrogate.deserialize(context, declaredType);

               if (dr.getResult())
                  return dr.getObject();
            }

            // Sanity check: unexpected serialization stream modification:
            if (stream.getRead_Position() != streamPosition)
               throw new ElnoMexNativeSerializationException("Deserialization failed, some serialization surrogate unexpectedly changed the stream read position (type '%s', expected position %d, actual position %d).", declaredType.getName(), streamPosition, stream.getRead_Position());
         }

         //
         // Native YA-RPC deserializer: fetches the signature of the object,
         // then controls whether the incoming signature indicates compatibility with the declaredType.
         //
         boolean success = false;
         byte signature;
         byte dimensions;
         Class backRefObjType = null;
         for (;;)
         {
            signature = reader.readByte();
            // Low three bits are the array dimensions, the rest selects the type: 0x88 gives
            // dimensions 0 and type 17, the null boolean case below.
            dimensions = (byte)(signature & 7);

            //
            // Sanity check: back-referencing can point to non-null objects only!
            //
            if ((signature & 0x80) != 0 && restoreStreamPosition >= 0)
            {
               throw ThrowHelper.NativeSerializer_BackRefToNullObject(declaredType, streamPosition, signature, stream.getRead_Position() - 1);
            }

            //
            // Any signature other than a back-reference (zero) ends the loop.
            //
            if (dimensions != 0 || (byte)(signature >> 3) != 0)
               break;

            //
            // But, reading out of the primary object only!
            //
            if (restoreStreamPosition >= 0)
            {
               // Only one hop is allowed: the target of a back-reference must be a full value.
               throw new ElnoMexNativeSerializationException("Deserialization failed, back-references to back-references are not supported (type '%s', position %d, back-ref %d, signature 0x%02X).", declaredType.getName(), streamPosition, stream.getRead_Position() - 1 - streamPosition, signature);
            }

            //
            // So let's find the target object:
            //
            long backRefPosition = streamPosition + reader.readZetCodeAsInt64();

            // The offset is relative to this value's start: start 50 and offset -40 give position
            // 10, the key the serializer registered.
            obj = context.getBackReference(backRefPosition);

            if (obj == null)
               throw ThrowHelper.NativeSerializer_BackRefNotFound(declaredType, streamPosition, signature, backRefPosition);

           // The target's class decides whether it can be returned without reading again.
           backRefObjType = obj.getClass();

            //
            // Now quickly check whether the requested type can match the
            // back-referenced object.
            //
            if (backRefObjType == declaredType || declaredType.isAssignableFrom(backRefObjType))
               return obj;

            //
            // Otherwise the back-referenced object is read again from its own position, the current position is restored afterwards:
            //
            restoreStreamPosition = stream.getRead_Position();
            // The loop reads the target's signature next and decodes it for the requested type;
            // restoreStreamPosition now makes any further back-reference fail.
            stream.setRead_Position(backRefPosition);
         }

         //
         // Try to resolve compatibility between the stored object and the requested type:
         //
         if (dimensions == 0)
         {
            // Masking with 0xFF before shifting stops sign extension: (byte)0x88 gives type 17
            // rather than a negative value.
            switch ((byte)((signature & 0xFF) >> 3))
            {
               case ElnoMexNativeCommonType.Boolean:
                  if (declaredType == Utils.TYPE_BOOLEAN || declaredType == Boolean.class)
                  {
                     success = true;
                     obj = reader.readBoolean();
                  }
                  break;
               case ElnoMexNativeCommonType.Byte:
                  if (declaredType == Utils.TYPE_BYTE || declaredType == Byte.class)
                  {
                     success = true;
                     obj = reader.readByte();
                  }
                  break;
               case ElnoMexNativeCommonType.Int16:
                  if (declaredType == Utils.TYPE_INT16 || declaredType == Short.class)
                  {
                     success = true;
                     obj = reader.readInt16();
                  }
                  break;
               case ElnoMexNativeCommonType.Int32:
                  if (declaredType == Utils.TYPE_INT32 || declaredType == Integer.class)
                  {
                     success = true;
                     obj = reader.readInt32();
                  }
                  break;
               case ElnoMexNativeCommonType.Int64:
                  if (declaredType == Utils.TYPE_INT64 || declaredType == Long.class)
                  {
                     success = true;
                     obj = reader.readInt64();
                  }
                  break;
               case ElnoMexNativeCommonType.Single:
                  if (declaredType == Utils.TYPE_SINGLE || declaredType == Float.class)
                  {
                     success = true;
                     obj = reader.readSingle();
                  }
                  break;
               case ElnoMexNativeCommonType.Double:
                  if (declaredType == Utils.TYPE_DOUBLE || declaredType == Double.class)
                  {
                     success = true;
                     obj = reader.readDouble();
                  }
                  break;
               case ElnoMexNativeCommonType.DateTime:
                  if (declaredType == Utils.TYPE_DATETIME)
                  {
                     success = true;
                     obj = reader.readDate();
                  }
                  break;
               case ElnoMexNativeCommonType.Guid:
                  if (declaredType == Utils.TYPE_GUID)
                  {
                     success = true;
                     obj = reader.readGuid();
                  }
                  break;
               case ElnoMexNativeCommonType.Char:
                  if (declaredType == Utils.TYPE_CHAR || declaredType == Character.class)
                  {
                     success = true;
                     obj = reader.readChar();
                  }
                  break;
               case ElnoMexNativeCommonType.ComplexType:
                  {
                     // The cached type is set only for a type that passed the interface test, so
                     // matching it is a shortcut for the same test.
                     if (context._cachedCtorInfoType != declaredType && !Utils.TYPE_IELNOMEX_NATIVE_SERIALIZABLE.isAssignableFrom(declaredType))
                        break;

                     // A followed back-reference gets here only when the target's class did not
                     // fit the requested type, so reading it again cannot produce a fitting
                     // object.
                     if (restoreStreamPosition >= 0)
                        throw new ElnoMexNativeSerializationException("Deserialization failed, the back-referenced complex object has incompatible type (requested type '%s', back-ref object type '%s', position %d, back-ref %d, signature 0x%02X).", declaredType.getName(), backRefObjType.getName(), streamPosition, stream.getRead_Position() - 1 - streamPosition, signature);

                     Constructor<?> ctorInfo;

                     if (context._cachedCtorInfoType == declaredType)
                     {
                        ctorInfo = context._cachedCtorInfo;
                     }
                     else
                     {
                        // A missing constructor ends in the catch block below, which rolls back
                        // and wraps the error.
                        ctorInfo = declaredType.getConstructor(Utils.EMPTY_PARAM_CONSTRUCTOR);

                        if (ctorInfo == null)
                           throw new ElnoMexNativeSerializationException("Deserialization failed, the type implementing IElnoMexNativeSerializable has no public parameter-less constructor (type '%s', position %d, signature 0x%02X).", declaredType.getName(), streamPosition, signature);

                        context._cachedCtorInfoType = declaredType;
                        context._cachedCtorInfo = ctorInfo;
                     }

                     ctorInfo.setAccessible(true);
                     // The instance is created before the length is read, so a failure afterwards
                     // discards it.
                     IElnoMexNativeSerializable ser = (IElnoMexNativeSerializable)ctorInfo.newInstance();

                     // Length of the body only; the header is already behind the read position.
                     long length = reader.readInt64();

                     // A negative length would make the limit end before its start.
                     if (length < 0)
                        throw ThrowHelper.NativeSerializer_LengthNegative(declaredType, streamPosition, signature);

                     // The object may read only its own data:
                     long startPos = stream.getRead_Position();
                     // Limits reads to the body, so readFrom cannot run into the next value.
                     stream.read_PushLimit(startPos, startPos + length);
                     popLimits = true;

                     // Registered under the signature position, the key the serializer used, and
                     // before readFrom, so nested references to this object get the partly read
                     // instance.
                     context.addBackReference(streamPosition, ser);
                     ser.readFrom(context);

                     // Cleared before popping, so if the pop throws the catch block does not pop a
                     // second time.
                     popLimits = false;
                     stream.read_PopLimit();
                     // Skips any bytes readFrom left unread, so the next value starts right after
                     // this body.
                     stream.setRead_Position(startPos + length);

                     obj = ser;
                     success = true;
                  }
                  break;
               // Nulls of numbers, booleans and chars read back as zero, false or '\0', even when
               // a wrapper type is requested.
               case 17: // null boolean
                  if (declaredType == Utils.TYPE_BOOLEAN || declaredType == Boolean.class)
                  {
                     success = true;
                     obj = false;
                  }
                  break;
               case 18: // null byte
                  if (declaredType == Utils.TYPE_BYTE || declaredType == Byte.class)
                  {
                     success = true;
                     obj = (byte)0;
                  }
                  break;
               case 19: // null int16
                  if (declaredType == Utils.TYPE_INT16 || declaredType == Short.class)
                  {
                     success = true;
                     obj = (short)0;
                  }
                  break;
               case 20: // null int32
                  if (declaredType == Utils.TYPE_INT32 || declaredType == Integer.class)
                  {
                     success = true;
                     obj = 0;
                  }
                  break;
               case 21: // null int64
                  if (declaredType == Utils.TYPE_INT64 || declaredType == Long.class)
                  {
                     success = true;
                     obj = 0L;
                  }
                  break;
               case 22: // null single
                  if (declaredType == Utils.TYPE_SINGLE || declaredType == Float.class)
                  {
                     success = true;
                     obj = 0.0F;
                  }
                  break;
               case 23: // null double
                  if (declaredType == Utils.TYPE_DOUBLE || declaredType == Double.class)
                  {
                     success = true;
                     obj = 0.0;
                  }
                  break;
               // A null date stays null.
               case 25: // null date
                  if (declaredType == Utils.TYPE_DATETIME)
                  {
                     success = true;
                     obj = null;
                  }
                  break;
               // A null GUID reads back as a new ElnoMexGuid, not null.
               case 27: // null GUID
                  if (declaredType == Utils.TYPE_GUID)
                  {
                     success = true;
                     obj = new ElnoMexGuid();
                  }
                  break;
               case 28: // null char
                  if (declaredType == Utils.TYPE_CHAR || declaredType == Character.class)
                  {
                     success = true;
                     obj = '\0';
                  }
                  break;
               // A null complex object stays null for any type implementing
               // IElnoMexNativeSerializable.
               case 29: // null complex object
                  if (Utils.TYPE_IELNOMEX_NATIVE_SERIALIZABLE.isAssignableFrom(declaredType))
                  {
                     success = true;
                     obj = null;
                  }
                  break;
            }
         }
         else if (declaredType == Utils.TYPE_STRING)
         {
            // Both string signatures carry dimension bits 1 (97 & 7 = 1, 225 & 7 = 1), so strings
            // are handled outside the dimensions-0 switch and compared as whole bytes.
            if (signature == 97)
            {
               // So, reading the back-referenceable string:
               obj = reader.readString();

               if (obj == null)
                  throw ThrowHelper.NativeSerializer_LengthNegative(declaredType, streamPosition, signature);

               // Registered after reading, unlike complex objects; a string holds no nested
               // references.
               context.addBackReference(streamPosition, obj);
               success = true;
            }
            else if (signature == (byte)225) // null string
            {
               obj = null;
               success = true;
            }
         }
         else
         {
            // Any other signature with dimension bits set is read as an array of declaredType.
            ElnoMexReader.ArrayWrapper aw = reader.getNewArrayWrapper(null);

            // Results below -1 leave success false and end in the exception below.
            if (reader.readArrayInternal(aw, 0, declaredType, context, signature) >= -1)
            {
               obj = aw.array;
               success = true;
            }
         }

         //
         // So if the overall success is not granted, we must obviously fail.
         //
         if (!success)
            throw new ElnoMexNativeSerializationException("Deserialization failed, neither native YA-RPC serializer nor any surrogate knows how to deserialize the object (type '%s', position %d, signature 0x%02X).", declaredType.getName(), streamPosition, signature);

         //
         // Returning behind the back-reference, if one was followed:
         //
         if (restoreStreamPosition >= 0)
            stream.setRead_Position(restoreStreamPosition);

         return obj;
      }
      catch (Exception ex)
      {
         //
         // Rolling back the reader state and the back-references registered since the start position:
         //
         if (popLimits)
             stream.read_PopLimit();

         // Resetting the position lets the caller retry from the same value; back-references
         // registered from the failed part are removed next.
         stream.setRead_Position(streamPosition);
         context.rollbackBackreferences(streamPosition);

         //
         // And ultimately, we simply wrap anything into ElnoMexNativeSerializationException, so that inner exception includes what was in origin,
         // but we also get always back just ElnoMexNativeSerializationException.
         //
         if (ex instanceof ElnoMexNativeSerializationException)
            throw (ElnoMexNativeSerializationException)ex;
         else
            throw new ElnoMexNativeSerializationException(ex, "Deserialization failed for an unknown reason (type '%s', position %d).", declaredType.getName(), streamPosition);
      }
   }

}
