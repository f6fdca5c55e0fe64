/*
 * Robolectric tests for MainActivity, plus static helpers that the page tests reuse.
 * launchController pauses the choreographer so that frames, and with them the title-icon
 * animation, advance only when run moves the looper clock. openTab records every new MediaPlayer
 * and opens a tab, and iconTurns measures how far each title icon turns in half a second. The
 * tests cover the start screen, tab switching and fragment lifetime, the author toast, the link
 * chooser with its success and failure paths, and the changelog dialog.
 */
package com.sytara.musicbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * PAGES and TABS are parallel: tab i shows page i, and assertOnlyPage depends on that pairing.
     */
    private static final int[] PAGES = {R.id.homePage, R.id.musicPage, R.id.pianoPage, R.id.galleryPage};
    private static final int[] TABS = {R.id.navHome, R.id.navMusic, R.id.navPiano, R.id.navGallery};

    /** Frames come only as the clock is moved, so the title icons turn at their real speed. */
    static MainActivity launch() {
        return launchController().get();
    }

    static ActivityController<MainActivity> launchController() {
        // The pause must be set before setup, so the activity's first frames are already tied to
        // the looper clock.
        ShadowChoreographer.setPaused(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Launches with every new MediaPlayer recorded in players, then opens the given tab. */
    static ActivityController<MainActivity> openTab(int tab, List<MediaPlayer> players) {
        // The listener is installed before launch so that players created during startup are
        // recorded too; it is static, so a later call replaces it.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ActivityController<MainActivity> controller = launchController();
        controller.get().findViewById(tab).performClick();
        // 100 ms lets the click's posted work and the following frames run before the caller
        // inspects the page.
        run(100);
        return controller;
    }

    /** Lets the clock move on by the given milliseconds, running what falls due, frames included. */
    static void run(long millis) {
        // idleFor moves the paused main looper's clock forward and runs every task and frame that
        // falls due within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Degrees each title icon turns in 500 ms, signed, as {left, right}. */
    static float[] iconTurns(MainActivity activity) {
        View left = activity.findViewById(R.id.titleLeftIcon);
        View right = activity.findViewById(R.id.titleRightIcon);
        // A first 100 ms lets pending layout and animation start settle before the starting angle
        // is read.
        run(100);
        float left0 = left.getRotation(), right0 = right.getRotation();
        run(500);
        return new float[] {angle(left.getRotation() - left0), angle(right.getRotation() - right0)};
    }

    private static float angle(float degrees) {
        // Maps any difference into [-180, 180) so wrap-around past 360 is handled, e.g. 370 gives
        // 10, and -350 (Java keeps the sign: -350 % 360 = -350, +540 = 190) also gives 10.
        return ((degrees % 360) + 540) % 360 - 180;
    }

    private static void assertOnlyPage(MainActivity activity, int shown) {
        for (int i = 0; i < PAGES.length; i++) {
            // Only the shown page is visible, and only its tab has the highlight colour, while the
            // other tabs stay white.
            assertEquals(i == shown ? View.VISIBLE : View.GONE, activity.findViewById(PAGES[i]).getVisibility());
            int colour = ((ColorDrawable) activity.findViewById(TABS[i]).getBackground()).getColor();
            assertEquals(i == shown ? 0xFFB3E5FC : 0xFFFFFFFF, colour);
        }
    }

    private static CharSequence text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText();
    }

    @Test
    public void start() {
        MainActivity activity = launch();
        assertOnlyPage(activity, 0);
        assertEquals("版本 5.0 (build 5)", text(activity.getWindow().getDecorView(), R.id.versionText).toString());
        float[] turns = iconTurns(activity);
        // At start, the left icon is expected to turn about +45 degrees and the right one about
        // -45 in 500 ms, each within 5 degrees.
        assertEquals(45, turns[0], 5);
        assertEquals(-45, turns[1], 5);
    }

    @Test
    public void tabsShowTheirOwnPage() {
        MainActivity activity = launch();
        // Clicking from the last tab back to the first means every click switches away from the
        // page shown before it.
        for (int i = TABS.length - 1; i >= 0; i--) {
            activity.findViewById(TABS[i]).performClick();
            run(100);
            assertOnlyPage(activity, i);
        }
        activity.findViewById(R.id.navPiano).performClick();
        run(100);
        var fragments = activity.getSupportFragmentManager();
        // While the piano tab is open, the gallery fragment opened earlier is still attached.
        assertTrue(fragments.findFragmentById(R.id.pianoPage) instanceof PianoPage);
        assertTrue(fragments.findFragmentById(R.id.galleryPage) instanceof GalleryPage);
        activity.findViewById(R.id.navHome).performClick();
        run(100);
        // After switching to home, the piano page's fragment is expected to be gone, while the
        // gallery's was kept above.
        assertEquals(null, fragments.findFragmentById(R.id.pianoPage));
    }

    @Test
    public void authorCardShowsAuthor() {
        MainActivity activity = launch();
        activity.findViewById(R.id.cardAuthor).performClick();
        assertEquals("作者：示例作者\nB站：示例账号\n好玩的话，点个三连吧", ShadowToast.getTextOfLatestToast());
    }

    private static void chooseLink(MainActivity activity, String choice) {
        activity.findViewById(R.id.cardQQ).performClick();
        // The chooser is an appcompat AlertDialog, and its list is expected to hold exactly the
        // two link choices.
        ListView list = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, list.getCount());
        for (int i = 0; i < list.getCount(); i++) {
            // Only the item whose text equals the choice is clicked; if none matches, nothing
            // starts and the caller's checks fail.
            if (choice.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
            }
        }
        run(100);
    }

    @Test
    public void linksCardOpensEachLink() {
        MainActivity activity = launch();
        String[][] choices = {
            {"加入QQ群", "https://qq-group.example/share", "正在打开QQ群网页"},
            {"访问B站主页", "https://author-home.example/", "正在打开B站"}
        };
        for (String[] choice : choices) {
            chooseLink(activity, choice[0]);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(choice[1], intent.getDataString());
            assertEquals(choice[2], ShadowToast.getTextOfLatestToast());
        }
        // With checkActivities on, starting an activity that nothing resolves throws, so the
        // repeated QQ choice takes the error-toast path.
        shadowOf(activity.getApplication()).checkActivities(true);
        chooseLink(activity, "加入QQ群");
        assertEquals("无法打开链接，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changelogCardShowsChangelog() {
        MainActivity activity = launch();
        activity.findViewById(R.id.cardChangelog).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("📝 更新日志", text(dialog.getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle).toString());
        assertTrue(text(dialog.getWindow().getDecorView(), android.R.id.message).toString().startsWith("版本 5.0\n\n• 全新四页面设计"));
    }
}
