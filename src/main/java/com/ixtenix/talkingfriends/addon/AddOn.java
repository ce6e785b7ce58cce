/*
 * Holds one add-on's catalogue record (ids, asset URLs and folders, prices and discounts,
 * click-dialog text) together with transient runtime fields for purchase and install status.
 * AddOnManager builds these objects from stored JSON through Gson, which skips transient fields,
 * so state, installError, installProgress and categoryMap keep Java defaults or values set later
 * in code. The State enum orders an add-on's life from unbought through purchase to installed and
 * enabled, and isBought splits that range at BOUGHT_NOT_INSTALLED. Every non-final field has a
 * setter, while id, the discounts, position and the click and compatibility data stay fixed after
 * construction.
 */
package com.ixtenix.talkingfriends.addon;

import com.ixtenix.funnetworks.util.NonObfuscatable;

import java.util.Map;
import java.util.Set;

public class AddOn implements NonObfuscatable {

    /**
     * Declaration order puts the three unbought states first, and isBought names exactly those
     * three, so a new state added anywhere counts as bought unless it is added to that check.
     */
    public static enum State {

        NOT_BOUGHT,
        PENDING_PURCHASE,
        PURCHASE_ERROR,
        BOUGHT_NOT_INSTALLED,
        INSTALL_ERROR,
        TO_UPDATE,
        PENDING_INSTALL,
        DOWNLOADING,
        EXTRACTING,
        READY,
        ENABLED;

        /**
         * True for every state from BOUGHT_NOT_INSTALLED to ENABLED, so install errors and pending
         * updates still count as owned; AddOnManager uses this to reject repeat purchases and to
         * choose which add-ons a cancellation resets.
         */
        public final boolean isBought() {
            return this != NOT_BOUGHT && this != PENDING_PURCHASE && this != PURCHASE_ERROR;
        }
    }

    private final String id;
    /**
     * Transient, so it is neither written to nor read from JSON; Gson-built instances do not run
     * this initializer, which is why AddOnManager sets NOT_BOUGHT after parsing.
     */
    private transient State state = State.NOT_BOUGHT;
    private final Set<String> conflictClasses;
    private String description;
    private String animationUrls;
    private String thumbnailUrl;
    private String iconUrl;
    private final String onClickUrl;
    private final String onClickDialogTitle;
    private final String onClickDialogText;
    private final String onClickDialogIcon;
    /**
     * Base amount for calculateReturnPrice; unlike the discounts it can be changed after
     * construction.
     */
    private int price;
    /**
     * Percentage of price that calculateReturnPrice gives back.
     */
    private final int returnDiscount;
    private final int buyAgainDiscount;
    private final int position;
    private int z;
    private String previewFolder;
    private String iconFolder;
    private String animationFolder;
    private String previewOffUrl;
    private String previewOnUrl;
    private final String backgrounds;
    private final String compatibleCharacters;
    private final String vopt;

    /**
     * Transient, so it is left out of JSON; add-ons parsed by Gson hold null here and only
     * constructor-built ones carry categories.
     */
    private final transient Map<String, AddOnCategory> categoryMap;

    private final String iapId;
    private String iapPrice;

    /**
     * Runtime install status that is never persisted; only the setters below write these two
     * fields.
     */
    private transient Exception installError;
    private transient int installProgress;
    
    /**
     * Parameters follow neither field declaration order nor any single grouping, so neighbouring
     * same-typed arguments such as price, returnDiscount and z are easy to swap; state is not a
     * parameter and starts at NOT_BOUGHT.
     */
    public AddOn(String id, String animationFolder, String animationUrls,
    		int buyAgainDiscount, Map<String, AddOnCategory> categoryMap, Set<String> conflictClasses,
    		String description,
            String iconFolder, String iconUrl,
            String onClickUrl, String onClickDialogTitle, String onClickDialogText, String onClickDialogIcon,
            int position, String previewFolder, String previewOffUrl, String previewOnUrl,
            String thumbnailUrl, int price, int returnDiscount, int z,
            String backgrounds, String compatibleCharacters, String vopt, String iapId, String iapPrice) {
        this.id = id;
        this.animationFolder = animationFolder;
        this.animationUrls = animationUrls;
        this.buyAgainDiscount = buyAgainDiscount;
        this.categoryMap = categoryMap;
        this.conflictClasses = conflictClasses;

        this.description = description;
        this.iconFolder = iconFolder;
        this.iconUrl = iconUrl;
        this.onClickUrl = onClickUrl;
        this.onClickDialogTitle = onClickDialogTitle;
        this.onClickDialogText = onClickDialogText;
        this.onClickDialogIcon = onClickDialogIcon;
        this.position = position;
        this.previewFolder = previewFolder;
        this.previewOffUrl = previewOffUrl;
        this.previewOnUrl = previewOnUrl;
        this.thumbnailUrl = thumbnailUrl;
        this.price = price;
        this.returnDiscount = returnDiscount;
        this.z = z;
        this.backgrounds = backgrounds;
        this.compatibleCharacters = compatibleCharacters;
        this.vopt = vopt;
        this.iapId = iapId;
        this.iapPrice = iapPrice;
    }
    
