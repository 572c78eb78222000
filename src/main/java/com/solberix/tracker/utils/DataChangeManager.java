/*
 * Static hooks that react to saved changes in notes, periods, settings, ovulation data or the
 * whole database. Unless the note, period or non-pregnancy setting hook sees the change marked
 * isProcessChangeOnce, each hook sets the companion upload flag. It then chooses which alarm
 * groups to refresh through updateAlarms, and some hooks also refresh the widget. Last, it
 * forwards the same event to the TTC data change manager when TTCManager returns one.
 */
package com.solberix.tracker.utils;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.activity.ActivityAlert;
import com.solberix.tracker.container.DbInfo;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.ttc.other.TTCOvulation;

public class DataChangeManager
{
	
	public static void noteHasUpdated(final Ptnotes2 note, final Ptnotes2 prevNote, final String type)
	{
		DisplayLogger.instance().debugLog(false,"DataChangeManager", "noteHasUpdated isprocessonce->" + note.isProcessChangeOnce());
		
		// A note change marked to be processed once triggers nothing at all, not even the upload
		// flag.
		if(!note.isProcessChangeOnce())
		{
			ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
			
			if(TTCManager.getDataChangeManager() != null)
				TTCManager.getDataChangeManager().notesHasUpdated(note,prevNote,type);
		}
	}
	
