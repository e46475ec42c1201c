/*
 * Shared string constants; the messenger builder takes its default plugin key and protocol path
 * from here.
 */
package com.ixdaro.builders.distributed;

/**
 * Holds some simple constants.
 */
public interface Constants {

	String DRILLTHROUGH_EXECUTOR_PLUGIN_KEY = "DISTRIBUTED_DT_EXECUTOR";

	String NETTY_MESSENGER_PLUGIN_KEY = "NETTY";
	String DEFAULT_PROTOCOL_PATH = "jgroups-protocols/protocol-udp.xml";
}
