/*
 * Two constants naming Hyper-V namespace versions: VERSION_1 and VERSION_2.
 */
package com.fennerix.discovery.probe.wmi;

public enum HyperVNameSpaceVersion
{
	VERSION_1,
	VERSION_2;
}
