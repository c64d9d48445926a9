/*
 * Keeps the game's local top-ten scores and ten achievements in SharedPreferences, and pushes them
 * to OpenFeint and to a publisher web API reached through a Facebook identity. One shared instance
 * loads the stored state in its constructor. Game code then updates it through setNewHighscore and
 * setAchievementPercentComplete, each of which saves right away. sendAllData later submits pending
 * items to OpenFeint, whose callbacks update the flags and save again. The publisher calls depend
 * on order: startAPIKonami must succeed first, because it sets the connected flag that every later
 * post and fetch checks and that keeps connectToUrl reusing one HTTP client and cookie store.
 */
package com.evsavex.core;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obririx.xmen.XMenApplication;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.ui.Dashboard;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one in-memory copy of scores, achievements and consent flags, and mirrors each change back
 * to the three preference files it opened.
 */
public class SocialManager {
	
	/**
	 * Set on the first getInstance call and returned by every later call.
	 */
	private static SocialManager				sharedInstance			= null;
	/**
	 * Base of the publisher's score API URLs; the system property "publisher.api" points it elsewhere.
	 */
	private static String apiBase() { return System.getProperty( "publisher.api", "https://api.publisher.example" ); }
	/**
	 * Static, so the friends leaderboard is shared across instances. It is kept sorted by
	 * descending score by pushingBackFriend and read by position through the GetFriend getters.
	 */
	static Vector<FriendsInfo>					_friends				= new Vector<FriendsInfo>(10);
	
	private List<Achievement>					achievements;
	private Vector<Score>						scores;
	private SharedPreferences					prefsSocial				= null;
	private SharedPreferences					prefsScores				= null;
	private SharedPreferences					prefsAchievements		= null;
	private Emulator							emulator				= null;
	private XMenApplication 					app						= null;
	/**
	 * Set only by startAPIKonami on a "Success" status. While false, connectToUrl builds a fresh
	 * client and cookie store on each call; once true, the same client and cookies are reused.
	 */
	private boolean								KonamiAPIConnected		= false;
	private String								fbuid					= null;
	private HttpClient							httpclient				= null;
	private	BasicCookieStore 					cookieStore				= null;
	private	HttpContext							localContext			= null;
	/**
	 * Set once by loginFeint and never cleared in this class, so loginFeint starts at most one
	 * login per instance.
	 */
	private boolean								bTryLoginFeint			= false;

	/**
	 * Read from preferences at construction only; setFirstLaunchDone writes the stored value but
	 * leaves this field as it was.
	 */
	private boolean								bFirstLaunch;
	private boolean								bOpenFeintApproved;
	private boolean								bFacebookApproved;
	
	public SocialManager( Context ctx )
	{
		// The cast throws ClassCastException unless ctx is an Activity; the Activity is needed to
		// reach the application object that supplies the Facebook session.
		Activity act = (Activity)ctx;
		// init private vars
		achievements			= null;
		scores					= null;
		prefsSocial				= null;
		prefsScores				= null;
		prefsAchievements		= null;
		emulator				= null;
		app						= (XMenApplication)act.getApplication();	

		// init stuff
		initScores( ctx );
		initAchievements( ctx );

		// feint & facebook
		prefsSocial				= ctx.getSharedPreferences( "social", 0 );
		// A missing key reads as 1, so a fresh install counts as a first launch until
		// setFirstLaunchDone stores 0.
		bFirstLaunch			= prefsSocial.getInt( "firstLaunch", 1 ) == 1 ? true : false;
		bOpenFeintApproved		= prefsSocial.getInt( "openFeintApproved", 0 ) == 1 ? true : false;
		bFacebookApproved		= prefsSocial.getInt( "facebookApproved", 0 ) == 1 ? true : false;
		
		// Logs in automatically only for users who approved OpenFeint earlier, are online and are
		// not already logged in.
		if( bOpenFeintApproved && OpenFeint.isNetworkConnected() && !OpenFeint.isUserLoggedIn() )
		{
			OpenFeint.login();
		}
	}
	
	public static SocialManager	getInstance( Context ctx )
	{
		// Not synchronized. The context is used only on the first call; later calls get the same
		// instance whatever context they pass.
		if ( sharedInstance == null )
		{
			sharedInstance = new SocialManager( ctx );
		}

		return sharedInstance;
	}
	
	public final void setEmulator( Emulator emu )
	{
		emulator = emu;
	}
	
