/*
 * Stand-in for the app's native libraries (libsqlite, libexif2, libpiqup), which the first commit loads
 * in ImageListManager but does not hold: a Robolectric shadow doing the native methods' work in Java.
 * src/test/resources/robolectric.properties registers it for the start command and the tests.
 */
package host;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.privinex.piqup.manager.ImageListManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(ImageListManager.class)
public class NativeImageScanner {
	private static final String[] IMAGE_EXTENSIONS = { ".jpg", ".jpeg", ".png", ".gif" };

	/** The libraries are not loaded: this class does their work. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	/** Lists the image files of each folder into the merge table fmerge_tbl of the database at dbPath. */
	@Implementation
	protected String getStorageFiles(String dbPath, String[] searchDirs, int db_init) {
		if (searchDirs == null) return "";
		SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
		int count = 0;
		try {
			if (db_init == 1) db.delete("fmerge_tbl", null, null);
			SQLiteStatement insert = db.compileStatement("insert or replace into fmerge_tbl(id,time,dirname) values(?,?,?)");
			for (String dir : searchDirs) {
				File[] files = dir == null ? null : new File(dir).listFiles();
				if (files == null) continue;
				for (File f : files) {
					if (!f.isFile() || !isImage(f.getName())) continue;
					insert.bindString(1, f.getAbsolutePath());
					insert.bindLong(2, f.lastModified());
					insert.bindString(3, f.getParent() + "/");
					insert.executeInsert();
					count++;
				}
			}
			insert.close();
		} finally {
			db.close();
		}
		return String.valueOf(count);
	}

	/** The real path of a link, or "" when filepath is not a symbolic link. */
	@Implementation
	protected String isSimbolicLink(String filepath) {
		try {
			File f = new File(filepath);
			String real = f.getCanonicalPath();
			return f.exists() && !real.equals(f.getAbsolutePath()) ? real : "";
		} catch (IOException e) {
			return "";
		}
	}

	/** The folders under root (root itself included) that hold image files, comma separated. */
	@Implementation
	protected String getStorageDiffDir(String filepath) {
		List<String> found = new ArrayList<String>();
		collect(new File(filepath), found, 0);
		return String.join(",", found);
	}

	@Implementation
	protected int getFileSize(String fname) {
		return (int) new File(fname).length();
	}

	private static void collect(File dir, List<String> found, int depth) {
		File[] files = dir.listFiles();
		if (files == null || depth > 8) return;
		boolean hasImage = false;
		for (File f : files) {
			if (f.isDirectory()) {
				if (!f.getName().startsWith(".")) collect(f, found, depth + 1);
			} else if (isImage(f.getName())) {
				hasImage = true;
			}
		}
		if (hasImage) found.add(0, dir.getAbsolutePath());
	}

	private static boolean isImage(String name) {
		String lower = name.toLowerCase(Locale.ROOT);
		for (String ext : IMAGE_EXTENSIONS) {
			if (lower.endsWith(ext)) return true;
		}
		return false;
	}
}
