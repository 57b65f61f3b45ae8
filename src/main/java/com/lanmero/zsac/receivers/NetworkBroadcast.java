/*
 * Reacts to a received broadcast by reading the Wi-Fi and mobile network states from
 * ConnectivityManager and printing them to standard output. When both states are known and neither
 * is connected, it shows a "network not connected" toast, but only if the top activity of one of
 * the first two running tasks belongs to package com.lanmero.zsac. The other outcomes (mobile
 * connected, or Wi-Fi connected) do nothing.
 */
package com.lanmero.zsac.receivers;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

import com.lanmero.zsac.AppLoader;
import com.lanmero.zsac.R;
import com.lanmero.zsac.utils.ToastUtils;

import java.util.List;

public class NetworkBroadcast extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, Intent intent)
	{

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
          
        //检查网络连接(需要添加访问网络状态权限)  
        State wifiState = null;  
        State mobileState = null;
        // getNetworkInfo can return null on a device without that network type; the state then
        // stays null, which rules out the first two branches below.
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
        if(wifiInfo!=null){
        	wifiState = wifiInfo.getState(); 
        	
        }
        System.out.println("wifiState: "+wifiState);
        
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        System.out.println("networkInfo: "+mobileInfo);
        if(mobileInfo!=null){
        	mobileState = mobileInfo.getState();  
        }     
        System.out.println("mobileState: "+mobileState);
        // Both states must be non-null for either of the first two branches. For example, Wi-Fi
        // DISCONNECTED with mobile CONNECTED lands in this empty branch, while both DISCONNECTED
        // reaches the toast branch.
        if(wifiState!=null&&mobileState!=null   
                && State.CONNECTED != wifiState  
                && State.CONNECTED == mobileState)   
        {   
            //手机网络连接成功  
        }   
        else if(wifiState!=null&&mobileState!=null   
                && State.CONNECTED != wifiState   
                && State.CONNECTED != mobileState)   
        {   
	        //手机没有任何的网络  
	        if(AppLoader.getInstance()!=null){
	        	
	        	try{
	        		ActivityManager actManager = (ActivityManager)AppLoader.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
	        		 // getRunningTasks(2) may return a single task (newer platforms list only the
	        		 // caller's own); the second task is then taken as the first.
	        		 List<ActivityManager.RunningTaskInfo> tasks = actManager.getRunningTasks(2);
	        		 ComponentName cn0 = tasks.get(0).topActivity;  
	                 ComponentName cn1 = tasks.size() > 1 ? tasks.get(1).topActivity : cn0;
	        		// Checking both top activities lets the toast appear whether the app's
	        		// activity is in the first task or the second.
	        		if(cn0.getPackageName().equals("com.lanmero.zsac")||cn1.getPackageName().equals("com.lanmero.zsac")){
	        			ToastUtils.show(context, context.getString(R.string.network_not_conn));
	        		} 
	        	}catch (Exception e){
	        		// Any exception, such as get(0) on an empty task list, is printed and the
	        		// toast is skipped.
	        		e.printStackTrace();
	        	}
	        }
	        
	        
        } else if(null != wifiState){   
        	
        	if(State.CONNECTED == wifiState){
        		//无线网络连接成功
        	}
        }   
	}
	

}
