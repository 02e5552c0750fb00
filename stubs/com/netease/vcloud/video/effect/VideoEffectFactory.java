/* Stand-in for the GPU video-effect library, which needs its vendor's native libraries: the same work on the CPU. */
package com.netease.vcloud.video.effect;

public class VideoEffectFactory {
    public static VideoEffect getVCloudEffect() {
        return new VideoEffect();
    }
}
