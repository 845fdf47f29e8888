// Stand-in for the program that loads the plug-in: says which probe should scan a target that
// another probe found.
package com.fennerix.discovery;

public enum PlatformTargetSpec {
	/** A Microsoft SQL Server instance; its port comes as the option OptionDef.MSSQL_PORT. */
	FOUND_MSSQL
}
