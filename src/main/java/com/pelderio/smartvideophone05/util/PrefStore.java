/*
 * Wraps one SharedPreferences file with typed getters and setters. Each setter writes one key and
 * commits at once through the single editor made in the constructor.
 */
package com.pelderio.smartvideophone05.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore{
	protected SharedPreferences prefs;
    protected SharedPreferences.Editor editor;
	/**
	 * getInstance creates this lazily on the default file, and later calls return it whatever
	 * context they pass.
	 */
	private static PrefStore instance = null;
	
	public PrefStore(Context context){
		// The one-argument constructor always uses "VideoPara"; the other takes the file name.
		prefs = context.getSharedPreferences("VideoPara", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public PrefStore(Context context,String name){
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

    public static synchronized PrefStore getInstance(Context context){  
        if(instance == null){  
        	instance = new PrefStore(context);  
        }  
        
        return instance;  
    }  
	
	public void setInt(String key,int value){
		// commit writes synchronously; its success result is ignored.
		editor.putInt(key, value).commit();
	}
	
	public void setLong(String key,long value){
		editor.putLong(key, value).commit();
	}
	
	public	void setString(String key,String value){
		editor.putString(key, value).commit();
	}
	
	public	void setBoolean(String key,boolean value){
		editor.putBoolean(key, value).commit();
	}
	
	public	int getInt(String key,int defaultV){
		// Each getter returns its default when the key is absent.
		return prefs.getInt(key,defaultV);
	}
    
	public	long getLong(String key,long defaultV){
		return prefs.getLong(key,defaultV);
	}
	
	public	String getString(String key,String defaultV){
		return prefs.getString(key,defaultV);
	}
	
	public	boolean getBoolean(String key,boolean defaultV){
		return prefs.getBoolean(key,defaultV);
	}
}
