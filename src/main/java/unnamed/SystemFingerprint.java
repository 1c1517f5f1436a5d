/*
 * Builds two host strings from the operating-system bean and system properties. Each string is a
 * count (whole GiB of physical memory, or available processors) followed by os.name and user.home,
 * lowercased, trimmed and stripped of spaces, slashes and backslashes.
 */
package unnamed;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;

public class SystemFingerprint {
	public static String memoryFingerprint() {
		long gb = ((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
		// Divides bytes by 2^30 and rounds, so 17179869184 bytes gives 16, and "16" + "Linux" +
		// "/home/user" becomes "16linuxhomeuser".
		String fingerprint = Integer.toString((int)Math.round((double)gb/1073741824));
		gb = 0;
		String name = System.getProperty("os.name");
		String home = System.getProperty("user.home");
		fingerprint += name + home;
		fingerprint = fingerprint.toLowerCase().trim().replace(" ", "").replace("\\", "").replace("/", "");
		return fingerprint;
	}

	public static String processorFingerprint() {
		String fingerprint = Integer.toString(((OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean()).getAvailableProcessors());
		String name = System.getProperty("os.name");
		String home = System.getProperty("user.home");
		fingerprint += name + home;
		fingerprint = fingerprint.toLowerCase().trim().replace(" ", "").replace("\\", "").replace("/", "");
		return fingerprint;
	}
}
