/*
 * Robolectric tests for the music tab, where buttonContainer holds 42 buttons. Index 2 acts as the
 * stop button and the rest are songs. Each test sets the one-second sound length itself, except
 * the load-failure test, which leaves it unset so loading fails. The tests check the now-playing
 * label, toasts, the title-icon speed while playing, replacing one song with another, stopping,
 * and that every song has a loadable sound.
 */
package com.sytara.musicbox;

import static com.sytara.musicbox.MainActivityTest.iconTurns;
import static com.sytara.musicbox.MainActivityTest.openTab;
import static com.sytara.musicbox.MainActivityTest.run;
import static com.sytara.musicbox.PianoPageTest.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MusicPageTest {

    private final List<MediaPlayer> players = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void openMusicTab() {
        activity = openTab(R.id.navMusic, players).get();
    }

    /** Every sound holds one second of audio. */
    static void soundsLastOneSecond() {
        // MediaInfo(1000, 0) gives each source a duration of 1000 ms and no preparation delay; the
        // provider is static, so it stays in force for players created afterwards.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void tapSong(int index) {
        ((LinearLayout) activity.findViewById(R.id.buttonContainer)).getChildAt(index).performClick();
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.nowPlayingText)).getText().toString();
    }

    /**
     * The newest recorded player is the one the last tap created.
     */
    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    @Test
    public void playSongUntilItEnds() {
        soundsLastOneSecond();
        assertEquals(42, ((LinearLayout) activity.findViewById(R.id.buttonContainer)).getChildCount());
        tapSong(0);
        assertTrue(lastPlayer().isPlaying());
        assertEquals("正在播放: 千恋万当", nowPlaying());
        assertEquals("🎵 正在播放: 千恋万当", ShadowToast.getTextOfLatestToast());
        // While a song plays, the left title icon is expected to turn about 90 degrees per 500 ms,
        // double the idle 45.
        assertEquals(90, iconTurns(activity)[0], 5);
        // Letting one second pass finishes the one-second sound, so completion clears the label.
        run(1000);
        assertEquals("当前未播放", nowPlaying());
        assertEquals(45, iconTurns(activity)[0], 5);
    }

    @Test
    public void changeSongStopsTheFirst() {
        soundsLastOneSecond();
        tapSong(41);
        MediaPlayer first = lastPlayer();
        tapSong(19);
        assertFalse(first.isPlaying());
        // Changing songs must release the first player, not merely stop it.
        assertTrue(released(first));
        assertTrue(lastPlayer().isPlaying());
        assertEquals("正在播放: Alone", nowPlaying());
    }

    @Test
    public void stopButtonStopsPlayback() {
        soundsLastOneSecond();
        tapSong(3);
        // Index 2 stops whatever index 3 started.
        tapSong(2);
        assertFalse(lastPlayer().isPlaying());
        assertEquals("当前未播放", nowPlaying());
        assertEquals("⏹️ 已停止播放", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everySongHasItsSound() {
        soundsLastOneSecond();
        for (int i = 0; i < 42; i++) {
            // Index 2 is the stop button, so it is skipped.
            if (i == 2) continue;
            tapSong(i);
            assertTrue(nowPlaying(), nowPlaying().startsWith("正在播放: "));
        }
    }

    @Test
    public void songThatCannotLoadShowsError() {
        tapSong(0);
        assertEquals("无法加载音频文件", ShadowToast.getTextOfLatestToast());
        assertEquals("当前未播放", nowPlaying());
    }
}
