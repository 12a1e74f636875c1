// Stand-in for the native hook into the engine's Mono assembly loader: it keeps the path it is given.
package com.SDG.hooker;

public class HookerWrap {
	public static String assemblyPath;

	public static void HookMonoLoadAssemblyAPI() {
	}

	public static void SetAssemblyPath(String path) {
		assemblyPath = path;
	}
}
