package com.galvero.onezero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;
import android.widget.ImageView;

import cn.hf189.lib.SystemHelper;

import com.SDG.hooker.HookerWrap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static ViewGroup engineView(MainActivity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void launchShowsSplashOverEngineView() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ImageView splash = (ImageView) engineView(activity).getChildAt(0);
		assertNotNull(splash.getDrawable());
		assertSame(activity, SystemHelper.context);
		assertEquals(activity.getFilesDir() + "/ScriptsData.dat", HookerWrap.assemblyPath);
	}
}
