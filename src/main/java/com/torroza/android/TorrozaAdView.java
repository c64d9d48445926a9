package com.torroza.android;

/**
 * Keeps whether an expandable ad is grown into its full-screen popup.
 */
public class TorrozaAdView
{
	public static volatile boolean m_MM4RM_Expanded = false;

	public static void mm4rmExpanded()
	{
		m_MM4RM_Expanded = true;
	}

	public static void mm4rmRestored()
	{
		m_MM4RM_Expanded = false;
	}
}