    /**
     * Treats returnDiscount as a percentage of price and rounds to the nearest whole unit: price
     * 250 with returnDiscount 30 gives 0.01 × 250 × 30 = 75.
     */
    public int calculateReturnPrice() {
        return Math.round(0.01f * this.price * this.returnDiscount);
    }

    public String getId() {
        return id;
    }

    public Set<String> getConflictClasses() {
        return conflictClasses;
    }

    public String getDescription() {
        return description;
    }

    public int getPrice() {
        return price;
    }

    public int getReturnDiscount() {
        return returnDiscount;
    }
    
    public int getBuyAgainDiscount() {
        return buyAgainDiscount;
    }

    public int getPosition() {
        return position;
    }

    public int getZ() {
        return z;
    }

    public String getPreviewFolder() {
        return previewFolder;
    }

    public String getIconFolder() {
        return iconFolder;
    }

    public String getAnimationFolder() {
        return animationFolder;
    }

    public String getPreviewOffUrl() {
        return previewOffUrl;
    }

    public String getPreviewOnUrl() {
        return previewOnUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getAnimationUrls() {
        return animationUrls;
    }

    public String getVopt() {
        return vopt;
    }

    public String getBackgrounds() {
        return backgrounds;
    }

    public String getCompatibleCharacters() {
        return compatibleCharacters;
    }

    public String getOnClickUrl() {
        return onClickUrl;
    }

    public String getOnClickDialogIcon() {
        return onClickDialogIcon;
    }

    public String getOnClickDialogText() {
        return onClickDialogText;
    }

    public String getOnClickDialogTitle() {
        return onClickDialogTitle;
    }

    public String getIapId() {
        return iapId;
    }

    public String getIapPrice() {
        return iapPrice;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setPreviewFolder(String previewFolder) {
        this.previewFolder = previewFolder;
    }

    public void setIconFolder(String iconFolder) {
        this.iconFolder = iconFolder;
    }

    public void setAnimationFolder(String animationFolder) {
        this.animationFolder = animationFolder;
    }

    public void setPreviewOffUrl(String previewOffUrl) {
        this.previewOffUrl = previewOffUrl;
    }

    public void setPreviewOnUrl(String previewOnUrl) {
        this.previewOnUrl = previewOnUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setAnimationUrls(String animationUrls) {
        this.animationUrls = animationUrls;
    }

    public void setIapPrice(String iapPrice) {
        this.iapPrice = iapPrice;
    }

    public void setZ(int z) {
        this.z = z;
    }

    public Map<String, AddOnCategory> getCategoryMap() {
        return categoryMap;
    }

    public int getInstallProgress() {
        return installProgress;
    }

    public void setInstallProgress(int installProgress) {
        this.installProgress = installProgress;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Exception getInstallError() {
        return installError;
    }

    public void setInstallError(Exception e) {
        this.installError = e;
    }
    
    /**
     * Not transient, so unlike the status fields it goes into and comes out of JSON. AddOnManager
     * sets it from the height found on disk when a purchased add-on's current directory is
     * missing, and resets it to 0 in one updatable case.
     */
    private int oldHeight;
    public void setOldHeight(int oldHeight) {
        this.oldHeight = oldHeight;
    }

    public int getOldHeight() {
        return oldHeight;
    }

    @Override
    public String toString() {
        // Lists the catalogue fields only; runtime status, categoryMap and oldHeight are left out.
        return "AddOn [id=" + id + ", conflictClasses=" + conflictClasses + ", description=" + description + ", " +
        		"price=" + price + ", returnDiscount="+ returnDiscount + ", buyAgainDiscount="+ buyAgainDiscount + "," +
        		" position=" + position + ", z=" + z + ", previewFolder=" + previewFolder + ", " +
        		"iconFolder=" + iconFolder + ", animationFolder=" + animationFolder + ", " +
        		"previewOffUrl=" + previewOffUrl + ", previewOnUrl=" + previewOnUrl + ", " +
        		"thumbnailUrl=" + thumbnailUrl + ", iconUrl=" + iconUrl + ", " +
        		"animationUrls=" + animationUrls + ", vopt=" + vopt + "," +
        		" backgrounds=" + backgrounds + ", compatibleCharacters=" + compatibleCharacters + ", " +
        		"onClickUrl=" + onClickUrl + ", onClickDialogTitle=" + onClickDialogTitle + ", " +
        		"onClickDialogText=" + onClickDialogText + ", onClickDialogIcon=" + onClickDialogIcon + ", " +
        		"iapId=" + iapId + ", iapPrice=" + iapPrice + "]";        		
    }
}
