/*
 * Implements the YNP binary message protocol for a connection. It frames requests, responses and
 * exceptions behind a 32-byte header and parses them back. Sending goes through serializeMessage,
 * which writes the header with a placeholder length, then the body, then seeks back and patches
 * the length. Receiving runs in three steps: controlMessageReceiving asks for the header, checks
 * it, stores a MessageInfo as the stream's tag and asks for exactly the body; deserializeMessage
 * then reads the routing part with that tag's reader, and a deserializeMessageBottomHalf overload
 * reads the rest, so the calls must follow that order on one stream.
 */
package org.elnomex.connections.Native;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elnomex.connections.ElnoMexConnectionBase;
import org.elnomex.core.ElnoMexConnectionState;
import org.elnomex.core.ElnoMexManager;
import org.elnomex.core.ElnoMexMethodDefinition;
import org.elnomex.core.ElnoMexRequest;
import org.elnomex.core.ElnoMexResponse;
import org.elnomex.core.ElnoMexValueDefinition;
import org.elnomex.core.exception.ElnoMexRemoteCallException;
import org.elnomex.core.exception.ElnoMexSerializationException;
import org.elnomex.internalutils.Debug;
import org.elnomex.internalutils.Utils;
import org.elnomex.serialization.ElnoMexReader;
import org.elnomex.serialization.ElnoMexSmartStream;
import org.elnomex.serialization.ElnoMexWriter;
import org.elnomex.tools.ElnoMexGuid;
import org.elnomex.transports.IElnoMexTransport;

public class ElnoMexConnectionNative extends ElnoMexConnectionBase
{
    //
    // ***** ElnoMexConnectionBase impementation.
    //

    @Override
    public void serializeMessage(ElnoMexRequest request, RemoteCallInfo remoteCallInfo, ElnoMexSmartStream stream)
    {
        Debug.assertTrue(request != null && remoteCallInfo != null && stream != null);
        Debug.assertTrue(stream.getWrite_Position() == 0); // Don't pollute the stream.
        // Values are written in this machine's byte order; writeHeader records that order in the
        // BigEndian flag so the receiver reads with the same order.
        ElnoMexWriter writer = new ElnoMexWriter(stream, null, ElnoMexWriter.HW_IS_BIG_ENDIAN);

        // Bits of remoteCallInfo.flags map onto request flags: 4 to OneWay, 2 to NoNesting, 0x20
        // to ExactInputsMatch.
        byte flags = remoteCallInfo.flags;
        MessageRequestFlags msgRequestFlags = new MessageRequestFlags(MessageRequestFlags.None);

        if ((flags & 4) != 0)
            msgRequestFlags.value |= MessageRequestFlags.OneWay;

        // NoNesting is also forced when the nested-to GUID is empty. The GUID field is then left
        // out of the body, and deserializeMessage skips reading it by testing the same flag.
        if ((flags & 2) != 0
         || remoteCallInfo.nestedToCallGuid.equals(ElnoMexGuid.empty()))
        {
            msgRequestFlags.value |= MessageRequestFlags.NoNesting;
        }

        if ((flags & 0x20) != 0)
            msgRequestFlags.value |= MessageRequestFlags.ExactInputsMatch;

        //
        // Write the 32-byte message header.
        //
        writeHeader(writer, new MessageType(MessageType.Request), msgRequestFlags.value, remoteCallInfo.callGuid);
        if ((msgRequestFlags.value & MessageRequestFlags.NoNesting) == 0)
            writer.write(remoteCallInfo.nestedToCallGuid);
        // Body order (nested GUID, object key, method key, context, input count, inputs) must
        // match the read order split across deserializeMessage and deserializeMessageBottomHalf.
        writer.writeString(request.getObjectKey());
        writer.writeString(request.getMethodKey());
        writeContextData(writer, request.getContext());
        
        // A null inputs array is sent as a count of zero.
        Object[] inputs = (request.getInputs() != null 
                ? request.getInputs() 
                : Utils.EMPTY_OBJECT_ARRAY);
        
        int inputsLength = inputs.length;
        writer.writeZetCode(inputsLength);
        if (inputsLength > 0)
        {
            List<ElnoMexValueDefinition> inputDefs = request.getInputsDefinition();
            // Every input needs a definition, because its type drives serialization; extra
            // definitions beyond the inputs are accepted and ignored.
            if (inputsLength > 0 && (inputDefs == null || inputDefs.size() < inputsLength))
                throw new ElnoMexNativeException("The definition for some request's input argument is missing.");

            ElnoMexNativeSerializationContext serializationContext = new ElnoMexNativeSerializationContext(writer, this);
            for (int i = 0; i < inputsLength; i++)
                ElnoMexNativeSerializer.serialize(serializationContext, inputDefs.get(i).getType(), inputs[i]);
        }

        // Patch the body length into the header.
        stream.setWrite_Position(MESSAGE_HEADER_LENGTH_POSITION);
        // The length excludes the header. For example, a 90-byte stream stores 58 at offset 8,
        // overwriting the placeholder that controlMessageReceiving later reads with readInt64.
        writer.write(stream.getLength() - MESSAGE_HEADER_SIZE);
    }

