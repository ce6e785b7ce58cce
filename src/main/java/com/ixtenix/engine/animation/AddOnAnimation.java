/*
 * Loads an add-on's animation frames and per-frame positions from an animations folder, then turns
 * the coordinates of selected frames into a screen position. loadAnimation builds the scale matrix
 * and counts the frame files. It then calls loadCoords for a fallback coordinate triple,
 * loadFrameCoords for one triple per frame, and loadFrames to build the list of frame paths; each
 * step relies on fields the previous one set. Coordinates and frame lists are shared through the
 * static CoordinatesCache and the engine's indexMap. As frames are selected, their coordinates are
 * queued in selectedCoords, which frameAt reads to set posX, posY and the instance's z-order.
 */
package com.ixtenix.engine.animation;

import android.graphics.Matrix;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;
import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.speech.SpeechAnimationBase;
import com.ixtenix.util.AppUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * A general-purpose simple implementation of an AddOn animation thread. Assumes
 * a constant scale ratio and list of frames in a folder.
 */
public class AddOnAnimation extends SpeechAnimationBase {
    public final static String CLASS_NAME = AddOnAnimation.class.getName();
    protected String addOnId;
    /**
     * One {x, y, z} triple per frame, in frame order; entries for "def" lines and padded frames
     * all point to the same fallback array.
     */
    protected List<float[]> frameCoords;
    /**
     * Filled by onFrameSelected in selection order; frameAt reads it with the same index it uses
     * for instances.
     */
    protected List<float[]> selectedCoords;
    /**
     * Built on the first loadAnimation call and then reused, so later changes to targetWidth or
     * the static offsets do not affect it.
     */
    protected Matrix transform;
    /**
     * Fallback {x, y, z} triple from the default folder's CSV; stays null when that file cannot be
     * read.
     */
    private float coords[];
    /**
     * Every field of that same first line parsed as a float (at most five), with unparsable fields
     * stored as 0.
     */
    private float rawValues[];
    int frameCount;
    /**
     * Static translation applied before scaling, in the same units as the CSV coordinates; it
     * affects every instance whose matrix is built afterwards.
     */
    public static float offsetX = -43.0F;
    public static float offsetY = 0.0F;
    /**
     * Sized to the number of matching frame files; this class reads only its length.
     */
    protected String frameNames[];
    /**
     * When true, loadFrames skips the folder listing and goes straight to the default image.
     */
    protected boolean useFallback;
    /**
     * Caps how many CSV lines loadFrameCoords reads; the lists are still padded up to
     * frameNames.length.
     */
    protected int maxFrames = Integer.MAX_VALUE;
    public static String defaultFolder = "default";
    /**
     * Runs parallel to frameCoords: true means the frame uses its own image from the add-on
     * folder, false means it reuses the single default image.
     */
    private List<Boolean> frameFlags = new ArrayList<Boolean>();

    /**
     * Counts calls to quit; only the first call queues the animation.
     */
    protected int queueCount;
    
    /**
     * Copies the id, height and z position from the add-on; coordinates and frames are loaded
     * later by loadAnimation.
     */
    public AddOnAnimation(AddOn addOn) {
        addOnId = addOn.getId();
        frameCoords = new ArrayList<float[]>();
        selectedCoords = new ArrayList<float[]>();
        baseHeight = addOn.getOldHeight();
        zPosition = addOn.getZ();
    }

