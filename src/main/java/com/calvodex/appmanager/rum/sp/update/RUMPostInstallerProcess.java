/*
 * Runs as a post-install step: install takes the home directory from the given properties and the
 * previous build number from a system property, adds missing default keys to two property files
 * under conf after backing each up, removes scripts and wrapper files meant for the other
 * operating system, and on non-Windows systems restores the Linux wrapper files into bin and marks
 * them executable. It then compares the old build number with two thresholds to decide whether to
 * delete a leftover installer jar, and whether to delete the extracted JRE 17 folder or move the
 * OS-matching JRE out of it. Every helper builds its paths from the static homeDir, so install
 * must set it before any of them runs. Most helpers catch and log their own exceptions, so install
 * reaches its final return of 1 even when steps fail.
 */
package com.calvodex.appmanager.rum.sp.update;

import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.UpdateManagerUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

public class RUMPostInstallerProcess implements PrePostProcessInterface {

    private static final Logger LOGGER = Logger.getLogger(RUMPostInstallerProcess.class.getName());
    private static String errMsg = "";
    /**
     * Set at the start of install and read by every path-building helper; before that it is empty,
     * so a path such as homeDir + "/conf" would resolve as "/conf" from the file-system root on
     * Unix.
     */
    private static String homeDir = "";
    /**
     * Serves two roles: the minimum old build for deleting the leftover jar in install, and the
     * suffix of the backup folder name, giving conf/backup/backup_408.
     */
    private static final int CURRENT_PPM_BUILD_NUMBER = 408;
    private static final String JRE_11_0_30_PPM_FOLDER = "jre_11_0_30_ppm";
    /**
     * Folder under the home directory expected to hold linux_64bit/jre and windows_64bit/jre;
     * moveJRE17_0_19_FromPPMDirToWorkingDir takes the one for the running OS.
     */
    private static final String JRE_17_0_19_PPM_FOLDER = "jre_17_0_19_ppm";

    @Override
    public int install(Properties props) {
        // A missing "home" key yields null, and string concatenation then builds paths such as
        // "null/conf/AppServer.properties", which the helpers only log as missing or failing.
        homeDir = props.getProperty("home");
        // -1 stands for an unset or unparsable old build number and sends install down the
        // branches for older builds.
        int oldBuildNo = getOldBuildNo();

        updateAWSAdapterProperties();
        updateAppServerProperties();
        // On Windows this also removes the linux_wrapper directory; on other systems that
        // directory is left for checkAndMoveLinuxWrapperFiles, which copies from it before
        // deleting it.
        deleteNonOSspecificFiles();

        if(!isWindows()) {
            /* Make sure rum_wrapper.shconf and installService.sh are present in the bin directory */
            checkAndMoveLinuxWrapperFiles();
            // Runs after the copy step so that a rum_wrapper.shconf just copied from linux_wrapper
            // also gets the executable bit, which a file created through FileOutputStream does not
            // normally have.
            setExecutablePermissionForLinuxWrapperFiles();
        }

        /* Remove the AdventNetUpdateManagerInstaller.jar_new left over by the update manager */
        if(oldBuildNo != -1 && oldBuildNo >= CURRENT_PPM_BUILD_NUMBER) {
            deleteFile(homeDir + File.separator + "lib" + File.separator + "AdventNetUpdateManagerInstaller.jar_new");
            LOGGER.log(Level.INFO,"RUMPostInstallerProcess :: AdventNetUpdateManagerInstaller.jar_new has been deleted");
        }
        // Example: old build 408 or later deletes the jar above and the JRE 17 folder here; 407
        // skips the jar but still deletes the folder; 406 or an unknown -1 moves the JRE out of
        // the folder instead.
        if (oldBuildNo != -1 && oldBuildNo >= 407) {
            // Deleting a folder that does not exist is a no-op in commons-io, so a build with
            // nothing extracted passes quietly.
            deleteDirectory(homeDir + File.separator +  JRE_17_0_19_PPM_FOLDER);
        } else {
            moveJRE17_0_19_FromPPMDirToWorkingDir();
        }
        // Returned whatever happened above, because failures inside the helpers are logged rather
        // than thrown.
        return 1;
    }

