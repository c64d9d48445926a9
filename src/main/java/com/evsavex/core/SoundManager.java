/*
 * Plays game audio on Android, with short effects through a SoundPool and music through a single
 * MediaPlayer, keyed by sound codes 0 to 256 whose kind comes from a fixed table. The constructor
 * starts a background thread running run(), which loads each effect asset, named by its two-digit
 * uppercase hex code, into the pool. PlaySound joins that thread on its first call so that effects
 * are loaded before any of them play. A music code flagged with an intro plays "XX_intro.ogg",
 * then onCompletion swaps in a looping "XX_loop.ogg"; the descriptor kept in _mp3fd is closed in
 * onPrepared. Menu, marshalling and credits music have their own methods, guarded by flags that
 * StopMusic clears.
 */
package com.evsavex.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import com.obririx.xmen.R;
import com.obririx.xmen.XMenApplication;

/**
 * Serves as its own prepared listener, completion listener and loader runnable, so all of these
 * callbacks read and write the same _MP3, _mp3fd and _mp3Code fields.
 */
public final class SoundManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, Runnable {

	/**
	 * Covers codes 0x00 to 0xFF plus slot 256 for the click. It sizes sfxId and sfxStreamId and
	 * matches the 257 entries of SoundsTypeList, so the three arrays share one index.
	 */
	private static final int NB_SOUNDS 				= 257;
	/**
	 * Slot just past the 256 hex codes; run() loads snd_select.ogg into it rather than a hex-named
	 * file.
	 */
	private static final int SOUND_IDX_CLIC			= 256;
	/**
	 * Tells which file of a track _MP3 holds. _PlayMusic sets it, and only Intro registers the
	 * completion listener that switches to the loop file.
	 */
	private static final int MP3Part_None			= 0;
	private static final int MP3Part_NormalPlay 	= 1;
	private static final int MP3Part_Intro 			= 2;
	private static final int MP3Part_Loop 			= 3;
	/**
	 * Chooses the dispatch in PlaySound; a None entry makes that code do nothing, and run() loads
	 * assets only for SFX entries.
	 */
	private static final int SoundType_None			= 0;
	private static final int SoundType_SFX			= 1;
	private static final int SoundType_Music		= 2;
	
	/**
	 * Per-code playback settings. In _PlayMusic, hasIntro wins over loop; for an effect, loop
	 * makes the pool repeat it without end (loop count -1).
	 */
	class SoundInfo { 
		int
		type;
		boolean
		loop;
		boolean
		hasIntro;
		SoundInfo(int type, boolean hasIntro, boolean loop) {
			this.type = type; this.hasIntro = hasIntro; this.loop = loop;
		}
	};
	
	/**
	 * Built lazily by getInstance; the Context passed on the first call is the one kept for the
	 * life of the instance.
	 */
	private static SoundManager 	singleton 			= null;
	private Context 				context				= null;
	private Thread 					thread 				= null;
	private XMenApplication 		app 				= null;
	/**
	 * True while the menu track plays, so repeated playMenuMusic calls leave it running.
	 * StopMusic, and PauseMusic when music is disabled, clear it together with the other two
	 * flags.
	 */
	private boolean					bPlayMenuMusic;
	private boolean					bPlayMarshallingMusic;
	private boolean					bPlayCreditsMusic;
	
	/**
	 * The only music player. Each play path releases the previous one through StopMusic before
	 * assigning a new one.
	 */
	MediaPlayer 					_MP3; 			
	/**
	 * Descriptor of the music asset being prepared; onPrepared closes it once preparation is done.
	 */
	AssetFileDescriptor  			_mp3fd;
	/**
	 * Kept between 0 and 1 by SetMusicVolume and applied to each player built in _PlayMusic and
	 * _introMP3Terminated.
	 */
	float							_musicVolume;
	/**
	 * Code of the current hex-named track, or -1 for none; _introMP3Terminated reads it to build
	 * the loop file name.
	 */
	int								_mp3Code; 
	boolean							_mp3Paused; 
	int								_mp3Part;
		
	/**
	 * Separate player for the select click, so a click does not interrupt the music player.
	 */
	MediaPlayer 					_clicSound; 						
	/**
	 * Shared by the loader thread, which fills it, and by the play, pause, resume and stop calls.
	 */
	SoundPool 						sfxPool 			= null;
	/**
	 * Starts at 0. run() sets it to 1 as its last step, and PlaySound joins that thread first, so
	 * effects play at 1 unless SetSFXVolume changes it.
	 */
	float							_sfxVolume; 
	/**
	 * SoundPool sample id per code. run() sets -1 for each effect whose asset was not loaded;
	 * music and None codes keep 0.
	 */
	int[]							sfxId 				= null;
	/**
	 * SoundPool stream id of the latest play per code, 0 for none: pause, resume and stop take these.
	 */
	int[]							sfxStreamId			= new int[NB_SOUNDS];
		
	AssetManager					assets;
    			
