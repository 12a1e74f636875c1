/*
 * Tests MainActivity under Robolectric against stubs that record what it hands outward.
 * UnityPlayer.messages holds each reply sent back to the script object, EgamePay.lastParams holds
 * the last billing request, and HookerWrap.assemblyPath holds the scripts path. game() names the
 * reply object "Game", and answer() idles the main looper before it reads the newest reply,
 * because replies can be posted there. The stub state is static and lasts across tests, so the
 * message list is cleared before each test, and the test that sets the paid flag resets it.
 */
package com.galvero.onezero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import cn.egame.terminal.paysdk.EgamePay;
import cn.hf189.lib.SystemHelper;

import com.SDG.hooker.HookerWrap;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Modification time in milliseconds that scripts() gives ScriptsData.dat; a config whose first
	 * line equals it matches the file.
	 */
	static final String MODIFIED = "1700000000000";

	/**
	 * setup() runs create, start, postCreate, resume and visible, so the activity is fully shown
	 * before a test uses it.
	 */
	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static MainActivity game() {
		MainActivity activity = launch();
		// Replies go to the object named here, and answer() requires it to be "Game".
		activity.setCallbackClass("Game");
		return activity;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Checks that the newest reply went to Game's given method and returns its text; if no reply
	 * was sent, the index is -1 and the get throws.
	 */
	static String answer(String method) {
		idle();
		String[] last = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("Game", last[0]);
		assertEquals(method, last[1]);
		return last[2];
	}

	/**
	 * The content frame's first child is the UnityPlayer view set by UnityPlayerActivity; the
	 * splash is expected inside it.
	 */
	static ViewGroup engineView(MainActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static File external(String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
	}

	/**
	 * Writes a four-byte ScriptsData.dat to the external files dir and dates it MODIFIED. If lines
	 * are given, it also writes a config of those lines joined by newlines. The tests treat the
	 * first line as the date and the second as the size, and they use "0" and "1.0" as the third
	 * and fourth lines when the file should be kept.
	 */
	static File scripts(String... config) throws IOException {
		File dat = external("ScriptsData.dat");
		// Four zero bytes, the size that a config's second line must state for the file to be
		// kept.
		Files.write(dat.toPath(), new byte[4]);
		// Set after the write, because writing the file updates its modification time.
		dat.setLastModified(Long.parseLong(MODIFIED));
		if (config.length > 0)
			Files.write(external("config").toPath(), String.join("\n", config).getBytes());
		return dat;
	}

	@Before
	public void clearMessages() {
		// messages is a static list, so without clearing it a reply from an earlier test would be
		// read as the latest one.
		UnityPlayer.messages.clear();
	}

	@Test
	public void launchShowsSplashOverEngineView() {
		MainActivity activity = launch();
		ImageView splash = (ImageView) engineView(activity).getChildAt(0);
		assertNotNull(splash.getDrawable());
		assertSame(activity, SystemHelper.context);
		// When no scripts file is kept in external storage, the expected path is ScriptsData.dat
		// in the internal files dir.
		assertEquals(activity.getFilesDir() + "/ScriptsData.dat", HookerWrap.assemblyPath);
	}

	@Test
	public void scriptsLoadedForRunCountsUpToThreeThenDeleted() throws IOException {
		// Starting from a third line of 0, four launches keep the file and point the assembly path
		// at it; the fifth launch removes both the scripts file and the config.
		File dat = scripts(MODIFIED, "4", "0", "1.0");
		for (int run = 0; run <= 3; run++) {
			launch();
			assertTrue(dat.exists());
			assertEquals(dat.getPath(), HookerWrap.assemblyPath);
		}
		launch();
		assertFalse(dat.exists());
		assertFalse(external("config").exists());
	}

	@Test
	public void scriptsAndConfigDeletedWhenConfigDoesNotMatch() throws IOException {
		// Each config differs from the kept one in one place: it has no fourth line, it has date 1
		// instead of MODIFIED, or it has 2.0 instead of 1.0. Any one of these must delete both
		// files.
		String[][] configs = { { MODIFIED, "4", "0" }, { "1", "4", "0", "1.0" }, { MODIFIED, "4", "0", "2.0" } };
		for (String[] config : configs) {
			File dat = scripts(config);
			launch();
			assertFalse(dat.exists());
			assertFalse(external("config").exists());
		}
	}

	@Test
	public void scriptsDeletedWithoutConfigOrOfAnotherSize() throws IOException {
		// The first case has no config at all; the second has a config stating 5 bytes for the
		// four-byte file. Either way, the scripts file is deleted.
		File dat = scripts();
		launch();
		assertFalse(dat.exists());
		// The call rewrites the same path as dat, so dat can be checked again.
		scripts(MODIFIED, "5", "0", "1.0");
		launch();
		assertFalse(dat.exists());
	}

	@Test
	public void textFileReadBackLineByLine() {
		MainActivity activity = launch();
		String path = activity.getFilesDir() + "/notes.txt";
		// WriteTxtFile is called on the instance, but ReadTxtFile is static. Reading gives the
		// lines without their newlines, and a missing file gives an empty list rather than an
		// exception.
		activity.WriteTxtFile(path, "one\ntwo");
		assertEquals(Arrays.asList("one", "two"), MainActivity.ReadTxtFile(path));
		assertTrue(MainActivity.ReadTxtFile(path + ".missing").isEmpty());
	}

	@Test
	public void hideSplashLeavesEngineView() {
		MainActivity activity = launch();
		activity.onHideSplash();
		// No children remain, so the splash was the engine view's only child.
		assertEquals(0, engineView(activity).getChildCount());
	}

	@Test
	public void deviceIdOnlyWithReadPhoneState() {
		MainActivity activity = game();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("86001");
		activity.GetPhoneDevice();
		assertEquals("86001", answer("getDeviceID"));
		// Emptying the requested permissions takes READ_PHONE_STATE away from the package, after
		// which the reply must be an empty string rather than the id.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).requestedPermissions = new String[0];
		activity.GetPhoneDevice();
		assertEquals("", answer("getDeviceID"));
	}

	@Test
	public void networkCheckAnswersConnection() {
		MainActivity activity = game();
		activity.CheckNetWorkConnnect("");
		assertEquals("1", answer("checkNetWork"));
		// Robolectric's default active network is connected, which gives "1"; with no active
		// network, the reply must be "0".
		shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		activity.CheckNetWorkConnnect("");
		assertEquals("0", answer("checkNetWork"));
	}

	@Test
	public void payHandsItemToBillingAndAnswersOncePerOrder() throws Exception {
		MainActivity activity = game();
		// The billing stub answers unpaid, so the reply is payFailed carrying the order id. A
		// price of 600 must reach billing as "6", one hundredth of it.
		activity.pay("order-1", "Gems", 600, "sign", "base", "info", "cp-1");
		assertEquals("order-1", answer("payFailed"));
		assertEquals("Gems", EgamePay.lastParams.get("toolsName"));
		assertEquals("6", EgamePay.lastParams.get("toolsPrice"));
		assertEquals("cp-1", EgamePay.lastParams.get("cpParams"));
		// paid is private and static with no setter, so reflection sets it; finally clears it so
		// later tests see unpaid billing.
		Field paid = EgamePay.class.getDeclaredField("paid");
		paid.setAccessible(true);
		paid.set(null, true);
		try {
			activity.pay("order-2", "Gems", 600, "sign", "base", "info", "cp-2");
			assertEquals("order-2", answer("paySuccess"));
		} finally {
			paid.set(null, false);
		}
		// Two pay calls must give exactly two replies, so no outcome is answered twice.
		assertEquals(2, UnityPlayer.messages.size());
	}

	@Test
	public void exitAsksAndCancelKeepsGame() {
		MainActivity activity = game();
		activity.exit();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出游戏", shadowOf(dialog).getTitle());
		assertEquals("确认", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("取消", cancel.getText().toString());
		// Cancel must only dismiss the dialog; the activity must not be finishing afterwards.
		cancel.performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void restartStartsLaunchIntentAndFinishes() throws InterruptedException {
		MainActivity activity = game();
		activity.RestartApplication();
		// The activity finishes at once, but the launch intent may arrive later. The loop
		// therefore polls every 10 ms for up to about five seconds; if nothing arrives, started
		// stays null and the next line throws.
		assertTrue(activity.isFinishing());
		Intent started = null;
		for (int i = 0; i < 500 && started == null; i++) {
			Thread.sleep(10);
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void freeSpaceIsAvailableBlocksTimesBlockSize() {
		MainActivity activity = game();
		// registerStats takes the total, free and available block counts. The reply must be the
		// available blocks (10) times the shadow's block size, not the free blocks (20).
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
		activity.getSdAvailableSize();
		assertEquals(String.valueOf(10L * ShadowStatFs.BLOCK_SIZE), answer("GetSdAvailableSize"));
	}

	@Test
	public void externalFilePathAnswered() {
		MainActivity activity = game();
		activity.GetExternalFilePath();
		assertEquals(activity.getExternalFilesDir(null).getPath(), answer("GetExternalFilePath"));
	}

	@Test
	public void copyPutsTextOnClipboardAndToastsTip() throws Exception {
		MainActivity activity = game();
		activity.copyTextToClipboard("CODE-42", "copied");
		idle();
		assertEquals("CODE-42", activity.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("copied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pasteAnswersClipTextOrToastsWhenEmpty() {
		MainActivity activity = game();
		activity.pastTextFromClipboard();
		// With an empty clipboard, the reply is an empty string and a toast asks the user to go
		// and copy a redemption code first.
		assertEquals("", answer("GetPastText"));
		assertEquals("请先前往复制兑换码", ShadowToast.getTextOfLatestToast());
		activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("code", "CODE-42"));
		activity.pastTextFromClipboard();
		assertEquals("CODE-42", answer("GetPastText"));
	}

	@Test
	public void installStartsPackageInstallerView() {
		MainActivity activity = game();
		activity.InstallApk("/sdcard/update.apk");
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The path must become a file: URI typed as an APK in a VIEW intent.
		assertEquals("file:///sdcard/update.apk", intent.getData().toString());
		assertEquals("application/vnd.android.package-archive", intent.getType());
	}

	@Test
	public void deleteOldUpdatesRemovesApksOnly() throws IOException {
		MainActivity activity = game();
		File dir = new File(activity.getFilesDir(), "updates");
		File sub = new File(dir, "old");
		sub.mkdirs();
		// One APK at the top, one in a subfolder and a text file beside it: the deletion must
		// reach subfolders and spare files that are not APKs.
		File[] files = { new File(dir, "a.apk"), new File(sub, "b.apk"), new File(sub, "notes.txt") };
		for (File file : files)
			file.createNewFile();
		activity.CheckDelteFile(dir.getPath());
		idle();
		assertFalse(files[0].exists());
		assertFalse(files[1].exists());
		assertTrue(files[2].exists());
	}
}
