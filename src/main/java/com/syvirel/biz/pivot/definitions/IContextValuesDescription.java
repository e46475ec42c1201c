package com.syvirel.biz.pivot.definitions;

import com.syvirel.biz.pivot.context.IContextValue;

/**
 * Description of shared context values.
 * <p>
 * This description is passed within the {@link IActivePivotDescription}.
 *
 */
public interface IContextValuesDescription extends IDescriptionWithImports<IContextValue> {

}
