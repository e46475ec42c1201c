/*
 * Drives CSV loading from file to published tuples. The load helper builds a TupleTranslator from
 * column parsers and wraps it in a StoreMessageChannel whose publisher appends the tuples to a
 * list. It then runs a FileTask over one file through a ParserContext. The tests compare the
 * published Object arrays and the anomalies of the task's report with expected values, covering
 * bad values, short lines, quoted columns, gzip and zip files. The last two run a CSVSource
 * through Fetch and Listen into a RecordedDatastore and check the calls the store receives,
 * including the transaction boundaries.
 */
package com.selsaren.msg.csv.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.msg.csv.reporting.anomaly.impl.CsvParseValueError;
import com.ixdaro.msg.reporting.ICsvAnomaly;
import com.ixdaro.msg.reporting.ICsvFileParsingReport;
import com.ixdaro.msg.reporting.ITopicParsingReport;
import com.selsaren.desc.IStoreDescription;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.ISource;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.translator.impl.TupleTranslator;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.source.impl.CSVMessageChannelFactory;
import com.selsaren.source.impl.Fetch;
import com.selsaren.source.impl.Listen;
import com.selsaren.source.impl.RecordedDatastore;
import com.selsaren.source.impl.StoreMessageChannel;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads CSV files through a {@link FileTask}: their lines are split into columns, parsed by the configured
 * column parsers, and the tuples reach the publisher of the channel. A {@link CSVSource} loads the files of its
 * topics into a store, once or as they come.
 */
public class CsvFileLoadingTest {

	/** The store that the files are loaded into */
	private static final IStoreDescription TRADES = StoreDescription.builder().withStoreName("Trades")
			.withField("id", "int").asKeyField()
			.withField("product", "string")
			.withField("price", "double")
			.build();

	/**
	 * JUnit injects a temporary directory here, and every file a test writes goes under it.
	 */
	@TempDir
	Path folder;

	@Test
	public void testFileIsParsedIntoPublishedTuples() throws IOException {
		// There are three lines: a valid one with spaces around its price, one whose price is x,
		// and one holding only the id. The fourth column is read as a double array split on
		// semicolons, so 1;2 gives {1, 2}, and the expected tuple shows that ' 2.5 ' is trimmed to
		// 2.5.
		final Path file = Files.writeString(folder.resolve("trades.csv"), "1, 2.5 ,2024-03-01,1;2\n2,x,2024-03-02,3\n3\n");
		final List<Object[]> published = new ArrayList<>();
		final FileTask<Path> task = load(file, published, column("id", "int", 0), column("price", "double", 1),
				column("day", "localDate[yyyy-MM-dd]", 2), column("values", "double[]", 3));

		assertEquals(3, published.size());
		assertArrayEquals(new Object[] { 1, 2.5d, LocalDate.of(2024, 3, 1), new double[] { 1, 2 } }, published.get(0));
		// The price of the second line cannot be parsed: it is left null and reported.
		assertArrayEquals(new Object[] { 2, null, LocalDate.of(2024, 3, 2), new double[] { 3 } }, published.get(1));
		// The missing columns of a short line are empty.
		assertArrayEquals(new Object[] { 3, null, null, null }, published.get(2));
		final List<ICsvAnomaly> anomalies = task.getReport().getAnomalies();
		assertEquals(1, anomalies.size());
		assertInstanceOf(CsvParseValueError.class, anomalies.get(0));
		assertEquals(1, anomalies.get(0).getLine());
		assertEquals("Line 1, column 1 (price): cannot parse 'x' as double", anomalies.get(0).toString());
	}

	@Test
	public void testQuotedColumnsKeepTheirSeparators() throws IOException {
		// The first line has a quoted name holding a comma and doubled quotes. The second has a
		// quoted a,b with spaces around it and an empty quoted rank, which comes out as null.
		final Path file = Files.writeString(folder.resolve("names.csv"), "1,\"Smith, \"\"Jr\"\"\",2\n2, \"a,b\" ,\"\"\n3,plain,4\n");
		final List<Object[]> published = new ArrayList<>();
		load(file, published, column("id", "int", 0), column("name", "string", 1), column("rank", "int", 2));

		assertArrayEquals(new Object[] { 1, "Smith, \"Jr\"", 2 }, published.get(0));
		// The doubled quotes of the first line are not removed from the next ones.
		assertArrayEquals(new Object[] { 2, "a,b", null }, published.get(1));
		assertArrayEquals(new Object[] { 3, "plain", 4 }, published.get(2));
	}