	/**
	 * The index is the sound code, and the hex comment on each entry gives it. For example, entry
	 * D0 (208) is music with intro and loop, so it plays D0_intro.ogg and then D0_loop.ogg; entry
	 * D9 plays D9.ogg once.
	 */
	private SoundInfo[] SoundsTypeList = {new SoundInfo(SoundType_None,false,false)/*00*/
	,new SoundInfo(SoundType_SFX,false,false)/*01*/
	,new SoundInfo(SoundType_SFX,false,false)/*02*/
	,new SoundInfo(SoundType_SFX,false,false)/*03*/
	,new SoundInfo(SoundType_SFX,false,false)/*04*/
	,new SoundInfo(SoundType_SFX,false,false)/*05*/
	,new SoundInfo(SoundType_SFX,false,false)/*06*/
	,new SoundInfo(SoundType_SFX,false,false)/*07*/
	,new SoundInfo(SoundType_SFX,false,false)/*08*/
	,new SoundInfo(SoundType_None,false,false)/*09*/
	,new SoundInfo(SoundType_SFX,false,false)/*0A*/
	,new SoundInfo(SoundType_None,false,false)/*0B*/
	,new SoundInfo(SoundType_SFX,false,false)/*0C*/
	,new SoundInfo(SoundType_SFX,false,false)/*0D*/
	,new SoundInfo(SoundType_SFX,false,false)/*0E*/
	,new SoundInfo(SoundType_SFX,false,false)/*0F*/
	,new SoundInfo(SoundType_SFX,false,false)/*10*/
	,new SoundInfo(SoundType_SFX,false,false)/*11*/
	,new SoundInfo(SoundType_SFX,false,false)/*12*/
	,new SoundInfo(SoundType_SFX,false,false)/*13*/
	,new SoundInfo(SoundType_SFX,false,false)/*14*/
	,new SoundInfo(SoundType_SFX,false,false)/*15*/
	,new SoundInfo(SoundType_SFX,false,false)/*16*/
	,new SoundInfo(SoundType_SFX,false,false)/*17*/
	,new SoundInfo(SoundType_SFX,false,false)/*18*/
	,new SoundInfo(SoundType_SFX,false,false)/*19*/
	,new SoundInfo(SoundType_SFX,false,false)/*1A*/
	,new SoundInfo(SoundType_SFX,false,false)/*1B*/
	,new SoundInfo(SoundType_SFX,false,false)/*1C*/
	,new SoundInfo(SoundType_SFX,false,false)/*1D*/
	,new SoundInfo(SoundType_SFX,false,false)/*1E*/
	,new SoundInfo(SoundType_SFX,false,false)/*1F*/
	,new SoundInfo(SoundType_None,false,false)/*20*/
	,new SoundInfo(SoundType_SFX,false,false)/*21*/
	,new SoundInfo(SoundType_SFX,false,false)/*22*/
	,new SoundInfo(SoundType_SFX,false,false)/*23*/
	,new SoundInfo(SoundType_SFX,false,false)/*24*/
	,new SoundInfo(SoundType_SFX,false,false)/*25*/
	,new SoundInfo(SoundType_None,false,false)/*26*/
	,new SoundInfo(SoundType_SFX,false,false)/*27*/
	,new SoundInfo(SoundType_None,false,false)/*28*/
	,new SoundInfo(SoundType_SFX,false,false)/*29*/
	,new SoundInfo(SoundType_SFX,false,false)/*2A*/
	,new SoundInfo(SoundType_SFX,false,false)/*2B*/
	,new SoundInfo(SoundType_SFX,false,false)/*2C*/
	,new SoundInfo(SoundType_SFX,false,false)/*2D*/
	,new SoundInfo(SoundType_None,false,false)/*2E*/
	,new SoundInfo(SoundType_SFX,false,false)/*2F*/
	,new SoundInfo(SoundType_SFX,false,false)/*30*/
	,new SoundInfo(SoundType_SFX,false,false)/*31*/
	,new SoundInfo(SoundType_SFX,false,false)/*32*/
	,new SoundInfo(SoundType_SFX,false,false)/*33*/
	,new SoundInfo(SoundType_SFX,false,false)/*34*/
	,new SoundInfo(SoundType_None,false,false)/*35*/
	,new SoundInfo(SoundType_SFX,false,false)/*36*/
	,new SoundInfo(SoundType_SFX,false,false)/*37*/
	,new SoundInfo(SoundType_SFX,false,false)/*38*/
	,new SoundInfo(SoundType_SFX,false,false)/*39*/
	,new SoundInfo(SoundType_None,false,false)/*3A*/
	,new SoundInfo(SoundType_SFX,false,false)/*3B*/
	,new SoundInfo(SoundType_SFX,false,false)/*3C*/
	,new SoundInfo(SoundType_None,false,false)/*3D*/
	,new SoundInfo(SoundType_SFX,false,false)/*3E*/
	,new SoundInfo(SoundType_SFX,false,false)/*3F*/
	,new SoundInfo(SoundType_SFX,false,false)/*40*/
	,new SoundInfo(SoundType_SFX,false,false)/*41*/
	,new SoundInfo(SoundType_SFX,false,false)/*42*/
	,new SoundInfo(SoundType_SFX,false,false)/*43*/
	,new SoundInfo(SoundType_SFX,false,false)/*44*/
	,new SoundInfo(SoundType_SFX,false,false)/*45*/
	,new SoundInfo(SoundType_SFX,false,false)/*46*/
	,new SoundInfo(SoundType_SFX,false,false)/*47*/
	,new SoundInfo(SoundType_SFX,false,false)/*48*/
	,new SoundInfo(SoundType_None,false,false)/*49*/
	,new SoundInfo(SoundType_SFX,false,false)/*4A*/
	,new SoundInfo(SoundType_SFX,false,false)/*4B*/
	,new SoundInfo(SoundType_SFX,false,false)/*4C*/
	,new SoundInfo(SoundType_SFX,false,false)/*4D*/
	,new SoundInfo(SoundType_SFX,false,false)/*4E*/
	,new SoundInfo(SoundType_SFX,false,false)/*4F*/
	,new SoundInfo(SoundType_SFX,false,false)/*50*/
	,new SoundInfo(SoundType_SFX,false,false)/*51*/
	,new SoundInfo(SoundType_SFX,false,false)/*52*/
	,new SoundInfo(SoundType_SFX,false,false)/*53*/
	,new SoundInfo(SoundType_SFX,false,false)/*54*/
	,new SoundInfo(SoundType_SFX,false,false)/*55*/
	,new SoundInfo(SoundType_SFX,false,false)/*56*/
	,new SoundInfo(SoundType_SFX,false,false)/*57*/
	,new SoundInfo(SoundType_SFX,false,false)/*58*/
	,new SoundInfo(SoundType_SFX,false,false)/*59*/
	,new SoundInfo(SoundType_SFX,false,false)/*5A*/
	,new SoundInfo(SoundType_SFX,false,false)/*5B*/
	,new SoundInfo(SoundType_SFX,false,false)/*5C*/
	,new SoundInfo(SoundType_SFX,false,false)/*5D*/
	,new SoundInfo(SoundType_SFX,false,false)/*5E*/
	,new SoundInfo(SoundType_SFX,false,false)/*5F*/
	,new SoundInfo(SoundType_SFX,false,false)/*60*/
	,new SoundInfo(SoundType_SFX,false,false)/*61*/
	,new SoundInfo(SoundType_SFX,false,false)/*62*/
	,new SoundInfo(SoundType_None,false,false)/*63*/
	,new SoundInfo(SoundType_SFX,false,false)/*64*/
	,new SoundInfo(SoundType_SFX,false,false)/*65*/
	,new SoundInfo(SoundType_SFX,false,false)/*66*/
	,new SoundInfo(SoundType_SFX,false,false)/*67*/
	,new SoundInfo(SoundType_SFX,false,false)/*68*/
	,new SoundInfo(SoundType_SFX,false,false)/*69*/
	,new SoundInfo(SoundType_SFX,false,false)/*6A*/
	,new SoundInfo(SoundType_SFX,false,false)/*6B*/
	,new SoundInfo(SoundType_SFX,false,false)/*6C*/
	,new SoundInfo(SoundType_SFX,false,false)/*6D*/
	,new SoundInfo(SoundType_SFX,false,false)/*6E*/
	,new SoundInfo(SoundType_SFX,false,false)/*6F*/
	,new SoundInfo(SoundType_SFX,false,false)/*70*/
	,new SoundInfo(SoundType_SFX,false,false)/*71*/
	,new SoundInfo(SoundType_SFX,false,false)/*72*/
	,new SoundInfo(SoundType_SFX,false,false)/*73*/
	,new SoundInfo(SoundType_SFX,false,false)/*74*/
	,new SoundInfo(SoundType_SFX,false,false)/*75*/
	,new SoundInfo(SoundType_SFX,false,false)/*76*/
	,new SoundInfo(SoundType_SFX,false,false)/*77*/
	,new SoundInfo(SoundType_SFX,false,false)/*78*/
	,new SoundInfo(SoundType_SFX,false,false)/*79*/
	,new SoundInfo(SoundType_SFX,false,false)/*7A*/
	,new SoundInfo(SoundType_SFX,false,false)/*7B*/
	,new SoundInfo(SoundType_SFX,false,false)/*7C*/
	,new SoundInfo(SoundType_SFX,false,false)/*7D*/
	,new SoundInfo(SoundType_SFX,false,false)/*7E*/
	,new SoundInfo(SoundType_SFX,false,false)/*7F*/
	,new SoundInfo(SoundType_SFX,false,false)/*80*/
	,new SoundInfo(SoundType_SFX,false,false)/*81*/
	,new SoundInfo(SoundType_SFX,false,false)/*82*/
	,new SoundInfo(SoundType_SFX,false,false)/*83*/
	,new SoundInfo(SoundType_SFX,false,false)/*84*/
	,new SoundInfo(SoundType_SFX,false,false)/*85*/
	,new SoundInfo(SoundType_SFX,false,false)/*86*/
	,new SoundInfo(SoundType_None,false,false)/*87*/
	,new SoundInfo(SoundType_None,false,false)/*88*/
	,new SoundInfo(SoundType_None,false,false)/*89*/
	,new SoundInfo(SoundType_None,false,false)/*8A*/
	,new SoundInfo(SoundType_None,false,false)/*8B*/
	,new SoundInfo(SoundType_None,false,false)/*8C*/
	,new SoundInfo(SoundType_None,false,false)/*8D*/
	,new SoundInfo(SoundType_SFX,false,false)/*8E*/
	,new SoundInfo(SoundType_SFX,false,false)/*8F*/
	,new SoundInfo(SoundType_SFX,false,false)/*90*/
	,new SoundInfo(SoundType_SFX,false,false)/*91*/
	,new SoundInfo(SoundType_SFX,false,false)/*92*/
	,new SoundInfo(SoundType_SFX,false,false)/*93*/
	,new SoundInfo(SoundType_SFX,false,false)/*94*/
	,new SoundInfo(SoundType_SFX,false,false)/*95*/
	,new SoundInfo(SoundType_SFX,false,false)/*96*/  
	,new SoundInfo(SoundType_SFX,false,false)/*97*/  
	,new SoundInfo(SoundType_SFX,false,false)/*98*/  
	,new SoundInfo(SoundType_SFX,false,false)/*99*/  
	,new SoundInfo(SoundType_SFX,false,false)/*9A*/  
	,new SoundInfo(SoundType_SFX,false,false)/*9B*/  
	,new SoundInfo(SoundType_SFX,false,false)/*9C*/  
	,new SoundInfo(SoundType_SFX,false,false)/*9D*/  
	,new SoundInfo(SoundType_SFX,false,false)/*9E*/  
	,new SoundInfo(SoundType_SFX,false,false)/*9F*/  
	,new SoundInfo(SoundType_SFX,false,false)/*A0*/ 			
	,new SoundInfo(SoundType_SFX,false,false)/*A1*/
	,new SoundInfo(SoundType_SFX,false,false)/*A2*/
	,new SoundInfo(SoundType_SFX,false,false)/*A3*/
	,new SoundInfo(SoundType_SFX,false,false)/*A4*/
	,new SoundInfo(SoundType_SFX,false,false)/*A5*/
	,new SoundInfo(SoundType_SFX,false,false)/*A6*/
	,new SoundInfo(SoundType_SFX,false,false)/*A7*/
	,new SoundInfo(SoundType_SFX,false,false)/*A8*/
	,new SoundInfo(SoundType_SFX,false,false)/*A9*/
	,new SoundInfo(SoundType_SFX,false,false)/*AA*/
	,new SoundInfo(SoundType_SFX,false,false)/*AB*/
	,new SoundInfo(SoundType_SFX,false,false)/*AC*/
	,new SoundInfo(SoundType_SFX,false,false)/*AD*/
	,new SoundInfo(SoundType_SFX,false,false)/*AE*/
	,new SoundInfo(SoundType_SFX,false,false)/*AF*/
	,new SoundInfo(SoundType_SFX,false,false)/*B0*/
	,new SoundInfo(SoundType_SFX,false,false)/*B1*/
	,new SoundInfo(SoundType_SFX,false,false)/*B2*/
	,new SoundInfo(SoundType_SFX,false,false)/*B3*/
	,new SoundInfo(SoundType_SFX,false,false)/*B4*/
	,new SoundInfo(SoundType_SFX,false,false)/*B5*/
	,new SoundInfo(SoundType_SFX,false,false)/*B6*/
	,new SoundInfo(SoundType_SFX,false,false)/*B7*/
	,new SoundInfo(SoundType_SFX,false,false)/*B8*/
	,new SoundInfo(SoundType_SFX,false,false)/*B9*/
	,new SoundInfo(SoundType_SFX,false,false)/*BA*/
	,new SoundInfo(SoundType_SFX,false,false)/*BB*/
	,new SoundInfo(SoundType_SFX,false,false)/*BC*/
	,new SoundInfo(SoundType_SFX,false,false)/*BD*/
	,new SoundInfo(SoundType_SFX,false,false)/*BE*/
	,new SoundInfo(SoundType_SFX,false,false)/*BF*/
	,new SoundInfo(SoundType_SFX,false,false)/*C0*/
	,new SoundInfo(SoundType_SFX,false,false)/*C1*/
	,new SoundInfo(SoundType_SFX,false,false)/*C2*/
	,new SoundInfo(SoundType_SFX,false,false)/*C3*/
	,new SoundInfo(SoundType_SFX,false,false)/*C4*/
	,new SoundInfo(SoundType_SFX,false,false)/*C5*/
	,new SoundInfo(SoundType_SFX,false,false)/*C6*/
	,new SoundInfo(SoundType_SFX,false,false)/*C7*/
	,new SoundInfo(SoundType_SFX,false,false)/*C8*/
	,new SoundInfo(SoundType_SFX,false,false)/*C9*/
	,new SoundInfo(SoundType_SFX,false,false)/*CA*/
	,new SoundInfo(SoundType_SFX,false,false)/*CB*/
	,new SoundInfo(SoundType_SFX,false,false)/*CC*/
	,new SoundInfo(SoundType_SFX,false,false)/*CD*/
	,new SoundInfo(SoundType_SFX,false,false)/*CE*/
	,new SoundInfo(SoundType_None,false,false)/*CF*/
	//musics
	,new SoundInfo(SoundType_Music,true,true)/*D0*/
	,new SoundInfo(SoundType_Music,true,true)/*D1*/
	,new SoundInfo(SoundType_Music,true,true)/*D2*/
	,new SoundInfo(SoundType_Music,true,true)/*D3*/
	,new SoundInfo(SoundType_Music,false,true)/*D4*/
	,new SoundInfo(SoundType_Music,true,true)/*D5*/
	,new SoundInfo(SoundType_Music,true,true)/*D6*/
	,new SoundInfo(SoundType_Music,false,true)/*D7*/
	,new SoundInfo(SoundType_Music,true,true)/*D8*/
	,new SoundInfo(SoundType_Music,false,false)/*D9*/
	,new SoundInfo(SoundType_Music,false,false)/*DA*/
	,new SoundInfo(SoundType_None,false,false)/*DB*/
	,new SoundInfo(SoundType_Music,false,true)/*DC*/
	,new SoundInfo(SoundType_Music,false,false)/*DD*/
	,new SoundInfo(SoundType_Music,false,true)/*DE*/
	,new SoundInfo(SoundType_Music,false,true)/*DF*/
	,new SoundInfo(SoundType_Music,false,true)/*E0*/
	,new SoundInfo(SoundType_Music,false,false)/*E1*/
	,new SoundInfo(SoundType_Music,false,true)/*E2*/
	,new SoundInfo(SoundType_None,false,false)/*E3*/
	,new SoundInfo(SoundType_Music,false,false)/*E4*/
	,new SoundInfo(SoundType_Music,false,true)/*E5*/
	,new SoundInfo(SoundType_None,false,false)/*E6*/
	,new SoundInfo(SoundType_Music,false,false)/*E7*/
	,new SoundInfo(SoundType_Music,false,false)/*E8*/
	,new SoundInfo(SoundType_None,false,false)/*E9*/
	,new SoundInfo(SoundType_None,false,false)/*EA*/
	,new SoundInfo(SoundType_None,false,false)/*EB*/
	,new SoundInfo(SoundType_None,false,false)/*EC*/
	,new SoundInfo(SoundType_None,false,false)/*ED*/
	,new SoundInfo(SoundType_None,false,false)/*EE*/
	,new SoundInfo(SoundType_None,false,false)/*EF*/
	,new SoundInfo(SoundType_None,false,false)/*F0*/
	,new SoundInfo(SoundType_None,false,false)/*F1*/
	,new SoundInfo(SoundType_None,false,false)/*F2*/
	,new SoundInfo(SoundType_None,false,false)/*F3*/
	,new SoundInfo(SoundType_None,false,false)/*F4*/
	,new SoundInfo(SoundType_None,false,false)/*F5*/
	,new SoundInfo(SoundType_None,false,false)/*F6*/
	,new SoundInfo(SoundType_None,false,false)/*F7*/
	,new SoundInfo(SoundType_None,false,false)/*F8*/
	,new SoundInfo(SoundType_None,false,false)/*F9*/
	,new SoundInfo(SoundType_None,false,false)/*FA*/
	,new SoundInfo(SoundType_None,false,false)/*FB*/
	,new SoundInfo(SoundType_None,false,false)/*FC*/
	,new SoundInfo(SoundType_None,false,false)/*FD*/
	,new SoundInfo(SoundType_None,false,false)/*FE*/
	,new SoundInfo(SoundType_SFX,false,false)/*FF*/
	,new SoundInfo(SoundType_None,false,false)/*100*/
	};
	
