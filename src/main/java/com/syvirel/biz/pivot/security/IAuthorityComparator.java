package com.syvirel.biz.pivot.security;

import com.syvirel.fwk.ordering.IComparator;

/**
 * Comparator for authorities
 */
public interface IAuthorityComparator extends IComparator<String> {}
