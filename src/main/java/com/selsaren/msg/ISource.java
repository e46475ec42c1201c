package com.selsaren.msg;

import com.ixdaro.msg.reporting.ITopicParsingReport;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A source of messages, sent through the channels of its topics.
 *
 * @param <I> the type of the identifiers of the messages
 * @param <E> the type of the elements of the messages
 */
public interface ISource<I, E> {

	/**
	 * @return the name of the source
	 */
	String getName();

	/**
	 * @return the names of the topics of the source
	 */
	List<String> getTopics();

	/**
	 * Sends the current content of the topics of the channels through them.
	 *
	 * @param channels the channels, one per topic to fetch
	 * @return the report of the parsing of each topic, by topic
	 */
	Map<String, ? extends ITopicParsingReport> fetch(Collection<? extends IMessageChannel<I, E>> channels);

	/**
	 * Sends the messages of the topic of a channel through it as they come.
	 *
	 * @param channel the channel
	 * @return the key stopping the listening
	 */
	IListenerKey listen(IMessageChannel<I, E> channel);

}
