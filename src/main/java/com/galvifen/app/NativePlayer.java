/*
 * Plays an ordered list of candidate stream URLs in a full-screen Media3 ExoPlayer overlay that it
 * builds on top of a given FrameLayout, with its own subtitle line, spinner, auto-hiding control
 * panel and error screen. sourcesFor turns the query parameters of an incoming URL into that
 * Source list. play() resets the overlay for live or on-demand content and starts the first
 * source. From then on the Player.Listener callbacks drive the spinner, the same-URL retries, the
 * fallback to the next source and the error messages. A half-second ticker refreshes progress and
 * stores a resume position that the next play() with the same key starts from. Key events must be
 * passed in through handleKey, and close() releases the player, removes the overlay and notifies
 * the Host.
 */
package com.galvifen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Player nativo do MegaTV, baseado no Media3 (ExoPlayer).
 *
 * Monta uma camada própria (vídeo, legenda, controles e erro) por cima do
 * FrameLayout recebido e a remove ao fechar.
 */
final class NativePlayer implements Player.Listener {
    /**
     * Set as the User-Agent on every HTTP request the player's data source makes; package-visible
     * rather than private.
     */
    static final String USER_AGENT = "XCIPTV";

    // Cores da camada.
    private static final int ACCENT = 0xff35d0ba;
    /**
     * Text color for labels, titles and buttons; ACCENT above tints the seek bar and the outline
     * of a focused button.
     */
    private static final int TEXT = 0xfff3f5f5;

    // Formatos de vídeo. FIT nunca corta, ZOOM preenche a tela cortando, FILL estica.
    private static final int RESIZE_FIT = 0;
    /**
     * These values double as indexes into RESIZE_LABELS and as the mode handed to AspectFrame, so
     * their order must match the labels; cycleResize wraps after 3 modes.
     */
    private static final int RESIZE_ZOOM = 1;
    private static final int RESIZE_FILL = 2;
    private static final String[] RESIZE_LABELS = {"Ajustar", "Preencher", "Esticar"};

    /**
     * Implemented by the owner and called from click handlers, key handling and player listener
     * callbacks; onPlaybackEnded may be followed by an automatic close 2.5 s later unless play()
     * runs first.
     */
    interface Host {
        /** O player fechou e a camada foi removida. */
        void onPlayerClosed();
        /** A reprodução de um filme ou episódio chegou ao fim. */
        void onPlaybackEnded();
        /** Pedido de "próximo episódio" da série em reprodução. */
        void onNextEpisode();
    }

    /** Uma URL candidata. As fontes são tentadas em ordem. */
    static final class Source {
        /**
         * Passed to Uri.parse unchanged when the source is started.
         */
        final String url;
        /**
         * When null, Media3 infers the container from the URL; otherwise it is set as the
         * MediaItem MIME type, for example HLS for m3u8 sources.
         */
        final String mime;

        Source(String url, String mime) {
            this.url = url;
            this.mime = mime;
        }
    }

    private final Activity act;
    private final FrameLayout parent;
    private final Host host;
    /**
     * Main-looper handler for the ticker, the auto-hide runnable, delayed retries and the delayed
     * auto-close; close() clears all of them in one call.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds resume positions in milliseconds under keys of the form "type:id"; live playback never
     * reads or writes it.
     */
    private final SharedPreferences resumePrefs;

    /**
     * Full-screen overlay attached to parent; it also receives taps on the video and takes D-pad
     * focus when the panel hides.
     */
    private final FrameLayout root;
    /**
     * Holds the SurfaceView and sizes it from the video's aspect ratio and the current resize
     * mode.
     */
    private final AspectFrame frame;
    /**
     * Shows the text of the current cues joined by newlines; onCues replaces it on every cue
     * change.
     */
    private final TextView subtitle;
    private final ProgressBar spinner;
    /**
     * Panel holding the top, middle and bottom bars; it is shown and hidden as a whole and
     * auto-hides while playing.
     */
    private final FrameLayout controls;
    private final TextView backBtn;
    private final TextView titleView;
    private final TextView audioBtn;
    private final TextView subBtn;
    private final TextView resizeBtn;
    private final TextView rewBtn;
    private final TextView playBtn;
    private final TextView fwdBtn;
    private final TextView timeView;
    private final SeekBar seek;
    private final TextView durationView;
    private final TextView liveBadge;
    private final TextView nextBtn;
    /**
     * Added to root last, so it draws above the video and the panel when visible.
     */
    private final LinearLayout errorBox;
    private final TextView errorTitle;
    private final TextView errorText;
    private final TextView retryBtn;

    /**
     * Becomes null only in close(); UI callbacks that can still fire afterwards check for null
     * first.
     */
    private ExoPlayer player;

    // Estado da reprodução atual.
    private List<Source> sources = new ArrayList<>();
    /**
     * Position in sources of the attempt now loaded; errors either retry this index or move to the
     * next one.
     */
    private int sourceIndex;
    private boolean live;
    /**
     * Set once the current source reaches STATE_READY; onPlayerError uses it to tell a dropped
     * stream (retry the same URL) from a source that never played (try the next one).
     */
    private boolean reachedReady;
    /**
     * Same-URL retries used for the current source; cleared on READY and whenever a source starts
     * with resetRetries.
     */
    private int retries;
    /**
     * play() increments it, and delayed runnables compare a captured copy before acting.
     */
    private int generation;            // invalida ações de uma reprodução anterior
    private int resizeMode = RESIZE_FIT;
    /**
     * Built as resumeType + ":" + resumeId.
     */
    private String resumeKey;          // null quando é ao vivo
    /**
     * startSource only honours values above 30 s; otherwise playback starts at 0.
     */
    private long resumeAt;             // posição inicial em ms
    /**
     * Set once by close() and never cleared, so an instance cannot be reused after closing.
     */
    private boolean closed;
    /**
     * True while a finger drags the seek bar; it defers seeking to release, blocks auto-hide and
     * stops the ticker from moving the thumb.
     */
    private boolean touchingSeek;
    /**
     * Counts ticker runs for on-demand content so the resume position is saved every twentieth
     * run.
     */
    private int ticks;

