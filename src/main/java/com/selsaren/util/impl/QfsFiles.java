package com.selsaren.util.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Utilities on files.
 */
public class QfsFiles {

	private QfsFiles() {}

	/**
	 * Deletes the content of a directory, which is kept. A directory that does not exist is
	 * created.
	 *
	 * @param directoryPath the directory
	 * @throws UncheckedIOException if a file cannot be deleted
	 */
	public static void cleanDirectory(final String directoryPath) {
		final Path directory = Paths.get(directoryPath);
		try {
			if (!Files.exists(directory)) {
				Files.createDirectories(directory);
				return;
			}
			try (Stream<Path> paths = Files.walk(directory)) {
				// Deepest first, so that directories are empty when deleted.
				for (final Path path : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
					if (!path.equals(directory)) {
						Files.delete(path);
					}
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot clean the directory " + directoryPath, e);
		}
	}

}
