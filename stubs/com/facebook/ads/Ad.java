/*
 * Stand-in for the Facebook Audience Network SDK (com.facebook.ads): an ad service that cannot be
 * reached here. Plain stand-in that never fills: a load answers with a "No fill" error, posted on
 * the main looper like a network answer; nothing is ever loaded or shown.
 * Ad: the type the listeners receive.
 */
package com.facebook.ads;

public interface Ad {
}
