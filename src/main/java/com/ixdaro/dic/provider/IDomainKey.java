package com.ixdaro.dic.provider;

/**
 * Marker interface identifying a dictionary domain.
 */
public interface IDomainKey {
}