	/**
	 * Resolves the application object from an Activity or from the application itself. The pool
	 * and sfxId must exist before the thread starts, because run() writes into both at once.
	 */
	private SoundManager(Context c) {
		context = c;
		assets = context.getAssets();
	 	if (context instanceof Activity) {
	 		Activity activity = (Activity) c;
            app = (XMenApplication)activity.getApplication();
        } else if (context instanceof XMenApplication) {
            app = (XMenApplication)c;
        } else {
           // Any other kind of Context ends the process here, before any audio object is made.
           System.exit(0);
        }
	 	// Up to 16 effect streams play at once on the music stream; the last argument is the
	 	// sample-rate converter quality.
	 	sfxPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
    	sfxId = new int[NB_SOUNDS];
    	_MP3 = null;
    	_musicVolume = 1;
    	_mp3Code = -1;
    	_mp3Paused = true;
    	_mp3Part = MP3Part_None;
    	
    	bPlayMenuMusic = false;
    	bPlayMarshallingMusic = false;
    	bPlayCreditsMusic = false;
    	
		// The loader runs alongside the caller; PlaySound is the only method shown that waits for
		// it.
		thread = new Thread(this);
    	thread.start();
    }
	
	/**
	 * The first call creates the instance and later calls return it, ignoring their argument.
	 */
	public static SoundManager getInstance(Context context) {
		if(singleton == null)
			singleton = new SoundManager(context);
		return singleton;
	}
	
