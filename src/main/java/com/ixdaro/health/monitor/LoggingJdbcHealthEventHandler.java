package com.ixdaro.health.monitor;

import com.ixdaro.health.monitor.impl.JdbcFetchingDoneEvent;
import com.ixdaro.health.monitor.impl.JdbcFetchingFailureEvent;
import com.ixdaro.health.monitor.impl.TagAcceptor;
import com.selsaren.msg.jdbc.IJdbcFetchingInfo;
import com.syvirel.fwk.format.impl.DateTimeUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Implementation of {@link IJdbcSourceHealthEventHandler} that prints JDBC fetching related events into the logger.
 */
public class LoggingJdbcHealthEventHandler implements ILoggingHealthEventHandler, IJdbcSourceHealthEventHandler {

	/**
	 * Threshold above which a warning message will be printed about JDBC queue occupancy.
	 */
	protected static final double QUEUE_OCCUPANCY_WARNING_THRESHOLD = 0.8;

	/**
	 * The tag acceptor used to filter logging messages.
	 *
	 */
	protected final ITagAcceptor tagAcceptor;

	/**
	 * Create a logging handler that uses the "jdbc*" tag pattern.
	 * <p>
	 * The FINE log level is used.
	 * </p>
	 *
	 * @implNote The "jdbc*=FINE" specification is parsed, no need to
	 * instantiate a TagAcceptor dynamically if you want the
	 * same tag pattern.
	 *
	 */
	public LoggingJdbcHealthEventHandler() {
		// The specification string is parsed on every construction of this handler.
		this(TagAcceptor.createFromStringSpecification("jdbc*=FINE"));
	}

	/**
	 * Create a logging handler using the specified acceptor.
	 *
	 * @param acceptor how to decide the log level from event tags
	 */
	public LoggingJdbcHealthEventHandler(final ITagAcceptor acceptor) {
		super();
		this.tagAcceptor = acceptor;
	}

	@Override
	public ITagAcceptor getTagAcceptor() {
		return tagAcceptor;
	}

	@Override
	public void onJdbcFetchingDone(final JdbcFetchingDoneEvent event) {
		final IJdbcFetchingInfo fetchingInfo = event.getFetchingInfo();
		final StringBuilder message = appendParsingInfo(
			getGenericLog(event).append(" JDBC fetching done:"),
			fetchingInfo
		);
		// The main message uses the level the tag acceptor assigns to this event. The queue
		// warning below is logged independently of that level.
		LOGGER.log(getLogLevel(event), message.toString());

		// check average queue occupancy
		if (fetchingInfo.getAverageQueueOccupancyRatio() > QUEUE_OCCUPANCY_WARNING_THRESHOLD) {
			LOGGER.warning(
				"JDBC Source average queue size is high : "
				+ "consider increasing nbAppendThreads or IJDBCSource.APPEND_QUEUE_SIZE properties for topic "
				// CHECKSTYLE:OFF
				+ fetchingInfo.getTopic()
				// CHECKSTYLE:ON
			);
		}
	}

	@Override
	public void onJdbcFetchingFailed(final JdbcFetchingFailureEvent event) {
		final IJdbcFetchingInfo fetchingInfo = event.getFetchingInfo();
		final StringBuilder message = appendParsingInfo(
			getGenericLog(event).append(" JDBC fetching failed:"),
			fetchingInfo
		);

		// Shows the cause's simple class name and message, e.g. SQLException(timeout). A null
		// message prints as "null".
		appendEntry(message, "error", event.getCause().getClass().getSimpleName() + "(" + event.getCause().getMessage() + ")");

		LOGGER.log(getLogLevel(event), message.toString());
	}

	/**
	 * Events other than the two JDBC ones are deliberately dropped by this handler.
	 */
	@Override
	public void onUnknownEvent(final IHealthEvent e) {
		// Do nothing
	}

	/**
	 * Compute average throughput in rows per second.
	 *
	 * @param totalRows total number of data lines fetched from database
	 * @param duration total duration where fetching was happening at full speed
	 * @return computed throughput or {@code 0} if duration is {@code null} or zero
	 */
	@SuppressWarnings("boxing")
	protected static double computeThroughputPerSecond(final long totalRows, final Duration duration) {
		if (duration == null) {
			return 0;
		}
		final long durationNanos = duration.toNanos();
		// A zero duration returns 0 instead of dividing by zero, which would give Infinity or NaN.
		if (durationNanos == 0) {
			return 0;
		}
		// The cast to double happens before multiplying, so 1e9 × totalRows cannot overflow a
		// long. Example: 1,000,000 rows in 2 s gives 1e9 × 1e6 / 2e9 = 500,000 rows/s.
		return ((double)TimeUnit.SECONDS.toNanos(1) * totalRows) / durationNanos;
	}

