/*
 * Stand-in for the UES container's system settings, a platform module that can't be had here.
 */
package cz.quararia.platform.container;

public class UESSystem {

	/**
	 * @return the system property ues.home, else the working directory
	 */
	public static String getUesHome() {
		return System.getProperty("ues.home", System.getProperty("user.dir"));
	}
}
