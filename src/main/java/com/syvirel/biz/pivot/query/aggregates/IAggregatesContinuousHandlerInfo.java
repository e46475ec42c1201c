package com.syvirel.biz.pivot.query.aggregates;

/**
 * Identifies a handler by the plugin that created it and the stream it serves.
 */
public interface IAggregatesContinuousHandlerInfo {

    /**
     * @return the key of the plugin that created the handler.
     */
    String getPluginKey();

    /**
     * @return The key of the stream that this handler is responsible for.
     */
    String getStreamKey();

}
