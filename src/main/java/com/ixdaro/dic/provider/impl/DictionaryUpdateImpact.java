/*
 * Pairs a list of global dictionary keys with a single impact type; Lombok generates the
 * constructor, getters and equality.
 */
package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import lombok.Data;

import java.util.List;

@Data
public class DictionaryUpdateImpact {

	private final List<IApplicationDictionaryProvider.GlobalDictionaryKey> keys;
	private final ImpactType impactType;

}