	@Test
	public void testDoubledQuotesAreReadAsOneOnEveryLine() throws IOException {
		// The first name holds two doubled quotes and must read as x, two quotes, y. The second
		// holds one and must read as x, one quote, y. Unescaping on each line must therefore start
		// from that line's own text.
		final Path file = Files.writeString(folder.resolve("quotes.csv"), "1,\"x\"\"\"\"y\"\n2,\"x\"\"y\"\n");
		final List<Object[]> published = new ArrayList<>();
		load(file, published, column("id", "int", 0), column("name", "string", 1));

		assertArrayEquals(new Object[] { 1, "x\"\"y" }, published.get(0));
		// The raw text of this column is the value read on the line before, which must not be reused.
		assertArrayEquals(new Object[] { 2, "x\"y" }, published.get(1));
	}

	@Test
	public void testAFileThatIsNotInItsArchiveFormatIsClosed() throws IOException {
		final Path file = Files.writeString(folder.resolve("trades.csv.gz"), "1\n");
		final List<ReadableByteChannel> opened = new ArrayList<>();
		// The context has no channel: the file is expected to fail while it is opened as gzip,
		// with a ZipException, before anything could be published.
		final ParserContext<Path> context = new ParserContext<>(new CSVSource("csv", ',', StandardCharsets.UTF_8), null, () -> 1, ',', StandardCharsets.UTF_8);
		// The overriding FileData keeps the channel it opens so that, after the failure, the test
		// can check that the task closed it. The .gz suffix is what makes the task treat this
		// plain text as compressed.
		final FileTask<Path> task = new FileTask<>(context, new CSVSource.FileData(file) {
			@Override
			public ReadableByteChannel openReadableByteChannel() throws IOException {
				opened.add(super.openReadableByteChannel());
				return opened.get(0);
			}
		}, true);

		assertThrows(ZipException.class, task::start);
		// A closed channel shows that the task released the file when its gzip header could not be
		// read, instead of leaving it open after the exception.
		assertFalse(opened.get(0).isOpen());
	}

