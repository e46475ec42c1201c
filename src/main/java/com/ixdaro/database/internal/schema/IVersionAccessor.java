package com.ixdaro.database.internal.schema;

import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IVersionProcedure;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.security.IBranchPermissionsManager;

import java.util.Map;
import java.util.Set;

/** Gives access to the versions of a database. */
public interface IVersionAccessor {

  /**
   * Returns the names of the branches.
   *
   * @return the branches
   */
  Set<String> getBranches();

  /**
   * Returns the head of the master branch.
   *
   * @return the head of the master branch
   */
  default IInternalDatabaseVersion getMasterHead() {
    return getHead(IEpoch.MASTER_BRANCH_NAME);
  }

  /**
   * Returns the head of a branch.
   *
   * @param branch the branch
   * @return the head of the branch
   * @throws UnknownBranchException if the branch does not exist
   */
  IInternalDatabaseVersion getHead(String branch) throws UnknownBranchException;

  /**
   * Returns the heads of all the branches.
   *
   * @return the heads, by branch
   */
  Map<String, IInternalDatabaseVersion> snapshotHeads();

  /**
   * Returns the version at an epoch.
   *
   * @param epochId the id of the epoch
   * @return the version
   */
  IInternalDatabaseVersion getVersion(long epochId);

  /**
   * Runs a procedure on every version.
   *
   * @param procedure the procedure
   */
  void forEachVersion(IVersionProcedure<IInternalDatabaseVersion> procedure);

  /**
   * Returns the manager of the permissions on the branches.
   *
   * @return the branch permissions manager
   */
  IBranchPermissionsManager getBranchPermissionsManager();
}
