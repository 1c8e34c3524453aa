package edu.uw.cs.cse461.net.base;

/**
 * Something NetBase loads by class name: a service, or a console app that ConsoleStart runs by name.
 */
public abstract class NetLoadable {
	private String mLoadableName;

	protected NetLoadable(String loadableName) {
		mLoadableName = loadableName;
	}

	public String loadablename() {
		return mLoadableName;
	}

	public void shutdown() {
	}

	public static abstract class NetLoadableService extends NetLoadable {
		protected NetLoadableService(String loadableName) {
			super(loadableName);
		}
	}

	public static abstract class NetLoadableConsoleApp extends NetLoadable {
		protected NetLoadableConsoleApp(String loadableName) {
			super(loadableName);
		}

		public abstract void run();
	}
}