	private final void initScores( Context ctx ) 
	{ 
		scores = new Vector<Score>(10);
		prefsScores				= ctx.getSharedPreferences( "scores", 0 );
	    for( int i = 0; i < 10; ++i )
	    {
	    	// Keys run score1 to score10. A slot never saved reads as -1, so any real score of 0
	    	// or more ranks above an empty slot.
	    	int 	value		= prefsScores.getInt( "score" + (i+1) + "_score", -1 );
	    	boolean bIsNew		= prefsScores.getBoolean( "score" + (i+1) + "_isNew", false );
	    	Score s = new Score( value, bIsNew );
	    	scores.add(s);
	    }
	}
	
	/**
	 * Returns -1 both for an index outside 0..9 and for an empty slot.
	 */
	public final int GetScoreAtIdx( int idx ) { return ((idx >= 0) && (idx < 10)) ? scores.get(idx).getScore() : -1 ; }
	public final String GetScoreDifficultyAtIdx( int idx ) { return ""; }
	
	/**
	 * Slot order matters: isAchievementUnlocked counts from 1 and setAchievementPercentComplete
	 * counts from 0 into this same list.
	 */
	private final void initAchievements( Context ctx )
	{
		achievements = new ArrayList<Achievement>(10);
		prefsAchievements		= ctx.getSharedPreferences( "achievements", 0 );
		
		Achievement ach01 = new Achievement( "XMEN_ACHIEVEMENT_001", "Xavier Would Be Proud!", "You used a mutant power 5 times in one game.", prefsAchievements.getBoolean( "ach1_unlocked", false ), prefsAchievements.getBoolean( "ach1_unlockedOF", false ), "944272");
		Achievement ach02 = new Achievement( "XMEN_ACHIEVEMENT_002", "Turn Pyro to Toast", "Defeat Pyro without any player using mutant powers.", prefsAchievements.getBoolean( "ach2_unlocked", false ), prefsAchievements.getBoolean( "ach2_unlockedOF", false ), "944282");
		Achievement ach03 = new Achievement( "XMEN_ACHIEVEMENT_003", "Kidnapped", "Learn that Magneto has kidnapped Professor X.", prefsAchievements.getBoolean( "ach3_unlocked", false ), prefsAchievements.getBoolean( "ach3_unlockedOF", false ), "944292");
		Achievement ach04 = new Achievement( "XMEN_ACHIEVEMENT_004", "Largest Party", "You started a multiplayer game.", prefsAchievements.getBoolean( "ach4_unlocked", false ), prefsAchievements.getBoolean( "ach4_unlockedOF", false ), "944302");
		Achievement ach05 = new Achievement( "XMEN_ACHIEVEMENT_005", "Grounded", "Complete level 4 without jumping.", prefsAchievements.getBoolean( "ach5_unlocked", false ), prefsAchievements.getBoolean( "ach5_unlockedOF", false ), "944312");
		Achievement ach06 = new Achievement( "XMEN_ACHIEVEMENT_006", "Welcome to Die!", "Have the White Queen welcome you to die.", prefsAchievements.getBoolean( "ach6_unlocked", false ), prefsAchievements.getBoolean( "ach6_unlockedOF", false ), "944322");
		Achievement ach07 = new Achievement( "XMEN_ACHIEVEMENT_007", "You Fell to Our Trap!", "Get fooled by Mystique.", prefsAchievements.getBoolean( "ach7_unlocked", false ), prefsAchievements.getBoolean( "ach7_unlockedOF", false ), "944332");
		Achievement ach08 = new Achievement( "XMEN_ACHIEVEMENT_008", "Score Inflation", "EARN AT LEAST 250 POINTS IN ONE GAME.", prefsAchievements.getBoolean( "ach8_unlocked", false ), prefsAchievements.getBoolean( "ach8_unlockedOF", false ), "944362");
		Achievement ach09 = new Achievement( "XMEN_ACHIEVEMENT_009", "Bamf", "Complete the game in 25 minutes or less.", prefsAchievements.getBoolean( "ach9_unlocked", false ), prefsAchievements.getBoolean( "ach9_unlockedOF", false ), "944372");
		Achievement ach10 = new Achievement( "XMEN_ACHIEVEMENT_010", "Master of Magnet", "Defeat Magneto in different play sessions with all six X-men characters", prefsAchievements.getBoolean( "ach10_unlocked", false ), prefsAchievements.getBoolean( "ach10_unlockedOF", false ), "944382");
		
		// Stored progress is restored separately from the constructor arguments; a missing key
		// means 0 percent.
		ach01.setPercentComplete(prefsAchievements.getInt( "ach1_percentComplete", 0 ));
		ach02.setPercentComplete(prefsAchievements.getInt( "ach2_percentComplete", 0 ));
		ach03.setPercentComplete(prefsAchievements.getInt( "ach3_percentComplete", 0 ));
		ach04.setPercentComplete(prefsAchievements.getInt( "ach4_percentComplete", 0 ));
		ach05.setPercentComplete(prefsAchievements.getInt( "ach5_percentComplete", 0 ));
		ach06.setPercentComplete(prefsAchievements.getInt( "ach6_percentComplete", 0 ));
		ach07.setPercentComplete(prefsAchievements.getInt( "ach7_percentComplete", 0 ));
		ach08.setPercentComplete(prefsAchievements.getInt( "ach8_percentComplete", 0 ));
		ach09.setPercentComplete(prefsAchievements.getInt( "ach9_percentComplete", 0 ));
		ach10.setPercentComplete(prefsAchievements.getInt( "ach10_percentComplete", 0 ));
		
		achievements.add(ach01);
		achievements.add(ach02);
		achievements.add(ach03);
		achievements.add(ach04);
		achievements.add(ach05);
		achievements.add(ach06);
		achievements.add(ach07);
		achievements.add(ach08);
		achievements.add(ach09);
		achievements.add(ach10);
	}
	
