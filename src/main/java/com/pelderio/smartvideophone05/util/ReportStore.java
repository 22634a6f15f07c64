/*
 * Keeps the fields of one report in the preference file "REPORT_PARAS", one key per field, through
 * PrefStore's typed accessors. Every setter commits at once, so values last across restarts until
 * clearAll removes them together.
 */
package com.pelderio.smartvideophone05.util;

import android.content.Context;

public class ReportStore extends PrefStore {
    private static ReportStore instance = null;

	public ReportStore(Context context){
		// Keys go to "REPORT_PARAS" instead of the default file used by PrefStore's one-argument
		// constructor.
		super(context ,"REPORT_PARAS");	
	}

    public void setStoreStartTime(long store_start_time){
    	setLong("REPORT_STORE_START_TIME",store_start_time);
    }
    
    public long getStoreStartTime(){
    	// Returns 0 when no start time has been stored.
    	return getLong("REPORT_STORE_START_TIME", 0);
    }

	public void setAccidentType(int accidentType){
	    	setInt("REPORT_ACCIDENT_TYPE",accidentType);
    }    
	public int getAccidentType(){
     	// Defaults to 0 when unset.
     	return getInt("REPORT_ACCIDENT_TYPE",0);
    }
	public void setHasHurt(boolean hasHurt){
	    setBoolean("REPORT_HAS_HURT", hasHurt);
    }    
	public boolean hasHurt(){
		// Defaults to false, while canMove defaults to true.
		return	getBoolean("REPORT_HAS_HURT",false);
    }
	public void setCanMove(boolean canMove){
		setBoolean("REPORT_CAN_MOVE", canMove);
	}    
	public boolean canMove(){
		return getBoolean("REPORT_CAN_MOVE",true);
	}
	public void setTime(String time){
    	setString("REPORT_TIME",time);
    }
	public String getTime(){
     	// Like every string field here except the reason index, this defaults to empty when unset.
     	return getString("REPORT_TIME","");
    }
	public void setReason(String reason){
    	setString("REPORT_REASON",reason);
    }
	public String getReason(){
		return	getString("REPORT_REASON","");
    }
	public void setReasonIndex(String reasonIndex){
    	setString("REPORT_REASON_INDEX",reasonIndex);
    }
	public String getReasonIndex(){
		// Unlike the other string fields, this one defaults to "1".
		return	getString("REPORT_REASON_INDEX","1");
    }
	public void setPos(String pos){
    	setString("REPORT_POS",pos);
    }
	public String getPos(){
     	return getString("REPORT_POS","");
    }
	public void setCarNum(String carNum){
    	setString("REPORT_CARNUM",carNum);
    }
	public String getCarNum(){
     	return getString("REPORT_CARNUM","");
    }
	public void setCarId(String carId){
    	setString("REPORT_CARID",carId);
    }
	public String getCarId(){
     	return getString("REPORT_CARID","");
    }
	public void setCarFdj(String carFdj){
    	setString("REPORT_CAR_FDJ",carFdj);
    }
	public String getCarFdj(){
     	return getString("REPORT_CAR_FDJ","");
    }
	public void setName(String name){
    	setString("REPORT_NAME",name);
    }
	public String getName(){
     	return getString("REPORT_NAME","");
    }
	public void setPhone(String phone){
    	setString("REPORT_PHONE",phone);
    }
	public String getPhone(){
     	return getString("REPORT_PHONE","");
    }
    
	public void setOtherName(String otherName){
    	setString("REPORT_OTHER_NAME",otherName);
    }
	public String getOtherName(){
     	return getString("REPORT_OTHER_NAME","");
    }
	public void setOtherPhone(String otherPhone){
    	setString("REPORT_OTHER_PHONE",otherPhone);
    }
	public String getOtherPhone(){
     	return getString("REPORT_OTHER_PHONE","");
    }
	public void setOtherCarNum(String otherCarNum){
    	setString("REPORT_OTHER_CARNUM",otherCarNum);
    }
	public String getOtherCarNum(){
     	return getString("REPORT_OTHER_CARNUM","");
    }
	public void clearAll(){
	    // Removes every key in this file, not only the ones named here, and commits; other
	    // preference files are untouched.
	    editor.clear().commit();
    }
}
