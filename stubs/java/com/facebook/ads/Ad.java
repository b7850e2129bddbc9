// Stand-in for the Facebook Audience Network SDK: the ad passed to listener callbacks.
package com.facebook.ads;

public interface Ad {
}
