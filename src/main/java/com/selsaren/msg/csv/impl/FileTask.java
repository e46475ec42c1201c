package com.selsaren.msg.csv.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.msg.csv.reporting.impl.CsvFileParsingReport;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.util.ILatch;
import com.selsaren.util.impl.BackgroundInputStream;
import com.selsaren.util.impl.NamedThreadFactory;
import com.selsaren.util.tar.impl.TarEntry;
import com.selsaren.util.tar.impl.TarInputStream;
import com.syvirel.fwk.Registry;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Defines a task to parse a file.
 */
public class FileTask<I> {

	/** Logger */
	protected static final Logger logger = Logger.getLogger(FileTask.class.getName());

	/** Pool to use to decompress streams */
	protected static final ExecutorService DECOMPRESSION_POOL =
			Executors.newCachedThreadPool(new NamedThreadFactory("decompressor"));

	/** Our parsing context */
	public final ParserContext<I> context;

	/** Data provider */
	protected final ICsvDataProvider<I> dataProvider;

	/** Completion latch */
	protected final ILatch latch;

	/** Parsing file report. Null if the setting is disabled. */
	protected final ICsvFileParsingReport report;

	/**
	 * Input stream. If the file is an archive, then this is always the biggest (ie
	 * the archive file). If the file is an atomic file, then this can be missing.
	 */
	protected Closeable closeable;

	/**
	 * Constructor
	 *
	 * @param context       Parent context
	 * @param dataProvider  Data provider
	 * @param enableReports Whether to track this file parsing operation
	 */
	@SuppressWarnings("unchecked")
	public FileTask(ParserContext<I> context, ICsvDataProvider<I> dataProvider, boolean enableReports) {
		this.context = context;
		this.dataProvider = dataProvider;
		this.latch = Registry.<ILatch>create(ILatch.class);
		// When reports are disabled the report stays null, so callers of getReport must handle
		// null.
		this.report = enableReports ? new CsvFileParsingReport(dataProvider.getFileInfo().getFullName()) : null;
		this.closeable = null;
	}

	/**
	 * @return the context
	 */
	public ParserContext<I> getContext() {
		return context;
	}

	/**
	 * @return the report
	 */
	public ICsvFileParsingReport getReport() {
		return report;
	}

	/**
	 * Registers a new task for this file.
	 */
	public void registerChannelTask() {
		// Each call must be matched by one unregisterChannelTask, or completion and the close in
		// onCompletion never happen.
		latch.increment();
	}

	/**
	 * Signals the end of one of the channels associated to this file.
	 */
	public void unregisterChannelTask() {
		latch.decrement();
	}

	/**
	 * Launch the parsing, and close this file task channels when it is
	 * done.
	 *
	 * @throws IOException in case of I/O failure
	 */
	public void start() throws IOException {
		final ReadableByteChannel readableByteChannel = this.dataProvider.openReadableByteChannel();

		@SuppressWarnings("unchecked")
		final IFileInfo<I> fileInfo = this.dataProvider.getFileInfo();

		// Now, act depending on the file type. There's not much to do in case this is
		// a simple channel.
		// Dispatch pure archives, and tarred archives
		final IFileInfo.FileType fileType = fileInfo.getFileType();
		try {
		switch (fileType) {
		case ZIP:
			handleZipFile(fileInfo, readableByteChannel);
			break;
		case TGZ:
			handleTgzFile(fileInfo, readableByteChannel);
			break;
		case GZIP:
			handleGzipFile(fileInfo, readableByteChannel);
			break;
		case FLAT: {
			// Attach the channel in order to be able to close it at the end of the
			// processing
			this.closeable = readableByteChannel;

			// Create the parsing task
			this.context.processChannel(this, fileInfo, readableByteChannel);
			break;
		}
		default:
			// Only ZIP, TGZ, GZIP and FLAT are dispatched.
			throw new IxdaRoRuntimeException("FileTask is not able to handle " + fileType + " types of files.");
		}
		} catch (IOException | RuntimeException e) {
			// Close the input once any already dispatched entries are done
			if (this.closeable == null) {
				this.closeable = readableByteChannel;
			}
			this.latch.setCompletion(this::onCompletion);
			this.latch.shutdown();
			throw e;
		}

		// Await completion and close the channel in the meantime
		this.latch.setCompletion(this::onCompletion);

		// In synchronous mode start returns only after every registered channel has unregistered.
		if (this.context.parentSource.getConfiguration().getSynchronousMode()) {
			// Await completion
			this.latch.awaitCompletion();
		} else {
			// Shutdown at reception
			this.latch.shutdown();
		}
	}

