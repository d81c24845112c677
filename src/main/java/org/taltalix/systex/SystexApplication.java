/*
 * Prints a version banner, then exits early when the only argument is "version". In running mode 1
 * it starts two UDP listeners on ports 22288 and 22289 before the Spring context boots. Outside
 * debug mode it turns off the Spring banner and blanks the console log pattern, then runs the
 * application.
 */
package org.taltalix.systex;

import java.util.Properties;

import org.taltalix.systex.service.UdpServerService;
import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.EsmPrint;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class SystexApplication {

	public static void main(String[] args) {
		EsmPrint.print(0, "EsmEdgeApp v0.1.1");

		// Only an exact single "version" argument exits here, before any listener or Spring
		// context is started; any extra argument skips the exit.
		if(args.length == 1 && args[0].equals("version")) {
			System.exit(0);
		}
		
		// running mode 1: listen for DTM and ESM over UDP
		if(CheckValue.runningMode() == 1) {
			// The listeners are built with new rather than as Spring beans, so they start before
			// and independently of the Spring context below.
			UdpServerService udpListeningForDTM = new UdpServerService(22288);
			udpListeningForDTM.start();
			UdpServerService udpListeningForESM = new UdpServerService(22289);
			udpListeningForESM.start();
		}
		
		SpringApplication app = new SpringApplication(SystexApplication.class);
		
		// Default properties apply only where no other property source sets these keys.
		if(!CheckValue.debugMode()) {
			Properties properties = new Properties();
			properties.setProperty("spring.main.banner-mode", "off");
			properties.setProperty("logging.pattern.console", "");
			app.setDefaultProperties(properties);
		}
		
		app.run(args);
	}
}
