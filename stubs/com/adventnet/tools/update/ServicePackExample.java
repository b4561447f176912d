// Example host for the service-pack plug-ins, standing in for the update manager that loads them:
// java -cp ... com.adventnet.tools.update.ServicePackExample <home folder> [GUI|console]
package com.adventnet.tools.update;

import com.calvodex.appmanager.rum.sp.update.RUMPostInstallerProcess;
import com.calvodex.appmanager.rum.sp.update.RUMUMPreInvoke;

import java.util.Properties;

public class ServicePackExample
{
	public static void main(String[] args)
	{
		Properties props = new Properties();
		props.setProperty("home", args.length > 0 ? args[0] : ".");
		props.setProperty("mode", String.valueOf(args.length > 1 && "GUI".equalsIgnoreCase(args[1])));

		PrePostProcessInterface preInstall = new RUMUMPreInvoke();
		int result = preInstall.install(props);
		System.out.println("Pre-install: " + result + " " + preInstall.getErrorMsg());
		if(result == 1)
		{
			PrePostProcessInterface postInstall = new RUMPostInstallerProcess();
			System.out.println("Post-install: " + postInstall.install(props) + " " + postInstall.getErrorMsg());
		}
	}
}
