package com.selsaren.msg.keyvalue.impl;

import com.selsaren.msg.IMessage;
import com.selsaren.msg.IMessageChannel;
import com.selsaren.msg.IMessageChunk;
import com.selsaren.msg.KeyValueEntry;
import com.selsaren.msg.keyvalue.IKeyValueResultEntryConsumer;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default {@link IKeyValueResultEntryConsumer} implementation, which directly passes results to the {@link IMessageChannel}.
 *
 */
public class KeyValueChannelConsumer implements IKeyValueResultEntryConsumer {
	private static final Logger logger = Logger.getLogger(KeyValueChannelConsumer.class.getName());

	/** The message channel used to send the batch to */
	protected IMessageChannel<String, KeyValueEntry<?>> channel;
	/** The current message that is being sent to the channel */
	protected IMessage<String, KeyValueEntry<?>> message;
	/** The current chunk that is being sent to the channel */
	protected IMessageChunk<KeyValueEntry<?>> chunk;
	/** How many messages to send at the same time */
	protected final int BATCH_SIZE = 100;
	/** To keep track of whether we should send the messages */
	protected long batchCpt;

	/**
	 * Constructor
	 * @param channel the channel to send the data to, must not be {@code null}
	 */
	public KeyValueChannelConsumer(IMessageChannel<String, KeyValueEntry<?>> channel) {
		this.channel = channel;
		this.batchCpt = 0;
		// Create a new message to send to the message broker
		this.message = channel.newMessage(channel.getTopic());
		this.message.onStarted();
		this.chunk = this.message.newChunk();
	}

	@Override
	public <T> void accept(KeyValueEntry<T> entry) {
		if (entry == null) {
			return;
		}

		// If the value is not null, the message is valid
		if (entry.getValue() != null) {
			this.chunk.append(entry);
		} else {
			// Value is null, notify the consumer that this particular 
			// entry was not found in the cluster
			try {
				// A missing key is reported as an error instead of being appended. A failure in
				// onError is only logged, so later entries are still processed.
				this.message.onError(new EntryNotFoundException("Entry with key " + entry.getKey() + " was not found in the cluster"));
			} catch (Exception ex) {
				logger.log(Level.WARNING, "Exception while handling error.", ex);
			}
		}
		// The counter is post-incremented and counts found and missing entries alike. Entries 1,
		// 101, 201 and so on trigger a send, including the very first.
		if (batchCpt++ % BATCH_SIZE == 0) {
			message.append(this.chunk);
			channel.send(message);
			this.chunk = this.message.newChunk();
		}
	}

	@Override
	public void complete() {
		// The last chunk is appended and sent even if it received no entries.
		this.message.append(this.chunk);
		channel.send(message);
	}
}
