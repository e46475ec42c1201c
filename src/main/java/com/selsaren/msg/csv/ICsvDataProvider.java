package com.selsaren.msg.csv;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

/**
 * Gives the content of a file to parse.
 *
 * @param <I> the type of the identifier of the file
 */
public interface ICsvDataProvider<I> {

	/**
	 * @return the information about the file
	 */
	IFileInfo<I> getFileInfo();

	/**
	 * @return a new channel reading the content of the file, to close once read
	 * @throws IOException if the file cannot be opened
	 */
	ReadableByteChannel openReadableByteChannel() throws IOException;

}
