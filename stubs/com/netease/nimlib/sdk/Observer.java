/* Stand-in for the audio/video call SDK, which needs its vendor's native libraries and servers. */
package com.netease.nimlib.sdk;

public interface Observer<T> {
    void onEvent(T t);
}