    @Override
    public void serializeMessage(ElnoMexResponse response, LocalCallInfo callInfo, ElnoMexSmartStream stream)
    {
        Debug.assertTrue(response != null && callInfo != null && stream != null);
        Debug.assertTrue(stream.getWrite_Position() == 0); // Don't pollute the stream.
        ElnoMexWriter writer = new ElnoMexWriter(stream, null, ElnoMexWriter.HW_IS_BIG_ENDIAN);

        //
        // We'll check whether the response result is Exception or legit return value.
        //
        Exception exception = response.getException();
        // The Exception type makes the receiver read the exception layout instead of output
        // values.
        MessageType messageType = new MessageType(exception == null ? MessageType.Response : MessageType.Exception);
        MessageResponseFlags msgResponseFlags = new MessageResponseFlags(MessageResponseFlags.None);

        // Method flag 0x40 becomes ExactOutputsMatch, so the receiver rejects output counts that
        // differ from its definition. A null methodDefinition leaves the flag clear.
        if (callInfo.methodDefinition != null && (callInfo.methodDefinition.getFlags() & 0x40) != 0)
            msgResponseFlags.value |= MessageResponseFlags.ExactOutputsMatch;

        //
        // Write the 32-byte message header.
        //
        writeHeader(writer, messageType, msgResponseFlags.value, callInfo.callGuid);

        writeContextData(writer, response.getContext());

        // An exception replaces the output list entirely; no output count is written.
        if (exception != null)
            writeException(writer, response.getException());
        else
        {
            Object[] outputs = (response.getOutputs() != null
                                ? response.getOutputs()
                                : Utils.EMPTY_OBJECT_ARRAY);
            
            int outputsLength = outputs.length;
            writer.writeZetCode(outputsLength);
            if (outputsLength > 0)
            {
                // Any non-empty output list requires callInfo.methodDefinition to be set, because
                // it is dereferenced here.
                List<ElnoMexValueDefinition> outputDefs = callInfo.methodDefinition.getOutputs();
                if (outputsLength > 0 && (outputDefs == null || outputDefs.size() < outputsLength))
                    throw new ElnoMexNativeException("The definition for some response's output argument is missing.");

                ElnoMexNativeSerializationContext serializationContext = new ElnoMexNativeSerializationContext(writer, this);
                for (int i = 0; i < outputsLength; i++)
                    ElnoMexNativeSerializer.serialize(serializationContext, outputDefs.get(i).getType(), outputs[i]);
            }
        }

        // Patch the body length into the header.
        stream.setWrite_Position(MESSAGE_HEADER_LENGTH_POSITION);
        // Same back-patch as the request path: total length minus 32.
        writer.write(stream.getLength() - MESSAGE_HEADER_SIZE);
    }

