package com.ixdaro.msg.reporting;

/**
 * The report of the parsing of a topic of a source.
 */
public interface ITopicParsingReport {
	// Marker of the parsing reports
}
