/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.ixtenix.talkingfriends.options;

public abstract class BaseOptions {
}
