/*
 * Four scheduled jobs each build a time window relative to the current moment and pass it to an
 * ElasticSearchService method. Each job also passes the current time and three org codes. All
 * three times are formatted with SystexConstants.esSdf and shifted from the JVM's default zone to
 * GMT+8. The jobs differ in trigger, window size and which service methods they call. After each
 * run, a job requests a garbage collection and logs used heap in megabytes. init logs the DEV_MODE
 * state once, after injection.
 */
package org.taltalix.systex.schedule;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.annotation.PostConstruct;

import org.taltalix.systex.constants.SystexConstants;
import org.taltalix.systex.properties.LocationProperties;
import org.taltalix.systex.service.ElasticSearchService;
import org.taltalix.systex.service.TimeZoneTransfer;
import org.taltalix.systex.util.CheckValue;
import org.taltalix.systex.util.DevModeTransfer;
import org.taltalix.systex.util.EsmPrint;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ScheduleTask {
	
	@Autowired
	ElasticSearchService esService;
	
	@Autowired
	LocationProperties locationProperties;
	
	/**
	 * Runs once after both fields are injected, so the DEV_MODE result is logged before any
	 * scheduled job fires.
	 */
	@PostConstruct
    public void init(){
		EsmPrint.print(0, "DEV_MODE: "+DevModeTransfer.isDevMode(System.getenv("DEV_MODE")));
	}
	
	/**
	 * Fires at second 0 of every third minute. The window runs from now-210s to now-31s, about 180
	 * seconds wide and lagging 31 seconds behind the trigger. For example, a run at 10:03:00
	 * covers 09:59:30 to 10:02:29, and the run at 10:00:00 ended at 09:59:29, so on-time runs
	 * leave no gap between windows.
	 */
	@Scheduled(cron = "0 0/3 * * * *")
    public void run() {
		
		Runtime runtime = Runtime.getRuntime();
		
		Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        // The source zone is the Calendar's default zone, so the output is GMT+8 wall time
        // whatever zone the host runs in.
        String nowTime = TimeZoneTransfer.dateTransformBetweenTimeZone(now, SystexConstants.esSdf, c.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        EsmPrint.print(0,"抓取起始時間(每三分鐘): "+nowTime);
        
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(now); 
        // The start lags the trigger by 210 seconds, which is 30 seconds more than the
        // three-minute period.
        startCalendar.add(Calendar.SECOND, -210);
        Date startDate = startCalendar.getTime();
        String startTime = TimeZoneTransfer.dateTransformBetweenTimeZone(startDate, SystexConstants.esSdf, startCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(now); 
        // The 31-second lag keeps the end one second short of the next window's start, so the two
        // windows do not share a second.
        endCalendar.add(Calendar.SECOND, -31);
        Date endDate = endCalendar.getTime();
        String endTime = TimeZoneTransfer.dateTransformBetweenTimeZone(endDate, SystexConstants.esSdf, endCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        // If the formatted end has a fraction of nine zeros, it is raised to .999999999 so that
        // the bound takes in its whole second. Any other string passes through unchanged.
        endTime = endTime.replace(".000000000", ".999999999");
        EsmPrint.print(0,"抓取時間區間(每三分鐘): "+startTime+" -> "+endTime);
        
        // The org codes are read again on every run rather than cached in the bean.
        String org1Code = locationProperties.getOrg1Code();
        String org2Code = locationProperties.getOrg2Code();
        String org3Code = CheckValue.orgCode3();
        
        //cal & execute...
        esService.mainProcess(nowTime, startTime, endTime, org1Code, org2Code, org3Code);
        
        // The GC request runs before measuring, so the logged figure is heap in use after
        // collection. Dividing by 1024*1024 truncates to whole megabytes.
        runtime.gc();
		long memory = runtime.totalMemory() - runtime.freeMemory();
		EsmPrint.print(0,"Used memory is megabytes(Daemon Runner by Network Detection): " + (memory / (1024L * 1024L)));
    }
	
	/**
	 * Fires every hour, measured from the start of each run, with the first run 10 seconds after
	 * startup. The window is now-3990s to now-390s, exactly 3600 seconds. A run at 11:00:00 covers
	 * 09:53:30 to 10:53:30 (fraction raised as above), so hourly runs tile without gaps.
	 */
	@Scheduled(fixedRate=60*60*1000,initialDelay=10000)
    public void runCheckData(){
		
		Runtime runtime = Runtime.getRuntime();
		
		Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        String nowTime = TimeZoneTransfer.dateTransformBetweenTimeZone(now, SystexConstants.esSdf, c.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        EsmPrint.print(0,"抓取起始時間(確認資料.時): "+nowTime);
        
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(now); 
        // 3990 is 3600 plus the 390-second lag applied to the end.
        startCalendar.add(Calendar.SECOND, -3990);
        Date startDate = startCalendar.getTime();
        String startTime = TimeZoneTransfer.dateTransformBetweenTimeZone(startDate, SystexConstants.esSdf, startCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(now); 
        endCalendar.add(Calendar.SECOND, -390);
        Date endDate = endCalendar.getTime();
        String endTime = TimeZoneTransfer.dateTransformBetweenTimeZone(endDate, SystexConstants.esSdf, endCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        // Same fraction widening as in run, applied to this window's end.
        endTime = endTime.replace(".000000000", ".999999999");
        EsmPrint.print(0,"抓取時間區間(確認資料.時): "+startTime+" -> "+endTime);
        
        String org1Code = locationProperties.getOrg1Code();
        String org2Code = locationProperties.getOrg2Code();
        String org3Code = CheckValue.orgCode3();
        
        //Check Protir & Protec
        esService.checkProcess1(nowTime, startTime, endTime, org1Code, org2Code, org3Code);
        //Check nmap & flowscan
        esService.checkNmapFlowscanProcess1(nowTime, startTime, endTime, org1Code, org2Code, org3Code);
        
        runtime.gc();
		long memory = runtime.totalMemory() - runtime.freeMemory();
		EsmPrint.print(0,"Used memory is megabytes(Check Runner by Hour): " + (memory / (1024L * 1024L)));
        
	}
	
	
	/**
	 * Fires daily at 00:00 in the scheduler's zone. The window starts 30 days before now and ends
	 * one day before now. For a run at 00:00, that is 00:00 thirty days back to 00:00 yesterday,
	 * widened to .999999999 when the fraction is zero.
	 */
	@Scheduled(cron = "0 0 0 * * ?") //每天00:00
	public void runCheckDataForDay() {

		Runtime runtime = Runtime.getRuntime();
		
		Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        String nowTime = TimeZoneTransfer.dateTransformBetweenTimeZone(now, SystexConstants.esSdf, c.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        EsmPrint.print(0,"抓取起始時間(確認資料.天): "+nowTime);
        
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(now); 
        // Calendar.DATE steps whole calendar days, so a daylight-saving change in the default zone
        // can make the span differ from 30*24 hours.
        startCalendar.add(Calendar.DATE, -30);
        Date startDate = startCalendar.getTime();
        String startTime = TimeZoneTransfer.dateTransformBetweenTimeZone(startDate, SystexConstants.esSdf, startCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(now); 
        endCalendar.add(Calendar.DATE, -1);
        Date endDate = endCalendar.getTime();
        String endTime = TimeZoneTransfer.dateTransformBetweenTimeZone(endDate, SystexConstants.esSdf, endCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        endTime = endTime.replace(".000000000", ".999999999");
        EsmPrint.print(0,"抓取時間區間(確認資料.天): "+startTime+" -> "+endTime);
        
        String org1Code = locationProperties.getOrg1Code();
        String org2Code = locationProperties.getOrg2Code();
        String org3Code = CheckValue.orgCode3();
        
        //Check Protir & Protec
        esService.checkProcess2(nowTime, startTime, endTime, org1Code, org2Code, org3Code);
        //Check nmap & flowscan
        esService.checkNmapFlowscanProcess2(nowTime, startTime, endTime, org1Code, org2Code, org3Code);
        
        runtime.gc();
		long memory = runtime.totalMemory() - runtime.freeMemory();
		EsmPrint.print(0,"Used memory is megabytes(Check Runner by Day): " + (memory / (1024L * 1024L)));
	}
	
	/**
	 * Fires daily at 02:00. The window covers the previous day up to one second before now: a run
	 * at 02:00:00 covers 02:00:00 yesterday to 01:59:59.
	 */
	@Scheduled(cron = "0 0 2 * * ?") //每天02:00
	public void runNmapFlowscan() {

		Runtime runtime = Runtime.getRuntime();
		
		Calendar c = Calendar.getInstance();
        Date now = c.getTime();
        String nowTime = TimeZoneTransfer.dateTransformBetweenTimeZone(now, SystexConstants.esSdf, c.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        EsmPrint.print(0,"抓取起始時間(資產盤點): "+nowTime);
        
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(now); 
        startCalendar.add(Calendar.DATE, -1);
        Date startDate = startCalendar.getTime();
        String startTime = TimeZoneTransfer.dateTransformBetweenTimeZone(startDate, SystexConstants.esSdf, startCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(now); 
        // Subtracting one second keeps the end before the trigger instant itself.
        endCalendar.add(Calendar.SECOND, -1);
        Date endDate = endCalendar.getTime();
        String endTime = TimeZoneTransfer.dateTransformBetweenTimeZone(endDate, SystexConstants.esSdf, endCalendar.getTimeZone(), TimeZone.getTimeZone("GMT+8"));
        endTime = endTime.replace(".000000000", ".999999999");
        EsmPrint.print(0,"抓取時間區間(資產盤點): "+startTime+" -> "+endTime);
        
        String org1Code = locationProperties.getOrg1Code();
        String org2Code = locationProperties.getOrg2Code();
        String org3Code = CheckValue.orgCode3();
        
        // nmapFlowscanProcess is the only service call made by this job.
        esService.nmapFlowscanProcess(nowTime, startTime, endTime, org1Code, org2Code, org3Code);
        
        runtime.gc();
		long memory = runtime.totalMemory() - runtime.freeMemory();
		EsmPrint.print(0,"Used memory is megabytes(Daemon Runner by Network Scan Device): " + (memory / (1024L * 1024L)));
	}
	
}
