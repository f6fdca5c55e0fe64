/*
 * Runs a single-screen music box with four pages (home, song list, piano, gallery) that are
 * swapped by showing one container and hiding the rest. Two title icons spin forever, and the spin
 * speeds up while a track plays and slows back down when it stops or ends. The song list is built
 * at start-up from two parallel arrays: the display name and the raw-resource file name share the
 * same index. One MediaPlayer field is shared by playMusic, stopPlayback and onDestroy. The piano
 * and gallery pages are fragments that are rebuilt each time their tab is chosen.
 */
package com.sytara.musicbox;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class MainActivity extends AppCompatActivity {
    
    // 播放器
    private MediaPlayer mediaPlayer;
    /**
     * Holds the musicList index of the track now playing, or -1 when nothing plays. It is set
     * after start() succeeds and goes back to -1 on stop or on completion.
     */
    private int currentPlayingIndex = -1;
    
    // 标题图标动画
    private ObjectAnimator rotateLeftAnim;
    /**
     * These are kept as fields so that the speed changes, the pause and resume in the lifecycle
     * callbacks, and the cancel in onDestroy all act on the same running animators.
     */
    private ObjectAnimator rotateRightAnim;
    private ImageView titleLeftIcon;
    private ImageView titleRightIcon;
    
    // 导航栏
    private LinearLayout navHome, navMusic, navPiano, navGallery;
    
    // 页面布局
    private LinearLayout homePage, musicPage, galleryPage;
    /**
     * This view is used as a fragment container for PianoPage, and galleryPage is used the same
     * way for GalleryPage.
     */
    private FrameLayout pianoPage;
    
    // 音乐页面
    private LinearLayout buttonContainer;
    private TextView nowPlayingText, versionText;
    
    // 首页按钮
    private LinearLayout cardAuthor, cardQQ, cardChangelog;
    
    // 外部链接
    private static final String BILIBILI_HOME_URL = "https://author-home.example/";
    private static final String QQ_GROUP_URL = "https://qq-group.example/share";
    
    // 歌曲列表
    private String[] musicList = {
        "千恋万当", "不再吟当", "停止播放", "当悟空", "日常当", 
        "营当号", "彩虹当", "甩庄歌", "一秒六当", "千语樱", 
        "陈狱长", "当勒比海盗", "帝江漫步", "当不住", "Faded当", 
        "当天气", "打当服", "已当哭", "当雪大冒险", "Alone", 
        "当战尸", "来去当", "当平洋", "当当当", "小丑当尸", 
        "死别", "起床号", "启动小曲", "蓝莲当", "诀别当", 
        "菊次郎的酷当", "睛当", "花当舞", "当角洲行动", 
        "Unity", "China当", "啥子雷霆", "欢乐斗啥子", 
        "THEKING", "STAY", "QUEEN", "LightningMoment"
    };
    
    // 文件名列表
    private String[] fileNameList = {
        "qian_lian_wan_dang", "bu_zai_yin_dang", "stop_playing", "dang_wu_kong",
        "ri_chang_dang", "ying_dang_hao", "cai_hong_dang", "shuai_zhuang_ge",
        "yi_miao_liu_dang", "qian_yu_ying", "chen_yu_zhang", "dang_le_bi_hai_dao",
        "di_jiang_man_bu", "dang_bu_zhu", "faded_dang", "dang_tian_qi",
        "da_dang_fu", "yi_dang_ku", "dang_xue_da_mao_xian", "alone",
        "dang_zhan_shi", "lai_qu_dang", "dang_ping_yang", "dang_dang_dang",
        "xiao_chou_dang_shi", "si_bie", "qi_chuang_hao", "qi_dong_xiao_qu",
        "lan_lian_dang", "jue_bie_dang", "ju_ci_lang_de_ku_dang", "jing_dang",
        "hua_dang_wu", "dang_jiao_zhou_xing_dong", "unity", "china_dang",
        "sha_zi_lei_ting", "huan_le_dou_sha_zi", "theking", "stay",
        "queen", "lightning_moment"
    };
    
    /**
     * initViews must run first, because every later step reads the view fields it fills.
     * createMusicButtons needs buttonContainer, and startTitleAnimation needs the two icons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        initViews();
        setupListeners();
        initMediaPlayer();
        startTitleAnimation();
        createMusicButtons();
        showVersionInfo();
        
        // 默认显示首页
        switchToHome();
    }
    
    /**
     * Every id must exist in activity_main. If one is missing, findViewById gives null, and
     * setupListeners or a later step fails with a NullPointerException.
     */
    private void initViews() {
        nowPlayingText = findViewById(R.id.nowPlayingText);
        titleLeftIcon = findViewById(R.id.titleLeftIcon);
        titleRightIcon = findViewById(R.id.titleRightIcon);
        
        navHome = findViewById(R.id.navHome);
        navMusic = findViewById(R.id.navMusic);
        navPiano = findViewById(R.id.navPiano);
        navGallery = findViewById(R.id.navGallery);
        
        homePage = findViewById(R.id.homePage);
        musicPage = findViewById(R.id.musicPage);
        pianoPage = findViewById(R.id.pianoPage);
        galleryPage = findViewById(R.id.galleryPage);
        
        buttonContainer = findViewById(R.id.buttonContainer);
        versionText = findViewById(R.id.versionText);
        
        cardAuthor = findViewById(R.id.cardAuthor);
        cardQQ = findViewById(R.id.cardQQ);
        cardChangelog = findViewById(R.id.cardChangelog);
    }
    
    /**
     * The nav tabs map one-to-one onto the four switchTo methods. The three home cards show a
     * toast or a dialog and never change the page.
     */
    private void setupListeners() {
        // 底部导航
        navHome.setOnClickListener(v -> switchToHome());
        navMusic.setOnClickListener(v -> switchToMusic());
        navPiano.setOnClickListener(v -> switchToPiano());
        navGallery.setOnClickListener(v -> switchToGallery());
        
        // 首页按钮
        cardAuthor.setOnClickListener(v -> {
            Toast.makeText(this, "作者：示例作者\nB站：示例账号\n好玩的话，点个三连吧", Toast.LENGTH_LONG).show();
        });
        
        cardQQ.setOnClickListener(v -> showQQChannelDialog());
        
        cardChangelog.setOnClickListener(v -> showChangelogDialog());
    }
    
    private void showQQChannelDialog() {
        String[] options = {"加入QQ群", "访问B站主页"};
        new AlertDialog.Builder(this)
            .setTitle("选择要打开的链接")
            .setItems(options, (dialog, which) -> {
                // Index 0 is the first entry in options. Any other choice opens the Bilibili page,
                // so options and this branch must stay in the same order.
                if (which == 0) {
                    openUrlInBrowser(QQ_GROUP_URL, "正在打开QQ群网页");
                } else {
                    openUrlInBrowser(BILIBILI_HOME_URL, "正在打开B站");
                }
            })
            .show();
    }
    
    /**
     * If no installed app can handle the VIEW intent, startActivity throws, and the catch shows
     * the failure toast instead. The success message is shown only after startActivity returns
     * without an exception.
     */
    private void openUrlInBrowser(String url, String message) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "无法打开链接，请检查网络", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Each switchTo method makes exactly one page VISIBLE, sets the other three to GONE, and gives
     * the matching tab the highlight colour while the rest go white. The four methods must be kept
     * in step when a page is added.
     */
    private void switchToHome() {
        homePage.setVisibility(View.VISIBLE);
        musicPage.setVisibility(View.GONE);
        pianoPage.setVisibility(View.GONE);
        galleryPage.setVisibility(View.GONE);
        
        navHome.setBackgroundColor(0xFFB3E5FC);
        navMusic.setBackgroundColor(0xFFFFFFFF);
        navPiano.setBackgroundColor(0xFFFFFFFF);
        navGallery.setBackgroundColor(0xFFFFFFFF);
        
        // 移除钢琴Fragment
        removePianoFragment();
    }
    
    /**
     * Leaving the piano page this way drops its fragment, so any state in it is lost.
     */
    private void switchToMusic() {
        homePage.setVisibility(View.GONE);
        musicPage.setVisibility(View.VISIBLE);
        pianoPage.setVisibility(View.GONE);
        galleryPage.setVisibility(View.GONE);
        
        navHome.setBackgroundColor(0xFFFFFFFF);
        navMusic.setBackgroundColor(0xFFB3E5FC);
        navPiano.setBackgroundColor(0xFFFFFFFF);
        navGallery.setBackgroundColor(0xFFFFFFFF);
        
        // 移除钢琴Fragment
        removePianoFragment();
    }
    
    /**
     * Unlike home and music, this switch also builds a new fragment on every visit.
     */
    private void switchToPiano() {
        homePage.setVisibility(View.GONE);
        musicPage.setVisibility(View.GONE);
        pianoPage.setVisibility(View.VISIBLE);
        galleryPage.setVisibility(View.GONE);
        
        navHome.setBackgroundColor(0xFFFFFFFF);
        navMusic.setBackgroundColor(0xFFFFFFFF);
        navPiano.setBackgroundColor(0xFFB3E5FC);
        navGallery.setBackgroundColor(0xFFFFFFFF);
        
        // 加载钢琴页面
        loadPianoFragment();
    }
    
    private void switchToGallery() {
        homePage.setVisibility(View.GONE);
        musicPage.setVisibility(View.GONE);
        pianoPage.setVisibility(View.GONE);
        galleryPage.setVisibility(View.VISIBLE);
        
        navHome.setBackgroundColor(0xFFFFFFFF);
        navMusic.setBackgroundColor(0xFFFFFFFF);
        navPiano.setBackgroundColor(0xFFFFFFFF);
        navGallery.setBackgroundColor(0xFFB3E5FC);
        
        // 加载角色页面
        loadGalleryFragment();
    }
    
    /**
     * The transaction is committed even when no fragment was found, in which case it is empty and
     * changes nothing. commit() schedules the change instead of applying it at once.
     */
    private void removePianoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        Fragment fragment = fm.findFragmentById(R.id.pianoPage);
        if (fragment != null) {
            ft.remove(fragment);
        }
        ft.commit();
    }
    
    /**
     * A fresh PianoPage is created on every call, so returning to the tab never reuses the earlier
     * instance or its state.
     */
    private void loadPianoFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        Fragment fragment = fm.findFragmentById(R.id.pianoPage);
        if (fragment != null) {
            ft.remove(fragment);
        }
        ft.replace(R.id.pianoPage, new PianoPage());
        ft.commit();
    }
    
    /**
     * Works like loadPianoFragment for the gallery container. Leaving the gallery tab only hides
     * the container, and the old fragment stays until the next visit replaces it.
     */
    private void loadGalleryFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        Fragment fragment = fm.findFragmentById(R.id.galleryPage);
        if (fragment != null) {
            ft.remove(fragment);
        }
        ft.replace(R.id.galleryPage, new GalleryPage());
        ft.commit();
    }
    
    /**
     * Adds one button per musicList entry, in array order, so a button's position equals its index
     * into both arrays. The index is copied into a final local so that each lambda captures its
     * own value rather than the loop variable. Text size 18 is in sp, while the padding and the
     * 10-pixel bottom margin are raw pixels.
     */
    private void createMusicButtons() {
        for (int i = 0; i < musicList.length; i++) {
            final int index = i;
            Button btn = new Button(this);
            btn.setText(musicList[i]);
            btn.setTextSize(18);
            btn.setTextColor(0xFF0277BD);
            btn.setBackgroundColor(0xFFB3E5FC);
            btn.setPadding(20, 15, 20, 15);
            
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.setMargins(0, 0, 0, 10);
            btn.setLayoutParams(params);
            
            btn.setOnClickListener(v -> handleButtonClick(index));
            buttonContainer.addView(btn);
        }
    }
    
    /**
     * The check depends on position, not text: moving or inserting entries before index 2 would
     * turn a different song into the stop button. As a result, fileNameList[2] is never loaded.
     */
    private void handleButtonClick(int index) {
        // 第3项“停止播放”用作停止按钮
        if (index == 2) {
            stopPlayback();
            Toast.makeText(this, "⏹️ 已停止播放", Toast.LENGTH_SHORT).show();
        } else {
            playMusic(index);
        }
    }
    
    /**
     * Any previous player is stopped and released before a new one is made, so at most one player
     * holds audio resources. The file name comes from fileNameList at the same index as the label.
     * For example, index 3 gives "dang_wu_kong", which is looked up as a raw resource in this
     * package.
     */
    private void playMusic(int index) {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            
            String fileName = fileNameList[index];
            // getIdentifier returns 0 when no resource of that name and type exists, and that case
            // is handled below.
            int resId = getResources().getIdentifier(fileName, "raw", getPackageName());
            
            // The method returns here with mediaPlayer already null, which stopPlayback and
            // onDestroy both tolerate.
            if (resId == 0) {
                Toast.makeText(this, "音频文件未找到: " + musicList[index], Toast.LENGTH_SHORT).show();
                nowPlayingText.setText("文件缺失: " + musicList[index]);
                return;
            }
            
            // create returns a new, already prepared player, or null on failure. It replaces the
            // instance that was just released above.
            mediaPlayer = MediaPlayer.create(this, resId);
            
            if (mediaPlayer == null) {
                Toast.makeText(this, "无法加载音频文件", Toast.LENGTH_SHORT).show();
                return;
            }
            
            mediaPlayer.start();
            currentPlayingIndex = index;
            nowPlayingText.setText("正在播放: " + musicList[index]);
            Toast.makeText(this, "🎵 正在播放: " + musicList[index], Toast.LENGTH_SHORT).show();
            // Halves both rotation periods from 4000 ms to 2000 ms, so each icon makes one turn
            // every two seconds while music plays.
            speedUpAnimation();
            
            // The listener is attached to this player instance only, so a track that finishes
            // naturally restores the idle label and the slow spin without the stop button.
            mediaPlayer.setOnCompletionListener(mp -> {
                currentPlayingIndex = -1;
                nowPlayingText.setText("当前未播放");
                resetAnimationSpeed();
            });
            
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "播放失败", Toast.LENGTH_SHORT).show();
            nowPlayingText.setText("播放失败");
        }
    }
    
    /**
     * reset() returns the player to the idle state but keeps the instance. The next playMusic call
     * then finds it non-null and releases it. If no player exists, the method still clears the
     * label and the spin speed.
     */
    private void stopPlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
        }
        currentPlayingIndex = -1;
        nowPlayingText.setText("当前未播放");
        resetAnimationSpeed();
    }
    
    /**
     * Creates an unprepared player only so that the field starts non-null. The first playMusic
     * call releases it before loading a real track.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
    }
    
    /**
     * The left icon turns clockwise from 0° to 360° and the right one turns back from 360° to 0°,
     * each taking 4000 ms per turn. A linear interpolator and an infinite repeat count keep the
     * spin steady, with no easing at the turn boundary. Any failure is only printed, which leaves
     * the animator fields possibly null, and the callers null-check them.
     */
    private void startTitleAnimation() {
        try {
            rotateLeftAnim = ObjectAnimator.ofFloat(titleLeftIcon, "rotation", 0f, 360f);
            rotateLeftAnim.setDuration(4000);
            rotateLeftAnim.setRepeatCount(ValueAnimator.INFINITE);
            rotateLeftAnim.setInterpolator(new LinearInterpolator());
            rotateLeftAnim.start();
            
            rotateRightAnim = ObjectAnimator.ofFloat(titleRightIcon, "rotation", 360f, 0f);
            rotateRightAnim.setDuration(4000);
            rotateRightAnim.setRepeatCount(ValueAnimator.INFINITE);
            rotateRightAnim.setInterpolator(new LinearInterpolator());
            rotateRightAnim.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Changing the duration of a running animator alters its speed in place, without restarting
     * it.
     */
    private void speedUpAnimation() {
        if (rotateLeftAnim != null) rotateLeftAnim.setDuration(2000);
        if (rotateRightAnim != null) rotateRightAnim.setDuration(2000);
    }
    
    private void resetAnimationSpeed() {
        if (rotateLeftAnim != null) rotateLeftAnim.setDuration(4000);
        if (rotateRightAnim != null) rotateRightAnim.setDuration(4000);
    }
    
    private void showVersionInfo() {
        versionText.setText("版本 " + getVersionInfo());
    }
    
    /**
     * Builds a label such as "5.0 (build 5)" from a versionName of "5.0" and a versionCode of 5.
     * If the package lookup throws, it returns "5.0" alone, without the build number.
     */
    private String getVersionInfo() {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pInfo.versionName + " (build " + pInfo.versionCode + ")";
        } catch (Exception e) {
            return "5.0";
        }
    }
    
    /**
     * The changelog text is fixed in code and is not read from the package info, so it must be
     * edited by hand for each release.
     */
    private void showChangelogDialog() {
        String changelog = "版本 5.0\n\n" +
                          "• 全新四页面设计\n" +
                          "• 新增角色美图页\n" +
                          "• 6个角色17张图片\n" +
                          "• 支持图片保存到本地\n" +
                          "• 背景音乐 Space Walker\n" +
                          "• 新增钢琴创作页\n" +
                          "• 优化滑动弹奏体验\n" +
                          "• 新增6首歌曲\n\n" +
                          "版本 4.0\n" +
                          "• 新增钢琴创作页\n" +
                          "• 7个钢琴键横向排列\n\n" +
                          "版本 3.0\n" +
                          "• 新增36首歌曲\n" +
                          "• 优化播放体验";
        
        new AlertDialog.Builder(this)
            .setTitle("📝 更新日志")
            .setMessage(changelog)
            .setPositiveButton("知道了", null)
            .show();
    }
    
    /**
     * Releasing the player here frees its native resources, and cancelling stops the infinite
     * animators so that they do not keep running after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (rotateLeftAnim != null) rotateLeftAnim.cancel();
        if (rotateRightAnim != null) rotateRightAnim.cancel();
    }
    
    /**
     * Only the animators are paused. Any track that is playing keeps playing while the activity is
     * in the background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (rotateLeftAnim != null && rotateLeftAnim.isRunning()) {
            rotateLeftAnim.pause();
        }
        if (rotateRightAnim != null && rotateRightAnim.isRunning()) {
            rotateRightAnim.pause();
        }
    }
    
    /**
     * Only animators that onPause actually paused are resumed, because the isPaused() check skips
     * any that were never started.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (rotateLeftAnim != null && rotateLeftAnim.isPaused()) {
            rotateLeftAnim.resume();
        }
        if (rotateRightAnim != null && rotateRightAnim.isPaused()) {
            rotateRightAnim.resume();
        }
    }
}
