/*
 * A value object linking one streamed view to its streaming id and the listener it reports to.
 * Lombok generates equality, hash code and string form from all three fields.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.schema.impl.SqlAggStreamedView;
import com.ixdaro.database.sql.internal.schema.impl.SqlFactStreamedView;
import com.selsaren.fwk.services.NotImplementedException;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@AllArgsConstructor
@ToString
public class  StreamedViewInfo {

    private final IStreamedView streamedView;
    private final StreamingViewId viewId;
    private final IAsyncCompositeViewListener listener;

    /**
     * Uses instanceof, so subclasses of the fact or aggregate view classes also match. A fact view
     * gives LIST_VIEW, an aggregate view gives AGG_VIEW, and any other class throws
     * NotImplementedException.
     */
    public ViewType getViewType() {
        if (streamedView instanceof SqlFactStreamedView) {
            return ViewType.LIST_VIEW;
        } else if (streamedView instanceof SqlAggStreamedView) {
            return ViewType.AGG_VIEW;
        }
        throw new NotImplementedException("Unsupported type of StreamedView " + streamedView.getClass());
    }

    public enum ViewType {
        LIST_VIEW,
        AGG_VIEW
    }
}
