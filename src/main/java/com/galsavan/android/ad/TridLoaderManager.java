/*
 * Holds one shared loader that is built lazily from static configuration. setConfig stores the
 * context, handler and id, and the first getLoader call creates the loader from them, throwing if
 * any of them is still null. Later calls return the same instance, so configuration set after that
 * point has no effect on it.
 */
package com.galsavan.android.ad;

import android.content.Context;
import android.os.Handler;

import com.trid.tridad.TriDLoader;

public class TridLoaderManager {
	 static TriDLoader instance = null;
	 private static Context context = null;
	 private static Handler handler = null;
	 private static  String id = null;
	 /**
	  * this method must be called before getLoader().
	  */
	 public static void setConfig(Context con, Handler hand, String i){
		 context = con;
		 handler = hand;
		 id = i;
	 }
	 public static TriDLoader getLoader() throws Exception{
		 if(instance==null) {
			 if(context == null || handler == null || id==null)
				 throw new Exception("TridLoaderManager needs parameters");
			 synchronized(TridLoaderManager.class) {
				 if(instance==null)
					 instance = new TriDLoader(context, handler, id, 0);
				}
	   } 
	   return instance;
	 }
	}
