package com.selsaren.msg.csv.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixdaro.msg.csv.reporting.anomaly.impl.CsvParseValueError;
import com.ixdaro.msg.reporting.ICsvAnomaly;
import com.ixdaro.msg.reporting.ITopicParsingReport;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.IListenerKey;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.csv.ICSVSource;
import com.selsaren.msg.csv.ICsvDataProvider;
import com.selsaren.msg.csv.IFileInfo;
import com.selsaren.msg.csv.ILineReader;
import com.selsaren.msg.csv.translator.impl.TupleTranslator;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.source.impl.StoreMessageChannel;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.format.IParser;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads CSV files through a {@link FileTask}: their lines are split into columns, parsed by the configured
 * column parsers, and the tuples reach the publisher of the channel.
 */
public class CsvFileLoadingTest {

	@TempDir
	Path folder;

	@Test
	public void testFileIsParsedIntoPublishedTuples() throws IOException {
		final Path file = Files.writeString(folder.resolve("trades.csv"), "1, 2.5 ,2024-03-01,1;2\n2,x,2024-03-02,3\n3\n");
		final List<Object[]> published = new ArrayList<>();
		final FileTask<String> task = load(file, published, column("id", "int", 0), column("price", "double", 1),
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
		final Path file = Files.writeString(folder.resolve("names.csv"), "1,\"Smith, \"\"Jr\"\"\",2\n2, \"a,b\" ,\"\"\n3,plain,4\n");
		final List<Object[]> published = new ArrayList<>();
		load(file, published, column("id", "int", 0), column("name", "string", 1), column("rank", "int", 2));

		assertArrayEquals(new Object[] { 1, "Smith, \"Jr\"", 2 }, published.get(0));
		// The doubled quotes of the first line are not removed from the next ones.
		assertArrayEquals(new Object[] { 2, "a,b", null }, published.get(1));
		assertArrayEquals(new Object[] { 3, "plain", 4 }, published.get(2));
	}

	@Test
	public void testEachFileOfAZipIsParsed() throws IOException {
		final Path file = folder.resolve("trades.zip");
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file))) {
			for (String entry : List.of("a.csv", "b.csv")) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write((entry.charAt(0) == 'a' ? "1\n2\n" : "3\n").getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		final List<Object[]> published = new ArrayList<>();
		load(file, published, column("id", "int", 0));

		assertEquals(List.of(1, 2, 3), published.stream().map(tuple -> tuple[0]).collect(Collectors.toList()));
	}

	/**
	 * Parses a file synchronously with reports enabled, the tuples being published into a list.
	 *
	 * @return the task that parsed the file
	 */
	@SafeVarargs
	private static FileTask<String> load(Path file, List<Object[]> published, IColumnCalculator<ILineReader>... columns) throws IOException {
		final TupleTranslator translator = new TupleTranslator();
		translator.setColumnCalculators(List.of(columns));
		final ITuplePublisher<IFileInfo<String>> publisher = new ITuplePublisher<>() {
			@Override
			public void publish(IStoreMessage<? extends IFileInfo<String>, ?> source, List<Object[]> tuples) {
				published.addAll(tuples);
			}

			@Override
			public Collection<String> getTargetStores() {
				return List.of("Trades");
			}
		};
		final StoreMessageChannel<IFileInfo<String>, ILineReader> channel = new StoreMessageChannel<>("trades", translator, publisher);
		final ParserContext<String> context = new ParserContext<>(new SynchronousSource(), channel, () -> columns.length, ',', StandardCharsets.UTF_8);
		final IFileInfo<String> fileInfo = new IFileInfo<>() {
			@Override
			public String getIdentifier() {
				return file.toString();
			}

			@Override
			public String getFullName() {
				return file.toString();
			}

			@Override
			public FileType getFileType() {
				return FileType.fromName(file.toString());
			}
		};
		final FileTask<String> task = new FileTask<>(context, new ICsvDataProvider<>() {
			@Override
			public IFileInfo<String> getFileInfo() {
				return fileInfo;
			}

			@Override
			public ReadableByteChannel openReadableByteChannel() throws IOException {
				return FileChannel.open(file);
			}
		}, true);
		task.start();
		return task;
	}

	/** @return the parser of a column of the file, with the parser registered under the key */
	private static IColumnCalculator<ILineReader> column(String name, String parserKey, int position) {
		final CSVColumnParser parser = new CSVColumnParser(name, Registry.getPluginValue(IParser.class, parserKey));
		parser.setSourcePosition(position);
		return parser;
	}

	/** A source whose files are parsed synchronously: only its configuration is read by the parsing. */
	private static class SynchronousSource implements ICSVSource<String> {

		@Override
		public String getName() {
			return "csv";
		}

		@Override
		public List<String> getTopics() {
			return List.of("trades");
		}

		@Override
		public Map<String, ? extends ITopicParsingReport> fetch(Collection<? extends IMessageChannel<IFileInfo<String>, ILineReader>> channels) {
			throw new AssertionError("not fetched");
		}

		@Override
		public IListenerKey listen(IMessageChannel<IFileInfo<String>, ILineReader> channel) {
			throw new AssertionError("not listened");
		}

		@Override
		public Map<Integer, String> getColumnsMapping(String topic) {
			return null;
		}

		@Override
		public ICSVSourceConfiguration getConfiguration() {
			return () -> true;
		}
	}

}
