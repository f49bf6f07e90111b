package com.bravedex.utils;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

@RunWith(RobolectricTestRunner.class)
public class LoggerConfiguratorTest
{
	@Test
	public void slf4jLogsGoToFilesInTheLogPath() throws Exception
	{
		// read assets/logback.xml again, so the files go to this test's app folder
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		context.reset();
		new ContextInitializer(context).autoConfig();

		LoggerFactory.getLogger(LoggerConfiguratorTest.class).info("diagnostics for the feedback form");

		Context app = RuntimeEnvironment.getApplication();
		File logs = new File(LoggerConfigurator.getLogPath());
		assertEquals(new File(app.getFilesDir(), "logs").getAbsolutePath(), logs.getAbsolutePath());
		File[] files = logs.listFiles();
		assertEquals(1, files.length);
		String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.contains("INFO  c.b.utils.LoggerConfiguratorTest - diagnostics for the feedback form"));
	}
}
