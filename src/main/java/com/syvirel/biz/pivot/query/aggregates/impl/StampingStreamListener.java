package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Simple {@link IStreamListener} whose goal is to keep an up-to-date "stamp" that is directly updated
 * each time a message is received from the subscribed stream.
 * <p>
 * The stamp then serves as a hint for deciding whether the stream has written new values.
 *
 */
public class StampingStreamListener implements IStreamListener {

    /** The stream that is listened to. */
    protected final IStream<?> stream;

    /** Whether this listener is currently subscribed. */
    protected volatile boolean isSubscribed = false;

    /** The stamp of this listener. Increases each time a message is received. */
    protected final AtomicLong stamp = new AtomicLong(1);

    /**
     * Creates a new {@link StampingStreamListener} on a stream.
     *
     * @param stream
     *            The listened stream.
     */
    public StampingStreamListener(IStream<?> stream) {
        this.stream = stream;
    }

    /**
     * Subscribes this {@link IStreamListener} to the stream.
     * <p>
     * Once subscribed, a listener will be notified of all changes.
     * <p>
     * Subscribing several times in a row do not add more work on the streams.
     */
    public void subscribe() {
        // Double-checked: the volatile read skips the lock when already subscribed, and the second
        // check under the lock stops two threads from both subscribing.
        if (!isSubscribed) {
            synchronized (this) {
                if (!isSubscribed) {
                    doSubscribe();
                }
            }
        }
    }

    /**
     * Unconditionally subscribe to the stream.
     */
    protected void doSubscribe() {
        // Keeps at most one registration of this listener on the stream.
        if (!stream.isListenerRegistered(this)) {
            stream.addListener(this);
        }
        isSubscribed = true;
    }

    /**
     * Unsubscribes this {@link IStreamListener} from the stream.
     * <p>
     * Once unsubscribed, a listener will be removed from the set of listeners of the stream.
     */
    public void unsubscribe() {
        if (!isSubscribed) {
            return;
        }

        synchronized (this) {
            if (!isSubscribed) {
                return;
            }
            // Cleared before removal so that unregistered() does not add the listener back.
            isSubscribed = false;

            /*
             * Note: by code, we make sure the listener has been added, but this could be hidden in case of error and we
             * later try to unregister it. It may useless, yet it is better to be assured this kind of error does not
             * lead to a crash.
             */
            if (stream.isListenerRegistered(this)) {
                stream.removeListener(this);
            }
        }
    }

    /**
     * One-shot: each event bumps the stamp, clears the flag and returns false so the stream drops
     * the listener; subscribe must be called again to notice later writes.
     */
    @Override
    public synchronized <EventT> boolean onEvent(final IStream<EventT> stream, final EventT event, final IEpoch epoch) {
        // Increase the stamp
        stamp.getAndIncrement();
        // We unsubscribe after firing once
        isSubscribed = false;
        // We want the stream to remove that listener!
        return false;
    }

    /**
     * Called by the stream after removal; re-adds the listener only while isSubscribed is still
     * true, i.e. subscribe was called since the last event and unsubscribe was not.
     */
    @Override
    public synchronized void unregistered() {
        /*
         * Here we should make sure that the caller still wants to be subscribed, which is the case when
         * isSubscribed is still true.
         */
        if (isSubscribed) {
            doSubscribe();
        }
    }

    /**
     * @return the stamp
     */
    public long getStamp() {
        // Starts at 1; compare two reads, a larger value means at least one event arrived in
        // between.
        return stamp.get();
    }

    /**
     * @return whether the listener is currently subscribed or not.
     */
    public boolean isSubscribed() {
        return isSubscribed;
    }

    /**
     * @return the stream
     */
    public IStream<?> getStream() {
        return stream;
    }

}
