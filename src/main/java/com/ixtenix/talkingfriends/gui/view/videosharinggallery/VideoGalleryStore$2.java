package com.ixtenix.talkingfriends.gui.view.videosharinggallery;

import com.ixtenix.funnetworks.util.ThreadUtil;
import com.google.gson.Gson;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Rebuilds the blacklist from "galleryBlacklist", then reloads all three cached lists from their
 * files.
 */
final class VideoGalleryStore$2
    implements Runnable
{
    final VideoGalleryStore store;

    VideoGalleryStore$2(VideoGalleryStore videogallerystore)
    {
        store = videogallerystore;
    }

    @Override
    public final void run()
    {
        synchronized (store.lock)
        {
            store.loaded = false;
            Hashtable<String, String> hashtable = store.blacklist;
            // The blacklist must be complete before loadList runs, because loadList filters by it.
            // Moving this after the loads would let blacklisted videos through.
            hashtable.clear();
            String s = null;
            String s2;
            int i;
            int j;
            try
            {
                s2 = ThreadUtil.readStringFromFile(TalkingFriendsApplication.getMainProxy(), "galleryBlacklist");
                s = s2;
            }
            catch (IOException ioexception)
            {
            }
            // A missing or unreadable file leaves the blacklist empty.
            if (s != null)
            {
                String as[] = new Gson().fromJson(s, String[].class);
                if (as != null)
                {
                    i = as.length;
                    j = 0;
                    while (j < i)
                    {
                        String s1 = as[j];
                        // Each id is stored as both key and value. Only the presence of the key is
                        // checked.
                        hashtable.put(s1, s1);
                        j++;
                    }
                }
            }
            VideoGalleryStore videogallerystore = store;
            videogallerystore.loadList("topGalleryList", videogallerystore.topList);
            VideoGalleryStore videogallerystore1 = store;
            videogallerystore1.loadList("newGalleryList", videogallerystore1.newList);
            VideoGalleryStore videogallerystore2 = store;
            videogallerystore2.loadList("myGalleryList", videogallerystore2.myList);
            // Set even if some files were missing, in which case those lists are empty.
            store.loaded = true;
        }
    }
}
