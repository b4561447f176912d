/*
 * Small file helpers that log failures to the agent log instead of throwing, so callers cannot
 * tell a failed write or delete from a successful one.
 */
package com.calvodex.appmanager.rum.server.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileUtil
{
	/**
	 * Makes the folder and the file when missing and writes the text in place of what was there.
	 */
	public static void writeToFile(String filePath, String text, StandardOpenOption option)
	{
		try
		{
			Path path = Paths.get(filePath);
			Files.createDirectories(path.getParent());
			// The caller's option is added to CREATE and TRUNCATE_EXISTING, so earlier contents
			// never survive a write.
			Files.write(path, text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, option);
		}
		catch(Exception e)
		{
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}

	public static boolean doesFileExist(String filePath)
	{
		return new File(filePath).exists();
	}

	public static void deleteFile(String filePath)
	{
		try
		{
			// A missing file is not an error here.
			Files.deleteIfExists(Paths.get(filePath));
		}
		catch(Exception e)
		{
			RUMLog.log("STDERR", LogConstants.getStackTrace(e));
		}
	}
}
