package com.brisanor.android.cmn;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The sample publication of src/test/resources/sample-publication: its folder path as the reader
 * takes it (ending with a separator), or a copy of it to change.
 */
public class SamplePublication
{
	public static String path()
	{
		try {
			return new File(SamplePublication.class.getResource("/sample-publication/publication.xml").toURI())
					.getParent() + File.separator;
		} catch (URISyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Copies the sample into dir and returns the copy's path, ending with a separator. */
	public static String copyTo(File dir) throws IOException
	{
		Path from = new File(path()).toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dir.toPath().resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
			}
		}
		return dir.getPath() + File.separator;
	}
}