    /**
     * Loads conf/AppServer.properties, backs it up, and writes it back with five defaults added
     * for keys it lacks. The write happens in finally, so once the properties were loaded they are
     * stored even if an exception stopped the additions partway. If the output stream could not be
     * opened, store receives null and its exception is logged by the inner catch. Rewriting
     * through Properties.store drops the file's comments, can reorder keys and adds a timestamp
     * comment line.
     */
    private void updateAppServerProperties() {
        FileOutputStream appOutStream = null;
        Properties appprops = null;

        try {
            String confFile = homeDir + File.separator + "conf" + File.separator + "AppServer.properties";
            appprops = getFileAsProperties(confFile);
            // The order is read, then back up, then open for writing. Opening a FileOutputStream
            // truncates the file, so reading or copying it afterwards would see it empty. A null
            // here means the file did not exist or could not be read, and it is left as it is.
            getBackUp(confFile);
            // An existing key keeps its value; only absent keys get these defaults.
            if (appprops != null) {
                // The stream is opened before the additions but written only in finally; the
                // properties in memory are the sole copy of the settings until store completes.
                appOutStream = new FileOutputStream(confFile);
                /* Add the default values only when the properties are not already present */
                if (!appprops.containsKey("apm.rum.max.page.errors")) {
                    appprops.put("apm.rum.max.page.errors", "50");
                }

                if (!appprops.containsKey("apm.rum.inactivity.timeout.ms")) {
                    // 300000 milliseconds is five minutes.
                    appprops.put("apm.rum.inactivity.timeout.ms", "300000");
                }

                if (!appprops.containsKey("apm.rum.secure.webconsole.access")) {
                    appprops.put("apm.rum.secure.webconsole.access", "true");
                }
                if (!appprops.containsKey("apm.rum.oom.restart.count")) {
                    appprops.put("apm.rum.oom.restart.count", "5");
                }
                if (!appprops.containsKey("apm.rum.oom.restart.duration.minutes")) {
                    appprops.put("apm.rum.oom.restart.duration.minutes", "30");
                }
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: updateAppServerProperties() :: Error occurred while updating the appserver file due to: " + ex.getMessage());
        } finally {
            if (appprops != null) {
                try {
                    // Stores in ISO 8859-1, matching how load read the file; characters outside
                    // Latin-1 are written as unicode escapes.
                    appprops.store(appOutStream, null);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: updateAppServerProperties() :: Exception while updating appserver file :: Error Message : "+ex.getMessage());
                }
            }
            if(appOutStream != null) {
                try {
                    appOutStream.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: updateAppServerProperties() :: Exception while closing FileOutputStream :: Error Message : "+ex.getMessage());
                }
            }
        }
    }

    /**
     * Same load, back up, add if absent and store-in-finally flow as updateAppServerProperties,
     * applied to conf/awsadapterconf.properties with six keys.
     */
    private void updateAWSAdapterProperties() {
        FileOutputStream awsOutStream = null;
        Properties awsprops = null;

        try {
            String confFile = homeDir + File.separator + "conf" + File.separator + "awsadapterconf.properties";
            awsprops = getFileAsProperties(confFile);
            getBackUp(confFile);
            // The same order as in updateAppServerProperties applies: load and back up before this
            // stream truncates the file, and a null leaves the file as it is.
            if (awsprops != null) {
                awsOutStream = new FileOutputStream(confFile);
                /* Enable the HTTP OPTIONS method for POST and GET */
                if (!awsprops.containsKey("supportedpostmethods")) {
                    awsprops.put("supportedpostmethods", "OPTIONS");
                }

                if (!awsprops.containsKey("supportedgetmethods")) {
                    awsprops.put("supportedgetmethods", "OPTIONS");
                }
                /*Enable the runtime mode*/
                if (!awsprops.containsKey("runtime")) {
                    awsprops.put("runtime", "true");
                }
                /*Add the Listener for retrieving the Runtime Statistics*/
                if (!awsprops.containsKey("runtimestatslistener")) {
                    awsprops.put("runtimestatslistener", "com.calvodex.appmanager.rum.server.stats.RUMStatsListener");
                }
                /*Exclude the RUM specific URI from access log*/
                if (!awsprops.containsKey("accesslogexcludedurls")) {
                    // A comma-separated list of four entries; if the key already exists with other
                    // entries, these are not appended and the existing value is kept unchanged.
                    awsprops.put("accesslogexcludedurls", "RUMScript.js,rum/data,rum/trace,mobile/apm/data");
                }
                /*Add the Engine Loader*/
                if (!awsprops.containsKey("engineloader")) {
                    awsprops.put("engineloader", "com.calvodex.appmanager.rum.server.startup.RUMWebEngineLoader");
                }
            }

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: updateAWSAdapterProperties() :: Error occurred while updating the awsadapterconf file due to: " + ex.getMessage());
        } finally {
            if (awsprops != null) {
                try {
                    awsprops.store(awsOutStream, null);
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: updateAWSAdapterProperties() :: Exception while updating awsadapterconf file :: Error Message : "+ex.getMessage());

                }
            }
            if(awsOutStream != null) {
                try {
                    awsOutStream.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: updateAWSAdapterProperties() :: Exception while closing FileOutputStream :: Error Message : "+ex.getMessage());
                }
            }
        }
    }

    /**
     * The name is lowercased before the substring test, so "Windows 10" becomes "windows 10" and
     * matches; every other OS name, including macOS, takes the non-Windows branches.
     */
    private boolean isWindows() {
        String osName = System.getProperty("os.name").toLowerCase();
        return osName.contains("windows");
    }

    /**
     * Each deleteFile call catches its own errors, so one failure does not stop the remaining
     * deletions; the outer catch is reached only if isWindows itself throws.
     */
    private void deleteNonOSspecificFiles() {
        /*Delete Non OS Specific files based on the OS*/
        try {
            if (isWindows()) {
                deleteFile(homeDir + File.separator + "bin" + File.separator + "UpdateManager.sh");
                deleteFile(homeDir + File.separator + "StartServer.sh");
                deleteFile(homeDir + File.separator + "StopServer.sh");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "JREMigrator.sh");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "installService.sh");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "uninstallService.sh");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "rum_wrapper.sh");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "rum_wrapper.shconf");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "wrapper");

                // Linux specific wrapper conf and libwrapper.so file
                deleteFile(homeDir + File.separator + "conf" + File.separator + "wrapper_linux.conf");
                deleteFile(homeDir + File.separator + "lib" + File.separator + "libwrapper.so");
                // Removes the whole directory recursively, unlike deleteFile, which can remove
                // only files and empty directories.
                deleteDirectory(homeDir + File.separator + "linux_wrapper");
            } else {
                deleteFile(homeDir + File.separator + "StartServer.bat");
                deleteFile(homeDir + File.separator +"StopServer.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "JREMigrator.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "installService.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "uninstallService.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "UpdateManager.bat");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "StartService.vbs");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "shutdownforce.vbs");
                deleteFile(homeDir + File.separator + "conf" + File.separator + "wrapper.conf");
                deleteFile(homeDir + File.separator + "lib" + File.separator + "wrapper.dll");
                deleteFile(homeDir + File.separator + "wrapper.exe");
                deleteFile(homeDir + File.separator + "bin" + File.separator + "RestartRUM.bat");
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "RUMUMPreInvoke :: deleteOSspecificFiles() :: Error occurred on deleting OS specific files due to: " + exp.getMessage());
        }
    }
    /**
     * Never throws: a missing path is logged at INFO, and a failed File.delete, such as on a
     * non-empty directory, is logged without retrying.
     */
    private void deleteFile(String file) {
        try {
            if (new File(file).exists()) {
                File f = new File(file);
                if (!f.delete()) {
                    LOGGER.log(Level.INFO, "deleteFile() :: Unable to delete the given file: " + file);
                }
            } else {
                LOGGER.log(Level.INFO, "deleteFile() :: The given file: " + file + " doesn't exist.");
            }
        } catch (Exception exp) {
            LOGGER.log(Level.SEVERE, "deleteFile() :: Unable to delete the given file: " + file + " :: Error Message: " + exp.getMessage());
        }
    }

    /**
     * Integer.parseInt rejects null as well as text like "407a", so an unset or malformed property
     * is logged and yields -1; "407" yields 407.
     */
    private int getOldBuildNo() {
        int oldBuildNo = -1;
        try {
            String oldBuildStr = System.getProperty("oldbuildnumber");
            oldBuildNo = Integer.parseInt(oldBuildStr);
            LOGGER.log(Level.INFO, "getOldBuildNo() :: Old Build No is : " + oldBuildNo);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "getOldBuildNo() :: Exception while getting old build no :: Exception message : " + ex.getMessage());
        }
        return oldBuildNo;
    }

    /**
     * Copies the file into conf/backup/backup_408 under its own name; for
     * ".../conf/AppServer.properties", lastIndexOf picks "AppServer.properties" and the copy goes
     * to ".../conf/backup/backup_408/AppServer.properties". Errors are logged and the caller goes
     * on to rewrite the original even if no backup was made.
     */
    private void getBackUp(String fileName) {
        // The folder name carries CURRENT_PPM_BUILD_NUMBER. A second run of the installer replaces
        // the backup with the file as it is at that moment.
        String folderName = "backup_" + CURRENT_PPM_BUILD_NUMBER;
        String backupDirectory = homeDir + File.separator + "conf"+File.separator+"backup"+File.separator+ folderName;
        String backUpFileName = fileName.substring(fileName.lastIndexOf(File.separator) + 1, fileName.length());
        try {
            File backUpDir = new File(backupDirectory);
            if (!backUpDir.exists()) {
                // mkdir creates only the last level; if conf/backup is missing it fails, and
                // copyFile's mkdirs on the destination's parent creates the full chain instead.
                backUpDir.mkdir();
            }
            backupDirectory = backupDirectory + File.separator + backUpFileName;
            copyFile(fileName, backupDirectory);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getBackUp() :: Exception while backing up the file : " + fileName + " :: Exception Message : " +e.getMessage());
        }

    }

    /**
     * Static byte copy that reports no result: a missing source is logged and leaves the
     * destination untouched, an existing destination is overwritten, and errors are logged only,
     * so callers cannot tell a failed copy from a successful one.
     */
    private static void copyFile(String sourceFileName, String destFileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            LOGGER.log(Level.INFO, "About to copy file " + sourceFileName + " to " + destFileName);
            File sourceFile = new File(sourceFileName);
            if (sourceFile.exists()) {
                File destFile = new File(destFileName);
                if (!destFile.exists()) {
                    destFile.getParentFile().mkdirs();
                    // Creates the empty file after its parent folders exist; the FileOutputStream
                    // below would create it anyway, but it needs those folders.
                    destFile.createNewFile();
                }
                in = new FileInputStream(sourceFile);
                out = new FileOutputStream(destFile);

                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, which ends the loop; a 2500-byte file is written
                // as chunks of 1024, 1024 and 452 bytes.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                LOGGER.log(Level.INFO, "Successfully copied " + sourceFileName + " to " + destFileName);
            } else {
                LOGGER.log(Level.INFO, "Unable to Copy file " + sourceFileName + " since file doesn't exist.");
            }

        } catch(FileNotFoundException ex) {
            LOGGER.log(Level.SEVERE, "File " + sourceFileName + " or " + destFileName + " not found in the specified directory :: Exception Message : " +ex.getMessage());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while copying file :: Exception Message : " + e.getMessage());
        } finally {
            if(in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing FileInputStream :: Exception Message : "+ex.getMessage());
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                    LOGGER.log(Level.SEVERE, "Exception while closing FileOutputStream :: Exception Message : "+ex.getMessage());
                }
            }
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read; callers rely on that to skip
     * writing.
     */
    private Properties getFileAsProperties(String path) {
        // Created before the existence check, so an existing but empty file yields an empty
        // Properties rather than null, and every default is then added to it.
        Properties prop = new Properties();
        try {
            File f = new File(path);
            if (!f.exists()) {
                LOGGER.log(Level.INFO, "File " + path + " not exist.");
                return null;
            }
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
                prop.load(fis);
            } finally {
                if (fis != null) {
                    // Closed in the inner finally so the stream is released even when load throws;
                    // the outer catch then turns that failure into null.
                    fis.close();
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "getFileAsProperties() :: Exception while reading the file : "  + path + " :: Exception Message : " + e.getMessage());
            return null;
        }
        return prop;
    }

    /**
     * Only rum_wrapper.shconf is handled here; installService.sh gets its permission in
     * checkAndMoveLinuxWrapperFiles, and only when it was copied there.
     */
    private void setExecutablePermissionForLinuxWrapperFiles() {
        /*Set the Executable Permissions for Linux Wrapper Files*/
        try {
            LOGGER.log(Level.INFO, "setExecutablePermissionForLinuxWrapperFiles() :: Making rum_wrapper.shconf file as executable ");
            File shConf = new File(homeDir + File.separator + "bin" + File.separator + "rum_wrapper.shconf");
            if (shConf.exists()) {
                UpdateManagerUtil.setExecutablePermission(shConf.getCanonicalPath());
            }
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "setExecutablePermissionForLinuxWrapperFiles() :: Exception while making the file execuatable :: Exception - " + ex.getMessage());
        }
    }

    /**
     * On success the whole JRE 11 PPM folder is removed; on failure only the given other-OS
     * subfolder is deleted, leaving the matching JRE in place.
     */
    private void handlePostMoveCleanup(boolean isMoveSuccessful, File folderToDelete) {
        if (isMoveSuccessful) {
            LOGGER.log(Level.INFO, "moveJRE11_0_30_FromPPMDirToWorkingDir() :: JRE 11_0_30 Migrated Successfully");
            File ppmJREFolder = new File(homeDir + File.separator + JRE_11_0_30_PPM_FOLDER);
            if (ppmJREFolder.exists()) {
                deleteDirectory(ppmJREFolder.getAbsolutePath());
            }
        } else {
            LOGGER.log(Level.SEVERE, "moveJRE11_0_30_FromPPMDirToWorkingDir() :: Error in migrating JRE 11_0_30");
            if (folderToDelete != null && folderToDelete.exists()) {
                deleteDirectory(folderToDelete.getAbsolutePath());
            }
        }
    }

    /**
     * JRE 17 form of the same cleanup; paths go through deleteDirectoryByCanonicalPath so that
     * errors also log a stack trace.
     */
    private void handlePostMoveCleanupForJRE17(boolean isMoveSuccessful, File folderToDelete) {
        if (isMoveSuccessful) {
            LOGGER.log(Level.INFO, "moveJRE17_0_19_FromPPMDirToWorkingDir() :: JRE 17_0_19 Migrated Successfully");
            File ppmJREFolder = new File(homeDir + File.separator + JRE_17_0_19_PPM_FOLDER);
            if (ppmJREFolder.exists()) {
                deleteDirectoryByCanonicalPath(ppmJREFolder, "Exception while Deleting the PPM JRE Folder");
            }
        } else {
            LOGGER.log(Level.SEVERE, "moveJRE17_0_19_FromPPMDirToWorkingDir() :: Error in migrating JRE 17_0_19");
            if (folderToDelete != null && folderToDelete.exists()) {
                deleteDirectoryByCanonicalPath(folderToDelete, "Exception while Deleting the non os specific PPM JRE Folder");
            }
        }
    }

    /**
     * getCanonicalPath can throw an IOException before deleteDirectory, which catches its own
     * errors, is reached; this catch logs that case with the caller's context text.
     */
    private void deleteDirectoryByCanonicalPath(File folder, String errorContext) {
        try {
            deleteDirectory(folder.getCanonicalPath());
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, errorContext + " :: Exception Message " + ex.getMessage());
            LOGGER.log(Level.SEVERE, getStackTrace(ex));
        }
    }

    /**
     * Picks the 64-bit JRE for the running OS and moves it to jre_17_0_19_new under the home
     * directory. If the matching JRE is absent, nothing moves and no cleanup runs, so the PPM
     * folder stays as extracted.
     */
    private void moveJRE17_0_19_FromPPMDirToWorkingDir() {
        try {
            LOGGER.log(Level.INFO, "moveJRE17_0_19_FromPPMDirToWorkingDir :: Copying jre folder as per os which extracted while applying ppm as : "+JRE_17_0_19_PPM_FOLDER);
            File lin64BitFile = new File(homeDir + File.separator + JRE_17_0_19_PPM_FOLDER + File.separator + "linux_64bit" + File.separator + "jre");
            File win64BitFile = new File(homeDir + File.separator + JRE_17_0_19_PPM_FOLDER + File.separator + "windows_64bit" + File.separator + "jre");
            File folderToDelete = null;
            File jreFolderFromPPM = null;
            File jreFolderInBuild = new File(homeDir + File.separator + "jre_17_0_19_new");
            if (isWindows()) {
                jreFolderFromPPM = win64BitFile;
                folderToDelete = lin64BitFile;
            } else {
                jreFolderFromPPM = lin64BitFile;
                folderToDelete = win64BitFile;
            }
            if (jreFolderFromPPM.exists()) {
                LOGGER.log(Level.INFO, "moveJRE17_0_19_FromPPMDirToWorkingDir() :: Going to move JRE 17_0_19 Folder From PPM to build Directory.");
                // commons-io moveDirectory refuses an existing destination, so when
                // jre_17_0_19_new is already there this returns false and the cleanup then deletes
                // only the other OS's folder.
                boolean isMoveSuccessful = moveSourceDirAsDestinationDir(jreFolderFromPPM, jreFolderInBuild);
                handlePostMoveCleanupForJRE17(isMoveSuccessful, folderToDelete);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while copying JRE 17 :: Exception message : " + e.getMessage());
            LOGGER.log(Level.SEVERE, getStackTrace(e));
        }
    }

    /**
     * Renders the throwable's printStackTrace output into a string for logging. The return value
     * is computed before finally runs, and closing a StringWriter has no effect.
     */
    public static String getStackTrace(Throwable t) {
        Writer result = null;
        PrintWriter printWriter = null;
        try {
            result = new StringWriter();
            printWriter = new PrintWriter(result);
            t.printStackTrace(printWriter);
            return result.toString();
        } finally {
            try {
                if (printWriter != null) {
                    printWriter.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "getStackTrace() :: Exception while closing PrintWriter :: Exception Message : " + ex.getMessage());
            }

            try {
                if (result != null) {
                    result.close();
                }
            } catch (Exception ex) {
                LOGGER.log(Level.SEVERE, "getStackTrace() :: Exception while closing StringWriter :: Exception Message : " + ex.getMessage());
            }
        }
    }

    /**
     * Copies rum_wrapper.shconf and installService.sh from linux_wrapper into bin only when they
     * are missing there, then deletes linux_wrapper. Because copyFile only logs failures, the
     * directory is deleted even when a copy did not happen, and bin is then left without that
     * file.
     */
    private void checkAndMoveLinuxWrapperFiles() {
        /* Copy the missing wrapper files from linux_wrapper into bin, then remove linux_wrapper */
        try {
            File wrapperShConfFile = new File(homeDir + File.separator + "bin" + File.separator + "rum_wrapper.shconf");
            File installServiceFile = new File(homeDir + File.separator + "bin" + File.separator + "installService.sh");
            if (!wrapperShConfFile.exists()) {
                copyFile(homeDir + File.separator +  "linux_wrapper" + File.separator + "rum_wrapper.shconf", wrapperShConfFile.getAbsolutePath());
            }
            if(!installServiceFile.exists()) {
                copyFile(homeDir + File.separator + "linux_wrapper" + File.separator + "installService.sh", installServiceFile.getAbsolutePath());
                // Needed because the copied file is a new file that does not keep the source's
                // permissions.
                UpdateManagerUtil.setExecutablePermission(installServiceFile.getCanonicalPath());
            }
            deleteDirectory(homeDir + File.separator + "linux_wrapper");
            LOGGER.log(Level.INFO, "checkAndMoveLinuxWrapperFiles() :: Successfully moved the linux wrapper files");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "checkAndMoveLinuxWrapperFiles() :: Exception while moving linux wrapper files :: Exception message : " + e.getMessage());
        }
    }

    /**
     * Returns false without moving for a null or missing source or a null destination. Otherwise
     * success means the destination exists after the move, and a thrown exception is logged and
     * also gives false.
     */
    private boolean moveSourceDirAsDestinationDir(File srcFolder, File destFolder) {
        try {
            if (srcFolder == null || !srcFolder.exists() || destFolder == null) {
                LOGGER.log(Level.SEVERE, "moveSourceDirAsDestinationDir() :: Source Folder : " + srcFolder + " :: Dest Folder : " + destFolder);
                return false;
            }
            LOGGER.log(Level.INFO, "Moving folder src : " + srcFolder.getCanonicalPath() + ", dest : " + destFolder.getCanonicalPath());
            FileUtils.moveDirectory(srcFolder, destFolder);
            return destFolder.exists();
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception while moving the src folder : " + srcFolder + " :: Dest Folder : " + destFolder + " :: Exception Message : " + ex.getMessage());
        }
        return false;
    }

    private void deleteDirectory(String dir) {
        try {
            File f = new File(dir);
            LOGGER.log(Level.INFO, "Going to delete the Dir : " + f.getCanonicalPath());
            // Recursive; a directory that does not exist is not an error, while a failure partway
            // can leave some contents deleted and is only logged.
            FileUtils.deleteDirectory(f);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, " Exception while deleting the directory : " + dir + " Exception Message : " + ex.getMessage());
        }
    }

    @Override
    public int revert(Properties props) {
        return 1;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public String getErrorMsg() {
        return errMsg;
    }
}
