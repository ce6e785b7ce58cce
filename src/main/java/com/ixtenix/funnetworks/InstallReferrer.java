/*
 * Receives the install referrer broadcast and hands the "referrer" extra to
 * ThreadUtil.handleReferrer. It then reads this receiver's own manifest meta-data and treats each
 * value as a BroadcastReceiver class name. Each class is instantiated and given the same
 * broadcast.
 */
package com.ixtenix.funnetworks;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.ixtenix.funnetworks.util.ThreadUtil;

import java.util.Iterator;
import java.util.Set;

public class InstallReferrer extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// A missing extras bundle throws here and is caught, so forwarding still runs.
			ThreadUtil.handleReferrer(context, intent.getExtras().getString("referrer"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Forward the broadcast to every receiver class listed in this receiver's meta-data
		try {
			ComponentName me = new ComponentName(context, "com.ixtenix.funnetworks.InstallReferrer");
			ActivityInfo receiverInfo = context.getPackageManager().getReceiverInfo(me, PackageManager.GET_META_DATA);
			Bundle bundle = receiverInfo.metaData;

			// A receiver without meta-data has a null bundle, and the outer catch then ends
			// forwarding.
			Set<String> keys = bundle.keySet();
			Iterator<String> iterator = keys.iterator();

			while (iterator.hasNext()) {
				String clazzString = bundle.getString(iterator.next());
				try {
					// Each class needs a public no-argument constructor. A failure is caught per
					// entry, so the remaining receivers are still called.
					BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(clazzString).newInstance();
					receiver.onReceive(context, intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
