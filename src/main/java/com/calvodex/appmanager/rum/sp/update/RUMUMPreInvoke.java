/*
 * Checks, before a service pack is applied, whether the installed RUM Agent may be upgraded,
 * returning 1 to proceed or 2 to stop. install reads the home directory from the given properties
 * and refuses while a rum.lck file exists. It then loads the old build version and number from
 * conf/About.properties and publishes them as system properties. The version must pass three gates
 * in order: the unsupported-version check, gatingDone, and checkCompatibility against the built-in
 * 4.8; a 32-bit JVM is refused last. Each refusal stores its text in errMsg, which getErrorMsg
 * returns to the caller.
 */
package com.calvodex.appmanager.rum.sp.update;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class RUMUMPreInvoke implements PrePostProcessInterface
    {
    /**
     * Relative path, appended directly to the home directory string.
     */
    public static final String ABOUT_PROPS_CONF_FILE = File.separator+"conf"+File.separator+"About.properties";
    private static final Logger LOGGER = Logger.getLogger(RUMUMPreInvoke.class.getName());
    	/**
    	 * Must stay in numeric major.minor form, since checkCompatibility parses both parts.
    	 */
    	private static final String CURRENT_PPM_VERSION= "4.8";
    /**
     * Static, so the last refusal text is shared by every instance and kept until the next refusal
     * overwrites it.
     */
    private static String errMsg = "";
    @Override
    public int install(Properties props)
    {
        // Without a home property, paths resolve against the current working directory.
        String homeDir = props.getProperty("home", ".");
        FileInputStream fis = null;
        // Boolean.valueOf is true only for "true" in any case, so an absent mode counts as GUI; it
        // only decides whether the dialog is shown.
        boolean isPPMInvokedUsingGUI = Boolean.valueOf(props.getProperty("mode","true"));
        try
        {
            // Only the file's presence is checked, not its contents.
            boolean isRUMAgentRunning = new File(homeDir + File.separator + "rum.lck").exists();

            if (isRUMAgentRunning)
            {
                errMsg = "RUM Agent seems to be running. Please shutdown and install the service pack.";
                ConsoleOut.println(errMsg);
                return 2;
            }

            // These -1 sentinels survive when About.properties is absent, and version "-1" is then
            // refused by the first gate.
            int old_build_number = -1;
            String old_build_version = "-1";
            Properties aboutProps = new Properties();

            if (new File(homeDir + ABOUT_PROPS_CONF_FILE).exists())
            {
                fis = new FileInputStream(new File(homeDir + ABOUT_PROPS_CONF_FILE));
                aboutProps.load(fis);
                old_build_version = aboutProps.getProperty("apm.rum.build.version");
                if(aboutProps.containsKey("apm.rum.buildnumber")){
                	// A non-numeric build number throws NumberFormatException, which the catch
                	// below turns into return 2.
                	old_build_number = Integer.parseInt(aboutProps.getProperty("apm.rum.buildnumber"));
                }
            }
            // Set before any gate, so both properties exist even when install returns 2.
            System.setProperty("oldbuildversion", old_build_version);
            System.setProperty("oldbuildnumber", old_build_number+"");
            // gatingCheckForRUM 
            if(("-1".equals(old_build_version)) || ("3.8".equals(old_build_version))){
            	errMsg = "Upgrade Manager is supported only for RUM Agent versions greater than v3.9";
                ConsoleOut.println(errMsg);
                LOGGER.log(Level.SEVERE,"RUMUMPreInvoke : installing PPM failed due to this error: " + errMsg);
            	return 2;
            }else if(!gatingDone(old_build_version)){
            	errMsg="Before installing this Service Pack (.ppm file), you must apply Service Pack 4.0. You can download the same from this page: \nhttps://www.vendor.example/products/applications_manager/rum-service-packs.html";
            	if(isPPMInvokedUsingGUI){
            		showMessageDialog(errMsg);
            	}
            	ConsoleOut.println(errMsg);
                LOGGER.log(Level.SEVERE,"RUMUMPreInvoke : installing PPM failed due to this error: " + errMsg);
            	return 2;
            }
            else if( !checkCompatibility(old_build_version) )
            {
                errMsg = "Already installed build is either same or superior to this build";
                ConsoleOut.println(errMsg);
                LOGGER.log(Level.SEVERE,"RUMUMPreInvoke : installing PPM failed due to this error: " + errMsg);
                return 2;
            }
            String architecture = System.getProperty("sun.arch.data.model", "");
            // An absent property yields "", which counts as not 32-bit.
            boolean is32bit = "32".equals(architecture);
            LOGGER.log(Level.INFO,"RUMUMPreInvoke.install() :: [ architecture :: " + architecture + " is32bit : "  + is32bit + " ]");
            if(is32bit)
            {
                // The 32-bit message is always set, and printed only when a display is available;
                // 2 is returned either way.
                errMsg="Current instance is from 32 bit installation. Please migrate to 64 bit installation to proceed with the upgrade. Kindly contact our support team for further assistance.";
                if ( !GraphicsEnvironment.isHeadless() )
                {
                    ConsoleOut.println(errMsg);
                }
                LOGGER.log(Level.INFO,"AMPrePostProcess.install() :: " + errMsg);
                return 2;
            }else{
            	return 1;
            }
        }
        catch (Exception exp)
        {
            // getMessage may be null, in which case errMsg becomes null and nothing is printed.
            errMsg = exp.getMessage();
            if (errMsg != null)
            {
                ConsoleOut.println(errMsg);
            }
            LOGGER.log(Level.SEVERE,"RUMUMPreInvoke : installing PPM failed due to: " + errMsg);
            return 2;
        }
        finally
        {
            // Runs on every return path, including the early refusals, so the stream is closed
            // whenever it was opened.
            if (fis != null)
            {
                try
                {
                    fis.close();
                }
                catch (IOException e)
                {
                    LOGGER.log(Level.SEVERE,"RUMUMPreInvoke :: install() :: Error occurred on closing FileInputStream due to: "+e.getMessage());
                }
            }
        }
    }

	/**
	 * Only the major component is parsed: "4.0" and "5" return true, "3.9" returns false, and a
	 * non-numeric major throws.
	 */
	private boolean gatingDone(String oldVersion) {
		String[] oldversion = oldVersion.split("\\.");
		int oldMajorVersion = Integer.parseInt(oldversion[0]);
           if(oldMajorVersion < 4)
        	   return false;
           else
        	   return true;
	}
    /**
     * Always reports success and asks for no backup or file list.
     */
    @Override
    public int revert(Properties props)
    {
        return 1;
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return false;
    }

    @Override
    public Object[] getFilesToModify()
    {
        return null;
    }

    @Override
    public String getErrorMsg()
    {
        return errMsg;
    }

    /**
     * Compares major first, then minor; parts after the second are ignored. Example: "4.10" gives
     * major 4 and minor 10, and 8 > 10 is false, so it is not compatible. A version without a dot
     * throws ArrayIndexOutOfBoundsException.
     */
    public boolean checkCompatibility(String oldVersion)
    {
        boolean isCompatible = false;
        String[] oldversion = oldVersion.split("\\.");
        String[] currentversion = CURRENT_PPM_VERSION.split("\\.");
        int oldMajorVersion = Integer.parseInt(oldversion[0]);
        int oldMinorVersion = Integer.parseInt(oldversion[1]);
        int currentMajorVersion = Integer.parseInt(currentversion[0]);
        int currentMinorVersion = Integer.parseInt(currentversion[1]);
        
        if ( (currentMajorVersion > oldMajorVersion) || 
                ( (currentMajorVersion == oldMajorVersion) && (currentMinorVersion > oldMinorVersion) ) )
        {
            isCompatible = true;
        }
        
        return isCompatible;
    }
    /**
     * Failures in showing the dialog, such as in a headless environment, are logged and not
     * rethrown, so install still returns 2.
     */
    private void showMessageDialog(String errMsg)
    {
        try
        {
            JOptionPane.showMessageDialog(null,errMsg,"Error",JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception ex)
        {
            LOGGER.log(Level.SEVERE,"RUMUMPreInvoke :: Exception while showing Gating PPM error : "+ex.getMessage());
        }
    }

}
