package com.ixtenix.talkingfriends.addon;

import com.ixtenix.funnetworks.util.NonObfuscatable;

/**
 * A category of the add-on catalogue; add-ons keep theirs by name (AddOn.getCategoryMap).
 */
public class AddOnCategory implements NonObfuscatable {
}
