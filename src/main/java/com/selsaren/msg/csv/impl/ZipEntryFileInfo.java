package com.selsaren.msg.csv.impl;

import com.selsaren.msg.csv.IFileInfo;

import java.util.zip.ZipEntry;

/**
 * A file of a zip archive.
 *
 * @param <I> the type of the identifier of the archive
 */
public class ZipEntryFileInfo<I> implements IFileInfo<I> {

	/** The archive */
	protected final IFileInfo<I> archive;

	/** The entry of the file in the archive */
	protected final ZipEntry entry;

	/**
	 * Constructor.
	 *
	 * @param archive the archive
	 * @param entry the entry of the file in the archive
	 */
	public ZipEntryFileInfo(final IFileInfo<I> archive, final ZipEntry entry) {
		this.archive = archive;
		this.entry = entry;
	}

	@Override
	public I getIdentifier() {
		return this.archive.getIdentifier();
	}

	@Override
	public String getFullName() {
		return this.archive.getFullName() + "/" + this.entry.getName();
	}

	@Override
	public FileType getFileType() {
		return FileType.fromName(this.entry.getName());
	}

	@Override
	public String toString() {
		return getFullName();
	}

}
