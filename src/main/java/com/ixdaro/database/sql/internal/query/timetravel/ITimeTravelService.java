package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.List;

/**
 * Service to provide information needed to construct a time travel query.
 */
public interface ITimeTravelService {
	
	/**
	 * Fetchers query the database each time they are called, while services hand out a snapshot.
	 */
	interface ITimeTravelTimestampFetcher {
		/**
		 * Query the database for time travel information (latest update date-time and retention period in days).
		 */
		TimeTravelTimestampInformation fetchTimeTravelInformation(List<NamedExternalTable> externalTables);
	}
	
	/**
	 * The timestamp snapshot is a window given by the latest update and the retention in days.
	 */
	interface ITimestampTimeTravelService extends ITimeTravelService {
		/**
		 * Take a snapshot of the timetravel information.
		 */
		TimeTravelTimestampInformation takeTimestampSnapshot();
	}
	
	/**
	 * This variant describes time travel by a version number per table, not by a window.
	 */
	interface ITimeTravelVersionFetcher {
		/**
		 * Query the database for time travel information (version of each table).
		 */
		TimeTravelTableVersionInformation fetchTimeTravelInformation(List<NamedExternalTable> externalTables);
	}

	interface IVersionTimeTravelService extends ITimeTravelService {
		/**
		 * Take a snapshot of the timetravel information.
		 */
		TimeTravelTableVersionInformation takeVersionSnapshot();
	}
}
