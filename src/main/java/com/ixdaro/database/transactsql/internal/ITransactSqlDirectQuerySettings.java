package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.commons.api.settings.IDirectQueryBaseSettings;
import com.ixdaro.database.commons.api.settings.IDirectQueryEmulatedVectorSettings;

/**
 * The settings of a Transact-SQL database: the base settings, and the emulation of vectors by
 * several columns, since Transact-SQL has no array type.
 */
public interface ITransactSqlDirectQuerySettings
		extends IDirectQueryBaseSettings, IDirectQueryEmulatedVectorSettings {
}
