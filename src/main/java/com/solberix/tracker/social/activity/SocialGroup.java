package com.solberix.tracker.social.activity;

import java.io.Serializable;

/**
 * A community group a post goes to; handed between screens as an extra.
 */
public class SocialGroup implements Serializable
{
	private final String name;

	public SocialGroup(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return (name);
	}

	@Override
	public String toString()
	{
		return (name);
	}
}
