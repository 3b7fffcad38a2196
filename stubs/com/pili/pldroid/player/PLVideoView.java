// Stand-in for Qiniu's player SDK (the decoder and renderer are not rebuilt here).
package com.pili.pldroid.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * The view a video plays in. Nothing is decoded: a local file is measured, and the position is
 * the last seek plus the time played since.
 */
public class PLVideoView extends View {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AVOptions options;
    private String localPath;
    private PLOnPreparedListener preparedListener;
    private PLOnErrorListener errorListener;
    private PLOnImageCapturedListener imageCapturedListener;
    private boolean playing;
    private long seekPosition;
    private long playingSince;
    private float speed = 1f;

    public PLVideoView(Context context) {
        super(context);
    }

    public void setAVOptions(AVOptions options) {
        this.options = options;
    }

    public AVOptions getAVOptions() {
        return options;
    }

    public void setOnPreparedListener(PLOnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnErrorListener(PLOnErrorListener listener) {
        errorListener = listener;
    }

    // Nothing is decoded, so there is no buffering, frame or end of stream to report.
    public void setOnInfoListener(PLOnInfoListener listener) {
    }

    public void setOnCompletionListener(PLOnCompletionListener listener) {
    }

    public void setOnImageCapturedListener(PLOnImageCapturedListener listener) {
        imageCapturedListener = listener;
    }

    /** A path with no scheme, or a file:// URL, is local; it must exist. */
    public void setVideoPath(String path) {
        localPath = path.startsWith("file://") ? path.substring(7) : path.contains("://") ? null : path;
        final boolean missing = localPath != null && !new File(localPath).exists();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (missing) {
                    if (errorListener != null) {
                        errorListener.onError(PLOnErrorListener.ERROR_CODE_OPEN_FAILED);
                    }
                } else if (preparedListener != null) {
                    preparedListener.onPrepared(0);
                }
            }
        });
    }

    public void start() {
        if (!playing) {
            playingSince = SystemClock.uptimeMillis();
            playing = true;
        }
    }

    public void pause() {
        seekPosition = getCurrentPosition();
        playing = false;
    }

    public void stopPlayback() {
        playing = false;
        seekPosition = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void seekTo(long position) {
        seekPosition = position;
        playingSince = SystemClock.uptimeMillis();
    }

    public long getCurrentPosition() {
        return seekPosition + (playing ? SystemClock.uptimeMillis() - playingSince : 0);
    }

    /** A local file's length in milliseconds, from its metadata; 0 for a stream or an unreadable file. */
    public long getDuration() {
        if (localPath == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(localPath);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void setPlaySpeed(float speed) {
        this.speed = speed;
    }

    public float getPlaySpeed() {
        return speed;
    }

    /** After the delay, the view as it is drawn goes to the listener as JPEG bytes. */
    public void captureImage(long delay) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1),
                        Bitmap.Config.ARGB_8888);
                draw(new Canvas(bitmap));
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                if (imageCapturedListener != null) {
                    imageCapturedListener.onImageCaptured(jpeg.toByteArray());
                }
            }
        }, delay);
    }
}
