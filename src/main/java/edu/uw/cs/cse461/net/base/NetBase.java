package edu.uw.cs.cse461.net.base;

import edu.uw.cs.cse461.util.Log;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.Properties;
import java.util.Set;

/**
 * The node: its config, and the services and console apps that the config names, by loadable name.
 */
public class NetBase {
	private static final String TAG = "NetBase";
	private static final NetBase theNetBase = new NetBase();

	public static NetBase theNetBase() {
		return theNetBase;
	}

	public static class Config extends Properties {
		public int getAsInt(String key, int defaultValue) {
			String value = getProperty(key);
			return value == null ? defaultValue : Integer.parseInt(value.trim());
		}
	}

	private Config mConfig = new Config();
	private LinkedHashMap<String, NetLoadable> mServices = new LinkedHashMap<String, NetLoadable>();
	private LinkedHashMap<String, NetLoadable> mApps = new LinkedHashMap<String, NetLoadable>();

	/**
	 * Reads the config file, then loads the classes in net.services and then those in console.apps,
	 * in order. A class that can't be loaded is reported and the rest still load.
	 */
	public void init(String configFile) throws IOException {
		try (FileReader reader = new FileReader(configFile)) {
			mConfig.load(reader);
		}
		for (String key : new String[] { "net.services", "console.apps" }) {
			for (String className : mConfig.getProperty(key, "").trim().split("\\s+")) {
				if (className.isEmpty()) continue;
				try {
					NetLoadable loadable = (NetLoadable) Class.forName(className).getDeclaredConstructor().newInstance();
					(loadable instanceof NetLoadable.NetLoadableService ? mServices : mApps).put(loadable.loadablename(), loadable);
				} catch (InvocationTargetException e) {
					Log.e(TAG, className + " not loaded: " + e.getTargetException().getMessage());
				} catch (Exception e) {
					Log.e(TAG, className + " not loaded: " + e);
				}
			}
		}
	}

	public Config config() {
		return mConfig;
	}

	public NetLoadable.NetLoadableService getService(String name) {
		return (NetLoadable.NetLoadableService) mServices.get(name);
	}

	public NetLoadable.NetLoadableConsoleApp getApp(String name) {
		return (NetLoadable.NetLoadableConsoleApp) mApps.get(name);
	}

	public Set<String> appNames() {
		return mApps.keySet();
	}

	public void shutdown() {
		for (NetLoadable loadable : mApps.values()) loadable.shutdown();
		for (NetLoadable loadable : mServices.values()) loadable.shutdown();
	}
}
