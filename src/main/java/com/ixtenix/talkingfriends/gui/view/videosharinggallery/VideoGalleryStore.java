package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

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

/**
 * Process-wide gallery cache. The three lists and the blacklist are filled and changed on the
 * handler thread under lock.
 */
public final class VideoGalleryStore
{
    public List<VideoSharingGalleryObject> topList;
    List<VideoSharingGalleryObject> newList;
    List<VideoSharingGalleryObject> myList;
    public Handler handler;
    private HandlerThread thread;
    Hashtable<String, String> blacklist;
    Object lock;

    /**
     * Is gallery store loaded.
     */
    boolean loaded;

    /**
     * Created lazily by getInstance() and kept for the life of the process.
     */
    private static VideoGalleryStore instance;

    public static synchronized VideoGalleryStore getInstance()
    {
        // The preference migrations run only on the first call, when the instance is created.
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
        // Each call on these lists is synchronized by the list itself. Check-then-act sequences
        // still need lock.
        topList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
        newList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
        myList = Collections.synchronizedList(new LinkedList<VideoSharingGalleryObject>());
        blacklist = new Hashtable<String, String>();
        lock = new Object();
        loaded = false;

        // Work posted to handler runs one task at a time on this dedicated background thread.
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
        // The list is cleared first, so a JSONException partway through leaves only the entries
        // parsed before it.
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
                    if (blacklist != null)
                    {
                        // Videos whose id is a key in blacklist are skipped.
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
            e.getMessage();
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
        // Copies into an array so Gson writes a JSON array, which loadList reads back as
        // VideoSharingGalleryObject[].
        VideoSharingGalleryObject[] videoListObjects = new VideoSharingGalleryObject[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            videoListObjects[i] = list.get(i);
            // This changes the live objects in the list, not copies. Their impression flag is
            // false after a save.
            videoListObjects[i].setImpressionShown(false);
        }
        json = gson.toJson(videoListObjects, VideoSharingGalleryObject[].class);
        try
        {
            // A failed write is only printed, and the previous file content stays in place.
            ThreadUtil.saveStringToFile(TalkingFriendsApplication.getMainProxy(), fileName, json);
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
        // Cleared up front, so a missing, unreadable or malformed file leaves the list empty.
        list.clear();
        String json = null;
        try
        {
            json = ThreadUtil.readStringFromFile(TalkingFriendsApplication.getMainProxy(), fileName);
        } catch (IOException e)
        {
        }
        VideoSharingGalleryObject[] videoListObjects;
        if (json != null)
        {
            Gson gson = new Gson();

            try
            {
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
                // Entries without a video id are dropped.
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
        synchronized (lock)
        {
            // The check and the insert are both under lock, so two concurrent adds of an equal
            // object insert it once. Newest entries go to the front.
            if (!myList.contains(object))
            {
                myList.add(0, object);
                newVid = true;
            }
        }
        return newVid;
    }

}
