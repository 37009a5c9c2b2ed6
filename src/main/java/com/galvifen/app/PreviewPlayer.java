/*
 * Plays a preview video on its own ExoPlayer inside a black, clickable box that it adds to the
 * given parent FrameLayout, with a TextureView, a spinner and a message line stacked in the box.
 * play takes an ordered list of candidate sources and starts the first one. An error on a source
 * that had reached READY schedules a delayed retry of that source, while an error before READY
 * moves on to the next candidate; once all have failed, a message is shown and Host.onPreviewError
 * is called. place sets the box's position and size, and fit letterboxes the video to the stream's
 * aspect ratio. A generation counter drops delayed retries left over from an earlier play call,
 * and after release the place, setShown, play, state and error methods return early.
 */
package com.galvifen.app;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.util.List;

/**
 * Segundo player ExoPlayer, dedicado ao preview, com cadeia de retry própria.
 */
final class PreviewPlayer implements Player.Listener {

    /**
     * Callbacks to the owner, run on whatever thread delivers the player events and the view
     * clicks.
     */
    interface Host {
        /** Nenhuma das fontes conseguiu tocar. */
        void onPreviewError();
        /** Toque no preview. */
        void onPreviewClick();
    }

    private final Activity act;
    private final FrameLayout parent;
    private final Host host;

    private final FrameLayout box;
    private final TextureView video;
    private final ProgressBar spinner;
    private final TextView msg;

    private ExoPlayer player;
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Starts true so the first start plays at once; a setShown call that does not change this
     * value is ignored.
     */
    private boolean shown = true;
    private boolean released;
    /**
     * Retries of the current source; reset by each fresh start and whenever playback reaches
     * READY.
     */
    private int retries;
    /**
     * Incremented by every play call and captured by delayed retries, so a retry scheduled for an
     * older source list does nothing.
     */
    private int generation;
    /**
     * Set on READY and cleared by every start; an error retries the same source only while this is
     * true.
     */
    private boolean ready;
    private List<NativePlayer.Source> sources;
    private int idx;
    /**
     * Aspect ratio assumed until the first video size arrives.
     */
    private float aspect = 16f / 9f;
    /**
     * Kept at least 1 so the division in fit never sees zero.
     */
    private int boxW = 1, boxH = 1;

