/*
 * Writes the album database out as plain-text .bak files in the backup directory. On the UI
 * thread, onPreExecute creates that directory, deletes the visible .bak files already in it and
 * then calls onBackupStart. doInBackground then writes one file per album table, plus a file for
 * the _old table of any album that has a password, and files for exclusion, album_order, reminder,
 * comment_table and img_details. A failed file sets the FAIL flag while later files are still
 * attempted, and onPostExecute reports the flag as a boolean. The static isModified check is
 * separate and tells whether the data differs from the built-in default albums.
 */
package com.privinex.piqup.asynctask;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.privinex.piqup.R;
import com.privinex.piqup.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class CreateBackUpTask extends AsyncTask<Integer, Integer, Integer> {
    private SQLiteDatabase db;
    /**
     * Holds the SQL for the album list query; it is set at the start of doInBackground and is not
     * read anywhere else.
     */
    private String query = "";
    /**
     * Paths of the visible .bak files found by onPreExecute, collected during the listing and
     * deleted only after it finishes.
     */
    private ArrayList<String> fileList = new ArrayList<String>();
    /**
     * Called on the UI thread from onPreExecute and onPostExecute with no null check, so a
     * listener has to be supplied.
     */
    private BackupInterface listener;
    /**
     * Result codes returned by doInBackground; onPostExecute turns SUCCESS into true and anything
     * else into false.
     */
    private static final int SUCCESS = 0;
    private static final int FAIL = 1;

    /**
     * onBackupStart fires after the old .bak files are removed and before any background work;
     * onBackupFinish gets true only if no write or query failed.
     */
    public interface BackupInterface {
        public void onBackupStart();
        public void onBackupFinish(final boolean result);
    }

    /**
     * The database is read on the background thread, so it has to stay open until onBackupFinish
     * is called.
     */
    public CreateBackUpTask(final SQLiteDatabase db, final BackupInterface listener) {
        this.db = db;
        this.listener = listener;
    }

    /**
     * Returns true if the data differs from the default set. That is the case when an album_table
     * name is not one of the built-in names (the resource strings plus the literals VIDEO and
     * VIDEOSECRET) or one of the tables favorite_album, album_food, album_family or album_kids is
     * missing. Otherwise it is true when any of those four tables or comment_table has a row. For
     * example, only default albums, all four tables present and empty, and no comments give false;
     * one comment row gives true. The method runs its queries on the calling thread.
     */
    public static boolean isModified(final Context con, final SQLiteDatabase db) {
        boolean isModified = false;
        String sql = "select * from 'album_table'";
        Cursor gcursor = db.rawQuery(sql, null);

        // An empty album_table skips the loop, so only the table checks below can mark the data as
        // modified.
        if (gcursor.moveToFirst()) {
        do {
            String albumname = gcursor.getString(gcursor.getColumnIndex("album_name"));
            // One album name outside the built-in set is enough, and break ends the scan; names
            // are compared exactly and case-sensitively.
            if ((!albumname.equals(con.getString(R.string.favorite_album))) &&
                    (!albumname.equals(con.getString(R.string.table_name_family))) &&
                    (!albumname.equals(con.getString(R.string.recommend_deco))) &&
                    (!albumname.equals("VIDEO")) &&
                    (!albumname.equals("VIDEOSECRET")) &&
                    (!albumname.equals(con.getString(R.string.decome_album))) &&
                    (!albumname.equals(con.getString(R.string.archive))) &&
                    (!albumname.equals(con.getString(R.string.table_name_food))) &&
                    (!albumname.equals(con.getString(R.string.table_name_kids)))) {
                isModified = true;
                break;
            }
        } while (gcursor.moveToNext());
        }
        gcursor.close();

        // sqlite_master has one row per table with that name, so a count other than 1 means the
        // default table is gone.
        gcursor = db.rawQuery("select * from sqlite_master where type = 'table' AND name = 'favorite_album'", null);
        gcursor.moveToFirst();
        if (gcursor.getCount() != 1) {
            isModified = true;
        }
        gcursor.close();
        gcursor = db.rawQuery("select * from sqlite_master where type = 'table' AND name = 'album_food'", null);
        gcursor.moveToFirst();
        if (gcursor.getCount() != 1) {
            isModified = true;
        }
        gcursor.close();
        gcursor = db.rawQuery("select * from sqlite_master where type = 'table' AND name = 'album_family'", null);
        gcursor.moveToFirst();
        if (gcursor.getCount() != 1) {
            isModified = true;
        }
        gcursor.close();
        gcursor = db.rawQuery("select * from sqlite_master where type = 'table' AND name = 'album_kids'", null);
        gcursor.moveToFirst();
        if (gcursor.getCount() != 1) {
            isModified = true;
        }
        gcursor.close();

        // Row counts are read only when all four default tables exist, because rawQuery on a
        // missing table throws instead of returning an empty cursor.
        if (!isModified) {
            gcursor = db.rawQuery("select * from 'favorite_album'", null);
            gcursor.moveToFirst();
            if (gcursor.getCount() > 0) {
                isModified = true;
            }
            gcursor.close();
            gcursor = db.rawQuery("select * from 'album_food'", null);
            gcursor.moveToFirst();
            if (gcursor.getCount() > 0) {
                isModified = true;
            }
            gcursor.close();
            gcursor = db.rawQuery("select * from 'album_family'", null);
            gcursor.moveToFirst();
            if (gcursor.getCount() > 0) {
                isModified = true;
            }
            gcursor.close();
            gcursor = db.rawQuery("select * from 'album_kids'", null);
            gcursor.moveToFirst();
            if (gcursor.getCount() > 0) {
                isModified = true;
            }
            gcursor.close();

            // A stored comment also counts as a change, even when every album is still at its
            // defaults.
            gcursor = db.rawQuery("select * from 'comment_table'", null);
            gcursor.moveToFirst();
            if (gcursor.getCount() > 0) {
                isModified = true;
            }
            gcursor.close();
        }
        return isModified;
    }

    /**
     * Runs on the UI thread before doInBackground, so the cleanup here finishes before any new
     * .bak file is written.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        try {
            //ディレクトリの生成
            if (!new File(Util.getBackupDirectory()).exists()) {
                // Creates the directory along with any missing parents; the result is not checked,
                // so a failure shows up later as IOExceptions from createNewFile in
                // doInBackground.
                new java.io.File(Util.getBackupDirectory()).mkdirs();
                java.io.FilePermission per = new java.io.FilePermission(Util.getBackupDirectory() + "/*", "write");
            } else {
                java.io.FilePermission per = new java.io.FilePermission(Util.getBackupDirectory() + "/*", "write");
            }

            // listFiles returns null when the path is not a readable directory, and that case
            // skips the cleanup just like an empty listing.
            File[] files = new File(Util.getBackupDirectory()).listFiles();
            if (files != null && files.length > 0) {
                final int size = files.length;
                for (int i = 0; i < size; i++) {
                    // Hidden entries are never collected, even when their names end in .bak.
                    if (!files[i].isHidden()) {
                        String compPath = files[i].getPath();
                        // The extension is everything after the last dot, lowercased, so a file
                        // named album_3.BAK gives bak and is deleted, while album_3.txt is kept.
                        String extensions = compPath.substring(compPath.lastIndexOf(".") + 1).toLowerCase();
                        if ("bak".equals(extensions)) {
                            fileList.add(files[i].getPath());
                        }
                    }
                }

                for (String filePath : fileList) {
                    // The prefix test limits deletion to paths under the backup directory; the
                    // delete result is ignored, so a file that cannot be removed stays in place.
                    if (filePath != null && filePath.startsWith(Util.getBackupDirectory())) {
                        new File(filePath).delete();
                    }
                }
            } else {
                // do nothing
            }
        } catch (Exception e) {

        }

        // Reached even when the cleanup above threw, because that exception is swallowed.
        listener.onBackupStart();
    }

    /**
     * Writes the backup files one after another and returns SUCCESS or FAIL; the Integer
     * parameters are ignored.
     */
    @Override
    protected Integer doInBackground(Integer... params) {
        int finishFlg = SUCCESS;
        try {
            // Each album_table row describes one album and names that album's own table in
            // table_id.
            query = "select * from album_table";
            Cursor c = db.rawQuery(query, null);
            if (c != null) {
                // 列index(id)の取得
                if (c.moveToFirst()) {
                    do {
                        // Rows whose table_id is decopic_album_table or video_album_table get no
                        // backup file.
                        if ("decopic_album_table".equals(c.getString(c.getColumnIndex("table_id")))
                                || "video_album_table".equals(c.getString(c.getColumnIndex("table_id")))) {
                            // Nothing do;
                        } else {
                            String albumId = c.getString(c.getColumnIndex("table_id"));
                            String albumName = c.getString(c.getColumnIndex("album_name"));
                            String albumPass = c.getString(c.getColumnIndex("secret"));
                            try {
                                // The path is the directory string followed directly by table_id
                                // and .bak, with no separator added here, so any trailing slash
                                // has to come from getBackupDirectory. createNewFile returning
                                // false for an existing file does no harm, because FileWriter
                                // truncates it.
                                File file = new File(Util.getBackupDirectory() + albumId + ".bak");
                                file.createNewFile();
                                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                                // The header line is table_id,album_name,secret joined by commas
                                // with no quoting, and a null prints as the text null; for
                                // example, album_3,Trip,null for an album without a password.
                                pw.println(albumId + "," + albumName + "," + albumPass);

                                // The album's own table is read newest first, giving one id,date
                                // line per row.
                                Cursor cursor = db.rawQuery("select * from " + albumId + " order by date DESC", null);
                                if (cursor != null) {
                                    if (cursor.moveToFirst()) {
                                        do {
                                            String ID = cursor.getString(cursor.getColumnIndex("id"));
                                            String date = cursor.getString(cursor.getColumnIndex("date"));

                                            pw.println(ID + "," + date);

                                        } while (cursor.moveToNext());
                                    }
                                    cursor.close();
                                }
                                pw.flush();
                                pw.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                finishFlg = FAIL;
                            }

                            // TextUtils.isEmpty is true for both null and an empty string, so only
                            // albums with a password are checked for a companion table.
                            if (!TextUtils.isEmpty(albumPass)) {
                                Cursor cursor = null;
                                PrintWriter pw = null;
                                try {
                                    // The companion table is the album's table_id with _old
                                    // appended; its file reuses the parent album's name and
                                    // password in the header.
                                    String oldAlubmId = albumId + "_old";
                                    cursor = db.rawQuery("select * from sqlite_master where type = 'table' AND name = ?", new String[]{oldAlubmId});
                                    // A count other than 1 means no such table exists, and no file
                                    // is written for it.
                                    if (cursor.getCount() != 1) {
                                        // Nothing done
                                    } else {
                                        // The lookup cursor is closed before the variable is
                                        // reused for the data query; the finally block then closes
                                        // whatever cursor and writer are still open, whether the
                                        // block succeeded or threw an IOException.
                                        cursor.close();

                                        File file = new File(Util.getBackupDirectory() + oldAlubmId + ".bak");
                                        file.createNewFile();
                                        pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                                        pw.println(oldAlubmId + "," + albumName + "," + albumPass);

                                        cursor = db.rawQuery("select * from " + oldAlubmId + " order by date DESC", null);
                                        if (cursor != null) {
                                            if (cursor.moveToFirst()) {
                                                do {
                                                    String ID = cursor.getString(cursor.getColumnIndex("id"));
                                                    String date = cursor.getString(cursor.getColumnIndex("date"));

                                                    pw.println(ID + "," + date);

                                                } while (cursor.moveToNext());
                                            }
                                            cursor.close();
                                        }
                                        pw.flush();
                                        pw.close();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    finishFlg = FAIL;
                                } finally {
                                    if (cursor != null && !cursor.isClosed()) {
                                        cursor.close();
                                    }
                                    if (pw != null) {
                                        pw.close();
                                    }
                                }
                            }
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            //除外ファイル
            String albumId = "exclusion";
            // From here each block writes one file on its own, and an IOException in one sets FAIL
            // while the next still runs. The exclusion file's first line is just the word
            // exclusion, followed by id,date lines newest first.
            try {
                File file = new File(Util.getBackupDirectory() + albumId + ".bak");
                file.createNewFile();
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                pw.println(albumId);
                Cursor cursor = db.rawQuery("select * from exclusion order by date DESC", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String ID = cursor.getString(cursor.getColumnIndex("id"));
                            String date = cursor.getString(cursor.getColumnIndex("date"));
                            pw.println(ID + "," + date);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
                finishFlg = FAIL;
            }
            try {
                // album_order has no header line; each line is id,table_id, in ascending id order.
                File file = new File(Util.getBackupDirectory() + "album_order" + ".bak");
                file.createNewFile();
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                Cursor cursor = db.rawQuery("select * from album_order order by id ASC", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String id = cursor.getString(cursor.getColumnIndex("id"));
                            String tableId = cursor.getString(cursor.getColumnIndex("table_id"));
                            pw.println(id + "," + tableId);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
                finishFlg = FAIL;
            }

            try {
                // One selected_qid,answer line per reminder row, in whatever order SQLite returns
                // them, with no header.
                File file = new File(Util.getBackupDirectory() + "reminder" + ".bak");
                file.createNewFile();
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                Cursor cursor = db.rawQuery("select * from reminder ", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String id = cursor.getString(cursor.getColumnIndex("selected_qid"));
                            String tableId = cursor.getString(cursor.getColumnIndex("answer"));
                            pw.println(id + "," + tableId);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
                finishFlg = FAIL;
            }

            try {
                // One id,comment line per comment_table row, with no header.
                File file = new File(Util.getBackupDirectory() + "comment_table" + ".bak");
                file.createNewFile();
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                Cursor cursor = db.rawQuery("select * from comment_table ", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String id = cursor.getString(cursor.getColumnIndex("id"));
                            String comment = cursor.getString(cursor.getColumnIndex("comment"));
                            pw.println(id + "," + comment);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
                finishFlg = FAIL;
            }

            try {
                // One id,orientation line per img_details row, with no header.
                File file = new File(Util.getBackupDirectory() + "img_details" + ".bak");
                file.createNewFile();
                PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
                Cursor cursor = db.rawQuery("select * from img_details ", null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            String id = cursor.getString(cursor.getColumnIndex("id"));
                            String comment = cursor.getString(cursor.getColumnIndex("orientation"));
                            pw.println(id + "," + comment);
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
                pw.flush();
                pw.close();
            } catch (IOException e) {
                e.printStackTrace();
                finishFlg = FAIL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            finishFlg = FAIL;
        }

        // FAIL if any step failed, even when later files were still written.
        return finishFlg;
    }

    /**
     * Runs on the UI thread after doInBackground and passes SUCCESS to the listener as true and
     * FAIL as false.
     */
    @Override
    protected void onPostExecute(final Integer result) {
        super.onPostExecute(result);
        listener.onBackupFinish(result == SUCCESS);
    }
}