	/**
	 * Plays D0_loop.ogg looping at a fixed half volume, prepared synchronously. A call while the
	 * menu track already plays does nothing. _mp3Code stays -1, so this track is not tied to any
	 * sound code.
	 */
	public final void playMenuMusic(){
		if (app == null || !app.isMusicEnabled()) {
    	    return;
    	}
    	// Stops whatever track plays now, including the marshalling or credits music, before
    	// building the menu player below.
    	if (bPlayMenuMusic == false)
    		StopMusic();
    	if (bPlayMenuMusic == false){
    		_MP3 = new MediaPlayer();    		
    		_MP3.reset();
	        try {
	        	_mp3fd = assets.openFd("D0_loop.ogg");
	        	_MP3.setDataSource(_mp3fd.getFileDescriptor(), _mp3fd.getStartOffset(), _mp3fd.getLength());
	        	_MP3.setOnPreparedListener(this);
	        	_MP3.setLooping(true);
	        	_MP3.setVolume(0.5f, 0.5f);
	        	_MP3.prepare();
	        } catch (Exception e) {e.printStackTrace();}
	       	_MP3.start();
	       	bPlayMenuMusic = true;
    	}
	}
	
	/**
	 * MediaPlayer.create returns an already prepared player for the raw resource, so start() can
	 * follow directly. _musicVolume is not applied here.
	 */
	public final void playMarshallingMusic(){
		if (app == null || !app.isMusicEnabled()) {
    	    return;
    	}
    	if (bPlayMarshallingMusic == false)
    		StopMusic();
    	if (bPlayMarshallingMusic == false){
    		_MP3 = MediaPlayer.create(context, R.raw.marshalling);
	        _MP3.setLooping(true);
	       	_MP3.start();
	       	bPlayMarshallingMusic = true;
    	}
	}
	
