package com.solnorel.setan.impor1.id;

/** Where an ad is placed on a screen */
public class AdConfig
{
	public enum AdPosition
	{
		CONTENT
	}
}
