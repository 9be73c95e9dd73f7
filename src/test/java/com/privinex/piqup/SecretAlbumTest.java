/*
 * Drives the app under Robolectric through secret albums: creating one with a password, filing
 * photos into it, taking them out, and recovering or resetting the password. The flow tests start
 * from the launcher through AppHost, reach the device grid with startToGrid, and then tap views,
 * read results from the shadow dialog, toast and started-activity queues, and check the app's
 * database, the secret folder and the media store. The rule tests call DatabaseHelper and
 * PasswordManager directly or start a single activity. Every test starts on an emptied external
 * storage tree. A test that needs photos builds its AppHost before startToGrid, and secretAlbum
 * runs before the grid starts so the grid shows the secret tile.
 */
package com.privinex.piqup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.privinex.piqup.asynctask.AsyncTaskProgressListener;
import com.privinex.piqup.manager.ExtDatabaseUtils;
import com.privinex.piqup.manager.ExtSecretDatabaseUtils;
import com.privinex.piqup.manager.ParamCacheManager;
import com.privinex.piqup.manager.PasswordManager;
import com.privinex.piqup.mixi.AlbumPhotoInfo;
import com.privinex.piqup.mixi.GridAlbum2;
import com.privinex.piqup.mixi.GridAlbumSelect;
import com.privinex.piqup.mixi.GridDeviceTagAlbum2;
import com.privinex.piqup.mixi.GridDeviceTagDevice2;
import com.privinex.piqup.mixi.mixi_Album;
import com.privinex.piqup.mixi.mixi_Album_Directory3;
import com.privinex.piqup.mixi.mixi_Album_new;
import com.privinex.piqup.mixi.mixi_Album_setting;
import com.privinex.piqup.mixi.mixi_Device3;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Secret albums and their password. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SecretAlbumTest {
	/**
	 * Table id of the album secretAlbum makes; the reset test expects it back as the TableId
	 * extra, and the file-move test queries it directly.
	 */
	private static final String TABLE = "THimitsu";
	/**
	 * Set only by tests that launch the app; the others leave it null, which stopHost allows.
	 */
	private AppHost host;

	/**
	 * Robolectric keeps the app's classes loaded from test to test, so each test begins as a fresh process
	 * of a fresh install would: the app's folders (fixed in Util and Def when first loaded) emptied, its
	 * open SD databases closed and its in-memory photo lists dropped, through the app's own calls.
	 */
	@Before
	public void freshInstall() {
		// Each step resets static state of the still-loaded classes. The databases are closed
		// before their folder is deleted, so the next test opens them again over the emptied tree.
		ExtDatabaseUtils.close();
		ExtSecretDatabaseUtils.close();
		ParamCacheManager.resetTimeExpired();
		ParamCacheManager.clearLatestList();
		ParamCacheManager.clearGridCache();
		ParamCacheManager.setImageDirectories(null);
		ParamCacheManager.setInitFlg(false);
		// The storage root is the part of SECRET_DIRECTORY before PIQUP_DIR. For /a/sd/ followed
		// by PIQUP_DIR and more, root is /a/sd/. If PIQUP_DIR were absent, indexOf would give -1
		// and substring would throw.
		File root = new File(Util.SECRET_DIRECTORY.substring(0, Util.SECRET_DIRECTORY.indexOf(Def.PIQUP_DIR)));
		// Points the shadow external storage at that root, so photos() and the app's own paths
		// share one tree.
		ShadowEnvironment.setExternalStorageDirectory(root.toPath());
		deleteTree(root);
		root.mkdirs();
	}

	@After
	public void stopHost() {
		if (host != null) host.stop();
	}

	// ---- the jobs ----

	/** Sort mode's "new album" tile → mixi_Album_new, password on → PasswordRenewalDialog → album saved secret. */
	@Test
	public void makeSecretAlbumAsksQuestionFirstAndSavesItSecret() throws Exception {
		host = new AppHost(photos(2, "20120503"), 1L << 30);
		mixi_Device3 grid = startToGrid();
		// Sort mode is what shows the album tiles on the grid.
		grid.findViewById(R.id.foldersort).performClick();
		AppHost.settle(300);
		// The one tile with its new_album view visible is the "new album" tile.
		for (GridDeviceTagDevice2 t : views(grid.getWindow().getDecorView(), GridDeviceTagDevice2.class))
			if (t.new_album.getVisibility() == View.VISIBLE) tap(t);
		Activity make = AppHost.start(AppHost.waitForNextActivity(3000));
		assertTrue(make instanceof mixi_Album_new);
		((EditText) make.findViewById(R.id.album_name_edt)).setText("旅行");
		// Turning the password on, with no question stored yet, makes save open
		// PasswordRenewalDialog instead of saving at once.
		make.findViewById(R.id.password_switch).performClick();
		make.findViewById(R.id.save_btn).performClick();

		PasswordRenewalDialog ask = (PasswordRenewalDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals(make.getString(R.string.answer_and_set_password_first), text(ask, R.id.answer_and_set_password));
		String[] questions = make.getResources().getStringArray(R.array.secret_questions);
		Spinner spinner = (Spinner) ask.findViewById(R.id.secret_question_spinner);
		assertEquals(questions.length, spinner.getCount());
		// Question index 2; it comes back as the string "2" from getUserQA below.
		spinner.setSelection(2);
		fill(ask, "Tama", "4321", "4321");
		ask.findViewById(R.id.save_btn).performClick();
		assertFalse(ask.isShowing());

		Intent back = AppHost.waitForNextActivity(3000);
		assertEquals(mixi_Device3.class.getName(), back.getComponent().getClassName());
		// The album row is named "@@" plus the UTF-8 URL-encoded name, and its secret column holds
		// the password.
		assertEquals("4321", secretOf("@@" + URLEncoder.encode("旅行", "utf-8")));
		assertArrayEquals(new String[] { "2", "Tama" }, new PasswordManager(db(), cr()).getUserQA());
		grid = (mixi_Device3) AppHost.start(back);
		AppHost.settle(500);
		assertEquals("旅行", secretTile(grid).album_name.getText().toString());
	}

	/** Device grid sort mode: two photos dropped on the secret album → password → moved; the album opens with its password. */
	@Test
	public void filePhotosIntoSecretAlbumAndOpenIt() throws Exception {
		File camera = photos(3, "20120503");
		host = new AppHost(camera, 1L << 30);
		// The secret album must exist before the grid starts, so that secretTile finds its tile.
		secretAlbum("1234");
		mixi_Device3 grid = startToGrid();
		grid.findViewById(R.id.foldersort).performClick();
		AppHost.settle(300);
		List<GridCheckSheetButton3> cells = photoCells(grid);
		tap(cells.get(0));
		tap(cells.get(1));
		tap(secretTile(grid));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("9999");
		ask.findViewById(R.id.ok_btn).performClick();
		assertEquals(grid.getString(R.string.not_such_password), ShadowToast.getTextOfLatestToast());
		assertTrue(ask.isShowing());
		// All three photos are still in the camera folder.
		assertEquals(3, camera.list().length);
		((EditText) ask.findViewById(R.id.password_edit)).setText("1234");
		ask.findViewById(R.id.ok_btn).performClick();

		// Moving the files can take a while, hence the longer wait.
		Activity dir = AppHost.start(AppHost.waitForNextActivity(5000));
		assertTrue(dir instanceof mixi_Album_Directory3);
		assertEquals(1, camera.list().length);
		assertEquals(2, secretFiles().size());
		// Moved files leave the media store as well as the camera folder, so the store lists only
		// the photo left.
		assertEquals(1, mediaPaths().size());
		AppHost.settle(500);
		dir.findViewById(R.id.device).performClick();
		grid = (mixi_Device3) AppHost.start(AppHost.waitForNextActivity(3000));
		assertEquals(1, photoCellsOnceLoaded(grid, 1));

		grid.findViewById(R.id.album).performClick();
		Activity albums = AppHost.start(AppHost.waitForNextActivity(3000));
		assertTrue(albums instanceof mixi_Album);
		AppHost.settle(500);
		for (GridAlbumSelect t : views(albums.getWindow().getDecorView(), GridAlbumSelect.class))
			if ("Himitsu".equals(text(t, R.id.album_name))) tap(t.findViewById(R.id.image));
		// No screen opens before the password.
		assertNull(AppHost.waitForNextActivity(200));
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("1234");
		ask.findViewById(R.id.ok_btn).performClick();
		dir = AppHost.start(AppHost.waitForNextActivity(3000));
		assertEquals(2, albumCellsOnceLoaded(dir, 2));
	}

	/** Secret album's sort mode: the "release" tile (secretKaijo) puts the selection back among the phone's photos. */
	@Test
	public void takePhotosOutReturnsThemToTheDeviceGrid() throws Exception {
		File camera = photos(3, "20120503");
		host = new AppHost(camera, 1L << 30);
		secretAlbum("1234");
		mixi_Device3 grid = startToGrid();
		// Files the first two photos so the album's screen starts with two cells.
		Activity dir = fileIntoSecret(grid, camera.listFiles()[0], camera.listFiles()[1]);
		dir.findViewById(R.id.foldersort).performClick();
		AppHost.settle(300);
		// Selects every photo in the album.
		for (GridAlbum2 cell : albumCells(dir)) tap(cell);
		for (GridDeviceTagAlbum2 t : views(dir.getWindow().getDecorView(), GridDeviceTagAlbum2.class))
			if (t.kaijo.getVisibility() == View.VISIBLE) tap(t);
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation must be accepted before anything moves.
		sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the move time to finish before its result toast is read.
		AppHost.settle(1500);
		assertEquals(dir.getString(R.string.sort_result_secret2_all_success), ShadowToast.getTextOfLatestToast());
		assertEquals(0, secretFiles().size());
		assertEquals(3, mediaPaths().size());
		// The album screen must empty itself once the move has finished.
		assertEquals(0, albumCellsOnceLoaded(dir, 0));

		dir.findViewById(R.id.device).performClick();
		grid = (mixi_Device3) AppHost.start(AppHost.waitForNextActivity(3000));
		assertEquals(3, photoCellsOnceLoaded(grid, 3));
	}

	/** "Forget password" in the drop's password dialog → PasswordReminderDialog; the right answer sets a password that then works. */
	@Test
	public void forgottenPasswordIsReplacedAfterTheRightAnswer() throws Exception {
		host = new AppHost(photos(2, "20120503"), 1L << 30);
		secretAlbum("1234");
		mixi_Device3 grid = startToGrid();
		grid.findViewById(R.id.foldersort).performClick();
		AppHost.settle(300);
		tap(photoCells(grid).get(0));
		tap(secretTile(grid));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		// The forget link closes the password dialog and opens the reminder in its place.
		ask.findViewById(R.id.forget_password).performClick();
		assertFalse(ask.isShowing());

		PasswordReminderDialog remind = (PasswordReminderDialog) ShadowDialog.getLatestDialog();
		assertTrue(remind.isShowing());
		// The reminder shows question 2 of the array, the index secretAlbum stored.
		assertEquals(grid.getResources().getStringArray(R.array.secret_questions)[2], text(remind, R.id.secret_question_text));
		// "Pochi" is not the stored answer "Tama": an error toast, and the dialog stays open.
		fill(remind, "Pochi", "5678", "5678");
		remind.findViewById(R.id.save_btn).performClick();
		assertEquals(grid.getString(R.string.error_not_crrect_qa), ShadowToast.getTextOfLatestToast());
		assertTrue(remind.isShowing());
		fill(remind, "Tama", "5678", "5678");
		remind.findViewById(R.id.save_btn).performClick();
		assertEquals(grid.getString(R.string.set_new_password_ok), ShadowToast.getTextOfLatestToast());
		assertFalse(remind.isShowing());
		// Only after the right answer does the stored password change.
		assertEquals("5678", secretOf("@@Himitsu"));

		tap(secretTile(grid));
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("5678");
		ask.findViewById(R.id.ok_btn).performClick();
		Intent next = AppHost.waitForNextActivity(5000);
		assertEquals(mixi_Album_Directory3.class.getName(), next.getComponent().getClassName());
		// The new password works: the selected photo is moved.
		assertEquals(1, secretFiles().size());
	}

	/** Album settings → "forget password" link → PasswordResetActivity: the old password changes to the new one. */
	@Test
	public void passwordResetChangesThePasswordFromAlbumSettings() throws Exception {
		host = new AppHost(photos(1, "20120503"), 1L << 30);
		secretAlbum("1234");
		startToGrid();
		// Opens the album's screen directly, without the album list.
		Activity dir = openSecretDirectory();
		dir.findViewById(R.id.album_setting).performClick();
		Activity settings = AppHost.start(AppHost.waitForNextActivity(3000));
		assertTrue(settings instanceof mixi_Album_setting);
		settings.findViewById(R.id.forget_password).performClick();
		Activity reset = AppHost.start(AppHost.waitForNextActivity(3000));
		assertTrue(reset instanceof PasswordResetActivity);

		((EditText) reset.findViewById(R.id.password_old_edt)).setText("0000");
		((EditText) reset.findViewById(R.id.password_edt)).setText("8888");
		((EditText) reset.findViewById(R.id.password_edt_conf)).setText("8888");
		reset.findViewById(R.id.save_btn).performClick();
		assertEquals(reset.getString(R.string.error_enter_password), ShadowToast.getTextOfLatestToast());
		assertEquals("1234", secretOf("@@Himitsu"));

		((EditText) reset.findViewById(R.id.password_old_edt)).setText("1234");
		reset.findViewById(R.id.save_btn).performClick();
		assertEquals(reset.getString(R.string.set_new_password_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("8888", secretOf("@@Himitsu"));
		// Saving returns to the settings screen with the same TableId extra.
		Intent back = AppHost.waitForNextActivity(1000);
		assertEquals(mixi_Album_setting.class.getName(), back.getComponent().getClassName());
		assertEquals(TABLE, back.getStringExtra("TableId"));
		assertTrue(new PasswordManager(db(), cr()).isCorrectPassword("8888"));
	}

	// ---- the rules ----

	/** A new password replaces the old one on every secret album, and on them only. */
	@Test
	public void passwordChangeReachesEverySecretAlbumAndNoOther() {
		// Makes three albums, two sharing "1234" and one with an empty secret, so the change must
		// reach the two and skip the third.
		secretAlbum("1234");
		DatabaseHelper.create_newalbum(db(), "@@Nikki", "TNikki", "1234");
		DatabaseHelper.create_newalbum(db(), "@@Ryokou", "TRyokou", "");
		PasswordManager pwm = new PasswordManager(db(), cr());
		assertTrue(pwm.isCorrectPassword("1234"));
		assertFalse(pwm.isCorrectPassword("9999"));
		// The empty string is refused even though @@Ryokou stores an empty secret.
		assertFalse(pwm.isCorrectPassword(""));

		assertTrue(pwm.setNewPassword("5678", RuntimeEnvironment.getApplication()));
		assertEquals("5678", secretOf("@@Himitsu"));
		assertEquals("5678", secretOf("@@Nikki"));
		assertEquals("", secretOf("@@Ryokou"));
		// A second manager is checked as well, built after the change.
		PasswordManager fresh = new PasswordManager(db(), cr());
		assertFalse(fresh.isCorrectPassword("1234"));
		assertTrue(fresh.isCorrectPassword("5678"));
		// The new password is also kept in the PWDS preferences under PWDLATEST.
		assertEquals("5678", RuntimeEnvironment.getApplication().getSharedPreferences("PWDS", Context.MODE_PRIVATE)
				.getString("PWDLATEST", ""));
	}

	/** At most 20 photos go to a secret album at once: 21 are refused before the password, 20 are asked for it. */
	@Test
	public void moreThanTwentyPhotosAtOnceAreRefused() throws Exception {
		host = new AppHost(photos(21, "20120503"), 1L << 30);
		secretAlbum("1234");
		mixi_Device3 grid = startToGrid();
		grid.findViewById(R.id.foldersort).performClick();
		AppHost.settle(300);
		// The cell with an empty ID and a date starting with the day selects that whole day: 21
		// photos, as the next line checks.
		for (GridCheckSheetButton3 c : views(grid.findViewById(R.id.view_list), GridCheckSheetButton3.class))
			if ("".equals(c.ID) && c.date != null && c.date.startsWith("20120503")) {
				tap(c);
				break;
			}
		assertEquals(21, grid.checkID.size());
		// Kept so the check below can show that no password dialog opened.
		Dialog before = ShadowDialog.getLatestDialog();
		tap(secretTile(grid));
		assertEquals(grid.getString(R.string.sort_secret_alert), ShadowToast.getTextOfLatestToast());
		// Refused before asking: a toast, and the latest dialog is still the one from before.
		assertSame(before, ShadowDialog.getLatestDialog());

		AppHost.settle(300);
		// Tapping one selected photo deselects it, leaving 20, exactly at the limit.
		tap(photoCells(grid).get(0));
		assertEquals(20, grid.checkID.size());
		tap(secretTile(grid));
		Dialog ask = ShadowDialog.getLatestDialog();
		// Twenty are allowed: a new dialog with a password field opens.
		assertNotSame(before, ask);
		assertTrue(ask.isShowing());
		assertTrue(ask.findViewById(R.id.password_edit) != null);
	}

	/** The reminder lets a new password be set only after the stored answer and two equal new passwords. */
	@Test
	public void reminderRefusesWrongAnswersAndUnequalPasswords() throws Exception {
		secretAlbum("1234");
		Activity reset = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PasswordResetActivity.class));
		reset.findViewById(R.id.forget_password).performClick();
		PasswordReminderDialog remind = (PasswordReminderDialog) ShadowDialog.getLatestDialog();
		// Each row holds an answer, a new password, its confirmation and the toast expected.
		// "tama" fails against "Tama", so the answer comparison is case-sensitive.
		String[][] refused = { { "", "5678", "5678", reset.getString(R.string.error_secret_answer) },
				{ "tama", "5678", "5678", reset.getString(R.string.error_not_crrect_qa) },
				{ "Tama", "", "", reset.getString(R.string.error_enter_new_password) },
				{ "Tama", "5678", "5679", reset.getString(R.string.error_not_correct_new_password) } };
		for (String[] r : refused) {
			fill(remind, r[0], r[1], r[2]);
			remind.findViewById(R.id.save_btn).performClick();
			assertEquals(r[3], ShadowToast.getTextOfLatestToast());
			assertTrue(remind.isShowing());
		}
		// After four refusals the stored password is still the old one.
		assertEquals("1234", secretOf("@@Himitsu"));
		remind.findViewById(R.id.cancel_btn).performClick();
		assertFalse(remind.isShowing());
	}

	/** Without a stored question and answer the "forget password" link is hidden. */
	@Test
	public void noQuestionStoredHidesTheReminderLink() throws Exception {
		// Makes the album without setNewQA, so no question or answer is stored.
		DatabaseHelper.create_newalbum(db(), "@@Himitsu", TABLE, "1234");
		Activity reset = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), PasswordResetActivity.class));
		assertEquals(View.GONE, reset.findViewById(R.id.forget_password).getVisibility());
	}

	/** The first secret album needs a chosen question, an answer and two equal passwords; cancelling makes no album. */
	@Test
	public void renewalDialogNeedsQuestionAnswerAndEqualPasswords() throws Exception {
		Activity make = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), mixi_Album_new.class));
		AppHost.settle(300);
		((EditText) make.findViewById(R.id.album_name_edt)).setText("Nikki");
		make.findViewById(R.id.password_switch).performClick();
		make.findViewById(R.id.save_btn).performClick();
		PasswordRenewalDialog ask = (PasswordRenewalDialog) ShadowDialog.getLatestDialog();
		Spinner spinner = (Spinner) ask.findViewById(R.id.secret_question_spinner);
		// Each row holds a spinner index, an answer, a password, its confirmation and the string
		// id expected. Index 0 fails with error_secret_question, and both empty and unequal
		// passwords give error_password.
		Object[][] refused = { { 0, "Tama", "4321", "4321", R.string.error_secret_question },
				{ 3, "", "4321", "4321", R.string.error_secret_answer },
				{ 3, "Tama", "", "", R.string.error_password },
				{ 3, "Tama", "4321", "1234", R.string.error_password } };
		for (Object[] r : refused) {
			spinner.setSelection((Integer) r[0]);
			fill(ask, (String) r[1], (String) r[2], (String) r[3]);
			ask.findViewById(R.id.save_btn).performClick();
			assertEquals(make.getString((Integer) r[4]), ShadowToast.getTextOfLatestToast());
			assertTrue(ask.isShowing());
		}
		ask.findViewById(R.id.cancel_btn).performClick();
		AppHost.settle(300);
		assertFalse(ask.isShowing());
		// Cancelling leaves no album row and stores no question.
		assertNull(secretOf("@@Nikki"));
		assertFalse(new PasswordManager(db(), cr()).isSetQA());
	}

	/** device2Secret and secret2device move the file itself, out of and back into the media store; a missing file fails alone. */
	@Test
	public void filesMoveBothWaysWithTheirContent() throws Exception {
		File camera = photos(2, "20120503");
		host = new AppHost(camera, 1L << 30);
		secretAlbum("1234");
		mixi_Device3 grid = startToGrid();
		File photo = camera.listFiles()[0];
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// A path with no file behind it, to show one failure does not stop the other move.
		String gone = new File(camera, "IMG_gone.jpg").getAbsolutePath();
		List<String> ids = new ArrayList<String>(Arrays.asList(photo.getAbsolutePath(), gone));
		// Progress updates are ignored.
		AsyncTaskProgressListener quiet = new AsyncTaskProgressListener() {
			public void onProgressUpdate(int v) {
			}
		};

		Map<Integer, List<String>> failed = DatabaseHelper.device2Secret(db(), TABLE, ids,
				new HashMap<String, String>(), cr(), quiet, null, grid);
		// The result maps a code to the paths that failed; here only the missing file appears,
		// under key 14.
		assertEquals(Collections.singletonMap(14, Collections.singletonList(gone)), failed);
		assertFalse(photo.exists());
		assertFalse(mediaPaths().contains(photo.getAbsolutePath()));
		assertEquals(1, secretFiles().size());
		Cursor c = db().rawQuery("select id, date from " + TABLE, null);
		assertTrue(c.moveToFirst());
		// The row's id is the photo's new path and its date is kept with it.
		AlbumPhotoInfo inSecret = new AlbumPhotoInfo(c.getString(0), c.getString(1), 0);
		c.close();
		assertTrue(inSecret.ID.startsWith(Util.SECRET_DIRECTORY));
		// The moved file keeps its bytes exactly.
		assertArrayEquals(bytes, Files.readAllBytes(new File(inSecret.ID).toPath()));

		// A secret entry whose file does not exist.
		AlbumPhotoInfo missing = new AlbumPhotoInfo(Util.SECRET_DIRECTORY + "1L.jpg", inSecret.date, 0);
		List<AlbumPhotoInfo> back = new ArrayList<AlbumPhotoInfo>();
		back.add(inSecret);
		back.add(missing);
		List<AlbumPhotoInfo> notBack = DatabaseHelper.secret2device(TABLE, back, db(), cr(), quiet, null);
		assertEquals(1, notBack.size());
		// secret2device returns the entries it could not move back, the same objects that were
		// passed in.
		assertSame(missing, notBack.get(0));
		assertFalse(new File(inSecret.ID).exists());
		assertEquals(0, secretFiles().size());
		c = db().rawQuery("select count(*) from " + TABLE, null);
		c.moveToFirst();
		// Returned photos leave the album's table.
		assertEquals(0, c.getInt(0));
		c.close();
		String returned = null;
		// The returned file is found through the media store under NORMAL_DIRECTORY; if several
		// match, the last one wins.
		for (String path : mediaPaths()) if (path.startsWith(Def.NORMAL_DIRECTORY)) returned = path;
		assertArrayEquals(bytes, Files.readAllBytes(new File(returned).toPath()));
	}

	// ---- helpers ----

	/** A secret album with its question and answer, as making one in the app leaves them. */
	private void secretAlbum(String password) {
		// Stores question 2 with the answer "Tama" as well, so the reminder and forget links have
		// something to check.
		DatabaseHelper.create_newalbum(db(), "@@Himitsu", TABLE, password);
		new PasswordManager(db(), cr()).setNewQA(2, "Tama");
	}

	/** Drops the given photos on the secret album from the grid's sort mode with the right password; returns the album's screen. */
	private Activity fileIntoSecret(mixi_Device3 grid, File... files) throws Exception {
		grid.findViewById(R.id.foldersort).performClick();
		AppHost.settle(300);
		for (GridCheckSheetButton3 cell : photoCells(grid))
			for (File f : files) if (cell.ID.equals(f.getAbsolutePath())) tap(cell);
		tap(secretTile(grid));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("1234");
		ask.findViewById(R.id.ok_btn).performClick();
		Activity dir = AppHost.start(AppHost.waitForNextActivity(5000));
		// Waits for the move before the album screen is used.
		AppHost.settle(1000);
		return dir;
	}

	/** The secret album's screen, opened with the intent the album list sends after the password. */
	private Activity openSecretDirectory() throws Exception {
		// The secret extra carries the password, so this works only with secretAlbum("1234").
		Intent open = new Intent(RuntimeEnvironment.getApplication(), mixi_Album_Directory3.class)
				.putExtra("set", false).putExtra("tag", "Himitsu").putExtra("album_id", TABLE)
				.putExtra("device", true).putExtra("secret", "1234");
		Activity dir = AppHost.start(open);
		AppHost.settle(1000);
		return dir;
	}

	/** Launcher → Splash → mixi_Device3, answering the start-up's one-time dialogs, until the photos are listed. */
	private static mixi_Device3 startToGrid() throws Exception {
		Activity screen = AppHost.start(AppHost.launcherIntent());
		Application app = RuntimeEnvironment.getApplication();
		Dialog answered = null;
		// Polls for up to 15 s. Each pass runs the main looper, starts any activity the app
		// launched, and presses the positive button of each new dialog once. It stops when the
		// grid's gallerylist has items; if the grid is never reached, the cast at the end fails.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next != null) {
				screen = AppHost.start(next);
				// Skips the sleep while screens or dialogs are still coming, so chains of them
				// move on at once.
				continue;
			}
			Dialog d = ShadowDialog.getLatestDialog();
			if (d instanceof AlertDialog && d != answered && d.isShowing()) {
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
				// Remembers the dialog so the same one is not pressed twice.
				answered = d;
				continue;
			}
			if (screen instanceof mixi_Device3 && ((mixi_Device3) screen).gallerylist != null
					&& !((mixi_Device3) screen).gallerylist.isEmpty()) break;
			Thread.sleep(20);
		}
		AppHost.settle(500);
		return (mixi_Device3) screen;
	}

	/** count small JPEGs taken on day (yyyyMMdd), a minute apart, in a folder of their own. */
	private static File photos(int count, String day) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Test");
		dir.mkdirs();
		for (int i = 0; i < count; i++) {
			// The hour is 10 plus i/60 and the minute is i%60: i = 0 gives 100000, i = 61 gives
			// 110100.
			String time = String.format("%02d%02d00", 10 + i / 60, i % 60);
			File f = new File(dir, "IMG_" + day + "_" + time + ".jpg");
			Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			// Computes 40 + ((i*7) % 200), so neighbouring photos get different colours; i = 3
			// gives red 61.
			bmp.eraseColor(Color.rgb(40 + i * 7 % 200, 90, 160));
			FileOutputStream out = new FileOutputStream(f);
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			ExifInterface exif = new ExifInterface(f.getAbsolutePath());
			// For day 20120503 and time 100000 this writes 2012:05:03 10:00:00.
			exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, day.substring(0, 4) + ":" + day.substring(4, 6) + ":"
					+ day.substring(6) + " " + time.substring(0, 2) + ":" + time.substring(2, 4) + ":00");
			exif.saveAttributes();
		}
		return dir;
	}

	/** A tap as a finger makes it: down, up, then the wait that confirms a single tap. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down at local (5, 5), then up 50 ms later at the same point.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		// Advances the main looper's clock 400 ms rather than sleeping.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void deleteTree(File f) {
		File[] children = f.listFiles();
		// Children are deleted first, since a non-empty folder cannot be deleted; listFiles gives
		// null for a plain or missing file.
		if (children != null) for (File c : children) deleteTree(c);
		f.delete();
	}

	private static <T extends View> List<T> views(View v, Class<T> cls) {
		List<T> out = new ArrayList<T>();
		collect(v, cls, out);
		return out;
	}

	private static <T extends View> void collect(View v, Class<T> cls, List<T> out) {
		// Depth-first, with the starting view included if it matches.
		if (cls.isInstance(v)) out.add(cls.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, out);
	}

	private static List<GridCheckSheetButton3> photoCells(Activity grid) {
		List<GridCheckSheetButton3> cells = new ArrayList<GridCheckSheetButton3>();
		for (GridCheckSheetButton3 c : views(grid.findViewById(R.id.view_list), GridCheckSheetButton3.class))
			if (c.ID != null && c.ID.length() > 0 && c.getVisibility() == View.VISIBLE) cells.add(c);
		return cells;
	}

	/** The grid's photo count once it shows expected photos, or after 5 s of loading. */
	private static int photoCellsOnceLoaded(Activity grid, int expected) throws InterruptedException {
		// At most 25 waits of 200 ms each.
		for (int i = 0; i < 25 && photoCells(grid).size() != expected; i++) AppHost.settle(200);
		return photoCells(grid).size();
	}

	private static int albumCellsOnceLoaded(Activity dir, int expected) throws InterruptedException {
		for (int i = 0; i < 25 && albumCells(dir).size() != expected; i++) AppHost.settle(200);
		return albumCells(dir).size();
	}

	private static List<GridAlbum2> albumCells(Activity dir) {
		List<GridAlbum2> cells = new ArrayList<GridAlbum2>();
		for (GridAlbum2 c : views(dir.findViewById(R.id.view_list), GridAlbum2.class))
			if (c.info != null && c.info.ID != null && c.info.ID.length() > 0) cells.add(c);
		return cells;
	}

	private static GridDeviceTagDevice2 secretTile(Activity grid) {
		for (GridDeviceTagDevice2 t : views(grid.getWindow().getDecorView(), GridDeviceTagDevice2.class))
			if (t.lock_album.getVisibility() == View.VISIBLE) return t;
		throw new AssertionError("no secret album tile");
	}

	/**
	 * The renewal and reminder dialogs share these three field ids.
	 */
	private static void fill(Dialog d, String answer, String password, String confirm) {
		((EditText) d.findViewById(R.id.secret_answer_edt)).setText(answer);
		((EditText) d.findViewById(R.id.password_edt)).setText(password);
		((EditText) d.findViewById(R.id.password_edt_conf)).setText(confirm);
	}

	private static String text(Dialog d, int id) {
		// Searches the dialog's decor view, so the text method for views below does the lookup.
		return text(d.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static SQLiteDatabase db() {
		return ((PiqupApplication) RuntimeEnvironment.getApplication()).getDB();
	}

	private static android.content.ContentResolver cr() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static String secretOf(String albumName) {
		Cursor c = db().rawQuery("select secret from album_table where album_name = ?", new String[] { albumName });
		try {
			// Null when no album has that name.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private static List<String> secretFiles() {
		List<String> out = new ArrayList<String>();
		String[] names = new File(Util.SECRET_DIRECTORY).list();
		// A missing folder gives an empty list; only .jpg names count.
		if (names != null) for (String n : names) if (n.endsWith(".jpg")) out.add(n);
		return out;
	}

	private static List<String> mediaPaths() {
		List<String> out = new ArrayList<String>();
		Cursor c = cr().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
		while (c.moveToNext()) out.add(c.getString(c.getColumnIndex(MediaStore.Images.Media.DATA)));
		c.close();
		return out;
	}
}
