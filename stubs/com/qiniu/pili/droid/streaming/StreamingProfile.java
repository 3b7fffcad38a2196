// Stand-in for Qiniu's streaming SDK (camera, encoder and RTMP pusher are not rebuilt here).
package com.qiniu.pili.droid.streaming;

import java.net.URI;
import java.net.URISyntaxException;

public class StreamingProfile {

    public enum ENCODING_ORIENTATION { LAND, PORT }

    public enum EncoderRCModes { QUALITY_PRIORITY }

    /**
     * In this stub a status carries no fields, while the real one reports values such as frame
     * rates and bitrate.
     */
    public static class StreamStatus {
    }

    public static class SendingBufferProfile {
        /**
         * The four arguments are dropped here, while the real profile keeps them to steer its
         * sending buffer.
         */
        public SendingBufferProfile(float low, float high, float durationLimit, long lowThresholdTimeout) {
        }
    }

    private URI publishUrl;
    private int videoQuality;
    private int encodingSizeLevel;
    private ENCODING_ORIENTATION encodingOrientation = ENCODING_ORIENTATION.PORT;

    public StreamingProfile setPublishUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        if (!"rtmp".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new URISyntaxException(url, "not an rtmp URL");
        }
        publishUrl = uri;
        return this;
    }

    public URI getPublishUrl() {
        return publishUrl;
    }

    public StreamingProfile setVideoQuality(int quality) {
        videoQuality = quality;
        return this;
    }

    public int getVideoQuality() {
        return videoQuality;
    }

    public StreamingProfile setEncodingSizeLevel(int level) {
        encodingSizeLevel = level;
        return this;
    }

    public int getEncodingSizeLevel() {
        return encodingSizeLevel;
    }

    public StreamingProfile setEncodingOrientation(ENCODING_ORIENTATION orientation) {
        encodingOrientation = orientation;
        return this;
    }

    public ENCODING_ORIENTATION getEncodingOrientation() {
        return encodingOrientation;
    }

    // The rest only tunes the real encoder and sender.
    public StreamingProfile setPreferredVideoEncodingSize(int width, int height) {
        return this;
    }

    public StreamingProfile setAudioQuality(int quality) {
        return this;
    }

    public StreamingProfile setEncoderRCMode(EncoderRCModes mode) {
        return this;
    }

    public StreamingProfile setAdaptiveBitrateEnable(boolean enable) {
        return this;
    }

    public StreamingProfile setFpsControllerEnable(boolean enable) {
        return this;
    }

    public StreamingProfile setSendingBufferProfile(SendingBufferProfile profile) {
        return this;
    }

    public StreamingProfile setAdaptiveBitrateAdjustThreshold(int down, int up) {
        return this;
    }
}
