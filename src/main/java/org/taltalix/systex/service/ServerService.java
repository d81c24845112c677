/*
 * Collects a snapshot of the host for reporting: host name, an IPv4 address of a configured
 * network interface, CPU load, physical memory and disk sizes in gigabytes, and the text of a
 * .version file. getClientStatus gathers these into a map of strings, calling getEsmVersion last,
 * and lookup failures leave empty strings rather than throwing.
 */
package org.taltalix.systex.service;

import com.sun.management.OperatingSystemMXBean;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.HashMap;

import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.EsmPrint;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;

@Service
public class ServerService {

	/**
	 * Both files are read in turn, and a readable Docker path overrides whatever the install path
	 * gave.
	 */
	@Value("file:/opt/SecBuzzerESM/.version")
	private Resource resourceLinux;
	@Value("file:/.version")
	private Resource resourceDocker;

	/**
	 * Returns the whole content of the last readable file as is, including any trailing newline,
	 * or an empty string with a warning when neither can be read.
	 */
	private String getEsmVersion() {
		// 讀檔
		String version = "";
		try {
			Reader reader = new InputStreamReader(resourceLinux.getInputStream(), "UTF-8"); // encoding utf 8 for read ch
			version = FileCopyUtils.copyToString(reader);
		} catch (Exception e) {
			if (CheckValue.debugMode()) {
				EsmPrint.print(2, "Get Version Fail, Path: file:/opt/SecBuzzerESM/.version");
			}
		}
		try {
			Reader reader = new InputStreamReader(resourceDocker.getInputStream(), "UTF-8"); // encoding utf 8 for read ch
			version = FileCopyUtils.copyToString(reader);
		} catch (Exception e) {
			if (CheckValue.debugMode()) {
				EsmPrint.print(2, "Get Version Fail, Path: file:/.version");
			}
		}
		if (version.isEmpty()) {
			EsmPrint.print(1, "Get ESM Version Fail");
		}
		return version;
	}

	public HashMap<String, Object> getClientStatus() {
		String hostName = "";
		String hostIp = "";

		try {
			InetAddress ip = InetAddress.getLocalHost();
			hostName = ip.getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}

		try {
			// If the interface named by CheckValue.nicName does not exist, getByName returns null
			// and the next call throws, which the catch below absorbs.
			NetworkInterface i = NetworkInterface.getByName(CheckValue.nicName());
			Enumeration<InetAddress> en2 = i.getInetAddresses();
			// When the interface has several IPv4 addresses, the last non-loopback one in the
			// enumeration is kept.
			while (en2.hasMoreElements()) {
				InetAddress addr = en2.nextElement();
				if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
					hostIp = addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			// host_ip stays empty when the interface cannot be read
		}

		// 取得硬體資源
		OperatingSystemMXBean osmb = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		File[] roots = File.listRoots();
		// Bytes are divided by 1024 three times as doubles, so 8589934592 bytes gives 8.0; used
		// memory is total minus free.
		double memoryTotal = osmb.getTotalPhysicalMemorySize() / 1024.0 / 1024 / 1024;
		double memoryUsed = memoryTotal - (osmb.getFreePhysicalMemorySize() / 1024.0 / 1024 / 1024);
		// The pattern keeps at most two decimals and drops trailing zeros, so 8.0 prints as "8"
		// and 12.3456 as "12.35".
		DecimalFormat df = new DecimalFormat("#.##");
		// getSystemCpuLoad is a fraction from 0.0 to 1.0, so 0.25 becomes "25"; it is negative
		// when the load is unavailable.
		String cpu_usage = df.format(osmb.getSystemCpuLoad() * 100);
		String memory_total_GB = df.format(memoryTotal);
		String memory_used_GB = df.format(memoryUsed);
		long diskTotal = 0;
		long diskUsed = 0;
		for (File file : roots) {
			// Integer division truncates each root to whole gigabytes before summing, so
			// 500000000000 bytes counts as 465; used space is total minus usable space.
			long rootTotal = file.getTotalSpace() / 1024 / 1024 / 1024;
			diskTotal += rootTotal;
			diskUsed += rootTotal - (file.getUsableSpace() / 1024 / 1024 / 1024);
		}

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("host_name", hostName);
		map.put("host_ip", hostIp);
		map.put("cpu_usage", cpu_usage);
		map.put("memory_total_GB", memory_total_GB);
		map.put("memory_used_GB", memory_used_GB);
		// Disk sizes are whole-number strings, while memory values keep the two-decimal format.
		map.put("disk_total_GB", String.valueOf(diskTotal));
		map.put("disk_used_GB", String.valueOf(diskUsed));
		map.put("esm_version", this.getEsmVersion());
		EsmPrint.print(0, "Get Host data: " + map);

		return map;
	}
}
