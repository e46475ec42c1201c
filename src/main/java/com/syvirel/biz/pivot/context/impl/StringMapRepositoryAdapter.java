/*
 * Views a flat string map as a namespace: with a non-null root, every key is read and written as
 * "root.suffix", and with a null root keys are used as they are. Typed getters parse the stored
 * strings back into values. Nested maps are stored as extra dot-separated segments and read back
 * by prefix, and lists are joined with commas into a single value.
 */
package com.syvirel.biz.pivot.context.impl;

import com.selsaren.logging.MessagesCore;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Adapter which converts data into/from a String Map
 *
 */
public class StringMapRepositoryAdapter implements Serializable{
	private static final long serialVersionUID = 2951545592830791321L;

	protected static final Logger logger = MessagesCore.getLogger(StringMapRepositoryAdapter.class);

	public static final String LIST_SEPARATOR = ",";
	public static final char SEPARATOR = '.';
	public static final String SEPARATOR_SPLIT = "\\.";
	public static final int SEPARATOR_LENGTH = ("" + SEPARATOR).length();

	protected final String root;
	protected final Map<String, String> repository;

	public StringMapRepositoryAdapter(String root, Map<String, String> repository) {
		this.root = root;
		this.repository = repository;
	}

	/**
	 * A key equal to the root alone does not count; only keys beginning with the root and a dot
	 * do.
	 */
	public boolean needToDecode() {
		return root == null ? !repository.isEmpty()
							: repository.keySet().stream().anyMatch(k -> k.startsWith(root + SEPARATOR));
	}

	public static boolean isKeyPathValid(String keyPath, int expectedLength) {
		// An expectedLength below 1 turns the check off. Otherwise the dot-separated segments are
		// counted: "a.b" has 2, so it fails when 1 is expected.
		return expectedLength < 1 || keyPath.split(SEPARATOR_SPLIT).length == expectedLength;
	}

	public static Set<String> getRoots(Map<String,String> repository){
		final Set<String> keys = new HashSet<String>();
		for(String key : repository.keySet()){
			// Takes the text before the first dot, so "subcube.x.y" gives "subcube"; a key without
			// a dot is its own root.
			final int si = key.indexOf(SEPARATOR);
			if(si == -1){
				keys.add(key);
			}else{
				keys.add(key.substring(0,si));
			}
		}
		return keys;
	}


	public void clear() {
		if (root == null) {
			repository.clear();
		} else {
			// Entries are removed through the iterator, which avoids a
			// ConcurrentModificationException during the scan.
			final Iterator<Entry<String,String>> iterator = repository.entrySet().iterator();
			while(iterator.hasNext()){
				final String s = iterator.next().getKey();
				if(s.startsWith(root + SEPARATOR)){
					iterator.remove();
				}
			}
		}
	}

	public void putInRepository(String suffix, String value, int expectedKeyLength) {
		// A suffix with the wrong segment count is logged and the value is dropped, not stored.
		if (!isKeyPathValid(suffix, expectedKeyLength)) {
			logger.log(Level.WARNING, "Incorrect suffix for storage in repository (suffix = " + suffix + ", key = "
											+ root + " ).");
			return;
		}
		if (root != null) {
			repository.put(root + SEPARATOR + suffix, value);
		} else {
			repository.put(suffix, value);
		}
	}

	public void putInRepository(String suffix, String value) {
		// Expects exactly one segment, so a suffix that contains a dot is rejected.
		putInRepository(suffix, value, 1);
	}

	public void putInRepository(String suffix, boolean value) {
		putInRepository(suffix, Boolean.toString(value));
	}

	public void putInRepository(String suffix, int value) {
		putInRepository(suffix, Integer.toString(value));
	}

	public void putInRepository(String suffix, long value) {
		putInRepository(suffix, Long.toString(value));
	}

	public <T> void putInRepository(String suffix, Map<String, T> value) {
		putInRepository(suffix, value, 0);
	}

	protected <T> void putInRepository(String suffix, Map<String, T> value, int keyLengthOffset) {
		for(Entry<String, T> entry: value.entrySet()){
			// An offset of 0 passes 0, which skips the check, while an offset of 1 expects 3
			// segments. String.valueOf stores a null entry value as "null".
			putInRepository(suffix + SEPARATOR + entry.getKey(),
							String.valueOf(entry.getValue()),
							keyLengthOffset > 0 ? 2 + keyLengthOffset : keyLengthOffset);
		}
	}