	/**
	 * Same pattern as the marshalling music, but using the credits resource and its own flag.
	 */
	public final void playCreditsMusic(){
		if (app == null || !app.isMusicEnabled()) {
    	    return;
    	}
    	if (bPlayCreditsMusic == false)
    		StopMusic();
    	if (bPlayCreditsMusic == false){
    		_MP3 = MediaPlayer.create(context, R.raw.credits);
	        _MP3.setLooping(true);
	       	_MP3.start();
	       	bPlayCreditsMusic = true;
    	}
	}
	
	/**
	 * Builds a new player on every call and releases the previous one. A failed create surfaces
	 * as an exception, which is logged, not thrown.
	 */
	public final void playClicMusic(){
		if (app == null || !app.isSfxEnabled()) {
    	    return;
    	}
		try {
		// Releasing the old player first means only one click player is held at a time.
		if (_clicSound != null)
			_clicSound.release();
		_clicSound = MediaPlayer.create(context, R.raw.snd_select);
		_clicSound.setLooping(false);
        _clicSound.start();
		} 
		catch (Exception ex) {
			String msg = ex.getMessage();
			Log.d("SOUND WARNING","snd not loaded"+msg); 
		}		

	}
			
	/**
	 * Clamps to 0..1, so 1.5 becomes 1 and -0.2 becomes 0. It only affects effects played later,
	 * because _PlaySFX reads the value at play time.
	 */
	public final void SetSFXVolume(float f)
	{
		if (f < 0 || f > 1) f = (f< 0 ? 0 : 1);
		_sfxVolume = f;
	}
	