    /**
     * Sets coords and rawValues from the first line of the add-on's coordsIpad.csv in the default
     * folder, whatever folder is passed. The result is cached under that folder key, so later
     * loads with the same key do not read the file again.
     */
    private void loadCoords(String folder) {
        // These locals shadow the fields; the fields are assigned only at the end of each branch.
        float[] coords = CoordinatesCache.getCoords(folder);
        float[] rawValues = CoordinatesCache.getRawValues(folder);
        // Only coords decides whether the cache hit; rawValues is taken along with it.
        if (coords != null) {
            this.rawValues = rawValues;
            this.coords = coords;
        } else {
            BufferedReader reader = null;
            try {
                // default coordinates are read from the add-on's default folder
                reader = new BufferedReader(new InputStreamReader(
                        AppUtils.openStream(TalkingFriendsApplication.getAssetsDirectory(),
                        TalkingFriendsApplication.getAssetManager(), "animations/"
                        + defaultFolder + "/" + addOnId + "/coordsIpad.csv")));
                try {
                    String line = reader.readLine();
                    if (line != null) {
                        // The limit of 5 keeps at most five fields. x and y are fields 0 and 1,
                        // and z comes from field 4 only when all five are present. For example,
                        // "10,20,a,b,7" gives {10, 20, 7}, while "10,20" gives {10, 20,
                        // zPosition}.
                        String[] values = line.split(",", 5);
                        try {
                            coords = new float[] { Float.parseFloat(values[0]), Float.parseFloat(values[1]),
                                    values.length == 5 ? Float.parseFloat(values[4]) : zPosition };
                        } catch (NumberFormatException e) {
                            // One bad number in x, y or z drops the whole triple to {0, 0,
                            // zPosition}.
                            coords = new float[] { 0, 0, zPosition };
                        }
                        // Unlike coords, each raw field falls back to 0 on its own.
                        rawValues = new float[values.length];
                        for (int i = 0; i < rawValues.length; i++) {
                            try {
                                rawValues[i] = Float.parseFloat(values[i]);
                            } catch (NumberFormatException e) {
                                rawValues[i] = 0;
                            }
                        }
                    }
                } finally {
                    reader.close();
                }
            } catch (FileNotFoundException e) {
                CoordinatesCache.putCoords(folder, coords);
                CoordinatesCache.putRawValues(folder, rawValues);
            } catch (IOException e) {
                // ignore
            }
            
            // Only non-null results are cached, so a failed read is tried again on the next load
            // for this key.
            if (coords != null) {
                CoordinatesCache.putCoords(folder, coords);
            }
            if (rawValues != null) {
                CoordinatesCache.putRawValues(folder, rawValues);
            }

            this.rawValues = rawValues;
            this.coords = coords;
        }
    }