	public boolean isAchievementUnlocked( int i )
	{
		if( i >= 1 && i <= 10 )
		{
			// i is 1-based here, so i = 1 reads list slot 0; any i outside 1..10 returns false
			// instead of throwing.
			Achievement achievement = achievements.get(i - 1);
			if( achievement != null )
			{
				return achievement.isUnlocked();
			}
		}
		return false;
	}
	
	/**
	 * Approval is stored before contacting OpenFeint, so the constructor's auto-login works on the
	 * next launch even if this login is skipped.
	 */
	public void approveOpenFeint( boolean bLogin )
	{
		SharedPreferences.Editor editPrefsSocial = prefsSocial.edit();
		editPrefsSocial.putInt( "openFeintApproved", 1 );
		editPrefsSocial.commit();

		bOpenFeintApproved = true;		
		// A user who is already logged in only gets the dashboard opened; otherwise OpenFeint is
		// told of the approval, and a login starts only when bLogin is set and the network is up.
		if( !OpenFeint.isUserLoggedIn() )
		{
			OpenFeint.userApprovedFeint();
			if( bLogin )
			{
				if( OpenFeint.isNetworkConnected() )
				{
					OpenFeint.login();
				}
			}
		}
		else
		{
			Dashboard.open();
		}
	}
	
	/**
	 * Tries only when online, not logged in, and no earlier attempt was made through this method.
	 */
	public void loginFeint()
	{
		if( OpenFeint.isNetworkConnected() && !OpenFeint.isUserLoggedIn() && !bTryLoginFeint )
		{
			bTryLoginFeint = true;
			OpenFeint.login();
		}
	}

	/**
	 * Storing 0 stops the constructor from auto-logging in on later launches.
	 */
	public void declineOpenFeint()
	{
		SharedPreferences.Editor editPrefsSocial = prefsSocial.edit();
		editPrefsSocial.putInt( "openFeintApproved", 0 );
		editPrefsSocial.commit();
		
		bOpenFeintApproved = false;
		
		OpenFeint.userDeclinedFeint();
	}

	public void approveFacebook()
	{
		SharedPreferences.Editor editPrefsSocial = prefsSocial.edit();
		editPrefsSocial.putInt( "facebookApproved", 1 );
		editPrefsSocial.commit();
		
		bFacebookApproved = true;
	}

	public void declineFacebook()
	{
		SharedPreferences.Editor editPrefsSocial = prefsSocial.edit();
		editPrefsSocial.putInt( "facebookApproved", 0 );
		editPrefsSocial.commit();

		bFacebookApproved = false;
	}
	
	/**
	 * Only the stored flag changes; isFirstLaunch keeps returning the value read at construction
	 * until a new instance is built.
	 */
	public void setFirstLaunchDone()
	{
		SharedPreferences.Editor editPrefsSocial = prefsSocial.edit();
		editPrefsSocial.putInt( "firstLaunch", 0 );
		editPrefsSocial.commit();
	}
	
	public boolean isFirstLaunch()
	{
		return bFirstLaunch;
	}

