package com.brisanor.android.cmn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The sample publication, the free issue of the content server stand-in's sample catalogue
 * (stubs/sample-catalogue/publications/100): its folder path as the reader
 * takes it (ending with a separator), or a copy of it to change.
 */
public class SamplePublication
{
	public static String path()
	{
		// Relative to the working directory, so tests must run from the module folder. The
		// trailing separator lets callers append names directly, as base + "thumbs/p0.png".
		return new File("stubs/sample-catalogue/publications/100").getAbsolutePath() + File.separator;
	}

	/** Copies the sample into dir and returns the copy's path, ending with a separator. */
	public static String copyTo(File dir) throws IOException
	{
		Path from = new File(path()).toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dir.toPath().resolve(from.relativize(p).toString());
				// Files.walk lists a folder before its contents, so each parent exists before its
				// files arrive. Files.copy throws if the target exists, so dir should be empty.
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		return dir.getPath() + File.separator;
	}
}
