/*
 * Robolectric tests for the piano tab and for SimplePianoManager used on its own. Page tests cover
 * the startup sound check, a tap playing and briefly lighting one key, a finger sliding across the
 * keyboard that plays each newly entered key, and the stop button releasing every note. Manager
 * tests cover out-of-range notes, stopping a single note, and the listener's start, complete and
 * error events. A context that reports another package drives the missing-sound errors.
 */
package com.sytara.musicbox;

import static com.sytara.musicbox.MainActivityTest.openTab;
import static com.sytara.musicbox.MainActivityTest.run;
import static com.sytara.musicbox.MusicPageTest.soundsLastOneSecond;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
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
public class PianoPageTest {

    /**
     * In Do-to-Ti order, which is also the manager's note index, as note 0 reports piano_do.
     */
    private static final int[] KEYS = {
        R.id.keyDo, R.id.keyRe, R.id.keyMi, R.id.keyFa, R.id.keySo, R.id.keyLa, R.id.keyTi
    };

    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;

    /**
     * Records each listener callback as one string, so a whole sequence can be checked with a
     * single list comparison.
     */
    private final SimplePianoManager.OnPianoPlayListener recorder = new SimplePianoManager.OnPianoPlayListener() {
        @Override
        public void onPlayStart(int note) {
            events.add("start " + note);
        }

        @Override
        public void onPlayComplete(int note) {
            events.add("complete " + note);
        }

        @Override
        public void onError(String error) {
            events.add("error " + error);
        }
    };

    @Before
    public void openPianoTab() {
        activity = openTab(R.id.navPiano, players).get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Which keys are lit, as seven 0s and 1s from Do to Ti. */
    private String litKeys() {
        StringBuilder lit = new StringBuilder();
        for (int key : KEYS) {
            int colour = ((ColorDrawable) activity.findViewById(key).getBackground()).getColor();
            // Any colour other than lit or unlit shows as '?', so an unexpected background fails
            // the string comparison visibly.
            lit.append(colour == 0xFFB3E5FC ? '1' : colour == 0xFFFFFFFF ? '0' : '?');
        }
        return lit.toString();
    }

    static boolean released(MediaPlayer player) {
        // A shadow player reaches END only after release, so a player that was merely stopped does
        // not count.
        return shadowOf(player).getState() == ShadowMediaPlayer.State.END;
    }

    @Test
    public void soundCheckFindsAllNotes() {
        assertEquals("🎵 正在检查钢琴音源...", text(R.id.fileStatusText));
        // The sound check is expected to finish within 500 ms of the tab opening.
        run(500);
        assertEquals("✅ 钢琴音源已就绪", text(R.id.fileStatusText));
        assertEquals(0xFF4CAF50, ((TextView) activity.findViewById(R.id.fileStatusText)).getCurrentTextColor());
    }

    @Test
    public void tapKeyPlaysAndLightsIt() {
        soundsLastOneSecond();
        activity.findViewById(R.id.keyMi).performClick();
        assertTrue(players.get(players.size() - 1).isPlaying());
        assertEquals("🎹 播放: Mi", text(R.id.statusText));
        assertEquals("0010000", litKeys());
        // The key light goes out within 200 ms, even though the sound itself lasts one second.
        run(200);
        assertEquals("0000000", litKeys());
    }

    @Test
    public void slidePlaysEachKeyEntered() {
        soundsLastOneSecond();
        View keyboard = activity.findViewById(R.id.pianoKeyboard);
        run(16); // one more frame lays the new page out
        // The keyboard is split into seven equal strips, and strips[i] * strip gives the touch x,
        // e.g. 2.5 lands in the middle of the third key, Mi.
        float strip = keyboard.getWidth() / 7f;
        int[] origin = new int[2];
        keyboard.getLocationInWindow(origin);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // 0.5 and 0.9 both fall in Do, so the second event must not replay it; the lift at 2.5
        // turns Mi's light off while the status text keeps Mi.
        float[] strips = {0.5f, 0.9f, 1.5f, 2.5f, 2.5f};
        String[] notes = {"Do", "Do", "Re", "Mi", "Mi"};
        String[] lit = {"1000000", "1000000", "0100000", "0010000", "0000000"};
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(down, down + i, actions[i],
                origin[0] + strips[i] * strip, origin[1] + 50, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
            assertEquals("🎹 播放: " + notes[i], text(R.id.statusText));
            assertEquals(lit[i], litKeys());
        }
        // players counts every player made since launch, so a replay on the second Do event or on
        // lift would raise this total.
        assertEquals(4, players.size());
    }

    @Test
    public void stopButtonSilencesAllKeys() {
        soundsLastOneSecond();
        activity.findViewById(R.id.keyDo).performClick();
        activity.findViewById(R.id.keyRe).performClick();
        activity.findViewById(R.id.stopButton).performClick();
        // The two newest players, Do's and Re's, must both be released.
        assertTrue(released(players.get(players.size() - 2)));
        assertTrue(released(players.get(players.size() - 1)));
        assertEquals("已停止", text(R.id.statusText));
        assertEquals("0000000", litKeys());
    }

    @Test
    public void managerStopsOneNoteAndIgnoresBadIndexes() {
        soundsLastOneSecond();
        SimplePianoManager manager = new SimplePianoManager(activity, recorder);
        int before = players.size();
        // -1 and 7 fall outside 0..6 and must create no player.
        manager.playNote(-1);
        manager.playNote(7);
        assertEquals(before, players.size());
        manager.playNote(0);
        manager.playNote(6);
        // stopNote(0) releases only note 0's player, while note 6 keeps playing.
        manager.stopNote(0);
        assertTrue(released(players.get(before)));
        assertTrue(players.get(before + 1).isPlaying());
        run(1000);
        // A stopped note reports no completion; note 6 completes after its one second.
        assertEquals(List.of("start 0", "start 6", "complete 6"), events);
    }

    @Test
    public void managerReportsWhatItCannotPlay() {
        // No media info is set in this test, so creating the player fails and the first error is
        // reported.
        new SimplePianoManager(activity, recorder).playNote(3);
        // Reporting the android package makes name lookups through this context miss the app's
        // piano sounds, as the expected errors show.
        Context withoutFiles = new ContextWrapper(activity) {
            @Override
            public String getPackageName() {
                return "android";
            }
        };
        SimplePianoManager manager = new SimplePianoManager(withoutFiles, recorder);
        manager.playNote(0);
        assertEquals(List.of("error 无法创建音频播放器", "error 找不到钢琴音源: piano_do.mp3"), events);
        // checkAllFiles returns false and its toast lists all seven missing names in key order.
        assertFalse(manager.checkAllFiles());
        assertEquals("缺少钢琴音源: piano_do, piano_re, piano_mi, piano_fa, piano_so, piano_la, piano_ti",
            ShadowToast.getTextOfLatestToast());
    }
}
