package edu.uw.cs.cse461.consoleapps;

import edu.uw.cs.cse461.net.base.NetBase;
import edu.uw.cs.cse461.net.base.NetLoadable;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts a node from the config file named on the command line, then runs the console apps named on
 * standard input until "exit" or the end of the input, when it shuts the node down.
 */
public class ConsoleStart {
	public static void main(String[] args) throws Exception {
		NetBase.theNetBase().init(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while (true) {
			System.out.println("Console apps: " + String.join(" ", NetBase.theNetBase().appNames()) + " (or exit)");
			String name = in.readLine();
			if (name == null || name.trim().equals("exit")) break;
			NetLoadable.NetLoadableConsoleApp app = NetBase.theNetBase().getApp(name.trim());
			if (app == null) System.out.println("No console app named '" + name.trim() + "'");
			else app.run();
		}
		NetBase.theNetBase().shutdown();
	}
}
