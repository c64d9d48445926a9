package com.torroza.android;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs go to logcat when enabled and the tag allows INFO, and to a file when file writing is on.
 */
public class TorrozaLogger {
	private static boolean enable=false;
	private static boolean writeEnable=false;
	private static Logger _logger;
	/**
	 * Init Logger
	 * @param aAppContext validate app Context.
	 * @param aEnable do you need log? 
	 * @param aWriteToFileEnable you need write log to file?
	 */
	static public void  init(Context aAppContext,boolean aEnable,boolean aWriteToFileEnable){	
		String dir=null;
		try{
		dir=aAppContext.getFilesDir().getAbsolutePath();
		}catch(Exception e){
			// Without a files directory, file logging is turned off and only logcat is used.
			aWriteToFileEnable=false;
		}
		enable=aEnable;
		writeEnable=aWriteToFileEnable;
		if(enable){
			try {
				if(_logger==null){
					_logger=Logger.getLogger("adMax");
				}
				if(aWriteToFileEnable){
					FileHandler fh;
					// Rotates over 2 files of at most 1000 bytes each. Every call with writing on
					// adds another handler.
					fh = new FileHandler(dir+"/torroza.log",1000,2);
					_logger.addHandler(fh);
				}
			} catch (IOException e) {
				Log.e(TorrozaLogger.class.getName(),"Could not create log file");
			}
		}
	}
	/**
	 * Log AdMax info to Android log file.
	 * @param message
	 */
	static public void log(String message){
        try {
			if(enable && Log.isLoggable("Torroza SDK", Log.INFO)){
				Log.i("Torroza SDK", message);
			}
	        if(_logger!=null  && writeEnable){
	        	LogRecord record=new LogRecord(Level.INFO,message);
	        	_logger.log(record);
	        }
        } catch(Exception e) {
			Log.e("Torroza SDK", e.getMessage());
		}
	}
}
