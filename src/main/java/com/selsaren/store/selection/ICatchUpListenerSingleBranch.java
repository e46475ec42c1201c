/*
 * Delegating listener that takes either a cancellable fast-forward task or an epoch with no such
 * task, and supplies a listener for fast-forward queries.
 */
package com.selsaren.store.selection;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;

public interface ICatchUpListenerSingleBranch extends  IDelegateCompositeSelectionListener{
	  IAsyncCompositeSelectionListener getFastForwardQueryListener(IEpoch epoch);
	  
	  void setFastForwardProcess(CancellableCountedCompleter<?> fastForwardTask);
	  void setNoFastForwardProcess(IEpoch epoch);
}
