/*
 * Plays seven piano samples from raw resources, looking each one up by name when it is played and
 * tracking active players in a map keyed by note index. playNote resolves the resource and stops
 * the same note's previous player if it is still sounding. It then creates and starts a new player
 * and records it. stop and release walk the map to free every tracked player and empty it. An
 * optional listener hears about starts, completions and failures, and checkAllFiles lets callers
 * confirm that all resources exist before playing.
 */
package com.sytara.musicbox;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/**
 * 钢琴音符管理器
 * 对应文件夹：res/raw/
 * 音符文件：piano_do.mp3, piano_re.mp3, piano_mi.mp3, piano_fa.mp3, piano_so.mp3, piano_la.mp3, piano_ti.mp3
 * Creates one MediaPlayer per key press. Each player is released on completion, on error, on
 * restart of the same note, or on stop.
 */
public class SimplePianoManager {

    private static final String TAG = "SimplePianoManager";

    /**
     * Used to look up resources, create players and show toasts.
     */
    private Context context;
    /**
     * Holds at most one player per note index; completion, error, stopNote and stop remove
     * entries.
     */
    private Map<Integer, MediaPlayer> mediaPlayerMap;
    private OnPianoPlayListener listener;

    /**
     * Parallel to PIANO_FILES: the same index names the note and its resource, and listeners
     * receive this index.
     */
    public static final String[] NOTE_NAMES = {
            "Do", "Re", "Mi", "Fa", "So", "La", "Ti"
    };

    // 对应 res/raw/ 文件夹下的文件名（不含 .mp3 后缀）
    private static final String[] PIANO_FILES = {
            "piano_do",   // Do -> piano_do.mp3
            "piano_re",   // Re -> piano_re.mp3
            "piano_mi",   // Mi -> piano_mi.mp3
            "piano_fa",   // Fa -> piano_fa.mp3
            "piano_so",   // So -> piano_so.mp3
            "piano_la",   // La -> piano_la.mp3
            "piano_ti"    // Ti -> piano_ti.mp3
    };

    public interface OnPianoPlayListener {
        void onPlayStart(int note);
        void onPlayComplete(int note);
        void onError(String error);
    }

    /**
     * With this constructor the listener stays null, which is why every listener call is guarded.
     */
    public SimplePianoManager(Context context) {
        this.context = context;
        this.mediaPlayerMap = new HashMap<>();
    }

    public SimplePianoManager(Context context, OnPianoPlayListener listener) {
        this(context);
        this.listener = listener;
    }

    /**
     * 播放指定音符
     * @param index 音符索引 (0=Do, 1=Re, ..., 6=Ti)
     */
    public void playNote(int index) {
        // Valid indexes are 0 to PIANO_FILES.length - 1, that is 0–6.
        if (index < 0 || index >= PIANO_FILES.length) {
            Log.e(TAG, "无效的音符索引: " + index);
            return;
        }

        try {
            // 获取音源文件名（不含 .mp3）
            String fileName = PIANO_FILES[index];

            // 根据文件名获取资源ID
            int resourceId = context.getResources().getIdentifier(
                    fileName,
                    "raw",
                    context.getPackageName()
            );

            Log.d(TAG, "播放: " + NOTE_NAMES[index] + " - " + fileName + ", 资源ID: " + resourceId);

            // 如果找不到音源文件
            if (resourceId == 0) {
                // getIdentifier returns 0 when no raw resource has that name; the error goes to
                // the listener and a toast is shown as well.
                String error = "找不到钢琴音源: " + fileName + ".mp3";
                Log.e(TAG, error);
                if (listener != null) {
                    listener.onError(error);
                }
                Toast.makeText(context, "请添加钢琴音源文件: " + fileName + ".mp3", Toast.LENGTH_LONG).show();
                return;
            }

            // 停止之前的播放
            MediaPlayer oldPlayer = mediaPlayerMap.get(index);
            // Only a player that is still playing is stopped and dropped, so pressing a sounding
            // note again restarts it instead of layering two copies.
            if (oldPlayer != null && oldPlayer.isPlaying()) {
                oldPlayer.stop();
                oldPlayer.release();
                mediaPlayerMap.remove(index);
            }

            // 创建新播放器
            MediaPlayer player = MediaPlayer.create(context, resourceId);
            if (player == null) {
                Log.e(TAG, "无法创建音频播放器");
                if (listener != null) {
                    listener.onError("无法创建音频播放器");
                }
                return;
            }

            // 设置播放完成监听
            player.setOnCompletionListener(mp -> {
                Log.d(TAG, "播放完成: " + NOTE_NAMES[index]);
                mediaPlayerMap.remove(index);
                mp.release();
                if (listener != null) {
                    listener.onPlayComplete(index);
                }
            });

            // 设置错误监听
            player.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "播放错误: what=" + what + ", extra=" + extra);
                mediaPlayerMap.remove(index);
                mp.release();
                return true;
            });

            player.start();
            // The player is recorded after it starts so that stop and stopNote can find it; put
            // replaces any entry still held for this index.
            mediaPlayerMap.put(index, player);

            if (listener != null) {
                listener.onPlayStart(index);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "播放失败: " + e.getMessage());
            if (listener != null) {
                listener.onError(e.getMessage());
            }
        }
    }

    /**
     * 停止指定音符
     */
    public void stopNote(int index) {
        MediaPlayer player = mediaPlayerMap.get(index);
        // A player that has finished but is still tracked is left in the map here.
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            mediaPlayerMap.remove(index);
        }
    }

    /**
     * 停止所有播放
     */
    public void stop() {
        // Releases every tracked player, whether or not it is playing, so the map ends empty.
        for (Map.Entry<Integer, MediaPlayer> entry : mediaPlayerMap.entrySet()) {
            MediaPlayer player = entry.getValue();
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
            }
        }
        mediaPlayerMap.clear();
    }

    /**
     * 释放所有资源
     */
    public void release() {
        // Delegates to stop; the map is reused afterwards, so the manager can still play notes.
        stop();
    }

    /**
     * 检查所有音源文件是否存在
     */
    public boolean checkAllFiles() {
        // Looks up every file and joins the missing names with ", " (for example "piano_re,
        // piano_ti"); a single toast reports them all.
        boolean allExist = true;
        StringBuilder missing = new StringBuilder();

        for (int i = 0; i < PIANO_FILES.length; i++) {
            int resId = context.getResources().getIdentifier(
                    PIANO_FILES[i],
                    "raw",
                    context.getPackageName()
            );
            if (resId == 0) {
                allExist = false;
                if (missing.length() > 0) missing.append(", ");
                missing.append(PIANO_FILES[i]);
                Log.e(TAG, "缺少音源: " + PIANO_FILES[i] + ".mp3");
            }
        }

        if (!allExist) {
            String errorMsg = "缺少钢琴音源: " + missing.toString();
            Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
        }

        return allExist;
    }
}
