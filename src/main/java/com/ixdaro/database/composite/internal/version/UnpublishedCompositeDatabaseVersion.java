package com.ixdaro.database.composite.internal.version;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;

/**
 * An unpublished composite database version. Used from creation to query execution.
 *
 * @see UnpublishedVersion
 */
public class UnpublishedCompositeDatabaseVersion extends
    UnpublishedVersion<CompositeDatabaseVersion> {

  /**
   * Creates an unpublished version wrapping the provided version. This constructor should not be
   * used directly, but instead through the various relevant version manager methods.
   *
   * @param version The wrapped version.
   */
  public UnpublishedCompositeDatabaseVersion(CompositeDatabaseVersion version) {
    super(version);
  }

  /**
   * Returns the sub underlying unpublished version that corresponds to the provided databse id.
   *
   * @param databaseId Idendifier of the underlying db.
   * @return An unpublished version.
   */
  public UnpublishedVersion<IInternalDatabaseVersion> getUnderlyingUnpublishedVersion(DatabaseId databaseId) {
    // A new wrapper is built on each call. An id matching neither underlying database throws
    // IllegalArgumentException from getUnderlyingVersion.
    return new UnpublishedVersion<>(getUnderlying().getUnderlyingVersion(databaseId));
  }
}
