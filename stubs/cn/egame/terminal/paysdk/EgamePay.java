// Stand-in for the billing SDK: it keeps the last payment's parameters and answers unpaid.
// Nothing here sets paid; only code among the tests does.
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.Map;

public class EgamePay {
	public static Map<String, String> lastParams;
	private static boolean paid;

	public static void init(Activity activity) {
	}

	public static void pay(Activity activity, Map<String, String> params, EgamePayListener listener) {
		lastParams = params;
		if (paid)
			listener.paySuccess(params);
		else
			listener.payFailed(params, -1);
	}
}
