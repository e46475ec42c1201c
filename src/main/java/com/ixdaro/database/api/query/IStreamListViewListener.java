package com.ixdaro.database.api.query;

import com.ixdaro.database.internal.view.IListViewListener;

/** Listener of the changes of the rows of a streamed list view. */
public interface IStreamListViewListener extends IListViewListener {}
