/*
 * Writes a zip of a single file, or of the top-level files of a folder.
 */
package quararix.util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

	/**
	 * Writes zipFile holding the source file, or every file of a source folder.
	 */
	public static void zipFile(String source, String zipFile) throws Exception {
		File sourceFile = new File(source);
		File[] files = sourceFile.isDirectory() ? sourceFile.listFiles() : new File[] { sourceFile };
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			for (File file : files) {
				// Subfolders are skipped and entries take bare file names, so the archive is flat.
				if (file.isFile()) {
					zos.putNextEntry(new ZipEntry(file.getName()));
					Files.copy(file.toPath(), zos);
					zos.closeEntry();
				}
			}
		} finally {
			// The stream is closed even if copying fails, which also finishes the archive.
			zos.close();
		}
	}
}
