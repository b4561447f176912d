// Stand-in for the update manager: what it calls on a service pack's pre- and post-install plug-ins.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface
{
	int install(Properties props);

	int revert(Properties props);

	boolean isFilesToBeBackedUp();

	Object[] getFilesToModify();

	String getErrorMsg();
}
