package com.selsaren.msg.csv;

import com.selsaren.msg.ISource;

import java.util.Map;

/**
 * A source of CSV files: each topic is a set of files, whose lines are read by an {@link ILineReader}.
 *
 * @param <I> the type of the identifiers of the files
 */
public interface ICSVSource<I> extends ISource<IFileInfo<I>, ILineReader> {

	/**
	 * @param topic a topic
	 * @return the name of each column of the files of the topic, by index; null when not declared
	 */
	Map<Integer, String> getColumnsMapping(String topic);

	/**
	 * @return the configuration of the source
	 */
	ICSVSourceConfiguration getConfiguration();

	/**
	 * The configuration of a CSV source.
	 */
	interface ICSVSourceConfiguration {

		/**
		 * @return whether parsing a file waits until its lines are all published
		 */
		boolean getSynchronousMode();

	}

}
