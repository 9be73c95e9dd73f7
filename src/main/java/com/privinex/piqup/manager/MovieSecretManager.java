/*
 * Holds a folder path constant and a private helper that returns that folder's entry names, or
 * null when the folder does not exist.
 */
package com.privinex.piqup.manager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class MovieSecretManager {
	public static final String MOVIE_SECRET_FOLDER = "";

	private List<String> getList() {
		List<String> list = null;

		File index_dir = new File(MOVIE_SECRET_FOLDER);
		if (index_dir.exists()) {
			list = Arrays.asList(index_dir.list());
		}
		return list;
	}
}