	@Test
	public void testEachFileOfAZipIsParsed() throws IOException {
		final Path file = folder.resolve("trades.zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (String entry : List.of("a.csv", "b.csv")) {
				zip.putNextEntry(new ZipEntry(entry));
				// Entry a.csv holds the ids 1 and 2, and b.csv holds 3. The expected list 1, 2, 3
				// shows that every entry is parsed, in archive order.
				zip.write((entry.charAt(0) == 'a' ? "1\n2\n" : "3\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		final List<Object[]> published = new ArrayList<>();
		load(file, published, column("id", "int", 0));

		assertEquals(List.of(1, 2, 3), published.stream().map(tuple -> tuple[0]).collect(Collectors.toList()));
	}

	@Test
	public void testFetchOfTheFilesOfAFolderIntoAStore() throws IOException {
		Files.writeString(folder.resolve("a.csv"), "2.5,x,1\n");
		// The second file is gzip-compressed, so one folder mixes plain and compressed files. Its
		// second line has none in the price column.
		try (OutputStream gzip = new GZIPOutputStream(Files.newOutputStream(folder.resolve("b.csv.gz")))) {
			gzip.write("4,y,2\nnone,z,3\n".getBytes(StandardCharsets.UTF_8));
		}
		final RecordedDatastore store = new RecordedDatastore(TRADES);
		// The columns of the files are matched to the fields of the store by their names.
		final CSVSource source = new CSVSource("csv", ',', StandardCharsets.UTF_8).addTopic("Trades", folder, "price", "product", "id");
		final Map<String, ITopicParsingReport> reports = new HashMap<>();
		// doFetch is overridden to keep the parsing reports that fetch returns per topic, so their
		// anomalies can be checked after the fetch.
		new Fetch<>(new CSVMessageChannelFactory<>(source, store.datastore)) {
			@Override
			protected void doFetch(ISource<IFileInfo<Path>, ILineReader> fetched) {
				reports.putAll(fetched.fetch(this.channels));
			}
		}.fetch(source);

		// A fetch publishes the rows of both files inside one transaction started from a branch. A
		// price that cannot be parsed is stored as null, and the row is still published.
		assertEquals(List.of("startTransactionFromBranch", "Trades [1, x, 2.5]", "Trades [2, y, 4.0]", "Trades [3, z, null]", "commitTransaction"), store.calls);
		assertEquals("[Line 1, column 0 (price): cannot parse 'none' as double]", ((ICsvFileParsingReport) reports.get("Trades")).getAnomalies().toString());
	}

	@Test
	public void testListenPicksUpAFileThatArrivesLater() throws Exception {
		final Path topic = Files.createDirectory(folder.resolve("trades"));
		Files.writeString(topic.resolve("a.csv"), "1;x;1.5\n");
		final RecordedDatastore store = new RecordedDatastore(TRADES);
		final List<IListenerKey> keys = new ArrayList<>();
		// listen is overridden only to collect the listener keys, so the finally block can stop
		// every listener even when an assertion fails.
		final CSVSource source = new CSVSource("csv", ';', StandardCharsets.UTF_8) {
			@Override
			public IListenerKey listen(IMessageChannel<IFileInfo<Path>, ILineReader> channel) {
				final IListenerKey key = super.listen(channel);
				keys.add(key);
				return key;
			}
		}.addTopic("Trades", topic, "id", "product", "price");
		try {
			new Listen<>(new CSVMessageChannelFactory<>(source, store.datastore)).listen(source);
			// The file already in the folder produces three calls: start, one tuple and commit.
			awaitCalls(store, 3);
			// Written elsewhere, then moved into the folder whole.
			Files.move(Files.writeString(folder.resolve("b.csv"), "2;y;2.5\n"), topic.resolve("b.csv"), StandardCopyOption.ATOMIC_MOVE);
			awaitCalls(store, 6);
		} finally {
			// Stopping each key ends the listening started above, so no listener keeps running
			// after the test.
			keys.forEach(IListenerKey::stop);
		}

		// Each file is published in its own transaction.
		assertEquals(List.of("startTransaction", "Trades [1, x, 1.5]", "commitTransaction",
				"startTransaction", "Trades [2, y, 2.5]", "commitTransaction"), store.calls);
	}

	/** Waits, ten seconds at most, until the store was told a number of calls. */
	private static void awaitCalls(RecordedDatastore store, int count) throws InterruptedException {
		// The loop sleeps at most 100 times for 100 ms each. It returns without failing when the
		// count is never reached, leaving the assertion that follows to report the difference.
		for (int i = 0; i < 100 && store.calls.size() < count; i++) {
			Thread.sleep(100);
		}
	}

	/**
	 * Parses a file synchronously with reports enabled, the tuples being published into a list.
	 *
	 * @return the task that parsed the file
	 */
	@SafeVarargs
	private static FileTask<Path> load(Path file, List<Object[]> published, IColumnCalculator<ILineReader>... columns) throws IOException {
		// The calculators are set in argument order, which is the order of the values in each
		// published tuple, as the expected arrays show.
		final TupleTranslator translator = new TupleTranslator();
		translator.setColumnCalculators(List.of(columns));
		// The publisher keeps the tuples in memory instead of writing them to a store, and names
		// Trades as its one target store.
		final ITuplePublisher<IFileInfo<Path>> publisher = new ITuplePublisher<>() {
			@Override
			public void publish(IStoreMessage<? extends IFileInfo<Path>, ?> source, List<Object[]> tuples) {
				published.addAll(tuples);
			}

			@Override
			public Collection<String> getTargetStores() {
				return List.of("Trades");
			}
		};
		final StoreMessageChannel<IFileInfo<Path>, ILineReader> channel = new StoreMessageChannel<>("trades", translator, publisher);
		// The supplier yields the number of column calculators. The comma separator and UTF-8
		// charset match the files the tests write.
		final ParserContext<Path> context = new ParserContext<>(new CSVSource("csv", ',', StandardCharsets.UTF_8), channel, () -> columns.length, ',', StandardCharsets.UTF_8);
		final FileTask<Path> task = new FileTask<>(context, new CSVSource.FileData(file), true);
		// Because start has parsed the whole file when it returns, callers can check the list and
		// the task's report right after load.
		task.start();
		return task;
	}

	/** @return the parser of a column of the file, with the parser registered under the key */
	private static IColumnCalculator<ILineReader> column(String name, String parserKey, int position) {
		// The parser is looked up in the plugin registry by its key, for example
		// localDate[yyyy-MM-dd] or double[]. The source position is the zero-based column of the
		// line that this parser reads.
		final CSVColumnParser parser = new CSVColumnParser(name, Registry.getPluginValue(IParser.class, parserKey));
		parser.setSourcePosition(position);
		return parser;
	}

}