    /**
     * Works as a state machine keyed on how many bytes the stream holds: none, exactly the header,
     * or header plus body. It returns null to continue or an error text to fail, and fills action
     * with the next step.
     */
    @Override
    public String controlMessageReceiving(ElnoMexSmartStream stream, MessageReceivingAction action)
    {
        long bytesReceived = stream.getLength();
        if (bytesReceived == 0)
        {
            // Nothing received yet: ask for the message header first.
            action.flags = MessageReceivingActionFlags.ReceiveNextData;
            action.receiveMinBytes = MESSAGE_HEADER_SIZE;
            action.receiveMaxBytes = MESSAGE_HEADER_SIZE;
            return null;
        }
        else if (bytesReceived == MESSAGE_HEADER_SIZE)
        {
            // The message header was received.
            // Validate it and, if it passes, continue receiving the message body.
            long maxMessageSize;
            // Only the first 8 bytes are copied. The length and GUID are read afterwards through a
            // reader whose byte order comes from byte 5 of this header.
            byte[] header = new byte[MESSAGE_HEADER_LENGTH_POSITION];

            stream.read_GetBytes(header, 0, MESSAGE_HEADER_LENGTH_POSITION);
            // Bytes 0 to 2 must equal the three magic bytes; anything else is rejected before
            // further parsing.
            if (header[0] != MESSAGE_MAGIC_0 || header[1] != MESSAGE_MAGIC_1 || header[2] != MESSAGE_MAGIC_2)
            {
                return String.format(
                        "The YNP protocol message received has invalid magic number (0x%02X%02X%02X).",
                        header[0], header[1], header[2]);
            }

            // Only the exact same protocol version is accepted; there is no range of compatible
            // versions.
            if (header[3] != MESSAGE_PROTOCOL_VERSION)
            {
                return String.format(
                        "The remote endpoint runs a different version of YNP protocol (0x%02X).",
                        header[3]);
            }

            MessageInfo messageInfo = new MessageInfo();
            // The tag is set before the remaining checks, so the stream carries this MessageInfo
            // even when a later check returns an error.
            stream.setTag(messageInfo);

            MessageType messageType = new MessageType(header[4]);
            if (messageType.value != MessageType.Request
             && messageType.value != MessageType.Response
             && messageType.value != MessageType.Exception)
            {
                return String.format(
                        "The YNP protocol message received has invalid type (0x%02X).",
                        header[4]);
            }
            messageInfo.messageType = messageType;
            messageInfo.messageFlags = new MessageFlags(header[5]);
            // Header byte 6 is read as request flags or response flags depending on the message
            // type.
            if (messageType.value == MessageType.Request)
                messageInfo.requestFlags = new MessageRequestFlags(header[6]);
            else
            {
                Debug.assertTrue
                ( 
                    messageType.value == MessageType.Response
                 || messageType.value == MessageType.Exception
                );
                messageInfo.responseFlags = new MessageResponseFlags(header[6]);
            }

            // Byte order follows the sender's BigEndian flag, not this machine's.
            ElnoMexReader reader = messageInfo.reader =
                new ElnoMexReader(stream, null, (messageInfo.messageFlags.value & MessageFlags.BigEndian) != 0);
            long bodyLength = messageInfo.bodyLength = reader.readInt64();
            // Rejecting zero also keeps the states apart: a complete message is then always longer
            // than 32 bytes, so the header branch never matches a finished message.
            if (bodyLength <= 0)
            {
                return String.format(
                        "The YNP protocol message header declares zero or negative body length (%d).",
                        bodyLength);
            }

            messageInfo.callGuid = reader.readGuid();
            if (messageInfo.callGuid.equals(ElnoMexGuid.empty()))
            {
                return "The YNP protocol message has empty request GUID.";
            }

            //
            // Check the message size.
            //
            maxMessageSize = ElnoMexManager.getMaxReceiveMessageSize();
            // The limit is clamped to 0..Integer.MAX_VALUE and covers the whole message. With a
            // limit of 1000, bodies over 968 bytes are ignored. A negative limit becomes 0, so
            // every body is ignored. An accepted bodyLength therefore fits the int casts below.
            if (maxMessageSize < 0)
                maxMessageSize = 0;
            if (maxMessageSize > Integer.MAX_VALUE)
                maxMessageSize = Integer.MAX_VALUE;
            if (bodyLength > maxMessageSize - MESSAGE_HEADER_SIZE)
            {
                // Oversized messages are not treated as a failure. The body is skipped through
                // ignoreBytes, and the header alone is still dispatched so deserializeMessage
                // returns ignoreReason.
                messageInfo.ignoreReason = String.format
                (
                    "Message size exceeds the maximum allowed value (maximum is %d bytes, was %d).",
                    maxMessageSize, bodyLength + MESSAGE_HEADER_SIZE
                );
                action.flags = MessageReceivingActionFlags.DispatchReceivedMessage | MessageReceivingActionFlags.IgnoreSubsequentData;
                action.ignoreBytes = (int)bodyLength;
                return null;
            }

            //
            // Decide what the message type means for us.
            //
            if (messageType.value == MessageType.Request)
            {
                // Requests are refused if either this connection or the manager blocks incoming
                // requests; the body is skipped the same way.
                if (_blockIncomingRequests || ElnoMexManager.isBlockIncomingRequests())
                {
                    messageInfo.ignoreReason = "The configuration denies any incoming requests.";
                    action.flags = MessageReceivingActionFlags.DispatchReceivedMessage | MessageReceivingActionFlags.IgnoreSubsequentData;
                    action.ignoreBytes = (int)bodyLength;
                    return null;
                }
            }
            else
            {
                Debug.assertTrue
                ( 
                    messageType.value == MessageType.Response
                 || messageType.value == MessageType.Exception
                );
                
                boolean containsKey;
                // Both lookups happen under one lock, so the presence check and the fetched call
                // information agree.
                synchronized (_pendingCalls)
                {
                    containsKey = _pendingCalls.containsKey(messageInfo.callGuid);
                    messageInfo.remoteCallInfo = _pendingCalls.get(messageInfo.callGuid);
                }

                // A response or exception whose GUID has no pending call is dispatched header-only
                // with a reason, and its body is skipped.
                if (!containsKey)
                {
                    // We can't process this response message - there is no pending request for it.
                    messageInfo.ignoreReason = String.format(
                            "The corresponding pending request was not " +
                            "found (request GUID %s).", 
                            messageInfo.callGuid.toString());

                    action.flags = MessageReceivingActionFlags.DispatchReceivedMessage | MessageReceivingActionFlags.IgnoreSubsequentData;
                    action.ignoreBytes = (int)bodyLength;
                    return null;
                }
            }

            // Header accepted: ask for exactly the body, no more and no less.
            action.flags = MessageReceivingActionFlags.ReceiveNextData;
            action.receiveMinBytes = (int)bodyLength;
            action.receiveMaxBytes = (int)bodyLength;
            return null;
        }

        //
        // The whole message body was received.
        //
        MessageInfo messageInfo = (MessageInfo)stream.getTag();
        // Matches only when the whole body has arrived. For example, bodyLength 100 needs 132
        // bytes in the stream.
        if (messageInfo != null && bytesReceived - MESSAGE_HEADER_SIZE == messageInfo.bodyLength)
        {
            // Dispatch now and at the same time ask for the next 32-byte header, so messages are
            // read back to back.
            action.flags = MessageReceivingActionFlags.DispatchReceivedMessage | MessageReceivingActionFlags.ReceiveNextData;
            action.receiveMinBytes = MESSAGE_HEADER_SIZE;
            action.receiveMaxBytes = MESSAGE_HEADER_SIZE;
            return null;
        }

        //
        // Received unallowed number of bytes.
        //
        Debug.assertTrue(false);
        return "Invalid number of bytes received or message information was lost!";
    }

