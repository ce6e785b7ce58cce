/*
 * Turns ordered lists of target specs, written as key[:package[:variant]], into SharingTarget
 * entries and matches them against resolved activities. The video and link loaders read a JSON
 * string array from SharedPreferences. They fall back to the built-in defaults when that array is
 * null or reading it throws. resolveTargets then picks, for each key, the first spec whose package
 * is among the resolved activities, or a spec with no package as a generic entry. The result keeps
 * target order.
 */
package com.ixtenix.talkingfriends.gui.view.sharinglist;

import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Pair;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

public final class SharingTarget {
	/**
	 * Parallel to variants: index i in both comes from the same spec. A null package marks a
	 * generic entry that needs no particular app.
	 */
	private LinkedList<String> packageNames = new LinkedList<String>();
	private LinkedList<String> variants = new LinkedList<String>();
	/**
	 * Merging in parseTargets compares keys ignoring case. resolveTargets' done list compares them
	 * exactly.
	 */
	private String targetKey;

	/**
	 * "FB::HC" splits into ["FB", "", "HC"]: key FB, no package, variant HC.
	 */
	public static final String[] generalShareTargets = { 
		"GALLERY",
		"GMAIL:com.google.android.gm",
		"MAIL:com.android.email",
		"MAIL:com.htc.android.mail",
		"MAIL:com.amazon.email",
		"MAIL:com.motorola.blur.email",
		"FB::HC",
		"FB:com.facebook.katana",
		"FB:com.htc.socialnetwork.facebook",
		"TW:com.twitter.android",
		"GPLUS:com.google.android.apps.plus",
		"WA:com.whatsapp",
		"KT:com.kakao.talk",
		"CYW:com.btb.minihompy",
		"SW:com.sina.weibo",
		"TC:com.tencent.WBlog",
		"VR:com.viber.voip",
		"QZ:com.qzone",
		"MMS:com.android.mms",
		"MMS:com.sonyericsson.conversations",
		"MMS:com.motorola.blur.conversations",
		"MMS:com.motorola.messaging",
		"MMS:com.sec.android.mms.kor",
		"MMS:com.sec.mms",
		"MMS"
	}; 
	
	public static final String[] socialShareTargets = { 
		"FB::HC",
		"TW:com.twitter.android",
		"GPLUS:com.google.android.apps.plus",
		"WA:com.whatsapp",
		"KT:com.kakao.talk",
		"CYW:com.btb.minihompy",
		"SW:com.sina.weibo",
		"TC:com.tencent.WBlog",
		"QZ:com.qzone",
		"GMAIL:com.google.android.gm",
		"MAIL:com.android.email",
		"MAIL:com.htc.android.mail",
		"MAIL:com.amazon.email",
		"MAIL:com.motorola.blur.email",
		"VR:com.viber.voip",
		"GALLERY"};
	
	/**
	 * Bare keys such as "FB" or "MMS" have no package, so they resolve as generic entries whenever
	 * at least one activity was resolved.
	 */
	private static final String[] videoShareDefaults = { "GALLERY",
		"GMAIL:com.google.android.gm",
		"MAIL:com.android.email",
		"MAIL:com.htc.android.mail",
		"MAIL:com.amazon.email",
		"MAIL:com.motorola.blur.email",
		"FB", "YT", 
		"MMS:com.android.mms",
		"MMS:com.sonyericsson.conversations",
		"MMS:com.motorola.blur.conversations",
		"MMS:com.motorola.messaging",
		"MMS:com.sec.android.mms.kor",
		"MMS",
		"RINGTONE", 
		"WA:com.whatsapp",
		"KT:com.kakao.talk", 
		"GPLUS:com.google.android.apps.plus",
		"YK:com.youku.phone", 
		"YK:com.youku.phone.samsung.market", 
		"TW:com.seesmic.pro", 
		"TW:com.seesmic", 
		"TW:com.twidroid", 
		"TW:jp.r246.twicca", 
		"TW:com.twitvid.android", 
		"VR:com.viber.voip"
	};

	private static final String[] linkShareDefaults = { 
		"GMAIL:com.google.android.gm",
		"MAIL:com.android.email",
		"MAIL:com.htc.android.mail",
		"MAIL:com.amazon.email",
		"MAIL:com.motorola.blur.email",
		"FB", 
		"TW:com.twitter.android", 
		"TW:com.seesmic.pro", 
		"TW:com.seesmic", 
		"TW:com.twidroid", 
		"TW:jp.r246.twicca", 
		"TW:com.twitvid.android", 
		"GPLUS:com.google.android.apps.plus",
		"KT:com.kakao.talk",
		"CYW:com.btb.minihompy",
		"RR:com.renren.mobile.android",
		"WA:com.whatsapp"
	};
	
