/*
 * Bridges a Unity game to Android services: Unity calls the public methods on this activity, most
 * of which post work to the main thread and answer through UnitySendMessage to the object named in
 * callbackClazz, so setCallbackClass must run before them. Before the Unity player is created,
 * onCreate checks a cached script data file against a four-line config and hands the chosen path
 * to HookerWrap. A splash image covers the player from start until onHideSplash is called. Device
 * ID and payment requests share the canCallCallback flag, so each request reports at most one
 * result.
 */
package com.galvero.onezero;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.hf189.lib.SystemHelper;

import com.SDG.hooker.HookerWrap;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends UnityPlayerActivity {
	/**
	 * Name of the Unity object that receives every UnitySendMessage reply; it stays null until
	 * setCallbackClass is called.
	 */
	String callbackClazz;
	/**
	 * Set true when a device ID or payment request starts and cleared after the first reply, so
	 * repeated callbacks send only one message; both request kinds share this one flag.
	 */
	boolean canCallCallback;
	boolean debuggable;
	/**
	 * Splash overlay on the Unity player; it is null when none is shown, which lets onShowSplash
	 * add it only once.
	 */
	private ImageView bgView = null;
	/**
	 * Set in onCreate and used by the posted runnables and SDK callbacks to reach this activity.
	 */
	static MainActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the hook and the assembly path are in place before
		// super.onCreate creates the Unity player.
		InitScriptHook();
		super.onCreate(savedInstanceState);

		instance = this;
		SystemHelper.context = this;
		EgamePay.init(this);
		this.setDebuggable(false);
		// Adds the splash over the player that super.onCreate created; it stays until Unity calls
		// onHideSplash.
		onShowSplash();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public void setCallbackClass(String clazz) {
		this.callbackClazz = clazz;
	}

	public void setDebuggable(boolean debuggable) {
		this.debuggable = debuggable;
	}

	@SuppressLint("InlinedApi")
	public void GetPhoneDevice() {
		// Arms the single reply that _getDeviceID will send.
		canCallCallback = true;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				_getDeviceID();
			}
		});
	}

	@SuppressLint("InlinedApi")
	private void _getDeviceID() {
		// The reply is the device ID, or an empty string when READ_PHONE_STATE isn't granted, when
		// the ID is null or empty, or when any call throws.
		String resultStr = "";
		boolean permission;
		try {
			PackageManager pm = getPackageManager();
			permission = (pm.checkPermission(Manifest.permission.READ_PHONE_STATE, instance.getPackageName()) == PackageManager.PERMISSION_GRANTED);
			if (permission) {
				TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				if (tm.getDeviceId() != null && !tm.getDeviceId().equals("")) {
					resultStr = tm.getDeviceId();
				} else {
					resultStr = "";
				}
			} else {
				resultStr = "";
			}
		} catch (Exception e) {
		}
		// Only the first reply after GetPhoneDevice is sent; a later run finds the flag already
		// cleared.
		if (canCallCallback) {
			UnityPlayer.UnitySendMessage(callbackClazz, "getDeviceID", resultStr);
			canCallCallback = false;
		}
	}

	/**
	 * Replies "1" or "0" on checkNetWork from the main thread; the argument s is not read.
	 */
	public void CheckNetWorkConnnect(final String s) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {

				/*
				 * CheckNetWorkConnnect
				 * 
				 * 0 = 無連線
				 * 1 = 有連線
				 */

				if (isNetworkConnected())
					UnityPlayer.UnitySendMessage(callbackClazz, "checkNetWork", "1");
				else
					UnityPlayer.UnitySendMessage(callbackClazz, "checkNetWork", "0");
			}
		});

	}

	public boolean isNetworkConnected() {
		return SystemHelper.isNetworkConnected();
	}

	public void onShowSplash() {
		if (bgView == null) {
			try {
				bgView = new ImageView(UnityPlayer.currentActivity);
				bgView.setImageDrawable(getSplash());
				// CENTER_CROP fills the whole player and crops whatever part of the image
				// overflows it.
				bgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				mUnityPlayer.addView(bgView);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Loads the splash from the APK assets and returns null if it can't be opened or decoded; the
	 * stream is closed in every case.
	 */
	private Drawable getSplash() {
		InputStream is = null;
		Drawable d = null;
		try {
			is = getAssets().open("bin/Data/splash.png");
			d = Drawable.createFromStream(is, null);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return d;
	}

	/**
	 * The view is removed on the UI thread, and bgView is reset so that onShowSplash can add the
	 * overlay again.
	 */
	public void onHideSplash() {
		try {
			if (bgView != null) {
				UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mUnityPlayer.removeView(bgView);
						bgView = null;
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fixed answers for Unity queries: music is always on, the alias type is 0, there is no
	 * more-games entry, and moreGame does nothing.
	 */
	public static boolean isMusicEnabled() {
		return true;
	}

	public static int getAliasType() {
		return 0;
	}

	public boolean hasMoreGame() {
		return false;
	}

	public void moreGame() {
	}

	////////////
	// 支付代码【bigmoney】//
	////////////
	public void pay(final String payOrderId, final String name, final int price, final String payReqSign, String orderBase, final String orderInfo, final String orderPayId) {
		// Arms the single result message for this payment.
		canCallCallback = true;
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				payBigMoneyList(payOrderId, name, price, payReqSign, orderBase, orderInfo, orderPayId);
			}
		});
	}

	/**
	 * Builds the EgamePay parameter map and starts payment on the UI thread; payOrderId is the
	 * value Unity gets back in each result message.
	 */
	private void payBigMoneyList(final String payOrderId, final String name, final int price, final String payReqSign, String orderBase, final String orderInfo,
				final String orderPayId) {
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				HashMap<String, String> payParams = new HashMap<String, String>();
				payParams.put("toolsName", name);
				// Price arrives in hundredths and is divided with integer division, so 650 becomes
				// "6" and 99 becomes "0".
				payParams.put("toolsPrice", String.valueOf(price / 100));
				// orderPayId goes in cpParams; payReqSign, orderBase and orderInfo are not sent.
				payParams.put("cpParams", orderPayId);
				payParams.put("priority", "other");
				payParams.put("useSmsPay", "false");
				payParams.put("show_surface", "true");
				EgamePay.pay(instance, payParams, new EgamePayListener() {
							@Override
							public void paySuccess(Map<String, String> params) {
								// Each outcome sends payOrderId under its own method name, and the
								// flag lets only the first outcome for this request reach Unity.
								if (canCallCallback) {
									UnityPlayer.UnitySendMessage(callbackClazz, "paySuccess", String.valueOf(payOrderId));
									canCallCallback = false;
								}
							}

							@Override
							public void payFailed(Map<String, String> params, int errorCode) {
								System.out.println("FAILED:" + errorCode);
								if (canCallCallback) {
									UnityPlayer.UnitySendMessage(callbackClazz, "payFailed", String.valueOf(payOrderId));
									canCallCallback = false;
								}
							}

							@Override
							public void payCancel(Map<String, String> params) {
								if (canCallCallback) {
									UnityPlayer.UnitySendMessage(callbackClazz, "payCancel", String.valueOf(payOrderId));
									canCallCallback = false;
								}
							}
						});
			}
		});

	}

	////////////////////////
	// bigmoney支付代码结束//
	////////////////////////

	public void exit() {
		// Shows a cancelable confirm dialog: confirming finishes the activity and ends the process
		// with System.exit, while cancelling only dismisses it.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(instance);
				builder.setCancelable(true);
				builder.setTitle("退出游戏");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						instance.finish();
						System.exit(0);
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
		});
	}

	/**
	 * A background thread starts the app's own launch intent with CLEAR_TOP and then kills this
	 * process, while finish closes the current activity at once.
	 */
	public void RestartApplication() {
		new Thread() {
			@Override
			public void run() {
				Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}.start();
		finish();
	}

	/**
	 * 取得sd卡的可用空间，单位byte
	 * 
	 */
	public void getSdAvailableSize() {

		// Replies with the free bytes on external storage, computed as block size times free
		// blocks, for example 4096 × 1000 = 4096000; any failure replies 0.
		long blockSize = 0;
		long availableBlocks = 0;
		try {
			StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
			blockSize = sf.getBlockSize();
			availableBlocks = sf.getAvailableBlocks();
		} catch (Exception e) {
			Log.e("unity", e.toString());
			blockSize = 0;
			availableBlocks = 0;
		}
		UnityPlayer.UnitySendMessage(callbackClazz, "GetSdAvailableSize", String.valueOf(blockSize * availableBlocks));
	}

	/**
	 * Chooses which ScriptsData.dat is passed to HookerWrap: the one in the external files dir if
	 * it exists, otherwise the one in the internal files dir, each checked against a config file
	 * in the same directory.
	 */
	private void InitScriptHook() {
		HookerWrap.HookMonoLoadAssemblyAPI();
		String filePath = this.getExternalFilesDir(null).getPath() + "/ScriptsData.dat";
		String configPath;
		if (fileIsExists(filePath))
			configPath = this.getExternalFilesDir(null).getPath() + "/config";
		else {
			/**
			 * 如果外部无ScriptsData.dat，使用getFilesDir下的路径
			 */
			filePath = this.getFilesDir() + "/ScriptsData.dat";
			configPath = this.getFilesDir() + "/config";
		}

		/**
		 * 现在开始验证
		 */
		if (fileIsExists(configPath)) {
			ArrayList<String> datas = ReadTxtFile(configPath);
			File dat = new File(filePath);
			File config = new File(configPath);
			// With fewer than four lines the config can't be checked, so both files are removed.
			if (datas.size() < 4) {
				dat.delete();
				config.delete();
			} else {
				String version = null;
				try {
					version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Any change to the data file's timestamp, or any change to the app version,
				// discards the cached files.
				if (dat.lastModified() == Long.parseLong(datas.get(0)) && version.equals(datas.get(3))) {
					try {
						FileInputStream fis = new FileInputStream(dat);
						// available() on a freshly opened stream is compared with the size
						// recorded on the second line.
						if (fis.available() != Long.parseLong(datas.get(1))) {
							dat.delete();
							config.delete();
						}
						fis.close();
						// While the count is 3 or less it is incremented and written back; for
						// example, a count of 3 is written as 4, and on the next start 4 > 3
						// deletes both files.
						int runTime = Integer.parseInt(datas.get(2));
						if (runTime > 3) {
							dat.delete();
							config.delete();
						} else {
							WriteTxtFile(configPath, datas.get(0) + "\n" + datas.get(1) + "\n" + (runTime + 1) + "\n" + datas.get(3));
						}
					} catch (Exception e) {
						// A non-numeric count or a read error is logged here, and nothing further
						// is deleted.
						Log.e("unity", e.getMessage());
					}

				} else {
					dat.delete();
					config.delete();
				}
			}

		} else {
			// A data file with no config is removed.
			if (fileIsExists(filePath)) {
				File datfile = new File(filePath);
				datfile.delete();
			}
		}

		// The path is passed on even when the file at it was just deleted.
		HookerWrap.SetAssemblyPath(filePath);
	}

	/**
	 * Returns false when the file doesn't exist or when the check throws.
	 */
	public boolean fileIsExists(String strFile) {
		try {
			File f = new File(strFile);
			if (!f.exists()) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Replies with the app's external files directory path.
	 */
	public void GetExternalFilePath() {
		String filePath = this.getExternalFilesDir(null).getPath();
		UnityPlayer.UnitySendMessage(callbackClazz, "GetExternalFilePath", filePath);
	}

	/**
	 * Returns the file's lines in order, without line terminators; a missing file gives an empty
	 * list, and a read error keeps the lines read before it.
	 */
	public static ArrayList<String> ReadTxtFile(String strFilePath) {
		ArrayList<String> content = new ArrayList<String>();
		File file = new File(strFilePath);
		// 打开文件
		try {
			InputStream instream = new FileInputStream(file);
			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line = "";
				// 分行读取
				while ((line = buffreader.readLine()) != null) {
					content.add(line);
				}
				buffreader.close();
				instream.close();
			}
		} catch (java.io.FileNotFoundException e) {
			Log.e("unity", e.getMessage());
		} catch (IOException e) {
			Log.e("unity", e.getMessage());
		}
		return content;
	}

	/**
	 * Overwrites the file with exactly the given text, adding no trailing newline; errors are
	 * logged and the writer is closed in finally.
	 */
	public void WriteTxtFile(String fileName, String fileContent) {
		BufferedWriter bw = null;
		try {
			bw = new BufferedWriter(new FileWriter(fileName));
			bw.write(fileContent);
		} catch (Exception e) {
			Log.e("unity", e.getMessage());
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	// 复制
	@SuppressLint("NewApi")
	public void copyTextToClipboard(final String str, final String tipStr) throws Exception {
		// The clipboard write and the toast run on the main thread; the clip carries the label
		// "data".
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// 创建一个剪贴数据集，包含一个普通文本数据条目（需要复制的数据）
				ClipData textCd = ClipData.newPlainText("data", str);
				// 把数据集设置（复制）到剪贴板
				clipboard.setPrimaryClip(textCd);
				ToastString(tipStr);
			}
		});
	}

	// 粘贴
	@SuppressLint("NewApi")
	public void pastTextFromClipboard() {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				String resultString = "";
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				// With no clip, a toast asks the player to copy a redeem code first, and Unity
				// still receives an empty string.
				if (!(clipboard.hasPrimaryClip())) {
					ToastString("请先前往复制兑换码");
				} else {
					ClipData clipData = clipboard.getPrimaryClip();
					int count = clipData.getItemCount();
					// Takes the last item of the clip; coerceToText also turns non-text items such
					// as URIs or intents into text.
					ClipData.Item item = clipData.getItemAt(count - 1);
					CharSequence str = item.coerceToText(instance);
					resultString = str.toString();
				}
				UnityPlayer.UnitySendMessage(callbackClazz, "GetPastText", resultString);
			}
		});
	}

	/**
	 * Toast一个消息内容
	 * 
	 * @param str
	 */
	public void ToastString(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Hands the path to SystemHelper.install on the main thread.
	 */
	public void InstallApk(final String path) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				SystemHelper.install(path);
			}
		});

	}

	/**
	 * Deletes every file ending in .apk at path, or anywhere beneath it when path is a directory.
	 */
	public void CheckDelteFile(final String path) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			public void run() {
				File apkfile = new File(path);
				doDelete(apkfile, ".apk");
			}
		});
	}

	/**
	 * Children are visited first, so a directory whose own name ends with ends is deleted only
	 * after its matching contents; File.delete fails on a directory that is still not empty.
	 */
	private void doDelete(File file, String ends) {
		if (file.isDirectory()) {
			for (File child : file.listFiles()) {
				doDelete(child, ends);
			}
		}
		if (file.getName().endsWith(ends)) {
			file.delete();
		}
	}
}
