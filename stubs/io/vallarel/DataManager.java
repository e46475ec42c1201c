/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import io.vallarel.database.ADatabaseHolder;
import io.vallarel.loading.impl.Store;
import io.vallarel.pivot.CubeSettings;
import io.vallarel.pivot.impl.CubeImpl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The data of a session of the host program: its database, its cubes and the description of its
 * cubes.
 */
public class DataManager {

  private final ManagerDescription managerDescription = new ManagerDescription();
  private final Pivot pivot = new Pivot();
  private final DataLoader dataLoader = new DataLoader();
  private ADatabaseHolder<?> databaseHolder;
  private CubeSettings cubeSettings;

  /**
   * @return the description of the cubes
   */
  public ManagerDescription getManagerDescription() {
    return this.managerDescription;
  }

  /**
   * @return the cubes
   */
  public Pivot pivot() {
    return this.pivot;
  }

  /**
   * @return the loader of the stores
   */
  public DataLoader dataLoader() {
    return this.dataLoader;
  }

  /**
   * Sets the holder of the database of the session, and creates its database, as the host does.
   *
   * @param databaseHolder the holder of the database of the session
   */
  public void setDatabaseHolder(final ADatabaseHolder<?> databaseHolder) {
    this.databaseHolder = databaseHolder;
    databaseHolder.createEmptyDatabase(CreationContext.builder().build());
  }

  /**
   * @param cubeSettings the settings of the cubes created from now on
   */
  public void setCubeSettings(final CubeSettings cubeSettings) {
    this.cubeSettings = cubeSettings;
  }

  /** The description of the cubes of the session. */
  public static class ManagerDescription {

    private IActivePivotManagerDescription managerDesc;

    /**
     * @return the description of the cubes
     */
    public IActivePivotManagerDescription getManagerDesc() {
      return this.managerDesc;
    }

    /**
     * @param managerDesc the description of the cubes
     */
    public void setManagerDesc(final IActivePivotManagerDescription managerDesc) {
      this.managerDesc = managerDesc;
    }
  }

  /** The cubes of the session, by name. */
  public static class Pivot {

    private final Map<String, CubeImpl> cubes = new LinkedHashMap<>();

    /**
     * @param name the name of a cube
     * @return the cube
     * @throws IllegalArgumentException if there is no such cube
     */
    public CubeImpl getCube(final String name) {
      final CubeImpl cube = this.cubes.get(name);
      if (cube == null) {
        throw new IllegalArgumentException("No cube " + name + " among " + this.cubes.keySet());
      }
      return cube;
    }

    /**
     * @param cube a cube to add to the session
     */
    public void addCube(final CubeImpl cube) {
      this.cubes.put(cube.getName(), cube);
    }
  }

  /** The stores that the session loads, by name. */
  public static class DataLoader {

    private final Map<String, Store.StoreType> stores = new LinkedHashMap<>();

    /**
     * Adds a store.
     *
     * @param storeName the name of the store
     * @param scope the scope of the store, unused by the stores of external tables
     * @param type the kind of store
     * @throws IllegalArgumentException if the store exists
     */
    public void addStoreToSchema(final String storeName, final Object scope, final Store.StoreType type) {
      if (this.stores.putIfAbsent(storeName, type) != null) {
        throw new IllegalArgumentException("There is already a store " + storeName);
      }
    }

    /**
     * Removes a store.
     *
     * @param storeName the name of the store
     * @throws IllegalArgumentException if there is no such store
     */
    public void removeStoreFromSchema(final String storeName) {
      if (this.stores.remove(storeName) == null) {
        throw new IllegalArgumentException("There is no store " + storeName);
      }
    }
  }
}