    /**
     * Reads only what routing needs. Ignored messages yield their reason string as the object. A
     * request yields the keyed request or an exception to answer with, plus localCallInfo. A
     * response yields an empty response plus the pending call's info; the bottom half fills in the
     * content.
     */
    @Override
    public DeserializeResult deserializeMessage(ElnoMexSmartStream stream)
    {
        //
        // The header was already parsed by controlMessageReceiving().
        //
        MessageInfo messageInfo = (MessageInfo)stream.getTag();
        // The reader was created during header parsing and is already positioned just past the
        // 32-byte header.
        ElnoMexReader reader = messageInfo.reader;
        Debug.assertTrue(stream.getRead_Position() == MESSAGE_HEADER_SIZE);
        Debug.assertTrue(reader.getStream() == stream);

        if (messageInfo.messageType.value == MessageType.Request)
        {
            LocalCallInfo localCallInfo = new LocalCallInfo();
            localCallInfo.connection = this;
            localCallInfo.requestMessageStream = stream;
            localCallInfo.callGuid = messageInfo.callGuid;

            // An ignored message has no body in the stream, so nothing more may be read.
            if (messageInfo.ignoreReason != null)
                return new DeserializeResult(messageInfo.ignoreReason);

            // The same NoNesting test the writer used decides whether a nested-to GUID precedes
            // the keys.
            if ((messageInfo.requestFlags.value & MessageRequestFlags.NoNesting) == 0)
                localCallInfo.nestedToCallGuid = reader.readGuid();

            ElnoMexRequest request = new ElnoMexRequest();
            try
            {
                // A key longer than 128 makes readString throw. The exception is turned into a
                // result carrying localCallInfo, so the caller still knows which callGuid to
                // answer.
                request.setObjectKey(reader.readString(MAX_OBJECT_KEY_LENGTH));
                request.setMethodKey(reader.readString(MAX_METHOD_KEY_LENGTH));
            }
            catch (ElnoMexSerializationException ex)
            {
                return new DeserializeResult(new ElnoMexNativeException("The object key or method key was too long."), localCallInfo);
            }

            //
            // Recheck the request keys received and issue error response.
            //
            if (request.getObjectKey() == null || request.getMethodKey() == null)
                return new DeserializeResult(new ElnoMexNativeException("The object key or method key was null."), localCallInfo);

            localCallInfo.request = request;
            return new DeserializeResult(request, localCallInfo);
        }
        else
        {
            Debug.assertTrue
            ( 
                messageInfo.messageType.value == MessageType.Response
             || messageInfo.messageType.value == MessageType.Exception
            );

            RemoteCallInfo remoteCallInfo = messageInfo.remoteCallInfo;

            if (messageInfo.ignoreReason != null)
                return new DeserializeResult(messageInfo.ignoreReason);

            // The response content (context, then outputs or exception) is read later by
            // deserializeMessageBottomHalf(RemoteCallInfo) into remoteCallInfo.response.
            ElnoMexResponse response = new ElnoMexResponse();
            return new DeserializeResult(response, remoteCallInfo);
        }
    }

