package com.selsaren.msg.keyvalue.conversion.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.io.ByteBufferInputStream;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("javadoc")
@QuartetExtendedPluginValue(intf = IByteBufferConverter.class, key = ByteBufferJsonConverter.PLUGIN_KEY)
public class ByteBufferJsonConverter implements IByteBufferConverter<JsonNode> {
	private static final long serialVersionUID = -6232735579080249913L;

	public static final String PLUGIN_KEY = "BB_JsonTradeConverter";

	protected final ObjectMapper mapper;

	protected final IKeyValueBufferPool bufferPool;

	public ByteBufferJsonConverter(IKeyValueBufferPool bufferPool) {
		this.bufferPool = bufferPool;
		// Each converter instance builds and keeps its own mapper.
		this.mapper = new ObjectMapper();
	}

	@Override
	public JsonNode convertFromByteBuffer(ByteBuffer bb) {
		// Because the mapper can only use streams as data input, we use a special
		// ByteBuffer wrapper implementation.
		final ByteBufferInputStream bbIS = new ByteBufferInputStream(bb);
		// Both parse errors and close errors surface as IxdaRoRuntimeException. An exception
		// thrown by close in the finally block replaces one thrown from the try block.
		try {
			// Generates a JSON node from the given stream.
			return mapper.readValue(bbIS, JsonNode.class);
		} catch (IOException e) {
			throw new IxdaRoRuntimeException(e);
		} finally {
			try {
				bbIS.close();
			} catch (IOException e) {
				throw new IxdaRoRuntimeException(e);
			}
		}
	}

	@Override
	public ByteBuffer convertToByteBuffer(JsonNode input) {
		try {
			// Serializing to an array first gives the exact length, so the pooled buffer is
			// requested at that size.
			final byte[] bytes = mapper.writeValueAsBytes(input);
			final ByteBuffer bb = bufferPool.acquireBuffer(bytes.length);
			bb.clear();
			bb.put(bytes);
			// The limit becomes the JSON byte length, which callers read through remaining().
			bb.flip();
			return bb;
		} catch (JsonProcessingException e) {
			throw new IxdaRoRuntimeException("Failed to convert JSON input to ByteBuffer", e);
		}
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
