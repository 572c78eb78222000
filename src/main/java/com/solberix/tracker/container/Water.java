package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

/** Water amounts are stored in fluid ounces and shown in the unit of the settings (0 fl oz, 1 ml). */
public class Water
{
	private static final float ML_PER_FL_OZ = 29.5735f;

	public static String getWaterIntakeString(int flOz)
	{
		if (DbInfo.getWaterIntakeUnit() == 1)
			return ApplicationPeriodTrackerLite.getInstance().getString(R.string.water_ml, Math.round(flOz * ML_PER_FL_OZ));

		return ApplicationPeriodTrackerLite.getInstance().getString(R.string.water_fl_oz, flOz);
	}

	public static String getZeroWaterString()
	{
		return getWaterIntakeString(0);
	}
}
