/*
 * Tracks loading progress for a keyed set of parameters queued through the state machine's
 * activity. lastCount holds the offset plus the parameters counted as done, and getMax gives the
 * offset plus the set size, so the two form a progress fraction. Each refresh re-queues parameters
 * that are not done. lastUpdateTime moves only when the count rises, so getTime reports
 * milliseconds since progress last advanced.
 */
package org.syvolia.heiphossil;

import android.util.Log;

import java.util.HashMap;

public class loadNetworkCounter {
	public HashMap<String, Parameter> parameters;
	public SetupStateMachine stateMachine;
	public int lastCount = 0, offset = 0;
	public long lastUpdateTime;
	
	public loadNetworkCounter(SetupStateMachine SM)
	{
		lastUpdateTime = System.currentTimeMillis();
		parameters = new HashMap<String, Parameter>();
		stateMachine = SM;
	}
	
	/**
	 * A repeated key replaces the earlier entry, and each add counts as progress for getTime.
	 */
	public Parameter addParameter(String key)
	{
		Parameter p = stateMachine.activity.getParameterById(key);
		parameters.put(key, p);
		Log.i("Heiphoss","loadNetworkCounter.addParameter: " + key);
		stateMachine.activity.addParameterToRequestQueue(p);
		updateTime();
		return p;
	}
	
	public void clear()
	{
		parameters.clear();
		lastCount = 0;
		offset = 0;
	}

	public void refreshChange()
	{
		int i = offset;
		Log.i("Heiphoss","refreshChange: add parameters...");
		// Here a parameter counts as done unless the user changed it; changed ones are requested
		// again.
		for(Parameter p : parameters.values())
			if(!p.isUserChanged)
				i++;
			else
				stateMachine.activity.addParameterToRequestQueue(p);
		if(i>lastCount) updateTime();
		lastCount = i;
	}
	
	public void refreshUpdate()
	{
		int i = offset;
		Log.i("Heiphoss","refreshUpdate: add parameters...");
		for(Parameter p : parameters.values())
			if(p.isUpdated)
				i++;
			else
				stateMachine.activity.addParameterToRequestQueue(p);
		if(i>lastCount) updateTime();
		lastCount = i;
	}
	
	/**
	 * Sets both counters so the next refresh compares against the offset alone.
	 */
	public void setOffset(int off)
	{
		offset = off;
		lastCount = off;
		
		lastUpdateTime = System.currentTimeMillis();
	}
	
	public Parameter get(String key)
	{
	    return parameters.get(key);
	}
	
	public int getMax()
	{
		return parameters.size() + offset;
	}
	
	public int getTime()
	{
		return (int) (System.currentTimeMillis() - lastUpdateTime);
	}
	
	public void updateTime()
	{
		lastUpdateTime = System.currentTimeMillis();
	}
}
