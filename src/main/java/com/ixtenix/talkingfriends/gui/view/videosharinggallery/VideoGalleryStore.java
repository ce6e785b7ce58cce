/*
 * Holds three in-memory lists of gallery videos (top, new and the user's own) and a blacklist of
 * video ids. A single shared instance owns a background HandlerThread whose public handler is
 * where the loader Runnables are meant to be posted. VideoListsLoader parses a downloaded
 * "videoLists" JSON file into the new and top lists and saves them with Gson. CachedListsLoader
 * rebuilds the blacklist and then restores all three lists from those saved files. Both loaders
 * and addToMyList synchronize on lock, and the loaders set loaded to true only after their work
 * completes.
 */
package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.ixtenix.funnetworks.util.ThreadUtil;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoGalleryStore
{
    /**
     * Each list is wrapped with synchronizedList for single calls, but clear-then-refill and
     * contains-then-add sequences rely on lock instead.
     */
    public List<VideoSharingGalleryObject> topList;
    List<VideoSharingGalleryObject> newList;
    List<VideoSharingGalleryObject> myList;
    public Handler handler;
    private HandlerThread thread;
    /**
     * Maps each blacklisted video id to itself, so only key presence matters; an id found here is
     * dropped while parsing or loading.
     */
    Hashtable<String, String> blacklist;
    Object lock;

    /**
     * Is gallery store loaded.
     */
    boolean loaded;

    private static VideoGalleryStore instance;

    /**
     * Synchronized so the store and its thread are created once; migratePreference runs for the
     * four storage keys only on that first call.
     */
    public static synchronized VideoGalleryStore getInstance()
    {
        if (instance == null)
        {
            instance = new VideoGalleryStore();
            TalkingFriendsApplication.migratePreference(TalkingFriendsApplication.getMainProxy(), "topGalleryList");
            TalkingFriendsApplication.migratePreference(TalkingFriendsApplication.getMainProxy(), "newGalleryList");
            TalkingFriendsApplication.migratePreference(TalkingFriendsApplication.getMainProxy(), "myGalleryList");
            TalkingFriendsApplication.migratePreference(TalkingFriendsApplication.getMainProxy(), "galleryBlacklist");
        }
        return instance;
    }

    private VideoGalleryStore()
    {
        topList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
        newList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
        myList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
        blacklist = new Hashtable<String, String>();
        lock = new Object();
        loaded = false;

        // getLooper waits until the started thread has its looper, so the handler runs posted
        // tasks one at a time off the caller's thread.
        thread = new HandlerThread("VideoSharingGalleryThread");
        thread.start();
        Looper looper = thread.getLooper();
        handler = new Handler(looper);
    }

    /**
     * Parse JSON formatted array of video list objects. Add the new list objects into given list.
     */
    boolean parseVideoList(JSONArray jsonList, List<VideoSharingGalleryObject> list)
    {
        // The list is cleared first, so on a JSONException partway through it keeps only the
        // entries parsed before the failure. For example, with a three-item array whose second
        // item is not an object, it holds at most the first item and the method returns false.
        list.clear();
        try
        {
            for (int i = 0; i < jsonList.length(); i++)
            {
                JSONObject jsonObject = jsonList.getJSONObject(i);
                VideoSharingGalleryObject videoSharingGalleryObject = VideoSharingGalleryObject
                        .parseJSONVideoListObject(jsonObject);
                if (videoSharingGalleryObject != null)
                {
                    // Null results from parseJSONVideoListObject are skipped, and an object is
                    // added only if its id is not a blacklist key.
                    if (blacklist != null)
                    {
                        if (blacklist.get(videoSharingGalleryObject.getVideoId()) == null)
                        {
                            list.add(videoSharingGalleryObject);
                        }
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
            return false;

        }

        return true;
    }

    /**
     * Save gallery store lists.
     */
    static void saveList(String fileName, List<VideoSharingGalleryObject> list)
    {
        Gson gson = new Gson();
        String json;
        // The array holds the same objects as the list, so resetting the impression flag also
        // changes the live list items, not just the saved JSON.
        VideoSharingGalleryObject[] videoListObjects = new VideoSharingGalleryObject[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            videoListObjects[i] = list.get(i);
            videoListObjects[i].setImpressionShown(false);
        }
        json = gson.toJson(videoListObjects, VideoSharingGalleryObject[].class);
        try
        {
            // A write failure is only printed; the in-memory list is unaffected.
            ThreadUtil.writeFile(TalkingFriendsApplication.getMainProxy(), fileName, json);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Load prior saved gallery store lists.
     */
    void loadList(String fileName, List<VideoSharingGalleryObject> list)
    {
        // Cleared before reading, so a missing file, unreadable file or bad JSON leaves the list
        // empty.
        list.clear();
        String json = null;
        try
        {
            json = ThreadUtil.readFile(TalkingFriendsApplication.getMainProxy(), fileName);
        } catch (IOException e)
        {
        }
        VideoSharingGalleryObject[] videoListObjects;
        if (json != null)
        {
            Gson gson = new Gson();

            try
            {
                // Any Gson exception or null result returns early with the list still empty.
                if ((videoListObjects = gson.fromJson(json, VideoSharingGalleryObject[].class)) == null)
                {
                    return;
                }
            } catch (Exception e)
            {
                e.printStackTrace();
                return;
            }

            // fill in list objects
            for (VideoSharingGalleryObject videoSharingGalleryObject : videoListObjects)
            {
                // Entries without a video id are dropped, and blacklisted ids are filtered out the
                // same way as in parseVideoList.
                if (videoSharingGalleryObject != null && videoSharingGalleryObject.getVideoId() != null)
                {
                    if (blacklist != null)
                    {
                        if (blacklist.get(videoSharingGalleryObject.getVideoId()) == null)
                        {
                            list.add(videoSharingGalleryObject);
                        }
                    } else
                    {
                        list.add(videoSharingGalleryObject);
                    }
                }
            }
        }
    }

    /**
     * Adds a videoSharingGalleryObject into myList, checks that it is not there.
     */
    public final boolean addToMyList(VideoSharingGalleryObject object)
    {
        boolean newVid = false;
        // Holding lock makes the contains check and the insert atomic with respect to the loaders.
        // This relies on VideoSharingGalleryObject's equality.
        synchronized (lock)
        {
            if (!myList.contains(object))
            {
                // Insert at the head so the most recently added video comes first. The method
                // returns true only when the object was actually added.
                myList.add(0, object);
                newVid = true;
            }
        }
        return newVid;
    }

    public static final class VideoListsLoader implements Runnable
    {
        final VideoGalleryStore store;
        final Context context;

        public VideoListsLoader(VideoGalleryStore store, Context context)
        {
            this.store = store;
            this.context = context;
        }

        @Override
        public final void run()
        {
            // loaded is cleared on entry, so every early return below leaves the store marked as
            // not loaded.
            synchronized (store.lock)
            {
                store.loaded = false;
                JSONObject json;
                try
                {
                    json = new JSONObject(ThreadUtil.readFile(context, "videoLists"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
                // Both arrays must be present, otherwise neither list is touched.
                if (!json.has("newList") || !json.has("topList"))
                {
                    return;
                }
                try
                {
                    // newList is parsed before topList, and the short-circuit means a failed
                    // newList parse leaves topList with its old contents.
                    if (!store.parseVideoList(json.getJSONArray("newList"), store.newList)
                            || !store.parseVideoList(json.getJSONArray("topList"), store.topList))
                    {
                        return;
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    return;
                }
                store.loaded = true;
                // Only a fully successful parse is persisted, under the same names
                // CachedListsLoader reads back. myList is neither changed nor saved here.
                saveList("topGalleryList", store.topList);
                saveList("newGalleryList", store.newList);
            }
        }
    }

    static final class CachedListsLoader implements Runnable
    {
        final VideoGalleryStore store;

        CachedListsLoader(VideoGalleryStore store)
        {
            this.store = store;
        }

        @Override
        public final void run()
        {
            synchronized (store.lock)
            {
                // The blacklist is rebuilt before the lists load, because loadList filters with
                // whatever ids are present at that moment.
                store.loaded = false;
                Hashtable<String, String> blacklist = store.blacklist;
                blacklist.clear();
                String json = null;
                try
                {
                    json = ThreadUtil.readFile(TalkingFriendsApplication.getMainProxy(), "galleryBlacklist");
                }
                catch (IOException e)
                {
                }
                if (json != null)
                {
                    // Each saved id becomes a key mapped to itself. A missing file simply leaves
                    // the blacklist empty.
                    String[] ids = new Gson().fromJson(json, String[].class);
                    if (ids != null)
                    {
                        for (String id : ids)
                        {
                            blacklist.put(id, id);
                        }
                    }
                }
                store.loadList("topGalleryList", store.topList);
                store.loadList("newGalleryList", store.newList);
                store.loadList("myGalleryList", store.myList);
                // Set even when files were missing or unreadable, in which case the affected lists
                // are just empty.
                store.loaded = true;
            }
        }
    }
}
