/*
 * Holds the current device table, either given directly or deserialized by Gson from a UTF-8 JSON
 * stream.
 */
package com.selvomex.meterdriver.deviceidentification;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import app.util.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DeviceTableFactory implements IDeviceTableFactory {
	
	private IDeviceTable deviceTable;

	private static final String TAG = "DeviceTableFactory";
	
	/**
	 * Field initializers run before any constructor body, so the stream constructor can already
	 * fall back to this table. Its Devices list is null, so every lookup on it returns null.
	 */
	private final IDeviceTable defaultDeviceTable = new DeviceTable();
	
	protected IDeviceTable getDefaultDeviceTable(){
		
		return defaultDeviceTable;
	}
	
	public DeviceTableFactory(IDeviceTable table) {		
		this.deviceTable = table;
	}
	
	public DeviceTableFactory(InputStream stream) {
		setDeviceTable(stream);
	}

	@Override
	public IDeviceTable getDeviceTable() {
		return deviceTable;
	}
	
	@Override
	public void setDeviceTable(InputStream stream) {
		Gson gson = new Gson();
	    JsonReader reader = null;
	    
	    try{
	    	reader = new JsonReader(new InputStreamReader(stream, "UTF-8"));
	    	deviceTable = gson.fromJson(reader, DeviceTable.class);
	    	if(deviceTable==null){
	    		deviceTable=getDefaultDeviceTable();
	    	}
	    	 AppLog.logInfo(TAG, "Device Table has been successfully set");
	    }
	    catch(Exception e)
	    {
	    	AppLog.logWarn(TAG, "Unable to use inputStream to create DeviceTable, using default table instead. "+ e.getMessage());
	    	deviceTable=getDefaultDeviceTable();
	    }
	    finally {
	        try {
	        	if(reader!=null){
	        		reader.close();
	        	}
	        } catch (IOException ignore) {
	        }
	    }
	}	
}
