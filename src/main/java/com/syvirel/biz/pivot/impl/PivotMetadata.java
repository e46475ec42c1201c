package com.syvirel.biz.pivot.impl;

import com.ixdaro.lic.impl.Licensing;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import java.util.Properties;

/**
 * The identity of a pivot: its id, its description and the properties it was initialized with.
 */
public class PivotMetadata implements IPivotBaseTreeRewriting<PivotMetadata> {

	/** How long, in milliseconds, a stopping pivot waits for its pending notifications. */
	public static final long STOP_WAIT_DURATION = 60_000L;

	/** The pivot id. */
	protected final String id;
	/** The pivot description. */
	protected final IActivePivotDescription description;
	/** The properties given at initialization, empty until then. */
	protected volatile Properties properties = new Properties();

	/**
	 * @param id the pivot id
	 * @param description the pivot description
	 */
	public PivotMetadata(String id, IActivePivotDescription description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * @return the pivot id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the pivot description
	 */
	public IActivePivotDescription getDescription() {
		return description;
	}

	/**
	 * @return the properties given at initialization
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @param properties the properties given at initialization
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * @return whether the license allows the pivot to run, as the licensing says
	 */
	public boolean isLicenseValid() {
		return Licensing.checkLicense();
	}

	/**
	 * The same pivot, with the new description and the same properties.
	 */
	@Override
	public PivotMetadata rewriteBase(PivotMultiVersionRewriteContext mvContext) {
		final PivotMetadata rewritten = new PivotMetadata(id, mvContext.getNewDescription());
		rewritten.properties = properties;
		return rewritten;
	}

	@Override
	public String toString() {
		return "PivotMetadata [id=" + id + "]";
	}

}