    PreviewPlayer(Activity act, FrameLayout parent, Host host) {
        this.act = act;
        this.parent = parent;
        this.host = host;

        box = new FrameLayout(act);
        box.setBackgroundColor(Color.BLACK);
        box.setFocusable(false);
        // Clickable so that taps on the box reach the host.
        box.setClickable(true);
        box.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                host.onPreviewClick();
            }
        });
        video = new TextureView(act);
        // Starts filling the box; fit later replaces these layout params with letterboxed ones.
        box.addView(video, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        spinner = new ProgressBar(act);
        box.addView(spinner, new FrameLayout.LayoutParams(dp(34), dp(34), Gravity.CENTER));
        msg = new TextView(act);
        msg.setTextColor(0xFFF3F5F5);
        msg.setTextSize(13);
        msg.setGravity(Gravity.CENTER);
        msg.setVisibility(View.GONE);
        box.addView(msg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Entra com 1x1; o tamanho real só chega no place().
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        parent.addView(box, lp);

        // One player per instance, nulled by release.
        createPlayer();
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                act.getResources().getDisplayMetrics());
    }

    private void createPlayer() {
        // HTTP loading with redirects allowed between http and https, a 15 s connect timeout and a
        // 30 s read timeout.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(NativePlayer.USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15_000)
                .setReadTimeoutMs(30_000);
        DefaultDataSource.Factory dataFactory = new DefaultDataSource.Factory(act, http);
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);
        // Decoder fallback lets playback try another decoder when the first one fails to
        // initialise.
        DefaultRenderersFactory renderers = new DefaultRenderersFactory(act)
                .setEnableDecoderFallback(true);
        // Buffer settings: at least 8 s and at most 30 s buffered, playback starting after 1.2 s,
        // or after 2.5 s following a rebuffer.
        player = new ExoPlayer.Builder(act, renderers)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataFactory, extractors))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(
                                8_000,
                                30_000,
                                1_200,
                                2_500)
                        .build())
                .build();
        player.setVideoTextureView(video);
        player.addListener(this);
    }

    void place(int x, int y, int w, int h) {
        if (released) return;
        // Width and height are clamped to at least 1 pixel.
        boxW = Math.max(1, w);
        boxH = Math.max(1, h);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(boxW, boxH);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = x;
        lp.topMargin = y;
        box.setLayoutParams(lp);
        fit();
    }

    void setShown(boolean shownNow) {
        if (released || shownNow == shown) return;
        shown = shownNow;
        // Ao reaparecer, recomeça da posição padrão (ao vivo).
        box.setVisibility(shownNow ? View.VISIBLE : View.INVISIBLE);
        if (player != null) {
            if (shownNow) {
                // Jumps to the default position (the live edge for a live stream) before resuming,
                // rather than continuing from where it paused.
                player.seekToDefaultPosition();
                player.setPlayWhenReady(true);
            } else {
                player.setPlayWhenReady(false);
            }
        }
    }

    void play(List<NativePlayer.Source> candidates) {
        if (released || candidates == null || candidates.isEmpty()) return;
        // The bumped generation makes pending retry runnables from the previous list do nothing.
        generation++;
        sources = candidates;
        start(0, true);
    }

    private void start(int i, boolean fresh) {
        // An index past the end is silently ignored.
        if (released || sources == null || i >= sources.size()) return;
        idx = i;
        // A fresh start clears the retry count; a restart of the same source keeps it.
        if (fresh) retries = 0;
        // Clearing ready means an error before the next READY advances to another candidate
        // instead of retrying this one.
        ready = false;
        msg.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        NativePlayer.Source s = sources.get(i);
        MediaItem.Builder b = new MediaItem.Builder().setUri(Uri.parse(s.url));
        if (s.mime != null) b.setMimeType(s.mime);
        player.setMediaItem(b.build());
        player.prepare();
        // When hidden, the source is prepared but stays paused until setShown(true).
        player.setPlayWhenReady(shown);
    }

    /**
     * Fits the video inside the box at the current aspect ratio: a 1000x500 box (ratio 2.0) at
     * 16/9 gives 889x500, and a 500x500 box gives 500x281.
     */
    private void fit() {
        int tw = boxW, th = boxH;
        // An aspect of 0.1 or less leaves the video filling the whole box.
        if (aspect > 0.1f) {
            if ((float) tw / th > aspect) tw = Math.round(th * aspect);
            else th = Math.round(tw / aspect);
        }
        video.setLayoutParams(new FrameLayout.LayoutParams(tw, th, Gravity.CENTER));
    }

    void release() {
        if (released) return;
        released = true;
        // Drops pending retry runnables so none can run after the player is gone.
        ui.removeCallbacksAndMessages(null);
        if (player != null) {
            player.removeListener(this);
            player.release();
            player = null;
        }
        parent.removeView(box);
    }

    /** Traz a caixa do preview para cima das demais views do pai. */
    void front() {
        box.bringToFront();
    }

    // ---- Player.Listener ----

    @Override
    public void onPlaybackStateChanged(int state) {
        if (released) return;
        spinner.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        if (state == Player.STATE_READY) {
            ready = true;
            retries = 0;
            msg.setVisibility(View.GONE);
        }
        // When a stream ends, the same source restarts without resetting its retry count.
        if (state == Player.STATE_ENDED) start(idx, false);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        if (released) return;
        // Falling behind the live window jumps back to the live edge and prepares again, without
        // counting as a retry or changing source.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        final int gen = generation;
        // Retry after 1.2 s only for a source that had played; because start clears ready, a retry
        // that fails before reaching READY again moves on to the next candidate.
        if (ready && retries < 3) {
            retries++;
            ui.postDelayed(new Runnable() {
                @Override public void run() {
                    if (gen == generation && !released) start(idx, false);
                }
            }, 1_200);
            return;
        }
        // Advances to the next candidate with a fresh retry count; after the last one the error is
        // shown and reported to the host.
        if (idx + 1 < sources.size()) {
            start(idx + 1, true);
        } else {
            spinner.setVisibility(View.GONE);
            msg.setText("Canal indisponível no momento");
            msg.setVisibility(View.VISIBLE);
            host.onPreviewError();
        }
    }

    @Override
    public void onVideoSizeChanged(VideoSize s) {
        if (s.width > 0 && s.height > 0) {
            // Includes the pixel aspect ratio, so 720x576 video with pixel ratio 1.4222 gives
            // about 1024/576 ≈ 1.778.
            aspect = (s.width * s.pixelWidthHeightRatio) / s.height;
            fit();
        }
    }
}
