package com.selsaren.msg.keyvalue.conversion.impl;

import com.selsaren.msg.keyvalue.IKeyValueBufferPool;
import com.selsaren.msg.keyvalue.conversion.IByteBufferConverter;
import com.syvirel.fwk.QuartetExtendedPluginValue;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

/**
 * Converts between a {@link ByteBuffer} byte buffer and a String, using a configured charset.
 *
 *
 */
@QuartetExtendedPluginValue(intf = IByteBufferConverter.class, key = ByteBufferStringConverter.PLUGIN_KEY)
public class ByteBufferStringConverter implements IByteBufferConverter<String> {
	private static final long serialVersionUID = -3950382840590188084L;

	public static final String PLUGIN_KEY = "BB_StringConverter";

	protected IKeyValueBufferPool bufferPool;

	protected final Charset charset;

	/**
	 * Create a Byte Buffer String Converter with the given charset name
	 *
	 * @param bufferPool pool providing the byte buffers to write to
	 * @param charsetName name of the charset to use with this converter
	 */
	public ByteBufferStringConverter(IKeyValueBufferPool bufferPool, String charsetName) {
		this.bufferPool = bufferPool;
		// An unknown or unsupported charset name throws here, at construction, not at the first
		// conversion.
		this.charset = Charset.forName(charsetName);
	}

	@Override
	public String convertFromByteBuffer(ByteBuffer bb) {
		// decode consumes bb up to its limit and replaces malformed byte sequences with the
		// charset's replacement string.
		final CharBuffer charBuffer = this.charset.decode(bb);
		return charBuffer.toString();
	}

	@Override
	public ByteBuffer convertToByteBuffer(String input) {
		// Capacity follows the encoded length, not the character count: in UTF-8, "é" takes 2
		// bytes.
		final byte[] strBytes = input.getBytes(this.charset);
		final ByteBuffer bb = bufferPool.acquireBuffer(strBytes.length);
		bb.clear();
		bb.put(strBytes);
		bb.flip();
		return bb;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

}