    /**
     * Appends one coordinate triple and one flag per frame, read from the add-on folder's
     * coordsIpad.csv, so frameCoords and frameFlags grow in step; the lists are never cleared
     * here.
     */
    private void loadFrameCoords(String folder) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(
                    AppUtils.openStream(TalkingFriendsApplication.getAssetsDirectory(),
                            TalkingFriendsApplication.getAssetManager(), "animations/" + folder + "/coordsIpad.csv")));
            try {
                String line;
                int count = 0;
                // readLine runs before the count check, so once maxFrames is reached one more line
                // is read and discarded.
                while ((line = reader.readLine()) != null && count < maxFrames) {
                    float coords[];
                    // A "def" line reuses the fallback triple from loadCoords by reference and
                    // marks the frame as using the default image.
                    if (line.equals("def")) {
                        coords = this.coords;
                        frameCoords.add(coords);
                        frameFlags.add(false);
                    } else {
                        String[] values = line.split(",", 5);
                        try {
                            coords = new float[] { Float.parseFloat(values[0]), Float.parseFloat(values[1]),
                                    values.length == 5 ? Float.parseFloat(values[4]) : zPosition };
                        } catch (NumberFormatException e) {
                            coords = new float[] { 0.0f, 0.0f, zPosition };
                        }
                        frameCoords.add(coords);
                        frameFlags.add(true);
                    }
                    count++;
                }

                // Pads with fallback entries when the CSV has fewer lines than there are frame
                // files; for example, 3 lines and 5 files add 2 default entries.
                while (count < frameNames.length) {
                    frameCoords.add(this.coords);
                    frameFlags.add(false);
                    count++;
                }
            } finally {
                reader.close();
            }
        } catch (FileNotFoundException e) {
            // With no CSV, every frame gets the fallback triple but is still flagged as having its
            // own image.
            for (@SuppressWarnings("unused") String name: frameNames) {
                frameCoords.add(this.coords);
                frameFlags.add(true);
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /**
     * Loads folder/addOnId in a fixed order: the fallback coordinates, then per-frame coordinates,
     * then frame paths. Returns this even when folder is null, in which case nothing is loaded.
     */
    @Override
    public final AnimatingThread loadAnimation(String folder, FilenameFilter filter) {
        if (folder != null) {
            if (transform == null) {
                // Example: a targetWidth of 512 gives a scale of 0.5, so a CSV point (100, 40)
                // maps to ((100 + offsetX) * 0.5, 40 * 0.5), which is (28.5, 20) with the default
                // offsetX of -43.
                float scale = targetWidth / 1024.0f;
                transform = new Matrix();
                transform.preTranslate(offsetX, offsetY);
                transform.postScale(scale, scale);
            }
            String cacheName = folder + "/" + addOnId;
            File directory = new File(TalkingFriendsApplication.getAssetsDirectory(),
                    "animations/" + cacheName);
            // The listing runs under indexMap's lock, the same lock loadFrames uses for its
            // frame-list cache.
            synchronized (Engine.getInstance().indexMap) {
                String[] listed = directory.list(filter);
                // A missing or unlistable directory gives zero frames instead of a null array.
                frameCount = listed != null ? listed.length : 0;
                frameNames = new String[frameCount];
            }
            // loadCoords must run first, because loadFrameCoords copies this.coords into "def" and
            // padding entries.
            loadCoords(cacheName);
            loadFrameCoords(cacheName);
            new StringBuilder("animations/").append(cacheName);
            loadFrames(folder, cacheName, filter);
        }
        return this;
    }

    /**
     * Builds the asset path of every frame for path, reusing the list cached in indexMap unless
     * skipFrameCache is set. It then appends the list to framePaths and loads the same path into
     * each attached add-on.
     */
    private AnimatingThread loadFrames(String folder, String path, FilenameFilter filter) {
        if (path != null) {
            List<String> list = null;
            if (skipFrameCache) {
                list = null;
            } else {
                synchronized (Engine.getInstance().indexMap) {
                    list = Engine.getInstance().indexMap.get(path);
                }
            }
            // An empty cached list counts as a miss and is rebuilt.
            if (list == null || list.size() == 0) {
                list = new ArrayList<String>();

                try {
                    // Throwing here jumps straight to the catch, which lists only the default
                    // image.
                    if (useFallback) {
                        throw new Exception();
                    }

                    // list directly if we have the right folder
                    String[] names = AppUtils.listAssetsAndFiles(TalkingFriendsApplication.getAssetsDirectory(),
                            TalkingFriendsApplication.getAssetManager(), "animations/" + path, filter);

                    // Default-folder names are listed only when that directory exists on disk; any
                    // failure leaves the array empty, which selects the plain listing below.
                    String[] fallBackNames = new String[0];
                    try {
                        String t_path = TalkingFriendsApplication.getAssetsDirectory() + "/animations/" + defaultFolder + "/"
                                + addOnId;
                        File f_path = new File(t_path);
                        if (f_path.exists()) {
                            fallBackNames = AppUtils.listAssetsAndFiles(
                                    TalkingFriendsApplication.getAssetsDirectory(), TalkingFriendsApplication.getAssetManager(),
                                    "animations/" + defaultFolder + "/" + addOnId, filter);
                        }
                    } catch (Exception e) {
                        // do nothing
                    }
                    // The assertion throws an AssertionError, which the catch below takes like an
                    // Exception.
                    Assert.assertTrue("Wrong default addOn anim size ",
                            fallBackNames.length <= 1);
                    // With one default image, the flags decide frame by frame: a flagged frame
                    // takes the next name from the folder listing and an unflagged frame takes the
                    // default image. For example, flags true, false, true give names[0], the
                    // default image, then names[1].
                    if (fallBackNames.length == 1) {
                        int length;
                        String fallbackName;
                        String newName;
                        int iterator = 1;
                        int iterator2 = 0;
                        boolean addAnimFrame;
                        String[] tframeNames;

                        fallbackName = fallBackNames[0];
                        addAnimFrame = frameFlags.get(0);
                        tframeNames = frameNames;
                        // With no frame files the loop still runs once, so the list gets one
                        // entry.
                        if (tframeNames.length == 0) {
                            tframeNames = new String[] { "" };
                        }
                        length = tframeNames.length;

                        for (int j = 0; j < length; j++) {
                            if (addAnimFrame) {
                                newName = names[iterator2];
                                newName = "animations/" + folder + "/" + addOnId + "/" + newName;
                                list.add(newName);
                                iterator2++;
                            } else if (!addAnimFrame) {
                                newName = "animations/" + defaultFolder + "/" + addOnId + "/" + fallbackName;
                                list.add(newName);
                            }
                            // Frames beyond the end of the flag list are treated as unflagged and
                            // use the default image.
                            if (iterator < frameFlags.size()) {
                                addAnimFrame = frameFlags.get(iterator);
                                iterator++;
                            } else {
                                addAnimFrame = false;
                            }
                        }
                    } else {
                        // Without a default image, every frame takes the folder listing in order;
                        // with no frame files, one entry is still taken from names[0].
                        String[] frameNamesTemp = frameNames;
                        if (frameNamesTemp.length == 0) {
                            frameNamesTemp = new String[] { "" };
                        }
                        int length = frameNamesTemp.length;
                        for (int iterator = 0, iterator2 = 0; iterator < length; iterator++, iterator2++) {
                            String newName = names[iterator2];
                            list.add("animations/" + folder + "/" + addOnId + "/" + newName);
                        }
                    }
                } catch (Exception | AssertionError e) {
                    // fall back to the default frame; keep what was collected if there is none
                    List<String> defaultFrames = listDefaultFrames(folder, filter);
                    if (defaultFrames.size() != 0) {
                        list = defaultFrames;
                    }
                }
                
                // Only a list built here is cached; with skipFrameCache set, the list is rebuilt
                // on every load.
                if (!skipFrameCache) {
                    synchronized (Engine.getInstance().indexMap) {
                        Engine.getInstance().indexMap.put(path, list);
                    }
                }
            }
            framePaths.addAll(list);
            // Each attached add-on gets this targetWidth before it loads the same path.
            for (AddOnAnimation anim : attachedAddOns) {
                anim.targetWidth = this.targetWidth;
                anim.loadFolder(path);
            }
        }
        return this;
    }

        /**
         * Repeats the single default image once per frame name, so 4 frame names give 4 copies.
         * Returns an empty list when the default folder has no image, has more than one, or cannot
         * be listed.
         */
        private List<String> listDefaultFrames(String folder, FilenameFilter filter) {
            List<String> list = new ArrayList<String>();
            try {
                String[] defaultFrame = AppUtils.listAssetsAndFiles(TalkingFriendsApplication.getAssetsDirectory(),
                        TalkingFriendsApplication.getAssetManager(), "animations/" + defaultFolder + "/" + addOnId,
                        filter);
                File directory = new File(TalkingFriendsApplication.getAssetsDirectory(),
                        "animations/" + folder);

                Assert.assertTrue("Wrong default addOn anim size ",
                        defaultFrame.length == 1);
                String name = defaultFrame[0];
                name = "animations/" + defaultFolder + "/" + addOnId + "/" + name;
                for (String k : frameNames) {
                    list.add(name);
                }
            } catch (Exception | AssertionError ex) {
                // ignore
            }
            return list;
        }

        @Override
        protected final AnimatingThread playRange(int playStart, int playLength) {
            AnimatingThread anim = super.playRange(playStart, playLength);
            return anim;
        }    
    
        /**
         * Queues the triple for frame i; indices past the end of the coordinate list add nothing,
         * so selectedCoords can be shorter than the number of selections.
         */
        @Override
        protected final void onFrameSelected(int i) {
            if (i < frameCoords.size()) {
                float[] coords = frameCoords.get(i);
                selectedCoords.add(coords);
            }
        }

    /**
     * The counter is checked and bumped under this object's lock, so only the first of several
     * calls, even concurrent ones, queues the animation with the engine.
     */
    @Override
    public final void quit() {
        synchronized (this) {
            if (queueCount++ > 0) {
                return;
            }
        }

        Engine.getInstance().queueAnimation(this);
    }
    
    /**
     * Always throws, so instances cannot be created for this class through this method.
     */
    @Override
    public final synchronized AnimationInstance createInstance(boolean add) {
        throw new RuntimeException("Can't be called on this one!");
    }
    
    /**
     * The player is released on a separate thread, so this call returns without waiting for the
     * player to stop.
     */
    @Override
    public final void requestStop() {
        super.requestStop();
        new Thread() {
            @Override
            public final void run() {
                releasePlayer();
            }
        }.start();
    }
    
    /**
     * Returns instance i. When a coordinate entry exists for i, it also moves posX and posY to
     * that point mapped through transform and sets the instance's z-order from the entry's third
     * value.
     */
    public final synchronized AnimationInstance frameAt(int i) {
        AnimationInstance result = instances.get(i);
        if (selectedCoords != null && i < selectedCoords.size()) {
            float[] pt = new float[2];
            int ptr = i;
            // Walks back to the nearest earlier non-null coordinates. Index 0 is used as is; when
            // it is null too, the position is left as it was.
            while (selectedCoords.get(ptr) == null && ptr > 0) {
                ptr--;
            }
            if (selectedCoords.get(ptr) == null) {
                return result;
            }
            // transform is built in loadAnimation, so this path relies on loadAnimation having run
            // with a non-null folder.
            transform.mapPoints(pt, new float[] { selectedCoords.get(ptr)[0], selectedCoords.get(ptr)[1] });
            posX = Math.round(pt[0]);
            posY = Math.round(pt[1]);
            // The cast truncates toward zero; for example, 2.9 becomes z-order 2.
            result.zOrder = (int) selectedCoords.get(ptr)[2];
        }
        return result;
    }
}