	/**
	 * Clamps like SetSFXVolume and also applies the value right away to the current player, if
	 * there is one.
	 */
	public final void SetMusicVolume(float f)
	{
		if (f < 0 || f > 1) f = (f< 0 ? 0 : 1);
		_musicVolume = f;
		if (_MP3 != null) 
			_MP3.setVolume(_musicVolume, _musicVolume);
	}
   
    /**
     * Routes a code by its table type and the matching user setting. For example, 0x01 goes to
     * _PlaySFX and 0xD0 to _PlayMusic, while 0x09 or 257 do nothing.
     */
    public final void PlaySound(int snd_idx)
    {    	 	
    	if (app == null) return;
    	// The first call blocks until all effects are loaded; clearing thread afterwards means
    	// later calls skip the join.
    	if (thread != null) {
    		try {
    	     	thread.join();
    	    } catch(Exception e) {e.printStackTrace();}
			thread = null;
		}
    	// The range is checked only after the join, so even an out-of-range first call waits for
    	// the loader.
    	if (snd_idx < 0 || snd_idx >= NB_SOUNDS) return; 
    	if (SoundsTypeList[snd_idx].type == SoundType_SFX) {
    		if (app.isSfxEnabled() == true)		
    			_PlaySFX(snd_idx);
    	} else if (SoundsTypeList[snd_idx].type == SoundType_Music){
    		if (app.isMusicEnabled() == true)  
    			_PlayMusic(snd_idx);
    	}
    }   
    
