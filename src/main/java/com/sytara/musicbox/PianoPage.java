/*
 * Fragment that shows seven piano keys and a stop button, passes key presses to a
 * SimplePianoManager and shows its callbacks in a status line. A key can be played by tapping it,
 * since each key has its own click listener. It can also be played by sliding a finger across the
 * keyboard container, where the touch x-coordinate picks one of seven equal-width columns. Both
 * paths light up the key by its index. All delayed work, such as the file check and clearing a
 * key's highlight, goes through one Handler that is emptied in onDestroy.
 */
package com.sytara.musicbox;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * 钢琴页面 Fragment
 * 支持播放7个音符：Do, Re, Mi, Fa, So, La, Ti
 */
public class PianoPage extends Fragment {

    private static final String TAG = "PianoPage";

    // UI控件
    private LinearLayout keyDo, keyRe, keyMi, keyFa, keySo, keyLa, keyTi;
    private Button stopButton;
    private TextView statusText;
    private TextView fileStatusText;
    private LinearLayout pianoKeyboard;

    // 钢琴管理器
    private SimplePianoManager pianoManager;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; it runs
     * the deferred file check and the 200 ms highlight resets.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_piano, container, false);

        // Views and the manager are created first because every later setup step reads these
        // fields.
        initViews(view);
        initPianoManager();
        checkAudioFiles();
        setupClickListeners();
        setupTouchListener();
        setupListeners();

        return view;
    }

    private void initViews(View view) {
        keyDo = view.findViewById(R.id.keyDo);
        keyRe = view.findViewById(R.id.keyRe);
        keyMi = view.findViewById(R.id.keyMi);
        keyFa = view.findViewById(R.id.keyFa);
        keySo = view.findViewById(R.id.keySo);
        keyLa = view.findViewById(R.id.keyLa);
        keyTi = view.findViewById(R.id.keyTi);
        stopButton = view.findViewById(R.id.stopButton);
        statusText = view.findViewById(R.id.statusText);
        fileStatusText = view.findViewById(R.id.fileStatusText);
        pianoKeyboard = view.findViewById(R.id.pianoKeyboard);
    }

    private void initPianoManager() {
        // Callbacks are moved onto the UI thread with runOnUiThread before they touch views;
        // noteIndex indexes NOTE_NAMES, so it must lie in 0–6.
        pianoManager = new SimplePianoManager(getActivity(), new SimplePianoManager.OnPianoPlayListener() {
            @Override
            public void onPlayStart(int noteIndex) {
                getActivity().runOnUiThread(() -> {
                    statusText.setText("🎹 播放: " + SimplePianoManager.NOTE_NAMES[noteIndex]);
                    Log.d(TAG, "开始播放: " + noteIndex);
                });
            }

            @Override
            public void onPlayComplete(int noteIndex) {
                // 不做处理，保留状态
            }

            @Override
            public void onError(String error) {
                // An error is shown in two places: in the status line and as a long toast.
                getActivity().runOnUiThread(() -> {
                    statusText.setText("❌ " + error);
                    Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                    Log.e(TAG, "错误: " + error);
                });
            }
        });
    }

    private void checkAudioFiles() {
        fileStatusText.setText("🎵 正在检查钢琴音源...");

        // The check runs 500 ms after view creation; checkAllFiles also shows its own toast that
        // lists any missing files.
        handler.postDelayed(() -> {
            boolean allFilesExist = pianoManager.checkAllFiles();
            if (allFilesExist) {
                fileStatusText.setText("✅ 钢琴音源已就绪");
                // Opaque ARGB text colours: green when all sources are present, red when any is
                // missing.
                fileStatusText.setTextColor(0xFF4CAF50);
            } else {
                fileStatusText.setText("❌ 请添加钢琴音源文件");
                fileStatusText.setTextColor(0xFFFF6B6B);
            }
        }, 500);
    }

    /**
     * Each key plays its own index, lights up at once and is cleared 200 ms later; the indexes
     * must match the order in getKeyByIndex and NOTE_NAMES.
     */
    private void setupClickListeners() {
        // Do - 索引 0
        keyDo.setOnClickListener(v -> {
            Log.d(TAG, "点击Do键");
            pianoManager.playNote(0);
            highlightKey(0, true);
            handler.postDelayed(() -> highlightKey(0, false), 200);
        });

        // Re - 索引 1
        keyRe.setOnClickListener(v -> {
            Log.d(TAG, "点击Re键");
            pianoManager.playNote(1);
            highlightKey(1, true);
            handler.postDelayed(() -> highlightKey(1, false), 200);
        });

        // Mi - 索引 2
        keyMi.setOnClickListener(v -> {
            Log.d(TAG, "点击Mi键");
            pianoManager.playNote(2);
            highlightKey(2, true);
            handler.postDelayed(() -> highlightKey(2, false), 200);
        });

        // Fa - 索引 3
        keyFa.setOnClickListener(v -> {
            Log.d(TAG, "点击Fa键");
            pianoManager.playNote(3);
            highlightKey(3, true);
            handler.postDelayed(() -> highlightKey(3, false), 200);
        });

        // So - 索引 4
        keySo.setOnClickListener(v -> {
            Log.d(TAG, "点击So键");
            pianoManager.playNote(4);
            highlightKey(4, true);
            handler.postDelayed(() -> highlightKey(4, false), 200);
        });

        // La - 索引 5
        keyLa.setOnClickListener(v -> {
            Log.d(TAG, "点击La键");
            pianoManager.playNote(5);
            highlightKey(5, true);
            handler.postDelayed(() -> highlightKey(5, false), 200);
        });

        // Ti - 索引 6
        keyTi.setOnClickListener(v -> {
            Log.d(TAG, "点击Ti键");
            pianoManager.playNote(6);
            highlightKey(6, true);
            handler.postDelayed(() -> highlightKey(6, false), 200);
        });
    }

    private void setupTouchListener() {
        pianoKeyboard.setOnTouchListener(new View.OnTouchListener() {
            // Last key played by the current gesture, or -1 for none; it lives in the listener
            // object, so it persists across the events of one touch sequence.
            private int currentKey = -1;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int keyIndex = getKeyIndex(event.getX());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // A note plays only when the finger enters a different key, so moving
                        // within a key does not replay it; with keyWidth 100, moving from x=250 to
                        // x=320 plays Mi, then Fa.
                        if (keyIndex != -1 && keyIndex != currentKey) {
                            playNote(keyIndex);
                            highlightKey(keyIndex, true);
                            // The new key is lit first, then the previous key is cleared.
                            if (currentKey != -1) {
                                highlightKey(currentKey, false);
                            }
                            currentKey = keyIndex;
                            Log.d(TAG, "滑动到键: " + keyIndex);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting or cancelling clears the last key and resets tracking, so the
                        // next DOWN on the same key plays again.
                        if (currentKey != -1) {
                            highlightKey(currentKey, false);
                            currentKey = -1;
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, which keeps MOVE and UP events for this
                // gesture coming to this listener.
                return true;
            }
        });
    }

    /**
     * Returns -1 while the keyboard has no width (before layout) or when x is out of range.
     * Example: width 700, x=650 gives 6 and x=700 gives 7, which is rejected. The cast truncates
     * toward zero, so x=-50 still maps to 0.
     */
    private int getKeyIndex(float x) {
        float keyboardWidth = pianoKeyboard.getWidth();
        if (keyboardWidth == 0) return -1;

        float keyWidth = keyboardWidth / 7;
        int index = (int) (x / keyWidth);
        if (index >= 0 && index < 7) {
            return index;
        }
        return -1;
    }

    /**
     * Bounds-checked wrapper used by the slide gesture; the manager checks the range again.
     */
    private void playNote(int index) {
        if (index >= 0 && index < 7) {
            pianoManager.playNote(index);
        }
    }

    /**
     * Active keys get a light blue background and elevation 10, inactive ones white and 0; an
     * out-of-range index finds no view and does nothing.
     */
    private void highlightKey(int index, boolean active) {
        LinearLayout key = getKeyByIndex(index);
        if (key != null) {
            if (active) {
                key.setBackgroundColor(0xFFB3E5FC);
                key.setElevation(10);
            } else {
                key.setBackgroundColor(0xFFFFFFFF);
                key.setElevation(0);
            }
        }
    }

    /**
     * Maps 0–6 to the key views in Do–Ti order and returns null for any other index.
     */
    private LinearLayout getKeyByIndex(int index) {
        switch (index) {
            case 0: return keyDo;
            case 1: return keyRe;
            case 2: return keyMi;
            case 3: return keyFa;
            case 4: return keySo;
            case 5: return keyLa;
            case 6: return keyTi;
            default: return null;
        }
    }

    private void setupListeners() {
        // Stops and releases every tracked player, then clears all seven highlights; highlight
        // resets already queued still run later.
        stopButton.setOnClickListener(v -> {
            pianoManager.stop();
            statusText.setText("已停止");
            for (int i = 0; i < 7; i++) {
                highlightKey(i, false);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Releases the players, then removes every pending callback and message, since a null
        // token matches all of them.
        super.onDestroy();
        if (pianoManager != null) {
            pianoManager.release();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        // Stops playback when the fragment leaves the foreground; the manager is kept, so the next
        // key press still plays.
        super.onPause();
        if (pianoManager != null) {
            pianoManager.stop();
        }
    }
}
