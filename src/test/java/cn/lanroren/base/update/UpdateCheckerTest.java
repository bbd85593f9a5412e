/*
 * Runs UpdateChecker against the test backend and records every callback in Recorder. checkUpdate
 * must send the app id and offer the server's newer version with its description. downloadApk must
 * then save the served APK bytes under the given file name, with progress ending at 100. A
 * matching installed version must not be offered. installApk must start the package installer,
 * mark the day in preferences and kill the process.
 */
package cn.lanroren.base.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import backend.BackendServer;
import backend.TestBackend;
import cn.lanroren.base.util.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
	private BackendServer server;
	private Application app;
	private Recorder recorder;

	/** Records what the checker reports. */
	static class Recorder implements UpdateCallback {
		/**
		 * Boolean rather than boolean, so null means the callback has not run yet and await can
		 * wait on it.
		 */
		Boolean hasNewVersion;
		String version;
		String feature;
		final List<Integer> progress = new ArrayList<Integer>();
		Boolean downloaded;

		public void onProgress(int p) {
			progress.add(p);
		}

		public void onDownloadResult(Boolean isWin, CharSequence message) {
			downloaded = isWin;
		}

		public void onInstall() {
		}

		public void onVersionChecked(Boolean hasNewVersion, String version, String feature) {
			this.hasNewVersion = hasNewVersion;
			this.version = version;
			this.feature = feature;
		}

		public void onCheckFailed() {
		}

		public void onDownloadCancelled() {
		}
	}

	@Before
	public void setUp() throws Exception {
		server = TestBackend.get();
		server.calls.clear();
		app = RuntimeEnvironment.getApplication();
		recorder = new Recorder();
	}

	@Test
	public void newerVersionIsOfferedAndItsApkDownloaded() throws Exception {
		// The file name is where the download is saved, even though the server offers 2.1. The
		// byte comparison below relies on that.
		UpdateChecker checker = new UpdateChecker(app, recorder, "CLAnyHealth2.0.apk");
		checker.checkUpdate("16");
		TestBackend.await(() -> recorder.hasNewVersion != null);
		assertTrue(recorder.hasNewVersion);
		assertEquals("2.1", recorder.version);
		assertEquals(server.store.seed.getJSONObject("update").getString("desc"), recorder.feature);
		// The id passed to checkUpdate reaches the server as iAppID.
		assertEquals("16", server.calls.get(0).get("iAppID"));

		checker.downloadApk();
		TestBackend.await(() -> recorder.downloaded != null);
		assertTrue(recorder.downloaded);
		// Only the last progress value is checked; it must reach 100.
		assertEquals(100, (int) recorder.progress.get(recorder.progress.size() - 1));
		byte[] served = BackendServer.readAll(BackendServer.class.getResourceAsStream("update/CLAnyHealth2.1.apk"));
		// The saved file must match the served 2.1 resource byte for byte.
		assertArrayEquals(served, Files.readAllBytes(new File(AppConfig.appDirectory, "CLAnyHealth2.0.apk").toPath()));
	}

	@Test
	public void sameVersionIsNotOffered() throws Exception {
		// Setting the installed versionName to 2.1, the version the server offers, must suppress
		// the offer. The first test relies on the default version differing from 2.1.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1";
		new UpdateChecker(app, recorder, "CLAnyHealth2.0.apk").checkUpdate("16");
		TestBackend.await(() -> recorder.hasNewVersion != null);
		assertFalse(recorder.hasNewVersion);
	}

	@Test
	public void installStartsThePackageInstallerAndEndsTheProcess() {
		// Called without a prior download: the test only checks the intent, the preference and the
		// kill.
		new UpdateChecker(app, recorder, "CLAnyHealth2.0.apk").installApk();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(Uri.fromFile(new File(AppConfig.appDirectory, "CLAnyHealth2.0.apk")), intent.getData());
		// the day's update prompt is marked done in the app's preferences
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// The key is today's date in yyyyMMdd form, computed when the test runs.
		assertEquals("2", app.getSharedPreferences("CLAnyHealth", 0).getString(today, null));
		// ShadowProcess records the kill, so the test runner keeps running.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