	/**
	 * Writes all ten achievements and all ten scores under the same keys the init methods read.
	 * The instance lock stops two calls, such as one from an OpenFeint callback, from running at
	 * once.
	 */
	public synchronized void saveSettings()
	{
		// save achievements
	    SharedPreferences.Editor editAchievements = prefsAchievements.edit();
	    for( int i = 0; i < 10; ++i )
	    {
	    	// Slot i is stored as ach(i+1), matching the 1-based keys in initAchievements.
	    	editAchievements.putBoolean( "ach" + (i+1) + "_unlocked", achievements.get(i).isUnlocked() );
	    	editAchievements.putBoolean( "ach" + (i+1) + "_unlockedOF", achievements.get(i).isUnlockedOF() );
	    	editAchievements.putInt( "ach" + (i+1) + "_percentComplete", achievements.get(i).getPercentComplete() );
	    }
	    editAchievements.commit();

		// save scores
	    SharedPreferences.Editor editScores = prefsScores.edit();
	    for( int i = 0; i < 10; ++i )
	    {
	    	editScores.putInt( "score" + (i+1) + "_score", scores.get(i).getScore() );
	    	editScores.putBoolean( "score" + (i+1) + "_isNew", scores.get(i).getIsNew() );
	    }
	    editScores.commit();
	}
	
	public boolean isFacebookAvailable()
	{
		return bFacebookApproved;
	}
	
	/**
	 * Checks only network connectivity; login state is checked separately by isOpenFeintLoggedIn.
	 */
	public boolean isOpenFeintAvailable()
	{
		return OpenFeint.isNetworkConnected();
	}
	
	public boolean isOpenFeintLoggedIn()
	{
		return OpenFeint.isUserLoggedIn();
	}
	
	public void sendAllData()
	{
		sendAchievements();
		sendScores();
	}
	
	/**
	 * Slot 0 holds the best score because setNewHighscore keeps the list in descending order; it
	 * is -1 if nothing was ever recorded.
	 */
	public int getBestScore(){
		return scores.get(0).getScore();
	}
	