    /**
     * Continues the request body where deserializeMessage stopped: context, then input values. It
     * requires localCallInfo.request and methodDefinition to be set, since inputs are typed by the
     * definition.
     */
    @Override
    public void deserializeMessageBottomHalf(LocalCallInfo localCallInfo)
    {
        MessageInfo messageInfo = (MessageInfo)localCallInfo.requestMessageStream.getTag();
        ElnoMexReader reader = messageInfo.reader;
        ElnoMexRequest request = localCallInfo.request;
        ElnoMexMethodDefinition methodDef = localCallInfo.methodDefinition;

        //
        // Parse and assign context data:
        //
        request.setContext(readContextData(reader));

        //
        // Parse inputs and check against input definition:
        //
        int argumentCount = reader.readZetCodeAsInt32();
        if (argumentCount < 0)
            throw new ElnoMexNativeException("Error processing the request. Number of input arguments was negative.");

        // The count must match exactly when the sender set ExactInputsMatch or the method
        // definition has flag 0x20. Otherwise deserializeValues tolerates a mismatch.
        if ((messageInfo.requestFlags.value & MessageRequestFlags.ExactInputsMatch) != 0
         || (methodDef.getFlags() & 0x20) != 0)
        {
            if (argumentCount != methodDef.getInputs().size())
                throw new ElnoMexNativeException("Error processing the request. The number of input arguments does not match method definition.");
        }
        request.setInputs(deserializeValues(reader, argumentCount, methodDef.getInputs()));
    }

