/*
 * Builds the gallery inside galleryContainer: a hint line, then each character's name heading
 * followed by that character's pictures, in array order. Long-pressing a picture decodes its
 * drawable and writes it as a PNG into the app's external pictures folder, and a toast reports
 * success or failure. A looping background track plays while the page is resumed. onPause stops
 * and releases the player, so every resume creates a fresh player and none outlives the visible
 * page.
 */
package com.sytara.musicbox;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 角色美图页面 Fragment
 * 6个角色17张图片，长按图片保存到本地，页面显示时循环播放背景音乐 Space Walker
 */
public class GalleryPage extends Fragment {

    /**
     * Tag for the Log.e calls in saveImage and onResume.
     */
    private static final String TAG = "GalleryPage";

    // UI控件
    private LinearLayout galleryContainer;

    // 背景音乐
    private MediaPlayer bgmPlayer;

    /**
     * characterNames and characterImages are parallel arrays: character i shows
     * characterNames[i] above the pictures in characterImages[i], 17 pictures in all.
     */
    private String[] characterNames = {
        "角色1", "角色2", "角色3", "角色4", "角色5", "角色6"
    };

    /**
     * The rows differ in length: five rows of three and one of two make the 17 pictures.
     * createGallery indexes this array by characterNames positions, so it needs at least as many
     * rows as names, and any extra rows are never shown.
     */
    private int[][] characterImages = {
        {R.drawable.gallery_1_1, R.drawable.gallery_1_2, R.drawable.gallery_1_3},
        {R.drawable.gallery_2_1, R.drawable.gallery_2_2, R.drawable.gallery_2_3},
        {R.drawable.gallery_3_1, R.drawable.gallery_3_2, R.drawable.gallery_3_3},
        {R.drawable.gallery_4_1, R.drawable.gallery_4_2, R.drawable.gallery_4_3},
        {R.drawable.gallery_5_1, R.drawable.gallery_5_2, R.drawable.gallery_5_3},
        {R.drawable.gallery_6_1, R.drawable.gallery_6_2}
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_gallery, container, false);

        // initViews must run before createGallery, which adds every child to galleryContainer and
        // would hit a null field otherwise.
        initViews(view);
        createGallery();

        return view;
    }

    private void initViews(View view) {
        galleryContainer = view.findViewById(R.id.galleryContainer);
    }

    private void createGallery() {
        // The hint is added first, so it is always the container's first child, above every
        // heading.
        TextView hintText = new TextView(getActivity());
        hintText.setText("💾 长按图片即可保存到本地");
        hintText.setTextColor(0xFF757575);
        galleryContainer.addView(hintText);

        // i indexes both parallel arrays, pairing each heading with its row of pictures.
        for (int i = 0; i < characterNames.length; i++) {
            TextView nameText = new TextView(getActivity());
            nameText.setText(characterNames[i]);
            nameText.setTextSize(20);
            nameText.setTextColor(0xFF0277BD);
            nameText.setPadding(0, 30, 0, 10);
            galleryContainer.addView(nameText);

            // Each iteration captures its own resId in the lambda below, so every picture saves
            // itself and not the last one in the loop.
            for (int resId : characterImages[i]) {
                ImageView image = new ImageView(getActivity());
                image.setImageResource(resId);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 400);
                params.setMargins(0, 0, 0, 10);
                image.setLayoutParams(params);
                image.setOnLongClickListener(v -> {
                    saveImage(resId);
                    // Returning true marks the long press as handled, which is also what
                    // performLongClick reports to its caller.
                    return true;
                });
                galleryContainer.addView(image);
            }
        }
    }

    /**
     * Saves the picture as <resource name>.png in this app's pictures folder.
     */
    private void saveImage(int resId) {
        try {
            // getExternalFilesDir returns null when external storage is unavailable; the throw
            // sends that case to the same failure toast as any other error.
            File dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (dir == null) {
                throw new IOException("存储不可用");
            }
            // The name comes from the resource entry, e.g. gallery_6_2 becomes gallery_6_2.png, so
            // saving the same picture again overwrites the earlier file.
            File file = new File(dir, getResources().getResourceEntryName(resId) + ".png");
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
            // try-with-resources closes the stream even when compress throws, before the catch
            // below runs.
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Toast.makeText(getActivity(), "✅ 图片已保存: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Log.e(TAG, "保存失败: " + e.getMessage());
            Toast.makeText(getActivity(), "❌ 图片保存失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // create returns null when the sound cannot be prepared; the page then stays silent.
        bgmPlayer = MediaPlayer.create(getActivity(), R.raw.space_walker);
        if (bgmPlayer == null) {
            Log.e(TAG, "无法加载背景音乐");
            return;
        }
        // Looping is set before start so the track repeats from its first play onwards.
        bgmPlayer.setLooping(true);
        bgmPlayer.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releasing on every pause pairs with the creation in onResume, so returning to the page
        // never leaves an earlier player running.
        stopBackgroundMusic();
    }

    /**
     * Setting the field to null after release makes repeated calls do nothing. stop is skipped
     * when the player is not playing, and release still runs in that case.
     */
    private void stopBackgroundMusic() {
        if (bgmPlayer != null) {
            if (bgmPlayer.isPlaying()) {
                bgmPlayer.stop();
            }
            bgmPlayer.release();
            bgmPlayer = null;
        }
    }
}
