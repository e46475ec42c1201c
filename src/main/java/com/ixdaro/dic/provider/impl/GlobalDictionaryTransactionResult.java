/*
 * Immutable holder mapping each global dictionary key to its set of impact types, with
 * Lombok-generated accessors.
 */
package com.ixdaro.dic.provider.impl;

import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import lombok.Value;

import java.util.Map;
import java.util.Set;

@Value
public class GlobalDictionaryTransactionResult {

    Map<IApplicationDictionaryProvider.GlobalDictionaryKey, Set<ImpactType>> impactedKeys;

}