    /**
     * Releases the player and resets _mp3Code and the three music flags, so the next play call of
     * any kind builds a fresh player. _mp3Part is left as it was.
     */
    public final void StopMusic()
    {
    	if (app == null) return;
    	if (_MP3!=null) 
    	{
    		_MP3.stop();
    		_MP3.release();
    		_MP3 = null;
    	}
    	_mp3Code = -1;
    	bPlayMenuMusic = false;
    	bPlayMarshallingMusic = false;
    	bPlayCreditsMusic = false;
    	
    }
    
    /**
     * If music has been disabled, the player is dropped entirely instead of paused, so ResumeMusic
     * has nothing to restart. Either way, every recorded effect stream is then paused.
     */
    public final void PauseMusic()
    {
    	if (app == null) return;
    	if (_MP3!=null) {
    		if (app.isMusicEnabled() == false) {
    			_MP3.stop();
    			_MP3.release();
    			_MP3 = null;
    			_mp3Code = -1;
    			bPlayMenuMusic = false;
            	bPlayMarshallingMusic = false;
            	bPlayCreditsMusic = false;
    		}
    		else {
    			_MP3.pause();
    			_mp3Paused = true;
    		}	
    	}
       	// id > 0 skips codes that were never played.
       	for (int i=0;i<NB_SOUNDS;i++)
    	{
    		int id = sfxStreamId[i];
    		if (id > 0)
    			sfxPool.pause(id);
    	}
    }
    
    /**
     * Does nothing while music is disabled. Any failure of prepare() is logged and start() still
     * runs; afterwards every recorded effect stream is resumed.
     */
    public final void ResumeMusic()
    {
    	if (app == null) return;
    	if (app.isMusicEnabled() == false) return;
    	
    	if (_MP3!=null) {
    		try {
    			_MP3.prepare();
    		} 
    		catch (Exception e){e.printStackTrace();}
    		
    		_MP3.start();
    		_mp3Paused = false;
    	}
    	for (int i=0;i<NB_SOUNDS;i++)
    	{
    		int id = sfxStreamId[i];
    		if (id > 0)
    			sfxPool.resume(id);
    	}
    }
    
    /**
     * Stops music before effects. It does not release the pool or clear the singleton.
     */
    public void destroy() {   	
    	StopMusic();
    	StopAllSFX();
    }
    
    /**
     * A sample id of -1 means the asset was not loaded, so nothing plays; for example, 0xB5 always
     * stays -1. The returned stream id is kept so that pause, resume and stop can reach this play
     * later.
     */
    private final void _PlaySFX(int snd_idx)
    {
    	if (SoundsTypeList[snd_idx] == null) return;
    	
        final int id = sfxId[snd_idx];
        if (id != -1)
        	sfxStreamId[snd_idx] = sfxPool.play(id, _sfxVolume, _sfxVolume, 1, !SoundsTypeList[snd_idx].loop ? 0 : -1, 1);   //(id, leftVol, rightVol, priority, doLoop?-1:0, rate)   
    }
    
    /**
     * Effects are stopped only while effect sound is enabled; each stop targets the latest stream
     * recorded for that code.
     */
    public final void StopAllSFX()
    {
    	for (int i = 0;i < NB_SOUNDS;i++)
    	{
    		if (SoundsTypeList[i].type == SoundType_SFX && app.isSfxEnabled()){
    			_StopSFX(i);
    		}
    	}
    }
    
    /**
     * Stops only the most recent stream of the code; earlier overlapping plays of the same code
     * are not tracked.
     */
    private final void _StopSFX(int snd_idx)
    {
    	if (SoundsTypeList[snd_idx] == null) return;
    	
        final int id = sfxStreamId[snd_idx];
        if (id != -1)
        	sfxPool.stop(id); 
    }
 
