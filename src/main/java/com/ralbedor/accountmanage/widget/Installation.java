/*
 * Gives the app a per-installation id kept in a file under the files directory. The first call to
 * id writes a random UUID and then reads the file back, and every later call returns the stored
 * text. updateId overwrites the file with a given value. The public methods synchronize on the
 * class, so two first calls cannot both write. I/O errors inside id are rethrown unchecked.
 */
package com.ralbedor.accountmanage.widget;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 本次安装的ID：首次调用时生成UUID，保存在应用的files目录
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			// The write happens only when the file is absent; the value is then read back from
			// disk, so the first call and later calls go through the same read path.
			if (!installation.exists())
				writeInstallationFile(installation, UUID.randomUUID().toString());
			return readInstallationFile(installation);
		} catch (IOException e) {
			// Callers of id get an unchecked exception and have no IOException to catch.
			throw new RuntimeException(e);
		}
	}

	public synchronized static void updateId(Context context, String id) throws IOException {
		writeInstallationFile(new File(context.getFilesDir(), INSTALLATION), id);
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// The whole file is read as one string, sized from its length cast to int.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation, String id) throws IOException {
		// FileOutputStream truncates the existing file, so a new id shorter than the old one
		// leaves none of the old bytes behind.
		FileOutputStream out = new FileOutputStream(installation);
		out.write(id.getBytes());
		out.close();
	}
}