	private static final String[] smsShareDefaults = { 
		"MMS:com.android.mms",
		"MMS:com.sonyericsson.conversations",
		"MMS:com.motorola.blur.conversations",
		"MMS:com.motorola.messaging",
		"MMS:com.sec.android.mms.kor",
		"FB", 
		"TW:com.twitter.android", 
		"TW:com.seesmic.pro", 
		"TW:com.seesmic", 
		"TW:com.twidroid", 
		"TW:jp.r246.twicca", 
		"TW:com.twitvid.android", 
		"GPLUS:com.google.android.apps.plus",
		"KT:com.kakao.talk",
		"SW:com.sina.weibo",
		"WC:com.tencent.mm",
		"TC:com.tencent.WBlog",
		"QZ:com.qzone",
		"RR:com.renren.mobile.android",
		"CYW:com.btb.minihompy",
		"WA:com.whatsapp",
		"GMAIL:com.google.android.gm",
		"MAIL:com.android.email",
		"MAIL:com.htc.android.mail",
		"MAIL:com.amazon.email",
		"MAIL:com.motorola.blur.email"
	};

	private SharingTarget(String targetKey) {
		this.targetKey = targetKey;
	}

	/**
	 * Specs that split into one, two or three parts are used. Any other count skips the spec. An
	 * empty middle part leaves the package null. String.split drops trailing empty parts, so
	 * "FB::" counts as the single part "FB".
	 */
	private static LinkedList<SharingTarget> parseTargets(String[] defaults) {
		LinkedList<SharingTarget> targets = new LinkedList<SharingTarget>();
		String key;
		String pkg;
		String variant;
		for (String s : defaults) {
			// key[:package[:variant]]
			String[] parts = s.split(":");
			pkg = variant = null;
			switch (parts.length) {
			case 1:
				key = parts[0];
				break;
			case 2:
				key = parts[0];
				pkg = parts[1];
				break;
			case 3:
				key = parts[0];
				if (parts[1] != null && !parts[1].equals("")) {
					pkg = parts[1];
				}
				variant = parts[2];
				break;
			default:
				continue;
			}

			// Specs with the same key are merged into one target. The target is appended again
			// each time, so its key appears once per spec. Example: "MAIL:com.android.email" then
			// "MAIL:com.htc.android.mail" give one MAIL object listed twice, with packages
			// [com.android.email, com.htc.android.mail] and variants [null, null].
			SharingTarget st = null;
			for (SharingTarget t : targets) {
				if (t.targetKey.equalsIgnoreCase(key)) {
					st = t;
					break;
				}
			}
			if (st == null) {
				st = new SharingTarget(key);
			}
			st.packageNames.add(pkg);
			st.variants.add(variant);
			targets.add(st);
		}
		return targets;
	}
	
	public static LinkedList<SharingTarget> loadVideoShareTargets(
			SharedPreferences prefs) {
		return loadTargets(prefs, "androidVideoShare", videoShareDefaults);
	}

	public static LinkedList<SharingTarget> loadLinkShareTargets(
			SharedPreferences prefs) {
		return loadTargets(prefs, "androidLinkShare", linkShareDefaults);
	}
	
	/**
	 * A missing key or the JSON literal null makes Gson return null. A stored value that is not a
	 * string, or text that is not a string array, throws. Both cases fall back to the defaults.
	 */
	private static LinkedList<SharingTarget> loadTargets(
			SharedPreferences prefs, String preferencesKey, String[] defaultTargets) {
		LinkedList<SharingTarget> targets;
		try {
			Gson g = new Gson();
			String json = prefs.getString(preferencesKey, null);
			String[] targetsData = g.fromJson(json, String[].class);
			if (targetsData == null) {
				targets = parseTargets(defaultTargets);
			} else {
				targets = parseTargets(targetsData);
			}
		} catch (Exception e) {
			targets = parseTargets(defaultTargets);
		}
		return targets;
	}

	/**
	 * The specs of each target are tried in order, and for each spec the resolved activities are
	 * scanned. The first hit maps (key, variant or "") to its ResolveInfo and moves on to the next
	 * target. Keys already resolved, and null or empty keys, are skipped.
	 */
	public static LinkedHashMap<Pair<String, String>, ResolveInfo> resolveTargets(
			LinkedList<SharingTarget> targets, List<ResolveInfo> rdata) {

		LinkedHashMap<Pair<String, String>, ResolveInfo> possible = new LinkedHashMap<Pair<String, String>, ResolveInfo>();
		LinkedList<String> done = new LinkedList<String>();

		OUTER:
		for (SharingTarget st : targets) {
			if (done.contains(st.targetKey) ||  (st.targetKey==null || st.targetKey.equals(""))) {
				continue;
			}

			for (int i = 0; i < st.packageNames.size(); i++) {
				String pkg = st.packageNames.get(i);
				String variant = st.variants.get(i);
				if (variant == null) {
					variant = "";
				}

				for (ResolveInfo ri : rdata) {
					// This check sits inside the scan of rdata, so an empty rdata adds no generic
					// entries either. With "FB::HC", the entry added is ("FB", "HC") mapped to
					// null.
					if (pkg == null) {
						// special case: generic, fake target
						possible.put(new Pair<String, String>(st.targetKey,
								variant), null);
						done.add(st.targetKey);
						continue OUTER;
					}
					// The spec loop is on the outside, so spec order sets priority. If both mail
					// apps are installed, com.android.email wins however rdata is ordered.
					if (pkg.equalsIgnoreCase(ri.activityInfo.packageName)) {
						// found specific target
						possible.put(new Pair<String, String>(st.targetKey,
								variant), ri);
						done.add(st.targetKey);
						continue OUTER;
					}
				}
			}
		}

		// Insertion order follows target order. A null value marks a generic entry.
		return possible;
	}

}