    /**
     * Continues a response body from the reader stored in the response stream's tag. It requires
     * remoteCallInfo.response to be set, and outputsDefinition for normal responses.
     */
    @Override
    public void deserializeMessageBottomHalf(RemoteCallInfo remoteCallInfo)
    {
        MessageInfo messageInfo = (MessageInfo)remoteCallInfo.responseMessageStream.getTag();
        ElnoMexReader reader = messageInfo.reader;
        ElnoMexResponse response = remoteCallInfo.response;

        //
        // Parse and assign context data:
        //
        response.setContext(readContextData(reader));

        //
        // Parse outputs and check against output definition:
        //
        if (messageInfo.messageType.value == MessageType.Response)
        {
            int argumentCount = reader.readZetCodeAsInt32();
            if (argumentCount < 0)
                throw new ElnoMexNativeException("Error processing the response. Number of output arguments was negative.");

            // For example, with 2 defined outputs and exact matching requested by either side, a
            // message carrying 3 outputs is rejected; without exact matching, only the first 2 are
            // read.
            if (  ((messageInfo.responseFlags.value & MessageResponseFlags.ExactOutputsMatch) != 0
                || (remoteCallInfo.flags & 0x40) != 0)
               && argumentCount != remoteCallInfo.outputsDefinition.size())
            {
                throw new ElnoMexNativeException("Error processing the response. The number of output arguments does not match request definition.");
            }

            response.setOutputs(deserializeValues(reader, argumentCount, remoteCallInfo.outputsDefinition));
        }
        else
        {
            Debug.assertTrue(messageInfo.messageType.value == MessageType.Exception);
            // Mirrors writeException: fault code, type name, message and stack-trace text, then a
            // count of extra string pairs.
            int remoteFaultCode = reader.readZetCodeAsInt32();

            String remoteExceptionType = reader.readString();
            String remoteMessage = reader.readString();
            String remoteStackTrace = reader.readString();
            ElnoMexRemoteCallException exception = new ElnoMexRemoteCallException
            (
                    remoteFaultCode, remoteExceptionType, remoteMessage, remoteStackTrace
            );

            int recordsCount = reader.readZetCodeAsInt32();
            // Pairs are read only to step past them; their content is dropped.
            while (recordsCount-- > 0)
            {
                //
                // Additional records are read and discarded.
                //
                reader.readString();
                reader.readString();
            }

            response.setException(exception);
        }
    }

    //
    // ***** This. implementation.
    //

    /**
     * Writes the 32-byte message header. The body length field is filled in later.
     * @param writer ElnoMexWriter of the stream that owns the message being written.
     * @param messageType Type of the message that is being written.
     * @param specificFlags Additional message flags that are specific for this message type.
     * @param callGuid GUID of the call.
     */
    protected void writeHeader
    ( 
            ElnoMexWriter writer, MessageType messageType, byte specificFlags, ElnoMexGuid callGuid
    )
    {
        // Must start at position 0. The layout is bytes 0 to 7 as below, 8 to 15 a length
        // placeholder, and 16 to 31 the call GUID, as the position asserts confirm.
        ElnoMexSmartStream stream = writer.getStream();
        Debug.assertTrue(stream.getWrite_Position() == 0);

        //
        // The message flags - byte order of the message.
        //
        MessageFlags messageFlags = new MessageFlags(MessageFlags.None);
        // The flag records the writer's byte order so receivers can build a matching reader.
        if (ElnoMexWriter.HW_IS_BIG_ENDIAN)
            messageFlags.value |= MessageFlags.BigEndian;

        //
        // Writes the first 8-bytes of the message header.
        //
        byte[] headerA = new byte[] {
            MESSAGE_MAGIC_0,
            MESSAGE_MAGIC_1,
            MESSAGE_MAGIC_2,
            MESSAGE_PROTOCOL_VERSION,
            messageType.value,
            messageFlags.value,
            specificFlags,
            0 // Aligning.
        };
        stream.write_PutBytes(headerA);
        Debug.assertTrue(stream.getWrite_Position() == MESSAGE_HEADER_LENGTH_POSITION);

        //
        // Reserve space for the payload length; it is overwritten once the body is written.
        //
        stream.write_PutBytes(headerA, 8);

        //
        // Finally write the call GUID:
        //
        writer.write(callGuid);
        Debug.assertTrue(stream.getWrite_Position() == MESSAGE_HEADER_SIZE);
    }

