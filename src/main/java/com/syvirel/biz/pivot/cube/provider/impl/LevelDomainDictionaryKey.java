/*
 * Wraps a level identifier as the key for fetching that level's domain dictionary; Lombok's @Data
 * derives equals and hashCode from levelId, so keys built for the same level find the same
 * dictionary.
 */
package com.syvirel.biz.pivot.cube.provider.impl;

import com.ixdaro.copper.LevelIdentifier;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;

import lombok.Data;

/**
 * Implementation of the key identifying a level domain dictionary.
 */
@Data
public class LevelDomainDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {

	private final LevelIdentifier levelId;

	private LevelDomainDictionaryKey(LevelIdentifier levelId) {
		this.levelId = levelId;
	}

	/**
	 * The only way to build a key, since the constructor is private.
	 */
	public static LevelDomainDictionaryKey of(LevelIdentifier levelId) {
		return new LevelDomainDictionaryKey(levelId);
	}

	@Override
	public String toString() {
		return "LevelDomainDictionaryKey [" + levelId.toDescription() + "]";
	}

	public LevelIdentifier getLevelId() {
		return levelId;
	}

}