	public String getString(String suffix) {
		if (root != null) {
			return repository.get(root + SEPARATOR + suffix);
		} else {
			return repository.get(suffix);
		}
	}

	public Boolean getBoolean(String suffix) {
		final String s = getString(suffix);
		if (s == null) {
			return null;
		}
		return Boolean.parseBoolean(s);
	}

	public Integer getInteger(String suffix) {
		final String s = getString(suffix);
		if (s == null) {
			return null;
		}
		try {
			// An unparsable value gives null, the same result as a missing key.
			return Integer.valueOf(s);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	public Long getLong(String suffix) {
		final String s = getString(suffix);
		if (s == null) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (NumberFormatException nfe) {
			return null;
		}
	}

	public Map<String, String> getAll() {
		if (root == null) {
			// With a null root the result is a read-only view of the whole map, not a copy.
			return Collections.unmodifiableMap(repository);
		} else {
			final int subLength = root.length() + SEPARATOR_LENGTH;
			final Map<String, String> result = new LinkedHashMap<>();
			for (Entry<String, String> e : repository.entrySet()) {
				if (e.getKey().startsWith(root + SEPARATOR)) {
					// Strips the root and the dot, so with root "a" the key "a.b.c" becomes "b.c".
					result.put(e.getKey().substring(subLength), e.getValue());
				}
			}
			return result;
		}
	}

	public Map<String, String> getMap(String suffix) {
		// With root "r" and suffix "m" the prefix is "r.m.", so the key "r.m.x" is returned as
		// "x".
		final String prefix = root == null ? suffix + SEPARATOR : root + SEPARATOR + suffix + SEPARATOR;
		final int prefixLen = prefix.length();

		final Map<String, String> r = new LinkedHashMap<>();

		for (Entry<String, String> entry: repository.entrySet()) {
			String k = entry.getKey();
			if (k.startsWith(prefix)) {
				final String rest = k.substring(prefixLen);
				r.put(rest, entry.getValue());
			}
		}
		return r;
	}

	public boolean removeMap(String suffix) {
		final String prefix = root == null ? suffix + SEPARATOR : root + SEPARATOR + suffix + SEPARATOR;
		final Iterator<String> it = repository.keySet().iterator();
		boolean modified = false;
		while (it.hasNext()) {
			if (it.next().startsWith(prefix)) {
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	public boolean remove(String key) {
		String fullKey = root == null ? key : root + SEPARATOR + key;
		// Returns true only when the key had a non-null value.
		return repository.remove(fullKey) != null;
	}


	public void update(Map<String, String> updateProperties){
		for(Map.Entry<String, String> e : updateProperties.entrySet()){
			if(e.getValue() == null){
				remove(e.getKey());
			} else{
				// Goes through the single-segment put, so a dotted key is logged and skipped.
				putInRepository(e.getKey(), e.getValue());
			}
		}
	}

	public Map<String, Map<String, String>> getMapMap(String suffix) {
		final Map<String, Map<String, String>> r = new LinkedHashMap<>();
		final Map<String, String> firstLevel = getMap(suffix);

		for (Entry<String, String> entry : firstLevel.entrySet()) {
			final String fullKey = entry.getKey();
			// Splits at the first dot, so "o.i.j" becomes outer "o" and inner "i.j". Entries with
			// no dot are dropped.
			final int firstDotPos = fullKey.indexOf(SEPARATOR);

			if (firstDotPos != -1) {

				final String outerMapKey = fullKey.substring(0, firstDotPos);
				final String innerMapKey = fullKey.substring(firstDotPos + 1);

				Map<String, String> innerMap = r.get(outerMapKey);

				if (innerMap == null) {
					innerMap = new LinkedHashMap<>();
					r.put(outerMapKey, innerMap);
				}

				innerMap.put(innerMapKey, entry.getValue());
			}
		}

		return r;
	}

	public String flattenList(List<String> l) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String s : l) {
			if (!first) {
				// Elements are not escaped, so an element that contains a comma comes back as two
				// elements from expandList.
				sb.append(LIST_SEPARATOR);
			}
			sb.append(s);
			first = false;
		}
		return sb.toString();
	}

	public List<String> expandList(String s) {
		// A limit of -1 keeps trailing empty strings: "a,," gives ["a","",""] and "" gives [""].
		// The returned list has a fixed size.
		return Arrays.asList(s.split(LIST_SEPARATOR, -1));
	}
}