    /**
     * Writes call context data to the writer.
     * @param writer Writer to use for serialization.
     * @param contextData Call context data dictionary to be passed.
     */
    protected void writeContextData(ElnoMexWriter writer, Map<String, String> contextData)
    {
        //
        // Write the dictionary items count as ZET-code.
        //
        int count = (contextData != null ? contextData.size() : 0);
        // A null map is written exactly like an empty one: just a zero count.
        writer.writeZetCode(count);
        if (count > 0)
        {
            //
            // Enumerate the dictionary:
            //
            for (Map.Entry<String, String> pair : contextData.entrySet())
            {
                // Caps the pairs at the count already written, so the count and the number of
                // pairs written stay equal.
                if(count-- == 0) 
                    break;
                writer.writeString(pair.getKey());
                writer.writeString(pair.getValue());
            }

            //
            // Write 'count' null,null records if the enumeration yielded fewer entries than announced.
            //
            while (count-- > 0)
            {
                // Padding keeps the stream aligned with the announced count.
                writer.writeString((String)null);
                writer.writeString((String)null);
            }
        }
    }

    /**
     * Converts exception to serializable format and writes to the writer.
     * @param writer Writer to use for serialization.
     * @param exception Exception instance to write.
     */
    protected void writeException(ElnoMexWriter writer, Exception exception)
    {
        Debug.assertTrue(writer != null && exception != null);
        // The fault code is always 0 here. The stack trace is sent as one string built by
        // Arrays.toString.
        writer.writeZetCode(0);

        writer.writeString(exception.getClass().getName());
        writer.writeString(exception.getMessage());
        writer.writeString(Arrays.toString(exception.getStackTrace()));

        // No extra records are sent, but the count is still written because the reader expects it.
        int count = 0;
        writer.writeZetCode(count);
    }

    private Map<String, String> readContextData(ElnoMexReader reader)
    {
        int count = reader.readZetCodeAsInt32();
        // A zero or negative count yields null rather than an empty map.
        if (count <= 0) 
            return null;

        Map<String, String> contextData = new HashMap<>();
        for (int i = 0; i < count; i++)
        {
            String key = reader.readString();
            String value = reader.readString();
            // Values may be null, but keys may not.
            if (key == null)
                throw new ElnoMexNativeException("The message received has invalid context data table - key is null.");

            // Duplicate keys fail the whole message instead of overwriting silently.
            if (contextData.containsKey(key))
                throw new ElnoMexNativeException("The message received has invalid context data table - key was not unique.");

            contextData.put(key, value);
        }

        return contextData;
    }

    private Object[] deserializeValues(ElnoMexReader reader, int valuesCount, List<ElnoMexValueDefinition> valueDefs)
    {
        // The result is sized by the definitions, not by the received count. For example, with 3
        // definitions and 2 values, the result is [v0, v1, null]. With 2 definitions and 3 values,
        // only the first 2 values are read.
        int valueDefsCount = valueDefs.size();
        if (valueDefsCount <= 0)
            return Utils.EMPTY_OBJECT_ARRAY;

        Object[] values = new Object[valueDefsCount];
        // A zero count yields an array of nulls, one per definition.
        if (valuesCount == 0)
            return values;

        ElnoMexNativeDeserializationContext deserializationContext = new ElnoMexNativeDeserializationContext(reader, this);
        for (int i = 0, max = Math.min(valuesCount, valueDefsCount); i < max; i++)
            values[i] = ElnoMexNativeSerializer.deserialize(deserializationContext, valueDefs.get(i).getType());

        return values;
    }

    @Override
    public String toString()
    {
        String ret = null;
        // The transport is read once into a local, so the null check and the use see the same
        // reference.
        IElnoMexTransport transport = _transport;

        int state = _state.get();
        if (transport != null)
            ret = "YNP[" + ElnoMexConnectionState.getStringOf(state) + "]+" + transport.toString();
        else
            ret = "YNP[" + ElnoMexConnectionState.getStringOf(state) + "]";

        return ret;
    }

