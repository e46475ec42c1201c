/*
 * Reads the branch and parent branch names from transaction properties, treating a null properties
 * object the same as one that lacks the key.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.multiversion.IEpoch;

import java.util.Properties;

public class TransactionManagerUtil {

	public static String getBranch(final Properties properties) {
		// Without a BRANCH entry, the master branch name from IEpoch is used.
		return TransactionManagerUtil.getProperty(properties, "BRANCH", IEpoch.MASTER_BRANCH_NAME);
	}

	public static String getParentBranch(final Properties properties) {
		return TransactionManagerUtil.getProperty(properties, "PARENT_BRANCH", null);
	}

	/**
	 * Extract property, falling back to the default value when the properties are absent.
	 */
	private static String getProperty(Properties properties, String key, String defaultV) {
		if (null == properties) {
			return defaultV;
		} else {
			return properties.getProperty(key, defaultV);
		}
	}

}