	/**
	 * Process a zip file. Each file inside of the zip is treated as an independent
	 * file.
	 *
	 * @param zipFile             the zip file.
	 * @param readableByteChannel the zip file input byte channel.
	 * @throws IOException in case of I/O error.
	 */
	@SuppressWarnings("resource")
	protected void handleZipFile(IFileInfo<I> zipFile, ReadableByteChannel readableByteChannel) throws IOException {
		final InputStream is = Channels.newInputStream(readableByteChannel);
		final ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is));
		// The outermost stream is kept so that one close on completion also closes the wrapped
		// buffer, the input stream and the channel.
		this.closeable = zis;
		ZipEntry currentEntry = null;
		// All entries are read from the same zis. getNextEntry is called only after processStream
		// returns for the current entry.
		while (null != (currentEntry = zis.getNextEntry())) {
			// Directory entries carry no content to parse.
			if (currentEntry.isDirectory()) {
				continue;
			}
			final IFileInfo<I> channelInfo = new ZipEntryFileInfo<>(zipFile, currentEntry);

			// We read the stream in a background thread, to allow an efficient
			// decompression
			final InputStream backgroundStream = new BackgroundInputStream(zis, DECOMPRESSION_POOL);
			context.processStream(this, channelInfo, backgroundStream);
		}
	}

	/**
	 * Process a tgz file. The archive is first decoded to tar, and then parsed as
	 * an archive again. The uncompressing and archive reading is performed in a
	 * background thread.
	 *
	 * @param tgzFile             the tgz file.
	 * @param readableByteChannel the tgz file input byte channel.
	 * @throws IOException in case of I/O error.
	 */
	@SuppressWarnings("resource")
	protected void handleTgzFile(IFileInfo<I> tgzFile, ReadableByteChannel readableByteChannel) throws IOException {
		final InputStream is = Channels.newInputStream(readableByteChannel);
		final GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(is));
		final TarInputStream tis = new TarInputStream(zis);
		// Closing the tar stream also closes the gzip stream and channel beneath it.
		this.closeable = tis;
		TarEntry currentEntry = null;
		while (null != (currentEntry = tis.getNextEntry())) {
			if (currentEntry.isDirectory()) {
				continue;
			}
			final IFileInfo<I> localFileInfo = new TarEntryFileInfo<>(tgzFile, currentEntry);

			// We read the stream in a background thread, to allow an efficient
			// decompression
			final InputStream backgroundStream = new BackgroundInputStream(tis, DECOMPRESSION_POOL);
			context.processStream(this, localFileInfo, backgroundStream);
		}
	}

	/**
	 * Process a gzipped file. The uncompressing is performed in a background
	 * thread.
	 *
	 * @param gzipFile            gzipped file to process
	 * @param readableByteChannel the file input channel.
	 * @throws IOException in case of I/O error.
	 */
	@SuppressWarnings("resource")
	protected void handleGzipFile(IFileInfo<I> gzipFile, ReadableByteChannel readableByteChannel) throws IOException {
		// Decompress the file in a background task
		final InputStream is = Channels.newInputStream(readableByteChannel);
		final GZIPInputStream zis = new GZIPInputStream(new BufferedInputStream(is));
		this.closeable = zis;
		final InputStream backgroundStream = new BackgroundInputStream(zis, DECOMPRESSION_POOL);

		// Parse the decompressed file contents
		context.processChannel(this, gzipFile, Channels.newChannel(backgroundStream));
	}

	/**
	 * Executed when this task has been terminated by all the channels related to
	 * this file. The runnable is executed in the thread decrementing the channel
	 * count.
	 */
	protected void onCompletion() {
		if (this.closeable != null) {
			try {
				this.closeable.close();
			} catch (IOException e) {
				// Failure to close is logged, not thrown, since this runs in whichever thread
				// performs the last decrement.
				logger.log(Level.WARNING, "Could not close input stream for " + this.dataProvider);
			}
		}
	}
}
