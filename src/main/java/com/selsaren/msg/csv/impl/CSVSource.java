package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.csv.reporting.impl.CsvFileParsingReport;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.util.impl.NamedThreadFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A source of CSV files on the file system. Each topic is a file, or a folder whose files are all read, with
 * the names of the columns of its lines. Each file is parsed by a {@link FileTask} into the channel of its
 * topic, as one message: plain files, gzip files, and each file of a zip or tar.gz archive.
 * <p>
 * A fetch parses the files of the topics once. A listen parses the files of a topic, then each file that
 * arrives in its folder or changes, until it is stopped: a file is best moved into the folder once written.
 */
public class CSVSource implements ICSVSource<Path> {

	/** Logger */
	protected static final Logger LOGGER = MessagesDatastore.getLogger(CSVSource.class);

	/** The time between two looks at the files of a listened topic, in milliseconds */
	protected static final long POLLING_PERIOD = 200;

	/** The name of the source */
	protected final String name;

	/** The separator of the columns */
	protected final char separator;

	/** The charset of the files */
	protected final Charset charset;

	/** The file or folder of each topic */
	protected final Map<String, Path> paths = new LinkedHashMap<>();

	/** The names of the columns of the files of each topic, in their order in the lines */
	protected final Map<String, List<String>> columns = new HashMap<>();

	/**
	 * Constructor.
	 *
	 * @param name the name of the source
	 * @param separator the separator of the columns
	 * @param charset the charset of the files
	 */
	public CSVSource(final String name, final char separator, final Charset charset) {
		this.name = name;
		this.separator = separator;
		this.charset = charset;
	}

	/**
	 * Adds a topic, or replaces the topic of the same name.
	 *
	 * @param topic the name of the topic
	 * @param path the file of the topic, or the folder of its files
	 * @param columnNames the names of the columns of the files, in their order in the lines
	 * @return this source
	 */
	public CSVSource addTopic(final String topic, final Path path, final String... columnNames) {
		this.paths.put(topic, path);
		this.columns.put(topic, List.of(columnNames));
		return this;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<String> getTopics() {
		return new ArrayList<>(this.paths.keySet());
	}

	@Override
	public Map<Integer, String> getColumnsMapping(final String topic) {
		final List<String> names = this.columns.get(topic);
		if (names == null) {
			return null;
		}
		final Map<Integer, String> mapping = new HashMap<>();
		for (int i = 0; i < names.size(); i++) {
			mapping.put(i, names.get(i));
		}
		return mapping;
	}

	@Override
	public ICSVSourceConfiguration getConfiguration() {
		// A file is parsed in the thread that starts its task, so its lines are all published when the task ends.
		return () -> true;
	}

	/**
	 * Parses the files of the topic of each channel.
	 *
	 * @return the report of each topic: the anomalies of the lines of its files
	 */
	@Override
	public Map<String, ICsvFileParsingReport> fetch(final Collection<? extends IMessageChannel<IFileInfo<Path>, ILineReader>> channels) {
		final Map<String, ICsvFileParsingReport> reports = new LinkedHashMap<>();
		for (final IMessageChannel<IFileInfo<Path>, ILineReader> channel : channels) {
			final String topic = channel.getTopic();
			final ICsvFileParsingReport report = new CsvFileParsingReport(getPath(topic).toString());
			try {
				for (final Path file : getFiles(topic)) {
					parse(channel, file).getAnomalies().forEach(report::addAnomaly);
				}
			} catch (IOException | UncheckedIOException e) {
				throw new IxdaRoRuntimeException("Could not read the files of the topic " + topic + " of the source " + this.name, e);
			}
			reports.put(topic, report);
		}
		return reports;
	}

	/**
	 * Parses the files of the topic of the channel, then, every {@link #POLLING_PERIOD} milliseconds, the files
	 * that arrived or changed since, in a thread of the listening.
	 */
	@Override
	public IListenerKey listen(final IMessageChannel<IFileInfo<Path>, ILineReader> channel) {
		// An unknown topic fails here, rather than in the thread of the listening.
		getPath(channel.getTopic());
		final Map<Path, FileTime> parsed = new HashMap<>();
		final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(
				new NamedThreadFactory("csv-source-" + this.name + "-" + channel.getTopic()));
		poller.scheduleWithFixedDelay(() -> {
			try {
				for (final Path file : getFiles(channel.getTopic())) {
					final FileTime modified = Files.getLastModifiedTime(file);
					if (!modified.equals(parsed.put(file, modified))) {
						final ICsvFileParsingReport report = parse(channel, file);
						if (!report.getAnomalies().isEmpty()) {
							LOGGER.warning(report + ": " + report.getAnomalies());
						}
					}
				}
			} catch (NoSuchFileException e) {
				// The file of the topic is not there yet, or was removed while it was listed.
			} catch (IOException | RuntimeException e) {
				LOGGER.log(Level.WARNING, "Could not read the files of the topic " + channel.getTopic() + " of the source " + this.name, e);
			}
		}, 0, POLLING_PERIOD, TimeUnit.MILLISECONDS);
		return poller::shutdown;
	}

	/**
	 * @param topic a topic
	 * @return the files of the topic: its file, or the files of its folder sorted by name
	 * @throws IOException if the folder cannot be listed
	 */
	protected List<Path> getFiles(final String topic) throws IOException {
		final Path path = getPath(topic);
		if (!Files.isDirectory(path)) {
			return List.of(path);
		}
		try (Stream<Path> files = Files.list(path)) {
			return files.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
	}

	/**
	 * @param topic a topic
	 * @return the file or folder of the topic
	 */
	protected Path getPath(final String topic) {
		final Path path = this.paths.get(topic);
		if (path == null) {
			throw new IxdaRoRuntimeException("No topic " + topic + " in the source " + this.name);
		}
		return path;
	}

	/**
	 * Parses a file into a channel.
	 *
	 * @param channel the channel of the topic of the file
	 * @param file the file
	 * @return the report of the parsing of the file
	 * @throws IOException if the file cannot be read
	 */
	protected ICsvFileParsingReport parse(final IMessageChannel<IFileInfo<Path>, ILineReader> channel, final Path file) throws IOException {
		final int columnCount = this.columns.get(channel.getTopic()).size();
		final ParserContext<Path> context = new ParserContext<>(this, channel, () -> columnCount, this.separator, this.charset);
		final FileTask<Path> task = new FileTask<>(context, new FileData(file), true);
		task.start();
		return task.getReport();
	}

	/**
	 * A file of a topic, and its content.
	 */
	protected static class FileData implements IFileInfo<Path>, ICsvDataProvider<Path> {

		/** The file */
		protected final Path file;

		/**
		 * Constructor.
		 *
		 * @param file the file
		 */
		protected FileData(final Path file) {
			this.file = file;
		}

		@Override
		public Path getIdentifier() {
			return this.file;
		}

		@Override
		public String getFullName() {
			return this.file.toString();
		}

		@Override
		public FileType getFileType() {
			return FileType.fromName(getFullName());
		}

		@Override
		public IFileInfo<Path> getFileInfo() {
			return this;
		}

		@Override
		public ReadableByteChannel openReadableByteChannel() throws IOException {
			return FileChannel.open(this.file);
		}

		@Override
		public String toString() {
			return getFullName();
		}

	}

}
