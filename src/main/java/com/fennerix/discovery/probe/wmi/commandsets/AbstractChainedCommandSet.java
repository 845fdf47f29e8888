package com.fennerix.discovery.probe.wmi.commandsets;

/**
 * This class provides a basis for all {@link ChainedCommandSet}
 *
 */
public abstract class AbstractChainedCommandSet extends AbstractCommandSet implements ChainedCommandSet {}
