package com.evsavex.core;

/**
 * One slot of the local top ten. isNew marks a score not yet offered to the leaderboard.
 */
public class Score {
	private int		score;
	private boolean	bIsNew;

	public Score( int score, boolean bIsNew )
	{
		this.score = score;
		this.bIsNew = bIsNew;
	}

	public int getScore() { return score; }
	public void setScore( int score ) { this.score = score; }
	public boolean getIsNew() { return bIsNew; }
	public void setIsNew( boolean bIsNew ) { this.bIsNew = bIsNew; }
}