    //
    // ***** Members.
    // * The members prefixed with "MESSAGE_" describe the message header.
    // * The members prefixed with "MAX_" are limits used for message sanity checks.
    //
    protected final byte MESSAGE_MAGIC_0 = 'Y';
    protected final byte MESSAGE_MAGIC_1 = 'N';
    protected final byte MESSAGE_MAGIC_2 = 'P';
    /**
     * Header byte 3; receivers accept only this exact value.
     */
    protected final byte MESSAGE_PROTOCOL_VERSION = 2;

    /**
     * The header is 8 fixed bytes, an 8-byte body length at offset 8, and a 16-byte call GUID.
     */
    protected final int MESSAGE_HEADER_SIZE = 32;
    protected final int MESSAGE_HEADER_LENGTH_POSITION = 8;

    /**
     * Limits passed to readString for the object and method keys.
     */
    protected final int MAX_OBJECT_KEY_LENGTH = 128;
    protected final int MAX_METHOD_KEY_LENGTH = 128;

    public static final int DEFAULT_TCP_PORT = 1234;
    public static final int DEFAULT_TCP_SSL_PORT = 1235;

    //
    // *** Common message members.
    //
    protected class MessageType
    {
        public MessageType() { }
        public MessageType(byte b) { value = b; }

        /**
         * Type codes stored in header byte 4; controlMessageReceiving rejects any other value.
         */
        public static final byte Request = 1;
        public static final byte Response = 2;
        public static final byte Exception = 4;

        @Override
        public String toString()
        {
            switch (value)
            {
            case Request: return "Request";
            case Response: return "Response";
            case Exception: return "Exception";
            }
            return "Unknown";
        }

        public byte value;
    }

    // The Message flags are related to serialization format, i.e. the byte-order (endian) of the message.
    protected class MessageFlags
    {
        public MessageFlags() { }
        public MessageFlags(byte b) { value = b; }

        public static final byte None = 0;
        public static final byte BigEndian = 1; // Means all integer/floats in binary format follows Big-Endian.

        @Override
        public String toString()
        {
            switch (value)
            {
            case None: return "None";
            case BigEndian: return "BigEndian";
            }
            return "Unknown";
        }

        public byte value;
    }

    //
    // *** Request message members.
    //
    protected class MessageRequestFlags
    {
        public MessageRequestFlags() { }
        public MessageRequestFlags(byte b) { value = b; }

        /**
         * These are single bits that can be combined in header byte 6; toString names single flags
         * only and prints Unknown for combinations.
         */
        public static final byte None = 0;
        public static final byte OneWay = 1;
        public static final byte NoNesting = 2; // Set when the message has no nested-to call GUID field.
        public static final byte ExactInputsMatch = 4;

        @Override
        public String toString()
        {
            switch (value)
            {
            case None: return "None";
            case OneWay: return "OneWay";
            case NoNesting: return "NoNesting";
            case ExactInputsMatch: return "ExactInputsMatch";
            }
            return "Unknown";
        }

        public byte value;
    }

    //
    // *** Response message members.
    //
    protected class MessageResponseFlags
    {
        public MessageResponseFlags() { }
        public MessageResponseFlags(byte b) { value = b; }

        public static final byte None = 0;
        public static final byte ExactOutputsMatch = 1;

        @Override
        public String toString()
        {
            switch (value)
            {
            case None: return "None";
            case ExactOutputsMatch: return "ExactOutputsMatch";
            }
            return "Unknown";
        }

        public byte value;
    }

    //
    // *** Message information. Used when receives a message.
    //
    protected class MessageInfo
    {
        /**
         * One instance is created per received header and kept as the stream's tag. It carries
         * what deserializeMessage and the bottom halves need, including the reader positioned
         * after the header.
         */
        public MessageType messageType;
        public MessageFlags messageFlags;
        public MessageRequestFlags requestFlags;
        public MessageResponseFlags responseFlags;
        public ElnoMexReader reader;
        public long bodyLength;
        public ElnoMexGuid callGuid;
        /**
         * Set only for responses and exceptions, from the pending call found by GUID; it may be
         * null when no pending call matched.
         */
        public RemoteCallInfo remoteCallInfo;
        /**
         * Non-null means the body was skipped and only the header was dispatched.
         */
        public String ignoreReason;
    }
}
