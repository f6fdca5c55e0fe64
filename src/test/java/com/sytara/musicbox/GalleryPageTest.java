/*
 * Robolectric tests for the gallery tab, opened through MainActivity. Before each test, every
 * sound is given one second of length, the tab is opened while all new MediaPlayers are recorded,
 * and the text and image views under galleryContainer are gathered in layout order. The tests
 * check the headings and the picture count, that a long press writes a PNG whose pixels match the
 * shown bitmap and that a blocked path reports failure, and that the background music loops and is
 * released on pause. NATIVE graphics mode makes bitmaps hold real pixels, so they can be compared.
 */
package com.sytara.musicbox;

import static com.sytara.musicbox.MainActivityTest.openTab;
import static com.sytara.musicbox.MusicPageTest.soundsLastOneSecond;
import static com.sytara.musicbox.PianoPageTest.released;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPageTest {

    /**
     * Filled by the create listener that openTab installs, in creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private final List<ImageView> pictures = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The media-info provider is set before the tab opens, so the gallery's player is created with
     * a sound it can load.
     */
    @Before
    public void openGalleryTab() {
        soundsLastOneSecond();
        controller = openTab(R.id.navGallery, players);
        activity = controller.get();
        collect(activity.findViewById(R.id.galleryContainer));
    }

    /**
     * Depth-first, so views keep their layout order. ImageView is tested first, and TextView
     * before ViewGroup, so leaf views are never descended into; the hint text also lands in names.
     */
    private void collect(View view) {
        if (view instanceof ImageView) {
            pictures.add((ImageView) view);
        } else if (view instanceof TextView) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Test
    public void showsSixCharactersAndSeventeenPictures() {
        for (int i = 1; i <= 6; i++) {
            assertTrue(names.contains("角色" + i));
        }
        // 17 = five characters with three pictures plus one with two.
        assertEquals(17, pictures.size());
        for (ImageView picture : pictures) {
            assertTrue(picture.getDrawable() instanceof BitmapDrawable);
        }
    }

    @Test
    public void longPressSavesThePicture() throws Exception {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File saved = new File(dir, "gallery_6_2.png");
        // Index 16 is the last picture, gallery_6_2, because collect keeps layout order.
        assertTrue(pictures.get(16).performLongClick());
        Bitmap shown = ((BitmapDrawable) pictures.get(16).getDrawable()).getBitmap();
        Bitmap read;
        try (FileInputStream in = new FileInputStream(saved)) {
            read = BitmapFactory.decodeStream(in);
        }
        // sameAs compares size, configuration and pixels, so this proves the PNG round-trips the
        // shown image exactly.
        assertTrue(read.sameAs(shown));
        assertEquals("✅ 图片已保存: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // A directory created at the target file's path makes FileOutputStream fail, which drives
        // saveImage into its failure branch.
        assertTrue(new File(dir, "gallery_1_1.png").mkdirs());
        pictures.get(0).performLongClick();
        assertEquals("❌ 图片保存失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backgroundMusicLoopsWhileOpen() {
        // The newest recorded player is taken to be the gallery's track; the source-id check below
        // confirms it.
        MediaPlayer music = players.get(players.size() - 1);
        assertEquals(R.raw.space_walker, shadowOf(music).getSourceResId());
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        // Pausing the activity triggers the fragment's onPause, whose release moves the shadow
        // player to its END state.
        controller.pause();
        assertTrue(released(music));
    }
}
