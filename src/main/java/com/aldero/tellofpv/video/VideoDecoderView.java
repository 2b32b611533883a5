/*
 * A SurfaceView that shows the decoded drone video, creates its decoder only when it is needed,
 * and sizes itself inside a parent RelativeLayout. While no decoder exists, decode stores an SPS
 * and the following PPS and, once the surface exists, builds a CodecHolder from them; after that,
 * units go straight to the decoder, and a decode failure drops it so a later PPS rebuilds it.
 * Surface callbacks release the decoder when the surface is created again or destroyed.
 * updateLayout scales the container by a percentage and fits the video's aspect ratio unless
 * stretching is allowed, and onDraw can add rule-of-thirds grid lines.
 */
package com.aldero.tellofpv.video;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.video.CodecHolder.OutputSizeListener;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class VideoDecoderView extends SurfaceView implements SurfaceHolder.Callback, CodecHolder.OutputSizeListener {
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private CodecHolder codec;
    /**
     * Starting values, replaced by setContainerSize and onResolutionChanged.
     */
    private int videoWidth = 1080, videoHeight = 720, containerWidth = 100, containerHeight = 100;
    private float scaleX = 100f, scaleY = 100f;
    private int scaledWidth = 100, scaledHeight = 100, usedWidth, usedHeight;
    private float gridX1, gridX2, gridY1, gridY2;
    Paint gridPaint = new Paint();
    private boolean is16x9 = true;
    private boolean allowStretch = true;

    private boolean resetOnSurfaceChange = false;
    private byte[] spsData = null, ppsData = null;
    private boolean surfaceReady = false;
    private boolean showGridlines = false;

    private OutputSizeListener listener;

    public VideoDecoderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        gridPaint.setStrokeWidth(1f);
        gridPaint.setColor(Color.WHITE);
        getHolder().addCallback(this);

        resetOnSurfaceChange = AppPrefs.getBooleanPref(AppPrefs.PrefKey.EXPB_V_CODEC_RESET_ON_SURFACE_CHANGE);

        setWillNotDraw(false);
    }

    /**
     * The container is scaled by scaleX on both axes for 16:9 video and by scaleY otherwise, as a
     * percentage. For example, a 1920x1080 container at 90 gives 1728x972, and a 4:3 video (1.333
     * < 1.778) keeps height 972 and gets width 1296. getLayoutParams must be
     * RelativeLayout.LayoutParams, or the cast throws.
     */
    public void updateLayout() {
        scaledWidth = (int) (containerWidth * (is16x9 ? scaleX : scaleY) / 100f);
        scaledHeight = (int) (containerHeight * (is16x9 ? scaleX : scaleY) / 100f);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();

        if (!allowStretch || !AppPrefs.getStretchVideo()) {
            float targetAspect = (float) videoWidth / (float) videoHeight;
            float containerAspect = (float) scaledWidth / (float) scaledHeight;
            if (targetAspect > containerAspect) {
                usedWidth = scaledWidth;
                usedHeight = (int) (usedWidth / targetAspect);
            } else {
                // limited by height; derive width from the aspect ratio
                usedHeight = scaledHeight;
                usedWidth = (int) (usedHeight * targetAspect);
            }
        } else {
            usedWidth = scaledWidth;
            usedHeight = scaledHeight;
        }

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        params.width = usedWidth;
        params.height = usedHeight;
        setLayoutParams(params);

        // Integer division before storing as float: a width of 1296 puts the vertical lines at 432
        // and 864.
        gridX1 = usedWidth / 3;
        gridX2 = gridX1 * 2;
        gridY1 = usedHeight / 3;
        gridY2 = gridY1 * 2;
    }

    @Override
    public void onResolutionChanged(int width, int height) {
        videoHeight = height;
        videoWidth = width;
        // An exact float comparison, so 1280x720 or 1920x1080 counts as 16:9 but 1920x1088 does
        // not.
        is16x9 = Float.compare((float) width / (float) height, 16f / 9f) == 0;
        if (listener != null) listener.onResolutionChanged(width, height);
        // This callback comes from the decoder's drain thread, and the layout can only be changed
        // on the UI thread, so the update is posted.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateLayout();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void setContainerSize(int width, int height, int _scaleX, int _scaleY) {
        containerHeight = height;
        containerWidth = width;
        scaleX = _scaleX;
        scaleY = _scaleY;
        updateLayout();
    }

    /**
     * After a successful decode the buffer is rewound for the caller. With no decoder, the link is
     * told about every unit, a new SPS discards any stored PPS, and each PPS tries to build the
     * decoder; if the surface is not ready it is not built, and a later PPS tries again.
     */
    public void decode(int type, ByteBuffer byteBuffer) {
        if (codec != null) {
            try {
                codec.decode(type, byteBuffer);
                ((Buffer) byteBuffer).rewind();
            } catch (Exception e) {
                try {
                    codec.release();
                } catch (Exception ignored) {
                }
                // Later units now take the no-decoder path, and the next PPS rebuilds the decoder
                // with whatever SPS is still stored.
                codec = null;
                Log.e("VideoDecoderView", "decode: re-creating codecholder", e);
            }
        } else {
            TelloApp.getInstance().getDrone().getLink().onVideoWithoutDecoder();
            switch (type) {
                case 7:
                    spsData = new byte[byteBuffer.remaining()];
                    byteBuffer.get(spsData);
                    ((Buffer) byteBuffer).rewind();
                    ppsData = null;
                    break;

                case 8:
                    ppsData = new byte[byteBuffer.remaining()];
                    byteBuffer.get(ppsData);
                    ((Buffer) byteBuffer).rewind();

                    if (surfaceReady)
                        if (spsData != null && ppsData != null) {
                            codec = new CodecHolder(getHolder().getSurface(), this, spsData, ppsData);
                        }
                    break;
            }
        }
    }

    public int getUsedHeight() {
        return usedHeight;
    }

    public int getUsedWidth() {
        return usedWidth;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (showGridlines) {
            canvas.drawLine(0, gridY1, usedWidth, gridY1, gridPaint);
            canvas.drawLine(0, gridY2, usedWidth, gridY2, gridPaint);
            canvas.drawLine(gridX1, 0, gridX1, usedHeight, gridPaint);
            canvas.drawLine(gridX2, 0, gridX2, usedHeight, gridPaint);
        }
    }

    public void setAllowStretch(boolean allowStretch) {
        this.allowStretch = allowStretch;
    }

    public void setListener(OutputSizeListener listener) {
        this.listener = listener;
    }

    public void setShowGridlines(boolean showGridlines) {
        this.showGridlines = showGridlines;
        // Posted so it can be called from any thread; the size stays, so only a redraw is asked.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    invalidate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A restart happens only if the reset-on-surface-change preference was on when the view was
     * set up. If the restart fails, the decoder is dropped so a later PPS rebuilds it.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (codec == null) return;
        if (!resetOnSurfaceChange) return;
        try {
            codec.restart();
        } catch (Exception e) {
            try {
                codec.release();
            } catch (Exception ignored) {
            }
            codec = null;
        }
    }

    /**
     * A decoder bound to the old surface is released, and spsData is cleared so a new decoder
     * needs a fresh SPS before a PPS; ppsData stays until the next PPS overwrites it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (codec != null) {
            codec.release();
            codec = null;
        }
        surfaceReady = true;
        spsData = null;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // With surfaceReady false, decode does not build a decoder until the surface is created
        // again.
        surfaceReady = false;
        if (codec != null) {
            codec.release();
            codec = null;
        }
    }
}