    /**
     * Builds the whole view tree, attaches it to parent right away, creates the player and starts
     * the ticker; nothing plays until play() is called.
     */
    NativePlayer(Activity act, FrameLayout parent, Host host) {
        this.act = act;
        this.parent = parent;
        this.host = host;
        this.resumePrefs = act.getSharedPreferences("resume", Activity.MODE_PRIVATE);

        // ---- Camadas ---------------------------------------------------------
        root = new FrameLayout(act);
        // Clickable so a tap on the video toggles the panel; focusable so hideControls can park
        // D-pad focus here.
        root.setBackgroundColor(Color.BLACK);
        root.setClickable(true);
        root.setFocusable(true);
        root.setOnClickListener(v -> toggleControls());

        frame = new AspectFrame(act);
        SurfaceView surface = new SurfaceView(act);
        // The surface fills the AspectFrame, which does the actual sizing.
        frame.addView(surface, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // Centered so that letterboxing in FIT and cropping in ZOOM are split evenly on both
        // sides.
        root.addView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        subtitle = new TextView(act);
        subtitle.setTextColor(Color.WHITE);
        subtitle.setTextSize(19);
        subtitle.setGravity(Gravity.CENTER);
        // The black shadow keeps white subtitle text readable over bright frames.
        subtitle.setShadowLayer(6, 0, 0, Color.BLACK);
        subtitle.setPadding(dp(24), 0, dp(24), 0);
        // Full width, wrap-content height, pinned to the bottom and lifted by the margin below.
        FrameLayout.LayoutParams subLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        subLp.bottomMargin = dp(26);
        root.addView(subtitle, subLp);

        // Visible while a source is starting or the player is buffering.
        spinner = new ProgressBar(act, null, android.R.attr.progressBarStyleLarge);
        root.addView(spinner, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER));

        // ---- Painel de controles --------------------------------------------
        controls = new FrameLayout(act);
        // Clickable so taps on the panel's empty area are consumed here rather than reaching root;
        // this listener only hides, while root's toggles.
        controls.setClickable(true);
        controls.setOnClickListener(v -> hideControls()); // clique no vazio esconde

        // Barra de topo: voltar + título + trilhas + formato.
        LinearLayout top = new LinearLayout(act);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(14), dp(10), dp(14), dp(22));
        // Dark-to-transparent gradient so the buttons stay readable over the video.
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xd9000000, 0}));
        backBtn = button("←  Voltar", v -> close());
        top.addView(backBtn);
        titleView = new TextView(act);
        titleView.setTextColor(TEXT);
        titleView.setTextSize(17);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setPadding(dp(14), 0, dp(10), 0);
        // Zero width with weight 1 lets the title take the space left by the buttons and ellipsize
        // when too long.
        top.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Hidden by play() until onTracksChanged finds more than one supported audio track.
        audioBtn = button("Áudio", v -> chooseTrack(C.TRACK_TYPE_AUDIO));
        subBtn = button("Legenda", v -> chooseTrack(C.TRACK_TYPE_TEXT));
        // Starts with the first label because resizeMode starts at RESIZE_FIT.
        resizeBtn = button(RESIZE_LABELS[RESIZE_FIT], v -> cycleResize());
        top.addView(audioBtn);
        top.addView(subBtn);
        top.addView(resizeBtn);
        controls.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // Transportes centrais: voltar 10s / play-pause / avançar 10s.
        LinearLayout mid = new LinearLayout(act);
        mid.setOrientation(LinearLayout.HORIZONTAL);
        mid.setGravity(Gravity.CENTER);
        // Both jump buttons are hidden in live mode, where seekBy also does nothing.
        rewBtn = button("⟲ 10", v -> seekBy(-10_000));
        // Starts with the pause glyph; updatePlayButton switches it as the play state changes.
        playBtn = button("❚❚", v -> togglePlay());
        playBtn.setTextSize(26);
        playBtn.setMinWidth(dp(86));
        playBtn.setMinHeight(dp(64));
        fwdBtn = button("10 ⟳", v -> seekBy(10_000));
        mid.addView(rewBtn);
        mid.addView(playBtn);
        mid.addView(fwdBtn);
        controls.addView(mid, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Barra de baixo: tempo + progresso + (próximo episódio). No live, só "AO VIVO".
        LinearLayout bottom = new LinearLayout(act);
        bottom.setOrientation(LinearLayout.HORIZONTAL);
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        bottom.setPadding(dp(18), dp(26), dp(18), dp(12));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xd9000000, 0}));
        timeView = label("00:00");
        bottom.addView(timeView);
        seek = new SeekBar(act);
        // Progress is in thousandths of the duration, and one D-pad step is 5 of them: on a 2-hour
        // video (7,200,000 ms) each press moves 36 s.
        seek.setMax(1000);
        seek.setKeyProgressIncrement(5);
        seek.setFocusable(true);
        seek.getProgressDrawable().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        seek.getThumb().setColorFilter(ACCENT, PorterDuff.Mode.SRC_IN);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // fromUser is false when the ticker sets progress, so ticker updates never trigger
                // a seek; unknown or zero duration also skips.
                if (!fromUser || player == null) return;
                long dur = player.getDuration();
                if (dur <= 0) return;
                // For example a 600,000 ms video at progress 250 shows 150,000 ms, formatted as
                // "02:30".
                timeView.setText(fmt((dur * progress) / 1000));
                // Sem toque (D-pad), cada mudança já leva o vídeo à nova posição.
                if (!touchingSeek) player.seekTo((dur * progress) / 1000);
                wake();
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // A drag stops the auto-hide timer and defers seeking until the finger lifts.
                touchingSeek = true;
                ui.removeCallbacks(hider);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                touchingSeek = false;
                if (player != null && player.getDuration() > 0) {
                    // One seek at the final thumb position replaces the per-change seeks skipped
                    // during the drag.
                    player.seekTo((player.getDuration() * bar.getProgress()) / 1000);
                }
                wake();
            }
        });
        // Zero width with weight 1 lets the bar fill the space between the two time labels.
        bottom.addView(seek, new LinearLayout.LayoutParams(0, dp(40), 1));
        durationView = label("00:00");
        bottom.addView(durationView);
        // Takes the flexible space in live mode, where play() hides the seek bar and time labels.
        liveBadge = label("●  AO VIVO");
        liveBadge.setTextColor(0xffff5f5f);
        bottom.addView(liveBadge, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // play() shows it only when the caller says a next episode exists; the Host decides what
        // happens next.
        nextBtn = button("Próximo episódio ▶", v -> host.onNextEpisode());
        bottom.addView(nextBtn);
        controls.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

        // Added after the subtitle and spinner, so the panel draws above them.
        root.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // ---- Erro ------------------------------------------------------------
        errorBox = new LinearLayout(act);
        errorBox.setOrientation(LinearLayout.VERTICAL);
        errorBox.setGravity(Gravity.CENTER);
        errorBox.setBackgroundColor(0xee000000);
        errorBox.setClickable(true);
        errorBox.setPadding(dp(32), dp(24), dp(32), dp(24));
        errorTitle = label("");
        errorTitle.setTextSize(22);
        errorTitle.setTypeface(Typeface.DEFAULT_BOLD);
        errorTitle.setGravity(Gravity.CENTER);
        errorText = label("");
        errorText.setGravity(Gravity.CENTER);
        errorText.setPadding(0, dp(8), 0, dp(18));
        errorText.setMaxWidth(dp(560));
        errorBox.addView(errorTitle);
        errorBox.addView(errorText);
        LinearLayout errRow = new LinearLayout(act);
        errRow.setGravity(Gravity.CENTER);
        // Restarts from the first source with retries cleared; resumeAt is left as is, so a saved
        // or last-retry position is reused.
        retryBtn = button("Tentar de novo", v -> {
            hideError();
            startSource(0, true);
        });
        errRow.addView(retryBtn);
        errRow.addView(button("Voltar", v -> close()));
        errorBox.addView(errRow);
        // Clickable and full size, so while visible it swallows taps that would otherwise toggle
        // the panel.
        root.addView(errorBox, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        errorBox.setVisibility(View.GONE);

        // The overlay becomes visible immediately, showing the black background until a source
        // starts.
        parent.addView(root, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Runs after the views exist because the player needs the SurfaceView.
        createPlayer(surface);

        // The ticker reschedules itself every 500 ms until close() sets closed.
        ui.post(ticker);
    }

    // -------------------------------------------------------------------------
    // Player
    // -------------------------------------------------------------------------

    private void createPlayer(SurfaceView surface) {
        // Segue redirecionamentos entre http e https.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(USER_AGENT)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(30000);

        // The TS flags let MPEG-TS streams start on keyframes not marked IDR and find access units
        // in streams that do not mark them.
        DefaultExtractorsFactory extractors = new DefaultExtractorsFactory()
                // Permite seek em streams sem índice.
                .setConstantBitrateSeekingEnabled(true)
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES
                        | DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS);

        // DefaultDataSource routes http and https through the configured HTTP factory while still
        // handling local URI schemes.
        DefaultMediaSourceFactory mediaSources = new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(act, http), extractors);

        DefaultRenderersFactory renderers = new DefaultRenderersFactory(act)
                // Tenta outro decodificador se o primeiro falhar.
                .setEnableDecoderFallback(true);

        // Buffer: mínimo 15s, máximo 50s; 1,5s para começar e 3s após rebuffer.
        DefaultLoadControl load = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000)
                .build();

        // Built with the custom renderers, media source factory and load control; the player is
        // reused for every play() call until close().
        player = new ExoPlayer.Builder(act, renderers)
                .setMediaSourceFactory(mediaSources)
                .setLoadControl(load)
                .build();

        // Áudio em português por padrão.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters()
                .buildUpon()
                .setPreferredAudioLanguage("pt")
                .build());

        // Attaches the surface and subscribes this object to state, track, cue, size and error
        // callbacks.
        player.setVideoSurfaceView(surface);
        player.addListener(this);
    }

    /** Abre uma reprodução. {@code sources} é a ordem de tentativa; {@code resumeType} "live" = ao vivo. */
    void play(List<Source> sources, String videoTitle, String resumeType, String resumeId, boolean hasNextEpisode) {
        // Incremented first, so any pending retry or auto-close from the previous playback sees a
        // changed value and does nothing.
        generation++;
        this.sources = sources;
        // Any resumeType other than "live" is on-demand content and gets a resume key.
        this.live = "live".equals(resumeType);
        // For example resumeType "movie" with resumeId "42" gives the key "movie:42".
        this.resumeKey = live ? null : resumeType + ":" + resumeId;
        // Stored position for this key, or 0 when none was saved.
        this.resumeAt = resumeKey != null ? resumePrefs.getLong(resumeKey, 0) : 0;

        // A null or blank title falls back to the fixed app name.
        titleView.setText(videoTitle != null && !videoTitle.trim().isEmpty() ? videoTitle.trim() : "MegaTV");
        // Live playback has no seek bar, times or jump buttons; the badge replaces them.
        rewBtn.setVisibility(live ? View.GONE : View.VISIBLE);
        fwdBtn.setVisibility(live ? View.GONE : View.VISIBLE);
        seek.setVisibility(live ? View.GONE : View.VISIBLE);
        timeView.setVisibility(live ? View.GONE : View.VISIBLE);
        durationView.setVisibility(live ? View.GONE : View.VISIBLE);
        liveBadge.setVisibility(live ? View.VISIBLE : View.GONE);
        nextBtn.setVisibility(hasNextEpisode ? View.VISIBLE : View.GONE);
        // Both track buttons stay hidden until onTracksChanged reports the tracks of the new
        // stream.
        audioBtn.setVisibility(View.GONE);
        subBtn.setVisibility(View.GONE);
        subtitle.setText("");
        seek.setProgress(0);
        timeView.setText("00:00");
        durationView.setText("00:00");

        hideError();
        // Zera as escolhas de trilha da reprodução anterior.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                .build());
        // Always starts with the first source and a fresh retry count.
        startSource(0, true);
        showControls();
        // Puts D-pad focus on play/pause so the center key toggles playback right away.
        playBtn.requestFocus();
    }

    private void startSource(int index, boolean resetRetries) {
        // An out-of-range index does nothing and leaves the current media loaded.
        if (index >= sources.size()) return;
        sourceIndex = index;
        // The same-URL retry and the live reconnect pass false so their retry count carries over.
        if (resetRetries) retries = 0;
        // Cleared so an error before the new source reaches READY moves on instead of retrying.
        reachedReady = false;
        Source src = sources.get(index);
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(src.url));
        if (src.mime != null) item.setMimeType(src.mime);
        // Only positions past 30 s are resumed: a saved 20,000 ms starts at 0, while 125,000 ms
        // starts at 2:05.
        if (resumeAt > 30_000) {
            player.setMediaItem(item.build(), resumeAt);
        } else {
            player.setMediaItem(item.build());
        }
        // prepare and setPlayWhenReady start loading and playing as soon as enough is buffered.
        player.prepare();
        player.setPlayWhenReady(true);
        spinner.setVisibility(View.VISIBLE);
    }

    // -------------------------------------------------------------------------
    // Player.Listener
    // -------------------------------------------------------------------------

    @Override
    public void onPlaybackStateChanged(int state) {
        // Only BUFFERING shows the spinner; READY, ENDED and IDLE all hide it.
        spinner.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
        if (state == Player.STATE_READY) {
            // Reaching READY marks the source as working and restores the full retry budget for
            // later drops.
            reachedReady = true;
            retries = 0;
        }
        if (state == Player.STATE_ENDED) {
            // Live content that ends is reloaded at the same index without resetting retries.
            if (live) {
                // Ao vivo não termina: religa a mesma fonte.
                startSource(sourceIndex, false);
                return;
            }
            // A finished video forgets its resume point so it starts from the beginning next time.
            if (resumeKey != null) resumePrefs.edit().remove(resumeKey).apply();
            // If the Host reacts by calling play(), generation changes and the delayed close below
            // does nothing.
            int gen = generation;
            host.onPlaybackEnded();
            // Fecha sozinho se nada mais aconteceu nesse meio tempo.
            ui.postDelayed(() -> {
                if (gen == generation && !closed) close();
            }, 2500);
        }
        // Also covers ENDED, where the button switches to the play glyph.
        updatePlayButton();
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        // The auto-hide timer runs only while playing; when paused the panel stays open.
        updatePlayButton();
        if (isPlaying) scheduleHide(); else ui.removeCallbacks(hider);
    }

    @Override
    public void onVideoSizeChanged(VideoSize size) {
        // Zero sizes, reported before the first frame, are ignored.
        if (size.width > 0 && size.height > 0) {
            // Display aspect is width times pixel ratio over height; a 720x576 video with ratio
            // 1.4222 gives about 1.778.
            frame.setAspect((size.width * size.pixelWidthHeightRatio) / size.height);
        }
    }

    @Override
    public void onCues(CueGroup cueGroup) {
        // Text cues are joined one per line; cues without text are skipped, and an empty group
        // clears the line.
        StringBuilder sb = new StringBuilder();
        for (Cue cue : cueGroup.cues) {
            if (cue.text == null) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(cue.text);
        }
        subtitle.setText(sb.toString());
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        // Only tracks the device reports as supported are counted; audioGroups counts groups even
        // when none of their tracks are supported.
        int audioTracks = 0, audioGroups = 0, textTracks = 0;
        for (Tracks.Group group : tracks.getGroups()) {
            if (group.getType() == C.TRACK_TYPE_AUDIO) {
                audioGroups++;
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSupported(i)) audioTracks++;
                }
            } else if (group.getType() == C.TRACK_TYPE_TEXT) {
                for (int i = 0; i < group.length; i++) {
                    if (group.isTrackSupported(i)) textTracks++;
                }
            }
        }
        // Só mostramos o botão se há escolha de verdade.
        audioBtn.setVisibility(audioTracks > 1 ? View.VISIBLE : View.GONE);
        // Any supported text track is enough, since the subtitle dialog also offers "off".
        subBtn.setVisibility(textTracks > 0 ? View.VISIBLE : View.GONE);
        // Há áudio, mas nenhuma trilha é tocável neste aparelho: o vídeo segue sem som.
        if (audioGroups > 0 && audioTracks == 0) {
            Toast.makeText(act, "Este vídeo usa um tipo de áudio que este aparelho não toca.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // Errors arriving after close() are ignored.
        if (closed) return;
        // Ficou atrás da janela ao vivo: volta para a posição padrão, sem aviso.
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Jumps back to the live edge and reloads without counting a retry.
            player.seekToDefaultPosition();
            player.prepare();
            return;
        }
        // 0 when no HTTP status is found in the cause chain, which matches none of the checks
        // below.
        int http = httpCode(error);
        // 429: limite de telas da conta.
        if (http == 429) {
            // showError stops the player; only the retry button or a new play() restarts it.
            showError("Limite de telas atingido",
                    "Sua conta já está sendo usada no número máximo de telas. Feche uma delas e tente de novo.");
            return;
        }
        // 401/403: acesso vencido ou bloqueado.
        if (http == 401 || http == 403) {
            showError("Acesso bloqueado",
                    "Seu acesso venceu ou foi bloqueado. Fale com o suporte.");
            return;
        }
        // Queda numa reprodução que já tocou: tenta a mesma URL de novo (até 3 vezes),
        // a partir da posição atual em filme/série.
        if (reachedReady && retries < 3) {
            // The generation is captured so the delayed retry does nothing if a new play() or
            // close() happens within 1.2 s.
            retries++;
            int gen = generation;
            ui.postDelayed(() -> {
                if (gen != generation || closed) return;
                // On-demand retries resume from where playback stopped, but startSource only
                // honours positions past 30 s: a drop at 600,000 ms resumes at 10:00, one at
                // 20,000 ms restarts at 0.
                resumeAt = live ? 0 : player.getCurrentPosition();
                startSource(sourceIndex, false);
            }, 1200);
            return;
        }
        // Passa para a próxima fonte, se houver.
        if (sourceIndex + 1 < sources.size()) {
            // A new source gets a fresh retry count and starts with reachedReady cleared.
            startSource(sourceIndex + 1, true);
            return;
        }
        // Códigos 4xxx são falhas de decodificação.
        boolean codec = error.errorCode >= 4000
                && error.errorCode < 5000;
        // Reached only when this source never reached READY or used up its retries, and no later
        // source is left.
        showError("Não foi possível reproduzir",
                codec ? "Este aparelho não consegue tocar o formato deste vídeo."
                        : "O vídeo não respondeu. Confira sua internet e tente de novo.");
    }

    /** O código HTTP fica (encadeado) na causa do erro do Media3. */
    private static int httpCode(Throwable t) {
        // Walks at most six levels of causes, returning the status of the first invalid-response
        // exception found.
        for (int i = 0; t != null && i < 6; i++, t = t.getCause()) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) t).responseCode;
            }
        }
        return 0;
    }

    // -------------------------------------------------------------------------
    // Transportes
    // -------------------------------------------------------------------------

    private void togglePlay() {
        if (player == null) return;
        // At the end, rewinding to 0 makes play start over instead of staying in ENDED.
        if (player.getPlaybackState() == Player.STATE_ENDED) player.seekTo(0);
        // Flips the play intent rather than checking isPlaying, so a toggle during buffering also
        // works.
        player.setPlayWhenReady(!player.getPlayWhenReady());
        wake();
    }

    private void seekBy(long deltaMs) {
        if (player == null || live) return;
        long duration = player.getDuration();
        // Clamped to 0 at the start and to one second before the end when the duration is known:
        // at 5,000 ms, -10 s goes to 0; on a 60,000 ms video at 55,000 ms, +10 s goes to 59,000.
        long target = Math.max(0, player.getCurrentPosition() + deltaMs);
        if (duration > 0) target = Math.min(target, duration - 1000);
        player.seekTo(target);
        wake();
    }

    private void updatePlayButton() {
        if (player == null) return;
        // ENDED counts as not playing even though playWhenReady is still true.
        boolean playing = player.getPlayWhenReady() && player.getPlaybackState() != Player.STATE_ENDED;
        playBtn.setText(playing ? "❚❚" : "▶");
    }

    /** Salva a posição do filme/série; perto do fim, apaga a posição salva. */
    private void saveResume() {
        // Live content has no key, and the position is kept only when the duration is known.
        if (resumeKey == null || player == null) return;
        long duration = player.getDuration();
        long position = player.getCurrentPosition();
        if (duration <= 0) return;
        // Positions between 30 s and 90 s before the end are saved; on a 6,000,000 ms film that is
        // 30,001 to 5,909,999 ms.
        if (position > 30_000 && position < duration - 90_000) {
            resumePrefs.edit().putLong(resumeKey, position).apply();
        } else if (position >= duration - 90_000) {
            resumePrefs.edit().remove(resumeKey).apply();
        }
    }

    private static String fmt(long ms) {
        // Negative input becomes 0; 3,725,000 ms gives "1:02:05" and 65,000 ms gives "01:05".
        // Locale.US keeps ASCII digits.
        long total = Math.max(0, ms / 1000);
        long h = total / 3600, m = (total % 3600) / 60, s = total % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }

    // -------------------------------------------------------------------------
    // Trilhas (áudio / legenda)
    // -------------------------------------------------------------------------

    private void chooseTrack(int trackType) {
        if (player == null) return;
        // Parallel lists indexed by dialog position: the group, the track index within it and the
        // label shown.
        List<Tracks.Group> groups = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        int pick = -1;

        // For subtitles, position 0 is "off", marked by a null group and an unset index.
        if (trackType == C.TRACK_TYPE_TEXT) {
            labels.add("Desligada");
            groups.add(null);
            indexes.add(C.INDEX_UNSET);
        }
        // When text is disabled a selected text track must not be preselected, so "off" is picked
        // instead.
        boolean textOff = player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                // idx is the position this track will have in the dialog.
                int idx = indexes.size();
                if (group.isTrackSelected(i) && !(trackType == C.TRACK_TYPE_TEXT && textOff)) pick = idx;
                // Unnamed tracks are numbered from 1 either way: for subtitles idx already counts
                // the "off" entry, for audio it adds 1.
                labels.add(trackName(group.getTrackFormat(i), trackType == C.TRACK_TYPE_TEXT ? idx : idx + 1, trackType));
                groups.add(group);
                indexes.add(i);
            }
        }
        // Nothing selected for subtitles preselects "off"; for audio pick can stay -1, meaning no
        // preselected item.
        if (trackType == C.TRACK_TYPE_TEXT && pick < 0) pick = 0; // "Desligada"
        // The panel must not auto-hide while the dialog is open; dismissing it restarts the timer
        // through wake().
        ui.removeCallbacks(hider);
        new AlertDialog.Builder(act, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(trackType == C.TRACK_TYPE_AUDIO ? "Áudio" : "Legenda")
                .setSingleChoiceItems(labels.toArray(new String[0]), pick, (dialog, pos) -> {
                    TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
                    Tracks.Group group = groups.get(pos);
                    // "Off" clears subtitle overrides and disables the text type.
                    if (group == null) {
                        params.clearOverridesOfType(trackType).setTrackTypeDisabled(trackType, true);
                    } else {
                        // Re-enables the type and forces the one chosen track, replacing any
                        // earlier override of this type.
                        params.setTrackTypeDisabled(trackType, false)
                                .setOverrideForType(new TrackSelectionOverride(
                                        group.getMediaTrackGroup(), indexes.get(pos)));
                    }
                    player.setTrackSelectionParameters(params.build());
                    dialog.dismiss();
                })
                .setOnDismissListener(d -> wake())
                .show();
    }

    private static String trackName(Format format, int index, int trackType) {
        String label = format.label;
        // Without a label, a known language code becomes its Brazilian Portuguese display name,
        // for example "en" gives "Inglês"; "und" is skipped.
        if ((label == null || label.isEmpty()) && format.language != null
                && !format.language.isEmpty() && !"und".equals(format.language)) {
            label = new Locale(format.language).getDisplayLanguage(new Locale("pt", "BR"));
            if (!label.isEmpty()) label = label.substring(0, 1).toUpperCase(Locale.ROOT) + label.substring(1);
        }
        // Still nothing: falls back to a numbered name such as "Áudio 2".
        if (label == null || label.isEmpty()) {
            label = (trackType == C.TRACK_TYPE_AUDIO ? "Áudio " : "Legenda ") + index;
        }
        // Marca trilhas de áudio com 6 canais ou mais como 5.1.
        if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount >= 6) label += " · 5.1";
        // Returns the label, possibly with the channel marker appended.
        return label;
    }

    // -------------------------------------------------------------------------
    // Formato de vídeo
    // -------------------------------------------------------------------------

    private void cycleResize() {
        // Cycles FIT, ZOOM, FILL and back to FIT; the label and frame follow the same index.
        resizeMode = (resizeMode + 1) % RESIZE_LABELS.length;
        resizeBtn.setText(RESIZE_LABELS[resizeMode]);
        frame.setMode(resizeMode);
        wake();
    }

    // -------------------------------------------------------------------------
    // Controles
    // -------------------------------------------------------------------------

    private void showControls() {
        controls.setVisibility(View.VISIBLE);
        // Focus moves to play/pause only when it is not already on a panel control.
        if (!controls.hasFocus()) playBtn.requestFocus();
        scheduleHide();
    }

    private void hideControls() {
        // While the error screen is shown this does nothing, so auto-hide cannot move focus off
        // the retry button.
        if (errorBox.getVisibility() == View.VISIBLE) return;
        controls.setVisibility(View.GONE);
        root.requestFocus(); // devolve o D-pad para a camada do vídeo
    }

    private void toggleControls() {
        if (controls.getVisibility() == View.VISIBLE) hideControls(); else showControls();
    }

    private void wake() {
        // Restarts the hide timer only when the panel is showing; actions with the panel hidden do
        // not open it.
        if (controls.getVisibility() == View.VISIBLE) scheduleHide();
    }

    private void scheduleHide() {
        // Any pending hide is dropped first; a new one is queued only while actually playing and
        // not dragging.
        ui.removeCallbacks(hider);
        if (player != null && player.isPlaying() && !touchingSeek) {
            ui.postDelayed(hider, HIDE_MS);
        }
    }

    private static final int HIDE_MS = 4000;

    /**
     * Shared instance so removeCallbacks can cancel exactly this runnable.
     */
    private final Runnable hider = this::hideControls;

    /** Atualiza a barra de progresso a cada meio segundo e grava o ponto de retomada. */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // After close() the runnable returns without rescheduling, ending the loop.
            if (closed || player == null) return;
            if (!live) {
                long dur = player.getDuration();
                long pos = player.getCurrentPosition();
                if (dur > 0 && !touchingSeek) {
                    // Progress in thousandths: at 90,000 ms of 600,000 the bar shows 150. The long
                    // math keeps pos * 1000 from overflowing an int.
                    seek.setProgress((int) ((pos * 1000) / dur));
                    timeView.setText(fmt(pos));
                    durationView.setText(fmt(dur));
                }
                ticks++;
                if (ticks % 20 == 0) saveResume(); // a cada ~10s
            }
            // Reschedules itself; live playback skips the UI and saving but keeps ticking.
            ui.postDelayed(this, 500);
        }
    };

    // -------------------------------------------------------------------------
    // Teclas
    // -------------------------------------------------------------------------

    /**
     * @return true se consumir a tecla. Com o painel escondido, as setas laterais
     * andam 10s e as demais teclas de navegação abrem o painel.
     */
    boolean handleKey(KeyEvent event) {
        int key = event.getKeyCode();
        // Back is never consumed here, so the caller handles it.
        if (key == KeyEvent.KEYCODE_BACK) return false;
        // Key-up and other non-down events are consumed for the same keys the down would use, so a
        // half-handled key does not leak to other views; the error screen's buttons get theirs.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return isMediaKey(key) || (controls.getVisibility() != View.VISIBLE && errorBox.getVisibility() != View.VISIBLE && isNavKey(key));
        // Media keys work whether or not the panel or error screen is showing.
        switch (key) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                togglePlay();
                return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                if (player != null) player.setPlayWhenReady(true);
                return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                if (player != null) player.setPlayWhenReady(false);
                return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                // Rewind and fast-forward keys jump 30 s, three times the on-screen buttons; both
                // do nothing live.
                seekBy(-30_000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                seekBy(30_000);
                return true;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // Consumed even when no next episode exists, so the key has no other effect.
                if (nextBtn.getVisibility() == View.VISIBLE) host.onNextEpisode();
                return true;
            default:
                break;
        }
        // With the error screen up, navigation keys are left to move focus between its two
        // buttons.
        if (errorBox.getVisibility() == View.VISIBLE) return false;
        if (controls.getVisibility() != View.VISIBLE) {
            if (isNavKey(key)) {
                // Setas andam o vídeo direto (10s) sem abrir o painel; demais abrem.
                if (!live && key == KeyEvent.KEYCODE_DPAD_LEFT) {
                    seekBy(-10_000);
                    return true;
                }
                if (!live && key == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    seekBy(10_000);
                    return true;
                }
                // Up, down and center, plus left and right in live mode, only open the panel.
                showControls();
                return true;
            }
            return false;
        }
        // Com o painel aberto, qualquer tecla reinicia o prazo para escondê-lo.
        scheduleHide();
        // Not consumed, so the focused panel control handles the key normally.
        return false;
    }

    /**
     * Must list the same keys as the media cases in handleKey, so key-up events match their
     * key-down handling.
     */
    private static boolean isMediaKey(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return true;
            default:
                return false;
        }
    }

    /**
     * Keys that open the panel when it is hidden; the arrows seek instead for on-demand content.
     */
    private static boolean isNavKey(int key) {
        switch (key) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return true;
            default:
                return false;
        }
    }

    // -------------------------------------------------------------------------
    // Ciclo de vida
    // -------------------------------------------------------------------------

    private void showError(String title, String text) {
        // stop keeps the player usable; a later startSource prepares it again.
        if (player != null) player.stop();
        spinner.setVisibility(View.GONE);
        controls.setVisibility(View.GONE);
        errorTitle.setText(title);
        errorText.setText(text);
        errorBox.setVisibility(View.VISIBLE);
        // Focus on retry so the center key retries right away.
        retryBtn.requestFocus();
    }

    private void hideError() {
        errorBox.setVisibility(View.GONE);
    }

    /** Salva a posição e pausa. Não destrói nada. */
    void pause() {
        // Saves before pausing, while the position is still readable; the ticker and overlay stay
        // active.
        saveResume();
        if (player != null) player.setPlayWhenReady(false);
    }

    /** Fecha o player e remove a camada. Idempotente. */
    void close() {
        // A second call returns at once, so the Host is notified only once.
        if (closed) return;
        closed = true;
        // Saved before release because it needs the player's position and duration.
        saveResume();
        // Removes the ticker, the hider and any pending retry or auto-close in one call.
        ui.removeCallbacksAndMessages(null);
        if (player != null) {
            // The listener is removed before release so no callback reaches this object
            // afterwards.
            player.removeListener(this);
            player.release();
            player = null;
        }
        parent.removeView(root);
        // The Host is told last, after the overlay is gone.
        host.onPlayerClosed();
    }

    // -------------------------------------------------------------------------
    // Pequenas construções de UI
    // -------------------------------------------------------------------------

    private int dp(float dp) {
        // Converts density-independent pixels to whole pixels for this screen, truncating.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                act.getResources().getDisplayMetrics());
    }

    /**
     * Plain non-focusable text used for times, badges and error text.
     */
    private TextView label(String text) {
        TextView view = new TextView(act);
        view.setText(text);
        view.setTextColor(TEXT);
        view.setTextSize(15);
        view.setPadding(dp(8), 0, dp(8), 0);
        return view;
    }

    /**
     * Focusable and clickable so it works with both touch and D-pad.
     */
    private TextView button(String text, View.OnClickListener onClick) {
        TextView view = new TextView(act);
        view.setText(text);
        view.setTextColor(TEXT);
        view.setTextSize(16);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setGravity(Gravity.CENTER);
        view.setMinWidth(dp(52));
        view.setMinHeight(dp(46));
        view.setPadding(dp(16), 0, dp(16), 0);
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnClickListener(onClick);
        // Pílula translúcida, com contorno na cor de destaque quando focada.
        StateListDrawable bg = new StateListDrawable();
        // The first matching state wins, so focused comes first and keeps its outline even while
        // pressed; the empty state set is the default and must stay last.
        bg.addState(new int[]{android.R.attr.state_focused}, round(0x55ffffff, ACCENT));
        bg.addState(new int[]{android.R.attr.state_pressed}, round(0x55ffffff, 0));
        bg.addState(new int[]{}, round(0x26ffffff, 0));
        view.setBackground(bg);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(5), 0, dp(5), 0);
        view.setLayoutParams(lp);
        return view;
    }

    /**
     * A stroke of 0 means no outline.
     */
    private GradientDrawable round(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(10));
        if (stroke != 0) drawable.setStroke(dp(3), stroke);
        return drawable;
    }

    // -------------------------------------------------------------------------

    /**
     * Monta a ordem de tentativa a partir dos parâmetros {@code t}, {@code u}, {@code p},
     * {@code id} e {@code e} da URL recebida. Devolve null se faltar algum parâmetro
     * obrigatório ou se {@code t}/{@code id} forem inválidos.
     *
     * <ul>
     *   <li>ao vivo: a própria URL, depois {@code .m3u8} e {@code .ts} montadas em {@code appHost};</li>
     *   <li>filme/série: a URL montada com a extensão pedida, depois a própria URL.</li>
     * </ul>
     */
    static List<Source> sourcesFor(Uri webUri, String appHost) {
        // Missing e is allowed and defaulted below; the other four are required.
        String type = webUri.getQueryParameter("t");
        String user = webUri.getQueryParameter("u");
        String pass = webUri.getQueryParameter("p");
        String id = webUri.getQueryParameter("id");
        String ext = webUri.getQueryParameter("e");
        if (type == null || user == null || pass == null || id == null) return null;
        // Only these three types are accepted, and id must be all digits.
        if (!(type.equals("live") || type.equals("movie") || type.equals("series")) || !id.matches("[0-9]+")) return null;
        // An absent or odd extension falls back to m3u8 for live and mp4 otherwise.
        if (ext == null || !ext.matches("[A-Za-z0-9]{1,8}")) ext = type.equals("live") ? "m3u8" : "mp4";

        // User and password are percent-encoded so characters such as "/" or spaces stay inside
        // one path segment; for example type movie, user "a b", id 42 gives appHost +
        // "/movie/a%20b/…/42.".
        String base = appHost + "/" + type + "/" + Uri.encode(user) + "/" + Uri.encode(pass) + "/" + id + ".";

        List<Source> out = new ArrayList<>();
        if (type.equals("live")) {
            // Live tries the incoming URL as HLS first, then HLS and MPEG-TS on appHost.
            out.add(new Source(webUri.toString(), "application/x-mpegURL"));
            out.add(new Source(base + "m3u8", "application/x-mpegURL"));
            out.add(new Source(base + "ts", "video/mp2t"));
        } else {
            // On-demand tries the rebuilt URL first and the incoming URL second, both marked HLS
            // only when the extension is m3u8.
            out.add(new Source(base + ext, ext.equalsIgnoreCase("m3u8") ? "application/x-mpegURL" : null));
            out.add(new Source(webUri.toString(), ext.equalsIgnoreCase("m3u8") ? "application/x-mpegURL" : null));
        }
        return out;
    }

    /** Dimensiona o vídeo pela proporção conforme o modo: ajustar, preencher ou esticar. */
    static final class AspectFrame extends FrameLayout {
        /**
         * 16:9 until the first video size arrives.
         */
        private float aspect = 16f / 9f;
        /**
         * Holds one of the RESIZE_ values, FIT at start.
         */
        private int mode = RESIZE_FIT;

        AspectFrame(Context context) {
            super(context);
        }

        void setAspect(float value) {
            // Tiny changes are ignored to avoid needless relayouts.
            if (Math.abs(value - aspect) > 0.001f) {
                aspect = value;
                requestLayout();
            }
        }

        void setMode(int value) {
            mode = value;
            requestLayout();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The sizes offered by the parent, the full overlay area here.
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            int w = maxWidth, h = maxHeight;
            // FILL keeps the full area, stretching the video; a zero side skips the math.
            if (mode != RESIZE_FILL && w > 0 && h > 0) {
                // FIT encolhe o lado que sobra; ZOOM aumenta o lado que falta.
                boolean widthFromHeight = (mode == RESIZE_FIT) == ((w / (float) h) > aspect);
                if (widthFromHeight) {
                    w = Math.round(h * aspect);
                } else {
                    h = Math.round(w / aspect);
                }
            }
            // The computed size is forced on the children; in ZOOM it can exceed the parent, which
            // centers it and clips the overflow.
            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
    }
}