	/**
	 * Returns null when the application or its Facebook object is missing, or when the request
	 * throws; otherwise it returns the raw response text.
	 */
	public final String getFacebookFriends()
	{
		String str = null;
		if ( app == null )
		{
			return str;
		}
		
		Facebook fb = app.getFacebook();
		if ( fb == null )
		{
			return str;
		}
	
		Bundle params = new Bundle();
		params.putString("method", "friends.getAppUsers");
		try
		{
			// Any exception from the request is printed and swallowed, leaving str null.
			str = fb.request("me/friends");
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		
		return str;
	}
	
	public void sendAchievements()
	{
		// Connectivity and login are sampled once before the loop, so all ten achievements use the
		// same answer.
		boolean bIsAvailableOpenFeint =		isOpenFeintAvailable();
		boolean bIsLoggedInOpenFeint =	isOpenFeintLoggedIn();
		for( final Achievement ach : achievements )
		{
			if( ach.isUnlocked()
				&& !ach.isUnlockedOF()
				&& bIsAvailableOpenFeint
				&& bIsLoggedInOpenFeint )
			{
				CurrentUser user = OpenFeint.getCurrentUser();
				if( user != null )
				{
					// Submitted only for achievements unlocked locally but not yet marked as
					// unlocked on OpenFeint, and only when a current user exists.
					new com.openfeint.api.resource.Achievement( ach.getOfId() ).unlock( new com.openfeint.api.resource.Achievement.UnlockCB()
					{
						@Override
						public void onFailure( String exceptionMessage )
						{
							// Leaves the achievement pending, so the next sendAchievements call
							// submits it again.
							ach.setUnlockedOF( false );
						}

						@Override
						public void onSuccess( boolean newUnlock )
						{
							 // Marking and saving here stop the achievement from being resubmitted
							 // on later calls or after a restart.
							 ach.setUnlockedOF( true );
							 SocialManager.this.saveSettings();
						}
					});
				}
			}
		}
		
		// Saves once whatever the submissions do; the success callbacks save again when they
		// change a flag.
		saveSettings();
	}
	
	public void sendScores()
	{
		boolean bIsAvailableOpenFeint =		isOpenFeintAvailable();
		boolean bIsLoggedInOpenFeint =	isOpenFeintLoggedIn();
		for( final Score sc : scores )
		{
			if( sc.getIsNew() )
			{
				if( bIsAvailableOpenFeint
					&& bIsLoggedInOpenFeint)
				{
					// send each score on openfeint lb
					com.openfeint.api.resource.Score s = new com.openfeint.api.resource.Score(sc.getScore(), null);
					// Every pending score goes to this single leaderboard.
					Leaderboard l = new Leaderboard( "723857" );
					s.submitTo( l, new com.openfeint.api.resource.Score.SubmitToCB() {
						@Override
						public void onSuccess( boolean newHighScore )
						{
							// mark as handled once the leaderboard has it
							sc.setIsNew(false);
							// Clearing the flag and saving means this score is not resubmitted.
							// onFailure changes nothing, so a failed score stays new and is
							// retried on the next sendScores.
							SocialManager.this.saveSettings();
						}

						@Override
						public void onFailure( String exceptionMessage )
						{
						}
					});
				}					
			}
		}

		saveSettings();
	}
	
	// return true if updated achievement
	public boolean setAchievementPercentComplete( int achievementId, int percentComplete )
	{
		// achievementId is a 0-based slot; values outside 0..9 make ArrayList.get throw. The
		// slot's id is then matched case-insensitively and the first match is updated.
		String aID = achievements.get(achievementId).getId();

		boolean bSave = false;
		for( Achievement ach : achievements )
		{
			if( aID.equalsIgnoreCase( ach.getId() ) )
			{
				// update only if percentComplete is better
				if( ach.getPercentComplete() < percentComplete )
				{
					if ( percentComplete == 100 )
					{
						ach.setUnlocked( true );
						ach.setUnlockedOF( false );
						ach.setHasToBePublishedOnFB(true);
					}
				
					ach.setPercentComplete( percentComplete );
					bSave = true;
				}
				
				break;
			}
		}
		
		if( bSave )
		{
			saveSettings();
		}
		
		return bSave;
	}
	
	public void setNewHighscore( int scoreNum )
	{
		//get the 10 highscore
		int i = 0;
		for( ; i < 10; ++i )
		{
			Score s1 = scores.get(i);
			// The scan runs from the best score down, so the new score lands above the first
			// stored score it beats. Equal scores do not displace anything.
			if ( s1.getScore() < scoreNum )
			{
				// this highscore is better than the current one. 
				int scoreToCopy = s1.getScore();
				// Shifts each lower slot down by one and drops the old tenth score. Example: [100,
				// 80, 60, ...] with 90 gives [100, 90, 80, 60, ...].
				int j = i + 1;
				
				int newScore;
				for( ; j < 10; ++j )
				{
					Score s2 = scores.get(j);
					
					newScore = scoreToCopy;
					scoreToCopy = s2.getScore();
					s2.setScore(newScore);
					// Only the newly inserted slot stays marked new; shifted entries lose their
					// flag, so sendScores will not submit them.
					s2.setIsNew(false);
				}
				
				s1.setScore(scoreNum);
				s1.setIsNew(true);
				
				break;
			}
		}
		
		// Saves even when the score ranked nowhere and nothing changed.
		saveSettings();
	}
	
	/**
	 * Marks every achievement whose id matches, ignoring case, and saves only if at least one
	 * matched.
	 */
	public void AchievementHasBeenUnlockedForOF( String identifier )
	{
		boolean bSave = false;
		for( Achievement ach : achievements )
		{
			if( ach.getId().equalsIgnoreCase( identifier ) )
			{
				ach.setUnlockedOF( true );
				bSave = true;
			}
		}
		
		if( bSave )
		{
			saveSettings();
		}
	}
	
	/**
	 * Read-only check that uses the same test as getAchievementsNotSentOnFB but clears nothing.
	 */
	public boolean hasAchievementsToSendOnFB()
	{
		for( Achievement ach : achievements )
		{
			if( ach.isUnlocked() && ach.hasToBePublishedOnFB() )
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Joins the names of achievements pending Facebook publication with ", " and returns null when
	 * none are pending.
	 */
	public String getAchievementsNotSentOnFB()
	{
		String str = null;
	
		for( Achievement ach : achievements )
		{
			if( ach.isUnlocked() && ach.hasToBePublishedOnFB() )
			{
				// Clearing the flag while building the string means each achievement is returned
				// by one call only, even if the caller never posts it.
				ach.setHasToBePublishedOnFB( false );
					 
				if ( str == null )
				{
					str = ach.getName();
				}
				else
				{
					str = str + ", " + ach.getName();
				}
			}
		}
		
		return str;
	}
	
	/**
	 * Posts the pairs form-encoded and returns the body text on HTTP 200. It returns the string
	 * "-1" for any other status and for protocol or I/O errors, which are swallowed.
	 */
	public String connectToUrl( String url, List<NameValuePair> nameValuePairs )
	{
		// Reusing the client and cookie store once logged in carries the server's session cookies
		// into the later stat calls.
		if( !KonamiAPIConnected )
		{
			httpclient = new DefaultHttpClient();			 
			 
			 cookieStore = new BasicCookieStore();
			 localContext = new BasicHttpContext();
			 localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
		}
		
		  
		HttpPost httppost = new HttpPost(url);		
	
		
		try {
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost,localContext);
			int statusCode = response.getStatusLine().getStatusCode();
			
			if( statusCode == HttpStatus.SC_OK )
			{
				String str = EntityUtils.toString( response.getEntity() ); 
				return str;
			}
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    }	
		return "-1";	
	}
	
	/**
	 * Logs into the publisher API once per instance with the Facebook user id. With no valid
	 * session or an existing login, it returns the current flag without any network call.
	 */
	public boolean startAPIKonami() throws JSONException, FacebookError
	{
		Facebook fb = app.getFacebook();
		// With an invalid session, or when already connected, nothing is sent and the flag is
		// returned unchanged.
		if( fb != null && fb.isSessionValid() && !KonamiAPIConnected )
		{	 	
		     Bundle b = new Bundle();
		     b.putString("access_token", fb.getAccessToken());
		     b.putString("query", "SELECT uid FROM user WHERE uid = me()");
		     b.putString("method", "fql.query");

		     try
		    {
		         String res = fb.request(b);
		         // The FQL result is a bare JSON array, so it is wrapped as {"data":[...]} before
		         // parsing. If the query returns several rows, fbuid keeps the last uid.
		         JSONObject json = Util.parseJson("{\"data\":"+res+"}");
		         JSONArray data = json.getJSONArray("data");
		         int size = data.length();
		         // If the query returns several rows, fbuid keeps the last uid. If the request
		         // throws, there is no login.
		         for(int i=0; i<size; i++)
		         {
		             JSONObject me = data.getJSONObject(i);                       	
		             fbuid = me.getString("uid");
		         }
		    }
		     catch (MalformedURLException e) {
				e.printStackTrace();
				return KonamiAPIConnected;
		    } catch (IOException e) {
				e.printStackTrace();
				return KonamiAPIConnected;
		    }

		    // The API base comes from apiBase(), so setting the "publisher.api" system property
		    // sends these calls elsewhere.
		    String urlConnectKonami = apiBase() + "/api/user/loginfromtrustedapp";
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		   
		 	nameValuePairs.add(new BasicNameValuePair("apiID", "YOUR_API_ID"));
		 	nameValuePairs.add(new BasicNameValuePair("secret", "YOUR_API_SECRET"));
		 	nameValuePairs.add(new BasicNameValuePair("format", "json"));
		 	nameValuePairs.add(new BasicNameValuePair("aggregatorID", "1"));
		 	nameValuePairs.add(new BasicNameValuePair("aggregatorUserID", fbuid) );
						 	
		 	 
		 	// A failed request yields "-1"; wrapped, that becomes an array holding a number, and
		 	// getJSONObject(0) then throws JSONException out of this method.
		 	String responseURL = connectToUrl( urlConnectKonami, nameValuePairs );
		    String connectedToKonami = "";
		    
		    // convert response string to Json array
		    responseURL = "{\"data\":[" + responseURL + "]}";
		    // The response is one object, so it is wrapped into a one-element array. Example:
		    // {"status":"Success"} becomes {"data":[{"status":"Success"}]}, giving
		    // connectedToKonami = "Success".
		    JSONObject j = Util.parseJson(responseURL);
		    
		   JSONArray d = j.getJSONArray("data");
           int size = d.length();
           for(int i=0; i<size; i++)
           {                       	 
        	    JSONObject m = d.getJSONObject(i);                       	 
        		connectedToKonami =  m.getString("status");             		 
          }        
           
          Log.d("API START PUBLISHER", "connectedToPublisher: " + connectedToKonami + " - " + responseURL );
		
          // Only the exact string "Success" counts; anything else leaves the client unconnected.
          if(connectedToKonami.equals("Success")) KonamiAPIConnected = true;
		  else KonamiAPIConnected = false;
		}
		return KonamiAPIConnected;
	}
	
	/**
	 * Posts one score stat. It runs only after a successful startAPIKonami, and the status is only
	 * logged, never returned.
	 */
	public void postScoreToKonamiAPI( int _score ) throws JSONException, FacebookError
	{
		Facebook fb = app.getFacebook();
		if( fb != null && fb.isSessionValid() && KonamiAPIConnected)
		{	 	
			String url = apiBase() + "/api/stat/addstatistic";
		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
		    
		    nameValuePairs.add(new BasicNameValuePair("format", "json"));
		    nameValuePairs.add(new BasicNameValuePair("statname", "score"));
		    nameValuePairs.add(new BasicNameValuePair("statvalue", Integer.toString(_score)));
		   
		   
			String responseURL = connectToUrl( url, nameValuePairs );
			String succeeded = "";
			
			// convert string to json
		    responseURL = "{\"data\":[" + responseURL + "]}";
		    // Uses the same one-element array wrapping as the login response, with the same
		    // JSONException on a "-1" body.
		    JSONObject j = Util.parseJson(responseURL);
		   		    
		    JSONArray d = j.getJSONArray("data");
	           int size = d.length();
	           for(int i=0; i<size; i++)
	           {                       	 
	        	    JSONObject m = d.getJSONObject(i);                       	 
	        		succeeded =  m.getString("status");             		 
	          }     
	          
	        Log.d("API START PUBLISHER", "suceedeed to post score to publisher api: " + succeeded + " - " + responseURL );		    
		}
	}
	
	/**
	 * Fetches the best scores of the user's app-using friends, the user included, and refills the
	 * shared friends vector from the response.
	 */
	public void getFriendsScoreFromKonamiAPI() throws JSONException, FacebookError
	{
		Facebook fb = app.getFacebook();
		if( fb != null && fb.isSessionValid() && KonamiAPIConnected )
		{	 			
			String url = apiBase() + "/api/stat/liststatisticbest";
			// A comma-separated uid list, or null when the Facebook query returns nothing or
			// fails.
			String l = getFBFriendsListForAPIKonami();
			Log.d("API PUBLISHER", "GET FRIENDS LIST " + l);
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		    
			nameValuePairs.add(new BasicNameValuePair("format", "json"));
			nameValuePairs.add(new BasicNameValuePair("auids",  l ) );
		    nameValuePairs.add(new BasicNameValuePair("statname", "score"));
		    nameValuePairs.add(new BasicNameValuePair("sortby", "asis"));
		   
			String responseURL = connectToUrl( url, nameValuePairs );
			String succeeded = "";
			// Cleared before parsing, so a failed status or a thrown exception leaves the
			// leaderboard empty or partly filled.
			clearFriendsInfoVector();
			
			Log.d("API PUBLISHER", "GET FRIENDS SCORE : " + responseURL);
			
			// Unlike the login and post calls, this body is parsed as one object carrying "status"
			// and game_N keys, without array wrapping.
			JSONObject j = Util.parseJson(responseURL);
			succeeded =  j.getString("status");
			
			if(succeeded.equals("Success"))
			{
				int k = 0;
				int size = 10;
			
				for( k = 0; k < size ; k++ )
				{   
					 // Expects exactly the keys game_0 to game_9; getJSONObject throws
					 // JSONException for a missing key, and a non-numeric ranking or stat makes
					 // Integer.parseInt throw.
					 JSONObject m =  j.getJSONObject( "game_" + k );
					 int rank = Integer.parseInt( m.getString( "ranking") );
					 String firstname = m.getString( "firstname" );
					 String lastname =  m.getString( "lastname" );
					 String picsmall =  m.getString( "picsmall" );
					 int score =  Integer.parseInt( m.getString( "stat" ) );
					 
					 String name = firstname+" " +lastname;
				
					 pushingBackFriend( rank, score, name, picsmall );
					 
					 Log.d("API PUBLISHER", "GET FRIENDS SCORE : " + rank + " - " + name + " - " + score);
				}
			}
			else
			{
				clearFriendsInfoVector();
			}
			
							  
	        Log.d("API START PUBLISHER", "suceedeed to get friends score from publisher api: " + succeeded + " - " + responseURL
	        							 );		    
		}
	}
	
	/**
	 * Same request and parsing as the friends version, but it passes only the user's own uid and
	 * asks for "global" sorting.
	 */
	public void getFriendsScoreGlobalFromKonamiAPI() throws JSONException, FacebookError
	{
		Facebook fb = app.getFacebook();
		if( fb != null && fb.isSessionValid() && KonamiAPIConnected )
		{	 			
			String url = apiBase() + "/api/stat/liststatisticbest";
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		    
	
			nameValuePairs.add(new BasicNameValuePair("format", "json"));
			// fbuid is set by startAPIKonami, which must have succeeded for this block to run.
			nameValuePairs.add(new BasicNameValuePair("auids",  fbuid) );
		    nameValuePairs.add(new BasicNameValuePair("statname", "score"));
		    nameValuePairs.add(new BasicNameValuePair("sortby", "global"));
		   
			String responseURL = connectToUrl( url, nameValuePairs );
			String succeeded = "";
			clearFriendsInfoVector();
			
			Log.d("API PUBLISHER", "GET FRIENDS SCORE : " + responseURL);
			
			JSONObject j = Util.parseJson(responseURL);
			succeeded =  j.getString("status");
			
			if(succeeded.equals("Success"))
			{
				int k = 0;
				int size = 10;
			
				for( k = 0; k < size ; k++ )
				{   
					 JSONObject m =  j.getJSONObject( "game_" + k );
					 int rank = Integer.parseInt( m.getString( "ranking") );
					 String firstname = m.getString( "firstname" );
					 String lastname =  m.getString( "lastname" );
					 String picsmall =  m.getString( "picsmall" );
					 int score =  Integer.parseInt( m.getString( "stat" ) );
					 
					 String name = firstname+" " +lastname;
				
					 pushingBackFriend( rank, score, name, picsmall );
					 
					 Log.d("API PUBLISHER", "GET FRIENDS SCORE : " + rank + " - " + name + " - " + score);
				}
			}
			else
			{
				clearFriendsInfoVector();
			}
			
							  
	        Log.d("API START PUBLISHER", "suceedeed to get friends score from publisher api: " + succeeded + " - " + responseURL
	        							 );		    
		}
	}
	
	
	
	/**
	 * Returns the uids of friends who use the app, plus the user, joined with commas, for example
	 * "11,22,33". It returns null with no valid session, with no rows, or after an I/O error.
	 */
	public String getFBFriendsListForAPIKonami() throws JSONException, FacebookError
	{
		Facebook fb = app.getFacebook();
		
		String list = null;
		
		if( fb != null && fb.isSessionValid() )
		{	 	
		     Bundle b = new Bundle();
		     b.putString("access_token", fb.getAccessToken());
		     // The OR uid == me() clause adds the user's own uid, so the list is not empty even
		     // when no friend uses the app.
		     b.putString("query", "SELECT \"getFriendsList\", uid FROM user WHERE is_app_user = 1 AND uid IN (SELECT uid2 FROM friend WHERE uid1=me()) OR uid == me()");
		     b.putString("method", "fql.query");
		     

		     try
		    {
		         String res = fb.request(b);
		         // Same bare-array wrapping as in startAPIKonami.
		         JSONObject json = Util.parseJson("{\"data\":"+res+"}");
		         JSONArray data = json.getJSONArray("data");
		         int size = data.length();
		         
		         for(int i=0; i<size; i++)
		         {
		             JSONObject me = data.getJSONObject(i);                       	
		             String id = me.getString("uid");
		             
		             if ( list == null )
		            	 list = id;
		             else
		            	 list = list + "," + id;
		         }
		         
		    }
		     catch (MalformedURLException e) {
				e.printStackTrace();
		    } catch (IOException e) {
				e.printStackTrace();
		    }
		}	
		
		// I/O errors are printed and swallowed; JSON and Facebook errors are thrown to the caller.
		return list;
	}
	
	/**
	 * One leaderboard row. rank is the server's ranking value and plays no part in the order; this
	 * class's compare sorts by ascending score.
	 */
	private class FriendsInfo implements Comparator
	{
		int rank;
		int score;
		String name;
		String picUrl;
				
		public FriendsInfo(int _rank, int _score, String _name, String _picUrl) 
		{
			rank = _rank;
			score = _score;
			name = _name;
			picUrl = _picUrl;
		}

		/**
		 * Returns 1, -1 or 0 from the plain score comparison; pushingBackFriend sorts with its own
		 * descending comparator instead.
		 */
		@Override
		public int compare(Object object1, Object object2) {
			
			int score1 = ((FriendsInfo)object1).score;
			int score2 = ((FriendsInfo)object2).score;
		
			if( score1 > score2 ) return 1; 
			else if( score1 < score2 ) return -1;
	        return 0;
		}
			
	}
	
	/**
	 * Appends the row and then re-sorts the whole vector by descending score. Collections.sort is
	 * stable, so tied scores keep their arrival order.
	 */
	public void pushingBackFriend(int rank, int score, String name, String picUrl)
	{
		_friends.add(new FriendsInfo(rank, score, name, picUrl));
		
		// Sorting after every insert keeps index 0 as the highest score whenever the getters read
		// the vector.
		Collections.sort(_friends, new Comparator() {
			@Override
			public int compare(Object friend1, Object friend2) {
				
				int score1 = ((FriendsInfo)friend1).score;
				int score2 = ((FriendsInfo)friend2).score;

				// reverse order  i.e descending
				if( score1 < score2 ) return 1; 
				else if( score1 > score2 ) return -1;
		        return 0;
			}
		});
	}

	/**
	 * Empties the shared static vector for every instance.
	 */
	public void clearFriendsInfoVector()
	{
		_friends.clear();
	}
	
	/**
	 * rank here is a 0-based position in the sorted vector, not the server ranking field. Past the
	 * end it returns -1, and a negative value makes elementAt throw.
	 */
	public int GetFriendScore(int rank)
	{
		return rank >= _friends.size() ? -1 : _friends.elementAt(rank).score; 
	}
	
	public String GetFriendName(int rank)
	{
		return rank >= _friends.size() ? "" : _friends.elementAt(rank).name;
	}
	
	public String GetFriendPicUrl(int rank)
	{
		return rank >= _friends.size() ? "" : _friends.elementAt(rank).picUrl; 
	}
}
