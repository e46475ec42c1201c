package com.syvirel.fwk.monitoring.jmx.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;

import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * Basic Monitored MBean wrapping a JavaBean.
 * 
 * @param <TypeT> JavaBean wrapped by the {@link ADynamicMonitoring}
 */
public class BasicMBean<TypeT> extends ADynamicMonitoring<TypeT>{

	/**
	 * Constructor
	 * @param name of the MBean
	 * @param parent MBean of this one
	 * @param underlying JavaBean
	 */
	public BasicMBean(String name, ADynamicMonitoring<?> parent, TypeT underlying) {
		super(name, "", parent, underlying);
	}

	@Override
	synchronized protected Object doGetAttribute(String attribute) {
	    return null;
	}

	@Override
	protected Object doInvoke(String actionName, Object[] params, String[] signature) throws MBeanException, ReflectionException {
		return "operation executed successfully";
	}	

	@Override
	synchronized public void unregister() {
		// Read before unregistering so the bean is closed only after the MBean is gone. A close
		// failure is rethrown as a runtime exception, but by then the unregistration has already
		// completed.
		TypeT underlying = getUnderlying();
		
		// unregister the MBean
		super.unregister();

		// Close the MBean if it is closable
		if(underlying instanceof AutoCloseable) {
			try {
				((AutoCloseable)underlying).close();
			}
			catch (Exception e) {
				throw new IxdaRoRuntimeException("Unexpected error happened while closing Bean:" + getName(), e);
			}
		}
	}
	
}
