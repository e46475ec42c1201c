package com.selsaren.msg.csv.impl;

import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.csv.ICSVParserConfiguration;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;

/**
 * The context of the parsing of the files of a topic: splits the lines of a file into columns and sends
 * them, read by a {@link LineReader}, through the channel of the topic, one message per file.
 *
 * @param <I> the type of the identifiers of the files
 */
public class ParserContext<I> {

	/** The quote of the quoted columns */
	protected static final char QUOTE = '"';

	/** The source of the files */
	public final ICSVSource<I> parentSource;

	/** The channel of the topic */
	protected final IMessageChannel<IFileInfo<I>, ILineReader> channel;

	/** The configuration of the parsing */
	protected final ICSVParserConfiguration configuration;

	/** The separator of the columns */
	protected final char separator;

	/** The charset of the files */
	protected final Charset charset;

	/**
	 * Constructor.
	 *
	 * @param parentSource the source of the files
	 * @param channel the channel of the topic
	 * @param configuration the configuration of the parsing
	 * @param separator the separator of the columns
	 * @param charset the charset of the files
	 */
	public ParserContext(
			final ICSVSource<I> parentSource,
			final IMessageChannel<IFileInfo<I>, ILineReader> channel,
			final ICSVParserConfiguration configuration,
			final char separator,
			final Charset charset) {
		this.parentSource = parentSource;
		this.channel = channel;
		this.configuration = configuration;
		this.separator = separator;
		this.charset = charset;
	}

	/**
	 * Parses a stream of a file.
	 *
	 * @param task the task parsing the file
	 * @param fileInfo the file
	 * @param stream the content of the file
	 */
	public void processStream(final FileTask<I> task, final IFileInfo<I> fileInfo, final InputStream stream) {
		processChannel(task, fileInfo, Channels.newChannel(stream));
	}

	/**
	 * Parses a channel of a file and sends its lines as one message.
	 *
	 * @param task the task parsing the file
	 * @param fileInfo the file
	 * @param byteChannel the content of the file
	 */
	public void processChannel(final FileTask<I> task, final IFileInfo<I> fileInfo, final ReadableByteChannel byteChannel) {
		task.registerChannelTask();
		final IMessage<IFileInfo<I>, ILineReader> message = this.channel.newMessage(fileInfo);
		try (BufferedReader reader = new BufferedReader(Channels.newReader(byteChannel, this.charset.newDecoder(), -1))) {
			message.onStarted();
			final LineReader lineReader = new LineReader(this.configuration);
			final IMessageChunk<ILineReader> chunk = message.newChunk();
			final int columnCount = this.configuration.getColumnCount();
			long lineIndex = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				final char[] chars = line.toCharArray();
				lineReader.reset(fileInfo, chars, task.getReport());
				lineReader.setLineData(lineIndex++, splitColumns(chars, columnCount, lineReader));
				chunk.append(lineReader);
			}
			message.append(chunk);
			this.channel.send(message);
		} catch (IOException e) {
			message.onError(e);
			throw new UncheckedIOException("Could not read " + fileInfo.getFullName(), e);
		} finally {
			task.unregisterChannelTask();
		}
	}

	/**
	 * Splits a line into columns. A column whose first character (after blanks) is a double quote is
	 * quoted: its separators are kept, its surrounding quotes are left out and its doubled quotes are
	 * given to the reader as removal characters, to read as one quote.
	 *
	 * @param chars the characters of a line
	 * @param columnCount the number of columns
	 * @param lineReader the reader of the line, given the removal characters of each column
	 * @return the start and end of each column, two by two; the missing columns are empty
	 */
	protected int[] splitColumns(final char[] chars, final int columnCount, final LineReader lineReader) {
		final int[] indices = new int[2 * columnCount];
		int column = 0;
		int start = 0;
		for (; column < columnCount && start <= chars.length; column++) {
			int first = start;
			while (first < chars.length && chars[first] <= ' ' && chars[first] != this.separator) {
				first++;
			}
			final boolean quoted = first < chars.length && chars[first] == QUOTE;
			TIntArrayList removals = null;
			int end = start;
			if (quoted) {
				start = first + 1;
				// The column ends at the closing quote; a doubled quote is one quote of the value.
				for (end = start; end < chars.length && (chars[end] != QUOTE || end + 1 < chars.length && chars[end + 1] == QUOTE); end++) {
					if (chars[end] == QUOTE) {
						if (removals == null) {
							removals = new TIntArrayList();
						}
						removals.add(end);
						removals.add(++end);
					}
				}
			}
			int next = end;
			while (next < chars.length && chars[next] != this.separator) {
				next++;
			}
			indices[2 * column] = start;
			indices[2 * column + 1] = quoted ? end : next;
			lineReader.setRemovalChars(column, removals);
			start = next + 1;
		}
		for (; column < columnCount; column++) {
			indices[2 * column] = chars.length;
			indices[2 * column + 1] = chars.length;
			lineReader.setRemovalChars(column, null);
		}
		return indices;
	}

}