	public static void periodHasUpdated(final Periods period, final Periods prevPeriod, final String type)
	{
		if(!period.isProcessChangeOnce())
		{
			ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
			int ptype = period.getType();
			
			// For type 0 entries, all alarms are refreshed only when the change touches the latest
			// period start.
			if(ptype == 0)
			{
				boolean isLatestPeriod = false;
				
				if(type.equalsIgnoreCase("add"))
				{
					if(period.isLatestPeriodStart())
						isLatestPeriod = true;
				}
				else
				{
					if(type.equalsIgnoreCase("edit"))
					{
						// An edit counts if either the new or the previous version was the latest
						// start, so an edit that takes the latest start away from this entry still
						// refreshes alarms; prevPeriod must be non-null here.
						if(period.isLatestPeriodStart() || prevPeriod.isLatestPeriodStart())
							isLatestPeriod = true;
					}
					else
					{
						// Any other type counts when this entry is the latest start or when no
						// last period start remains; the inner negation adds nothing to the
						// condition.
						boolean isCurrentPeriodLatest = period.isLatestPeriodStart();
						
						
						if(isCurrentPeriodLatest || (!isCurrentPeriodLatest && Periods.getLastPeriodStart() == null) )
							isLatestPeriod = true;
					}
				}
				
				if(isLatestPeriod)
					updateAlarms("all");		
				
				
			}
			else if(ptype == 4)
			{
				DisplayLogger.instance().debugLog(false,"DataChangeManager","periodHasUpdated period type 4");
				
				// Type 4 entries refresh only ovulation and fertility alarms, and only outside TTC
				// mode when the entry's date lies within the current cycle.
				if(!TTCManager.isTTCModeEnabled() && PeriodUtils.isDateWithinCurrentCycle(period.getYyyymmdd()))
					updateAlarms("ovulfertile");
			}
			
		
			// Widget, homepage refresh and TTC forwarding run for every period type, not only 0
			// and 4.
			ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());
			
			updateCDHomepage();
			
			if(TTCManager.getDataChangeManager() != null)
				TTCManager.getDataChangeManager().periodHasUpdated(period,prevPeriod,type);	
		}
		
	}
	
	public static void settingHasUpdated(final DbInfo dbInfo)
	{
		String key=dbInfo.getKey();
		
		// The pregnancy key is handled before the isProcessChangeOnce check, so it always
		// refreshes the widget and sets the upload flag; a value of "1" also disables TTC.
		if(key.equalsIgnoreCase("PregnancyModeEnabledKey"))
		{
			if(dbInfo.getValue().equalsIgnoreCase("1"))
				TTCManager.disableTTC();
		
			ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());
			ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);		
		}
		else
		{
			if(!dbInfo.isProcessChangeOnce())
			{
				ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
					
				
				// Since && binds tighter than ||, this matches DefaultCycleKey only when
				// AlwaysDefaultCycleKey is stored as 1, and matches AlwaysDefaultCycleKey
				// unconditionally.
				if(key.equalsIgnoreCase("DefaultCycleKey") && ApplicationPeriodTrackerLite.getDatabaseUtilities().getDbInfo("AlwaysDefaultCycleKey")==1 ||
					key.equalsIgnoreCase("AlwaysDefaultCycleKey"))				
				{
					// In TTC mode without luteal-based prediction only period alarms refresh, plus
					// ovulation and fertility alarms when getLatestOvMaster returns 0; otherwise
					// every alarm refreshes.
					if(TTCManager.isTTCModeEnabled() && !ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal())
					{
						updateAlarms("period");
						
						if(TTCManager.getLatestOvMaster() == 0)
							updateAlarms("ovulfertile");
					}
					else
						updateAlarms("all");
					
					DisplayLogger.instance().debugLog(false,"DataChangeManager", "settingHasUpdated->" + key);
					
					ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());
					
					DisplayLogger.instance().debugLog(false,"DataChangeManager", "settingHasUpdated->" + key);
					
				}		
				else if(key.equalsIgnoreCase("DefaultOvulationKey"))
				{
					updateAlarms("ovulfertile");
						
					// With luteal prediction in TTC mode and a positive getLatestOvMaster, period
					// alarms are refreshed as well.
					if(TTCManager.isTTCModeEnabled() && ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal() && TTCManager.getLatestOvMaster() > 0)
						updateAlarms("period");
						
					ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());
					
				}
				else if(key.equalsIgnoreCase("TTCPredictUsingLutealKey") && TTCManager.getLatestOvMaster() > 0)
					updateAlarms("period");
				
				// Forwarding happens for every non-pregnancy key not marked once, whether or not a
				// branch above matched.
				if(TTCManager.getDataChangeManager() != null)
			    	TTCManager.getDataChangeManager().settingHasUpdated(dbInfo);
					
			}
			
		}
	}
	
	
	public static void ovulationsInfoHasUpdated(final TTCOvulation prevLastOvulation, final TTCOvulation currentLastOvulation)
	{
		// This hook has no isProcessChangeOnce check, so the upload flag is always set.
		ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
		
		// Alarms refresh only when a current last ovulation exists and hasDifferenceInData reports
		// a change against the previous one.
		if(currentLastOvulation != null && currentLastOvulation.hasDifferenceInData(prevLastOvulation))
		{
			updateAlarms("ovulfertile");
			
			if(ApplicationPeriodTrackerLite.getTTCPredictPeriodLuteal())
				updateAlarms("period");
		}
		
		if(TTCManager.getDataChangeManager() != null)
			TTCManager.getDataChangeManager().ovulationsInfoHasUpdated(prevLastOvulation,currentLastOvulation);
		
	}
	
	public static void databaseHasUpdated()
	{
		DisplayLogger.instance().debugLog(false,"DataChangeManager", "databaseHasUpdated");
		
		ApplicationPeriodTrackerLite.updateWidget(CommonUtils.getCommonContext());
		ApplicationPeriodTrackerLite.setCompanionDataChangesDetectedForUpload(true);
		
		// A whole-database change refreshes every alarm with no conditions.
		updateAlarms("all");
		
		if(TTCManager.getDataChangeManager() != null)
			TTCManager.getDataChangeManager().databaseHasUpdated();
	}
	
	private static void updateAlarms(String alarmCategory)
	{
		// Matching ignores case: "all" refreshes every alarm, "period" only period alarms, and any
		// other string, such as "ovulfertile", refreshes ovulation and fertility alarms.
		if(alarmCategory.equalsIgnoreCase("all"))
			ActivityAlert.refreshAlarms(CommonUtils.getCommonContext());
		else if(alarmCategory.equalsIgnoreCase("period"))
			ActivityAlert.refreshPeriodAlarms();
		else
		{
			ActivityAlert.refreshOvulationAlarms();
			ActivityAlert.refreshFertilityAlarms();
		}
	}
	
	private static void updateCDHomepage()
	{
		// Sent through LocalBroadcastManager, so only receivers registered in this process for
		// "UpdateCDHomepage" get it.
		final Intent intent = new Intent("UpdateCDHomepage");
		LocalBroadcastManager.getInstance(ApplicationPeriodTrackerLite.getInstance().getApplicationContext()).sendBroadcast(intent);
	}

}
