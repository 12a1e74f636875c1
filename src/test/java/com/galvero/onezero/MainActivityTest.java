package com.galvero.onezero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ImageView;

import cn.hf189.lib.SystemHelper;

import com.SDG.hooker.HookerWrap;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String MODIFIED = "1700000000000";

	static MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static ViewGroup engineView(MainActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static File external(String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
	}

	static File scripts(String... config) throws IOException {
		File dat = external("ScriptsData.dat");
		Files.write(dat.toPath(), new byte[4]);
		dat.setLastModified(Long.parseLong(MODIFIED));
		if (config.length > 0)
			Files.write(external("config").toPath(), String.join("\n", config).getBytes());
		return dat;
	}

	@Test
	public void launchShowsSplashOverEngineView() {
		MainActivity activity = launch();
		ImageView splash = (ImageView) engineView(activity).getChildAt(0);
		assertNotNull(splash.getDrawable());
		assertSame(activity, SystemHelper.context);
		assertEquals(activity.getFilesDir() + "/ScriptsData.dat", HookerWrap.assemblyPath);
	}

	@Test
	public void scriptsLoadedForRunCountsUpToThreeThenDeleted() throws IOException {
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
		File dat = scripts();
		launch();
		assertFalse(dat.exists());
		scripts(MODIFIED, "5", "0", "1.0");
		launch();
		assertFalse(dat.exists());
	}

	@Test
	public void textFileReadBackLineByLine() {
		MainActivity activity = launch();
		String path = activity.getFilesDir() + "/notes.txt";
		activity.WriteTxtFile(path, "one\ntwo");
		assertEquals(Arrays.asList("one", "two"), MainActivity.ReadTxtFile(path));
		assertTrue(MainActivity.ReadTxtFile(path + ".missing").isEmpty());
	}
}