	/**
	 * Append common parsing information from supplied fetchingInfo to the log {@code message}.
	 *
	 * @param message to append to
	 * @param fetchingInfo  to fetch information from
	 * @return the given message reference, for chaining
	 */
	@SuppressWarnings("boxing")
	protected StringBuilder appendParsingInfo(final StringBuilder message, final IJdbcFetchingInfo fetchingInfo) {
		// Formatters are created per call because NumberFormat instances are not thread-safe, and
		// events may be logged concurrently.
		final NumberFormat numberFormatter = createNumberFormatter();
		final NumberFormat throughputPerSecondFormatter = createThroughputFormatter();
		final NumberFormat percentFormatter = createPercentFormatter();

		appendEntry(message, "topic", fetchingInfo.getTopic());
		// Backticks delimit the statement, which usually contains spaces.
		appendEntry(message, "preparedStatement", "`" + fetchingInfo.getPreparedStatement() + "`");
		final Collection<String> columns = fetchingInfo.getColumns();
		// A null column collection prints the same as an empty one: "{}".
		final String formattedColumns = columns == null
				? "{}"
				: "{" + String.join(",", columns) + "}";
		appendEntry(message, "sourceColumns", formattedColumns);

		appendEntry(message, "totalCompletionTime", DateTimeUtils.formatDuration(fetchingInfo.getCompletionTime()));
		appendEntry(message, "fetchedLines", numberFormatter.format(fetchingInfo.getTotalFetchedLineCount()));
		appendEntry(message, "totalFetchingTime", DateTimeUtils.formatDuration(fetchingInfo.getFetchingTime()));
		final double fetchingThroughput = computeThroughputPerSecond(fetchingInfo.getTotalFetchedLineCount(), fetchingInfo.getFetchingTime());
		appendEntry(message, "fetchingThroughput", throughputPerSecondFormatter.format(fetchingThroughput));
		appendEntry(message, "publishedRecords", numberFormatter.format(fetchingInfo.getTotalPublishedRecords()));
		appendEntry(message, "totalPublicationTime", DateTimeUtils.formatDuration(fetchingInfo.getPublicationTime()));
		final double publicationThroughput = computeThroughputPerSecond(fetchingInfo.getTotalPublishedRecords(), fetchingInfo.getPublicationTime());
		appendEntry(message, "publicationThroughput", throughputPerSecondFormatter.format(publicationThroughput));
		appendEntry(message, "avgQueueOccupancy", percentFormatter.format(fetchingInfo.getAverageQueueOccupancyRatio()));

		return message;
	}

	/**
	 * Create a number formatter for plain numbers.
	 *
	 * @return new default locale formatter
	 */
	protected static NumberFormat createNumberFormatter() {
		return NumberFormat.getInstance();
	}

	/**
	 * Create a number formatter for fetching throughput per second.
	 *
	 * @return new formatter with the given pattern and the default locale
	 */
	protected static NumberFormat createThroughputFormatter() {
		// Uses the default locale's symbols. Example: 12345.6 formats as "12,346 rows/s" under
		// half-even rounding.
		return new DecimalFormat("#,##0 rows/s");
	}

	/**
	 * Create a number formatter for queue average occupancy.
	 *
	 * @return a new percentage formatter that accepts up to {@code 4} fractional part digits
	 * @implNote The default formatting mode uses {@link java.math.RoundingMode#HALF_EVEN Banker's rounding}:
	 * <blockquote>
	 * <i>these conversions use a rounding mode called "round half even," which **rounds fractions to the nearest even
	 * number when the two nearest numbers are equidistant**. In this case, both -999 and -1001 round to -1000, while
	 * both 999 and 1001 round to 1000</i>
	 * </blockquote>
	 * We need 4 decimal digits to avoid rounding (0.055%) to "0.05%" or "0.06%" in the following.
	 */
	protected static NumberFormat createPercentFormatter() {
		final NumberFormat format = NumberFormat.getPercentInstance();
		// A percent instance shows no fraction digits by default, so 0.00055 would print "0%".
		// With four digits it prints "0.055%".
		format.setMaximumFractionDigits(4);
		return format;
	}

	/**
	 * Append {@code key=value} to {@code message}.
	 *
	 * @param message to use (use {@link StringBuilder#append(Object)} to append any object)
	 * @param key to append
	 * @param value to append
	 */
	protected static void appendEntry(final StringBuilder message, final String key, final String value) {
		// Each entry is preceded by one space, so entries follow the header text as " key=value"
		// pairs. Values are not escaped.
		message.append(' ')
				.append(key)
				.append('=')
				.append(value);
	}

}
