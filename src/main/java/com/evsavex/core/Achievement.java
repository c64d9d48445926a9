package com.evsavex.core;

/**
 * One award (its description is shown by OpenFeint, not here): its own id, its name, whether it is unlocked here and on OpenFeint
 * (ofId), how far it is done, and whether its unlock still waits to be told on Facebook.
 */
public class Achievement {
	private String	id;
	private String	name;
	private boolean	bUnlocked;
	private boolean	bUnlockedOF;
	private String	ofId;
	private int		percentComplete		= 0;
	private boolean	bHasToBePublishedOnFB	= false;

	public Achievement( String id, String name, String description, boolean bUnlocked, boolean bUnlockedOF, String ofId )
	{
		this.id = id;
		this.name = name;
		this.bUnlocked = bUnlocked;
		this.bUnlockedOF = bUnlockedOF;
		this.ofId = ofId;
	}

	public String getId() { return id; }
	public String getName() { return name; }
	public String getOfId() { return ofId; }
	public boolean isUnlocked() { return bUnlocked; }
	public void setUnlocked( boolean bUnlocked ) { this.bUnlocked = bUnlocked; }
	public boolean isUnlockedOF() { return bUnlockedOF; }
	public void setUnlockedOF( boolean bUnlockedOF ) { this.bUnlockedOF = bUnlockedOF; }
	public int getPercentComplete() { return percentComplete; }
	public void setPercentComplete( int percentComplete ) { this.percentComplete = percentComplete; }
	public boolean hasToBePublishedOnFB() { return bHasToBePublishedOnFB; }
	public void setHasToBePublishedOnFB( boolean b ) { bHasToBePublishedOnFB = b; }
}