    /**
     * Builds the asset name from the hex code and the track flags. For example, 0xD0 gives
     * D0_intro.ogg plus a completion listener, 0xD4 gives D4_loop.ogg looping, and 0xD9 gives
     * D9.ogg played once.
     */
    private final void _PlayMusic(int snd_idx)
    {
    	String fileName;
    	SoundInfo sndInfos = SoundsTypeList[snd_idx];
    	
    	// StopMusic resets _mp3Code, so the code is set again below, after the player is released.
    	StopMusic();
    	if (sndInfos.hasIntro) {
    		// Codes below 0x10 get a leading zero, for example 5 becomes "05", matching the
    		// two-digit names run() loads.
    		String hexString = Integer.toHexString(snd_idx).toUpperCase();
    		if (hexString.length() == 1) {
    			hexString = "0" + hexString;
    		}
    		fileName = hexString + "_intro";
    		_mp3Part = MP3Part_Intro;
    	} else if (sndInfos.loop) {
    		String hexString = Integer.toHexString(snd_idx).toUpperCase();
    		if (hexString.length() == 1) {
    			hexString = "0" + hexString;
    		}
    		fileName = hexString + "_loop";
    		_mp3Part = MP3Part_Loop;
    	} else {
    		String hexString = Integer.toHexString(snd_idx).toUpperCase();
    		if (hexString.length() == 1) {
    			hexString = "0" + hexString;
    		}
    		fileName = hexString;
    		_mp3Part = MP3Part_NormalPlay;
    	}
    	_MP3 = new MediaPlayer();    		
    	_MP3.reset();
    	_MP3.setVolume(_musicVolume, _musicVolume);
	    try {
	    	// Set before opening the asset, so the code is recorded even if the open fails.
	    	_mp3Code = snd_idx;
	    	_mp3fd = assets.openFd(fileName+".ogg");
	    	_MP3.setDataSource(_mp3fd.getFileDescriptor(), _mp3fd.getStartOffset(), _mp3fd.getLength());
	    	_MP3.setOnPreparedListener(this);
	    	_MP3.setLooping(_mp3Part == MP3Part_Loop);
	    	
	    	if (_mp3Part == MP3Part_Intro)
	    		_MP3.setOnCompletionListener(this);
	    	
	    	// Returns at once; onPrepared later closes _mp3fd and starts playback on the main
	    	// looper's callback.
	    	_MP3.prepareAsync();
	    } catch (Exception e) {e.printStackTrace();}    
    }
    
    /**
     * Runs when an intro finishes. StopMusic clears _mp3Code, so it is saved and restored to find
     * the loop file; for example, 0xD0 continues with D0_loop.ogg. The new player has no
     * completion listener, so this runs once per intro.
     */
    private final void _introMP3Terminated()
    {
    	int saveIndex = _mp3Code;
    	StopMusic();
    	_mp3Code = saveIndex;
    	
    	//--> go to loop
    	String hexString = Integer.toHexString(_mp3Code).toUpperCase();
		if (hexString.length() == 1) {
			hexString = "0" + hexString;
		}
    	hexString = hexString + "_loop";
    	
    	_MP3 = new MediaPlayer();    		
    	_MP3.reset();
    	_MP3.setVolume(_musicVolume, _musicVolume);
	    try {
	    	// Kept in _mp3fd, which onPrepared closes.
	    	_mp3fd = assets.openFd(hexString + ".ogg");
		    _MP3.setDataSource(_mp3fd.getFileDescriptor(), _mp3fd.getStartOffset(), _mp3fd.getLength());
		   	_mp3Part = MP3Part_Loop;
		    _MP3.setLooping(true);
		    _MP3.setOnPreparedListener(this);
		    _MP3.prepareAsync();
	    } catch (Exception e) {e.printStackTrace();}    
    }
    
    /**
     * Shared by every player that registers this listener. It closes the descriptor of the asset
     * just prepared, then starts _MP3.
     */
    @Override
	public void onPrepared(MediaPlayer m) {
    	try {
    		_mp3fd.close(); 
	    } 
    	catch (Exception ex) {ex.printStackTrace();}
    	_MP3.start();
        _mp3Paused = false;
    }

    /**
     * Only intro players register this listener, so a completion always means the loop part should
     * start.
     */
    @Override
	public void onCompletion(MediaPlayer m) {
    	//only for intro mp3
    	_introMP3Terminated();
    }   
    
    /**
     * Loader thread. For each SFX code it loads "XX.ogg" into the pool and stores the sample id;
     * the click follows at slot 256. An exception stops all remaining loads and is logged, and the
     * volume is still set at the end.
     */
    public void run() {
    	try {	
	    	for (int i = 0;i < NB_SOUNDS;i++) {
	    		if (SoundsTypeList[i].type == SoundType_SFX) {
	    			// Marked as not loaded before the open, so a code skipped or failed here stays
	    			// -1 in _PlaySFX.
	    			sfxId[i] = -1;
	    			if (i == 0xB5) {		//no asset is loaded for this sound
	    				continue;
	    			}
	    			String hexString = Integer.toHexString(i).toUpperCase();
		    		if (hexString.length() == 1) {
		    			hexString = "0" + hexString;
		    		}
	            	String fileName = hexString + ".ogg";
	            	AssetFileDescriptor fd = assets.openFd(fileName);
	            	if (fd != null) {
	    				sfxId[i] = sfxPool.load(fd.getFileDescriptor(),
	    						fd.getStartOffset(),
	    						fd.getLength(),
	    						1);
	            		// The pool has already read the descriptor by now, so it is closed right
	            		// away rather than kept like _mp3fd.
	            		fd.close();
	            		Thread.yield();
	            	}
	            }
	    	}
	    	
	    	AssetFileDescriptor fd = assets.openFd("snd_select.ogg");
        	if (fd != null) {
				sfxId[SOUND_IDX_CLIC] = sfxPool.load(fd.getFileDescriptor(),
						fd.getStartOffset(),
						fd.getLength(),
						1);
        		fd.close();
				Thread.yield();
        	}
	    	
	    } catch (Exception e){e.printStackTrace();}  
    	
    	// Set last, so effects start at full volume once loading ends, whether or not every load
    	// succeeded.
    	SetSFXVolume(1);	
    }

}
