package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import android.content.Context;

import com.ixtenix.funnetworks.util.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the top and new lists from the "videoLists" file and writes each one to its own cache
 * file.
 */
public final class VideoGalleryStore$1
    implements Runnable
{
    final VideoGalleryStore store;
    final Context context;

    public VideoGalleryStore$1(VideoGalleryStore videogallerystore, Context context1)
    {
        store = videogallerystore;
        context = context1;
    }

    @Override
    public final void run()
    {
        synchronized (store.lock)
        {
            VideoGalleryStore videogallerystore = store;
            Context context1 = context;
            // loaded stays false if any step below fails and returns early.
            videogallerystore.loaded = false;
            JSONObject jsonobject;
            String s;
            try
            {
                s = ThreadUtil.readStringFromFile(context1, "videoLists");
                jsonobject = new JSONObject(s);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                exception.getMessage();
                return;
            }
            // Both arrays must be present, or nothing is parsed and the lists keep their old
            // content.
            if (!jsonobject.has("newList") || !jsonobject.has("topList"))
            {
                return;
            }
            try
            {
                if (!videogallerystore.parseVideoList(jsonobject.getJSONArray("newList"), videogallerystore.newList)
                        || !videogallerystore.parseVideoList(jsonobject.getJSONArray("topList"), videogallerystore.topList))
                {
                    return;
                }
            }
            catch (JSONException jsonexception)
            {
                jsonexception.printStackTrace();
                jsonexception.getMessage();
                return;
            }
            videogallerystore.loaded = true;
            // The cache files are written only after both lists parse. myList is not written here.
            VideoGalleryStore.saveList("topGalleryList", videogallerystore.topList);
            VideoGalleryStore.saveList("newGalleryList", videogallerystore.newList);
        }
    }
}
