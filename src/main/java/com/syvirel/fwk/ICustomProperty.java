package com.syvirel.fwk;

import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * A property whose implementation is chosen by plugin key, created by the extended plugin of this
 * interface with the name and, optionally, the expression of the property.
 */
public interface ICustomProperty extends IProperty, IExtendedPluginValue {

}
