package com.syvirel.biz.pivot.query;

import com.ixdaro.query.IAsyncAttachedQuery;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import java.util.List;

/**
 * The execution of a {@link IDrillthroughQuery} on a version of a pivot.
 */
public interface IDrillthroughAttachedQuery extends IAsyncAttachedQuery<List<IDrillthroughRow>> {

}
