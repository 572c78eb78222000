package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

import java.io.Serializable;

/**
 * The fertility part of a day's note as the fertility screen edits it. Cervical mucus: 0 none,
 * 1 dry, 2 sticky, 3 creamy, 4 watery, 5 egg white; position, texture and opening: 0 none, 1-3.
 */
public class FertilityData implements Serializable
{
	private static final int[] CERVICAL_MUCUS = {R.string.cm_dry, R.string.cm_sticky, R.string.cm_creamy, R.string.cm_watery, R.string.cm_egg_white};

	private boolean ovulatedToday;
	private int cervicalMucus;
	private int cervicalPosition;
	private int cervicalTexture;
	private int cervicalOpening;

	/** The name of a cervical mucus value, "" for none. */
	public static String getCervicalMucusOriginal(int cervicalMucus)
	{
		if (cervicalMucus < 1 || cervicalMucus > CERVICAL_MUCUS.length)
			return "";

		return ApplicationPeriodTrackerLite.getStrFromStringsXML(CERVICAL_MUCUS[cervicalMucus - 1]);
	}

	public boolean isOvulatedToday()
	{
		return ovulatedToday;
	}

	public void setOvulatedToday(boolean ovulatedToday)
	{
		this.ovulatedToday = ovulatedToday;
	}

	public int getCervicalMucus()
	{
		return cervicalMucus;
	}

	public void setCervicalMucus(int cervicalMucus)
	{
		this.cervicalMucus = cervicalMucus;
	}

	public int getCervicalPosition()
	{
		return cervicalPosition;
	}

	public void setCervicalPosition(int cervicalPosition)
	{
		this.cervicalPosition = cervicalPosition;
	}

	public int getCervicalTexture()
	{
		return cervicalTexture;
	}

	public void setCervicalTexture(int cervicalTexture)
	{
		this.cervicalTexture = cervicalTexture;
	}

	public int getCervicalOpening()
	{
		return cervicalOpening;
	}

	public void setCervicalOpening(int cervicalOpening)
	{
		this.cervicalOpening = cervicalOpening;
	}
}
