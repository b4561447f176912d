/*
 * Checks that LogRotator.run moves rumagent.log to a copy named with today's date and prunes the
 * dated copies. Nine old copies dated January 2020 are created first, and a line is logged both
 * before and after the run. The asserts then expect the first line only in today's copy and the
 * second only in the new rumagent.log.
 */
package com.calvodex.appmanager.rum;

import static com.calvodex.appmanager.rum.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.appmanager.rum.server.util.LogRotator;
import com.calvodex.appmanager.rum.server.util.RUMLog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LogRotatorTest
{
	@BeforeAll
	static void start() throws Exception
	{
		startAgent();
	}

	@Test
	void rotationRollsTheLogByDateAndKeepsTheNewestFew() throws Exception
	{
		File logs = new File(HOME, "logs");
		for(int i = 0; i < 9; i++)
		{
			Files.writeString(new File(logs, "rumagent.log.2020-01-0" + (i + 1) + "_000000").toPath(), "old");
		}
		RUMLog.log("AGENTLOG", " before rotation");
		new LogRotator().run();
		RUMLog.log("AGENTLOG", " after rotation");

		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Names ending in .lck are skipped because they share the rumagent.log. prefix.
		String[] rolled = logs.list((dir, name) -> name.startsWith("rumagent.log.") && !name.endsWith(".lck"));
		// Nine old copies plus today's make ten; seven remain, and the oldest one, dated the
		// first, is gone.
		assertEquals(7, rolled.length);
		File todays = new File(logs, java.util.Arrays.stream(rolled).filter(n -> n.contains(today)).findFirst().orElseThrow());
		assertTrue(Files.readString(todays.toPath()).contains("before rotation"));
		assertFalse(new File(logs, "rumagent.log.2020-01-01_000000").exists());
		String current = Files.readString(new File(logs, "rumagent.log").toPath());
		assertTrue(current.contains("after rotation"));
		assertFalse(current.contains("before rotation"));
	}
}
