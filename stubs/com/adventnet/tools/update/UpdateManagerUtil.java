// Stand-in for the update manager's helpers: sets the run bit on a file.
package com.adventnet.tools.update;

import java.io.File;

public class UpdateManagerUtil
{
	public static void setExecutablePermission(String path)
	{
		new File(path).setExecutable(true, false);
	}
}
