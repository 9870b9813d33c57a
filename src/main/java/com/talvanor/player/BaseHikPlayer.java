/*
 * Connects an NPC client, which receives a media stream, to a PlayM4 decoding port that renders
 * onto a SurfaceTexture. Subclasses supply openStream and the NPC data callback. Incoming data
 * goes from the static npcDataCB, through npcDataCbMap, to the subclass callback, which calls
 * inputData to feed the port directly or through a PlayerCacheFile that replays buffered data. In
 * playback mode a progress timer reports progress and decides between end and failure once the
 * stream closes and the buffer drains, with both outcomes posted to the main-thread handler.
 * release frees the NPC client, the port, pending tasks and the cache, and capture and recording
 * work on the live port.
 */
package com.talvanor.player;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.util.SparseIntArray;

import com.talvanor.player.cache.PlayerCacheFile;
import com.talvanor.player.constants.NpcConstants;
import com.talvanor.player.constants.StreamType;
import com.talvanor.player.interfaces.IBasePlayer;
import com.talvanor.player.interfaces.IPlayerListener;
import com.talvanor.player.interfaces.RtpCacheListener;
import com.talvanor.player.utils.HikPlayerUtil;
import com.talvanor.player.utils.PlayerLog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.MediaPlayer.PlayM4.Player;
import org.MediaPlayer.PlayM4.PlayerCallBack;
import org.hik.npc.NPCConvert;
import org.hik.npc.NPCConvertCB;

abstract class BaseHikPlayer implements IBasePlayer {
    private static final String TAG = "BaseHatPlayer";


    /**
     * 海康 SDK
     */
    protected Player player;
    /**
     * The NPCConvert instance is obtained once per player; clients on it are told apart only by
     * npcClientId.
     */
    protected NPCConvert npc;
    /**
     * NPC 接收 SOCK 客户端 id
     */
    protected long npcClientId = -1;
    /**
     * NPC 数据回调
     */
    protected NPCConvertCB.NPCDataCB npcDataCallback;
    /**
     * 播放端口号
     */
    protected int playerPortId = -1;
    /**
     * 播放配置
     */
    protected PlayerOptions playOptions;
    /**
     * NPC 流关闭标志
     */
    protected boolean npcStreamClosed = false;

    /**
     * Last values sampled by handlePlayProgress; playedTime is read again by playEndRunnable's
     * log.
     */
    private int playedTime;
    private int bufferRemain;

    /**
     * Created only in playback mode, and reset to null by stopPlayProgress.
     */
    protected PlayProgressTimer playProgressTimer;

    /**
     * Stays null unless the cache option is on and initPlayer has reached initCacheFile.
     */
    protected PlayerCacheFile rtpCacheFile;
    /**
     * End and failure tasks are posted here, so they run on the main thread whichever thread the
     * NPC message or timer tick came from.
     */
    private Handler handler = new Handler(Looper.getMainLooper());


    /**
     * Both SDK handles come from getInstance, so every player shares them; the options object
     * itself is changed by initParams.
     */
    public BaseHikPlayer(PlayerOptions playerOptions) {
        playOptions = playerOptions;
        player = Player.getInstance();
        npc = NPCConvert.getInstance();
        initParams();
    }

    /**
     * The subtraction changes the passed options in place, e.g. totalTime 600 with seekTime 120
     * leaves 480, and it happens again each time a player is built from the same options.
     */
    private void initParams() {
        //处理seekTime,总时长减去 seekTime
        playOptions.totalTime -= playOptions.getSeekTime();
    }



    /**
     * 设置 NPC 回调
     */
    protected void setNpcDataCallback(NPCConvertCB.NPCDataCB npcDataCallback) {
        // Must be called before openNpc, which registers whatever callback is set at that moment.
        this.npcDataCallback = npcDataCallback;
    }

    /**
     * Every NPC client is opened with the one static npcDataCB below, so incoming data is routed
     * to the owning player through this map, keyed by npcClientId. Entries are added in
     * addNpcDataCbListener and removed in releaseNpc, from any player's thread.
     */
    private static final Map<Long, NPCConvertCB.NPCDataCB> npcDataCbMap = Collections.synchronizedMap(new HashMap<>());
    /**
     * One dispatcher serves every client, and the id it is called with selects the player's
     * callback.
     */
    private static final NPCConvertCB.NPCDataCB npcDataCB = new NPCConvertCB.NPCDataCB() {
        @Override
        public void onNPCData(long clientId, int dataType, byte[] bytes, int length) {
            // Data for an id that was never registered, or was removed by releaseNpc, is dropped.
            NPCConvertCB.NPCDataCB callback = npcDataCbMap.get(clientId);
            if (callback != null) {
                callback.onNPCData(clientId, dataType, bytes, length);
            }
        }
    };


    /**
     * With npcClientId at -1 nothing is registered, so a failed create never adds a -1 key.
     */
    private void addNpcDataCbListener(NPCConvertCB.NPCDataCB npcDataCB) {
        if (!npcValid()) {
            return;
        }
        npcDataCbMap.put(npcClientId, npcDataCB);
    }


    /**
     * NPC 相关回调
     */
    protected NPCConvertCB.NPCMsgCB npcMsgCB = new NPCConvertCB.NPCMsgCB() {
        @Override
        public void onNPCMsg(long clientId, int msgType, byte[] bytes, int len) {
            PlayerLog.d(TAG, "onNPCMsg, msgType: " + msgType);
            // Only the stream-close message has an effect; every other type is just logged.
            if (msgType == NpcConstants.MsgType.NPC_STREAM_CLOSE) {
                //npc 连接断开
                if (!playOptions.isPlayback()) {
                    //实时预览中 npc 关闭，则直接播放失败
                    stopAndRelease();
                    // Posted after stopAndRelease because release removes pending npcCloseRunnable
                    // tasks, and posting first would cancel the failure report.
                    handler.postDelayed(npcCloseRunnable, 0);
                } else {
                    //回放中 npc 断开，则标记一下，延迟1秒后播放结束
                    npcStreamClosed = true;
                    PlayerLog.d(TAG, "npc close, and post play end runnable...");
                    handler.postDelayed(playEndRunnable, 1000);
                    // Runs a progress check at once, which may cancel the end task just posted if
                    // the buffer still holds data, or swap it for a failure.
                    handlePlayProgress();
                }
            }
        }
    };

    /**
     * npc 打开
     */
    protected boolean openNpc(String url, int mode) {
        // Cleared on each open so a close flag from an earlier stream does not end the new one.
        npcStreamClosed = false;
        // 创建一个 NPC 获取数据的客户端
        npcClientId = npc.NPCCreate(url, mode);
        // NPCCreate returning -1 is treated as failure.
        if (!npcValid()) {
            PlayerLog.d(TAG, "npc create fail");
            PlayerLog.d(TAG, "npcClientId: " + formatNpcId()
                    + ", npc version: " + npc.NPCGetVersion(npcClientId));
            return false;
        }
        PlayerLog.d(TAG, "npcClientId: " + formatNpcId()
                + ", npc version: " + npc.NPCGetVersion(npcClientId));
        // Registered before NPCOpen so the first data block already finds its callback.
        addNpcDataCbListener(npcDataCallback);

        // 设置 NPC 消息回调
        boolean setMsgCBRet = npc.NPCSetMsgCB(npcClientId, npcMsgCB);
        // On this and the next failure the client id stays set; releaseNpc closes and destroys it
        // later.
        if (!setMsgCBRet) {
            PlayerLog.d(TAG, "npcSetMsgCallBack fail, " + setMsgCBRet);
            return false;
        }
        // 打开 NPC
        boolean npcOpen = npc.NPCOpen(npcClientId, npcDataCB);
        if (!npcOpen) {
            PlayerLog.d(TAG, "npcOpen fail, " + npcOpen);
            return false;
        }
        // The listener hears of success only after create, message callback and open have all
        // succeeded.
        if (getPlayerListener() != null) {
            getPlayerListener().onNpcOpenSuccess();
        }
        PlayerLog.d(TAG, "Npc open success");
        return true;
    }


    /**
     * 初始化海康 SDK 播放器
     */
    protected boolean initPlayer(byte[] initHeaderBytes, int headSize) {
        PlayerLog.d(TAG, "initPlayer, data length: " + headSize);
        playerPortId = player.getPort();
        // A negative port means the SDK had no free port, and nothing else is set up.
        if (playerPortId < 0) {
            PlayerLog.e(TAG, "player get port fail");
            return false;
        }
        //设置缓冲区模式：回放为 1，实时预览为 0
        if (playOptions.getStreamType() != StreamType.LOCAL_FILE) {
            // 设置 stream 类型
            if (!player.setStreamOpenMode(playerPortId, playOptions.isPlayback() ? 1 : 0)) {
                PlayerLog.e(TAG, "setStreamOpenMode fail, error: " + getLastError());
                return false;
            }
        }

        //设置解码密钥
        byte[] secretKey = playOptions.getSecretKey();
        // The key length is passed in bits, e.g. a 16-byte key gives 128.
        if (secretKey != null && secretKey.length > 0) {
            boolean setResult = player.setSecretKey(playerPortId, 1, secretKey, secretKey.length * 8);
            // A rejected key is only logged; setup continues.
            if (!setResult) {
                PlayerLog.e(TAG, "player setSecretKey error with " + getLastError());
            }
        }

        //打开海康 stream
        if (!openStream(initHeaderBytes, headSize)) {
            PlayerLog.e(TAG, "player set other info fail" + getLastError());
            return false;
        }

        //设置大流缓冲区数量15
        if (!player.setDisplayBuf(playerPortId, 15)) {
            // This failure, like the hardware decode and sound failures below, is logged and does
            // not stop playback.
            PlayerLog.e(TAG, "player setDisplayBuf error with " + getLastError());
        }

        //设置硬件解码
        if (!player.setHardDecode(playerPortId, playOptions.isHardDecode() ? 1 : 0)) {
            PlayerLog.e(TAG, "player setHardDecode error with " + getLastError());
        }

        //播放音频
        if (playOptions.isPlaySound() && !player.playSound(playerPortId)) {
            PlayerLog.e(TAG, "player playSound error with " + getLastError());
        }

        if (PlayerConfig.enableSdkLog) {
            PlayerLog.d(TAG, "player configureLogStatus 0: " + player.configureLogStatus(playerPortId, 1, 0));
            PlayerLog.d(TAG, "player configureLogStatus 1: " + player.configureLogStatus(playerPortId, 1, 1));
            PlayerLog.d(TAG, "player configureLogStatus 2: " + player.configureLogStatus(playerPortId, 1, 2));
            PlayerLog.d(TAG, "player configureLogStatus 3: " + player.configureLogStatus(playerPortId, 1, 3));
        }

        if (PlayerConfig.writeData) {
            PlayerLog.d(TAG, "player switchToWriteData: " + player.switchToWriteData(playerPortId, 1, 0));
        }

        //同屏播放时需要设置
        if (playOptions.isSyncGroup()) {
            player.setSycGroup(playerPortId, 1);
        }

        //开始播放
        PlayerLog.d(TAG, "player playEx with surface: " + playOptions.getSurfaceTexture()
                + ", playerPortId: " + playerPortId + "---" + playOptions.getSurfaceTexture());
        // Starts decoding onto the surface from the options; setSurfaceTexture can swap it later.
        boolean playResult = player.playEx(playerPortId, playOptions.getSurfaceTexture());

        if (!playResult) {
            PlayerLog.e(TAG, "player playEx error with " + getLastError());
            return false;
        }
        PlayerLog.d(TAG, "player playEx success..., playerPortId: " + playerPortId + "---" + playOptions.getSurfaceTexture());
        //播放成功
        if (getPlayerListener() != null) {
            getPlayerListener().onPlaySuccess();
        }
        // 开始更新播放进度
        startProgressTimer();
        //开启缓存
        initCacheFile();
        return true;
    }

    private void startProgressTimer() {
        // Live preview has no end to detect, so no timer is created.
        if (playOptions.isPlayback()) {
            playProgressTimer = new PlayProgressTimer();
            playProgressTimer.start(new PlayProgressTimer.ProgressTimerListener() {
                @Override
                public void onProgress() {
                    handlePlayProgress();
                }
            });
        }
    }


    //按播放端口记录上次回调的播放时间
    private final SparseIntArray progressMap = new SparseIntArray();
    private final Runnable npcCloseRunnable = () -> playFailCallback(-1, "npc stream closed");

    /**
     * Reports progress as total out of total, then the end, then releases; nothing happens,
     * including the release, when no listener is set.
     */
    private final Runnable playEndRunnable = () -> {
        if (getPlayerListener() != null) {
            PlayerLog.d(TAG, "playEndRunnable... playtime: " + playedTime
                    + ", total: " + playOptions.getTotalTime());
            getPlayerListener().onDisplay(0, playOptions.getTotalTime(), playOptions.getTotalTime());
            getPlayerListener().onPlayEnd();
            stopAndRelease();
        }
    };


    /**
     * Called on each timer tick and once when the NPC stream closes in playback mode.
     */
    private void handlePlayProgress() {
        // After releasePlayer the port is -1, so late ticks do nothing.
        if (playerPortId < 0) {
            return;
        }
        playedTime = player.getPlayedTime(playerPortId);
        bufferRemain = player.getSourceBufferRemain(playerPortId);
        int totalPlayTime = playOptions.getTotalTime();
        //当传入的 totalTime 无效时，使用控件获取的播放总时长
        if (totalPlayTime <= 0) {
            totalPlayTime = (int) player.getFileTime(playerPortId);
            PlayerLog.d(TAG, "total time from getFileTime: " + totalPlayTime);
        }
        if (getPlayerListener() != null) {
            int lastPlayTime = progressMap.get(playerPortId);
            // A report is sent only when the value changes, e.g. samples 5, 5, 6 give reports for
            // 5 and 6.
            if (lastPlayTime != playedTime && playedTime > 0) {
                progressMap.put(playerPortId, playedTime);
                getPlayerListener().onDisplay(0, playedTime, totalPlayTime);
            }
        }
        PlayerLog.d(TAG, playerPortId + " - buffer source remain: " + bufferRemain
                + ", " + playedTime + " - " + playOptions.getTotalTime());
        // Normal end, e.g. total 480 and played 480 posts the end task after one second and stops
        // the timer.
        if (totalPlayTime > 0 && playedTime >= totalPlayTime) {
            handler.postDelayed(playEndRunnable, 1000);
            stopPlayProgress();
        }
        //npc流连接断开或缓存停止时，根据剩余缓冲判断是否结束
        if (npcStreamClosed || (rtpCacheFile != null && rtpCacheFile.isStop())) {
            if (bufferRemain == 0) {
                // Allows one unit of shortfall: with total 480, played 479 counts as the end and
                // 478 as a failure.
                if (playedTime >= (--totalPlayTime)) {
                    // Removed before posting so at most one end task is pending.
                    handler.removeCallbacks(playEndRunnable);
                    handler.postDelayed(playEndRunnable, 1000);
                } else {
                    PlayerLog.d(TAG, "remove play end runnable，because npc close exception...");
                    handler.removeCallbacks(playEndRunnable);
                    //未播放到结尾，按 npc 关闭处理为播放失败
                    handler.removeCallbacks(npcCloseRunnable);
                    handler.postDelayed(npcCloseRunnable, 1000);
                }
                stopPlayProgress();
            } else {
                //缓冲区仍有数据，移除播放结束任务
                handler.removeCallbacks(playEndRunnable);
            }
        }
    }

    protected int getLastError() {
        return player.getLastError(playerPortId);
    }


    private void initCacheFile() {
        PlayerLog.d(TAG, "initCacheFile, isCache: " + playOptions.isUseCacheFile());
        if (!playOptions.isUseCacheFile()) {
            return;
        }
        // Data written to the cache comes back through onReceiveData and is fed to the port there.
        rtpCacheFile = new PlayerCacheFile(playerPortId, 200, new RtpCacheListener() {
            @Override
            public void onReceiveData(byte[] buffer) {
                // Retries every 200 ms until the port accepts the block; releasePlayer setting the
                // port to -1 ends the loop.
                while (playerPortId >= 0) {
                    boolean inputResult = player.inputData(playerPortId, buffer, buffer.length);
                    if (!inputResult) {
                        PlayerLog.debugOnly(TAG, "input fail, code: " + getLastError() + ", length: " + buffer.length);
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd() {
            }
        });
    }

    private void writeRtpCacheData(byte[] buffer, int length) {
        if (rtpCacheFile != null) {
            rtpCacheFile.writeData(buffer, length);
        }
    }

    /**
     * With the cache on, the cache is started on the first data and never restarted once stopped,
     * and data arriving while rtpCacheFile is still null is not stored.
     */
    protected void inputData(byte[] buffer, int length) {
        if (playOptions.isUseCacheFile()) {
            if (rtpCacheFile != null && !rtpCacheFile.isRunning() && !rtpCacheFile.isStop()) {
                rtpCacheFile.start();
            }
            writeRtpCacheData(buffer, length);
        } else {
            if (player != null) {
                // The SDK result is ignored here, so a block the port rejects is dropped.
                player.inputData(playerPortId, buffer, length);
            }
        }
    }

    /**
     * Subclasses open the decoding stream on playerPortId from the header bytes; returning false
     * makes initPlayer fail.
     */
    public abstract boolean openStream(byte[] initHeaderBytes, int headSize);



    protected void playFailCallback(int errorNo, String errorMsg) {
        PlayerLog.e(TAG, errorMsg);
        if (getPlayerListener() != null) {
            //播放失败
            getPlayerListener().onPlayFail(errorNo, errorMsg);
        }
    }

    /**
     * Stops decoding and the timer but keeps the port; release frees it.
     */
    @Override
    public boolean stopPlay() {
        PlayerLog.d(TAG, "stop player..." + playerPortId);
        boolean result = false;
        if (playerPortId >= 0) {
            if (playOptions.isPlaySound()) {
                player.stopSound();
            }
            result = player.stop(playerPortId);
        }
        stopPlayProgress();
        return result;
    }

    /**
     * Always returns true, whatever stopPlay reports.
     */
    private boolean stopAndRelease() {
        stopPlay();
        release();
        return true;
    }

    private void stopPlayProgress() {
        PlayerLog.d(TAG, "stopPlayProgress...");
        if (playProgressTimer != null) {
            playProgressTimer.stop();
            playProgressTimer = null;
        }
    }

    @Override
    public boolean pausePlay() {
        // A flag of 1 pauses and 0 resumes on the same SDK call.
        return player.pause(playerPortId, 1);
    }

    @Override
    public boolean resumePlay() {
        return player.pause(playerPortId, 0);
    }

    /**
     * npcDataCallback is cleared, so a later openNpc registers null unless setNpcDataCallback is
     * called again.
     */
    private void releaseNpc() {
        PlayerLog.d(TAG, "releaseNpc npcClientId: " + formatNpcId());
        if (npcValid()) {
            npcDataCallback = null;
            npc.NPCClose(npcClientId);
            npc.NPCDestroy(npcClientId);
            // The map entry is removed after close and destroy, so data arriving in between still
            // reaches this player.
            npcDataCbMap.remove(npcClientId);
        }
        npcClientId = -1;
    }


    /**
     * Synchronized so two release paths cannot both free the same port before it is set to -1.
     */
    private synchronized boolean releasePlayer() {
        PlayerLog.d(TAG, "releasePlayer playerPortId: " + playerPortId);
        boolean result = false;
        if (playerPortId >= 0) {
            // Closing the stream matches initPlayer, which set the stream mode only for non-local
            // sources.
            if (playOptions.getStreamType() != StreamType.LOCAL_FILE) {
                player.closeStream(playerPortId);
            }
            result = player.freePort(playerPortId);
        }
        // Setting -1 also ends the retry loop in the cache listener and makes later progress
        // checks return early.
        playerPortId = -1;
        return result;
    }

    @Override
    public void release() {
        PlayerLog.d(TAG, "release player... npcClientId: " + formatNpcId() + ", playerPortId: " + playerPortId);
        releaseNpc();
        releasePlayer();
        // End and failure tasks still pending are dropped, so they reach no listener after release.
        handler.removeCallbacks(playEndRunnable);
        handler.removeCallbacks(npcCloseRunnable);
        // After stop, isStop is true, so inputData will not restart the cache.
        if (rtpCacheFile != null) {
            rtpCacheFile.stop();
        }
    }

    @Override
    public IPlayerListener getPlayerListener() {
        // Returns null rather than throwing when no options are set.
        if (playOptions == null) {
            return null;
        }
        return playOptions.getPlayerListener();
    }

    @Override
    public boolean setSurfaceTexture(SurfaceTexture surfaceTexture) {
        // Without a port there is no window to change, so false is returned.
        if (playerPortId < 0) {
            return false;
        }
        //先置空后设置
        PlayerLog.d(TAG, "first reset, setVideoWindowEx to null: " + player.setVideoWindowEx(playerPortId, 0, null));
        boolean result = player.setVideoWindowEx(playerPortId, 0, surfaceTexture);
        PlayerLog.d(TAG, "second setVideoWindowEx surfaceTexture: " + result + ", " + surfaceTexture);
        return result;
    }


    @Override
    public Size getPictureSize() {
        Player.MPInteger outWidth = new Player.MPInteger();
        Player.MPInteger outHeight = new Player.MPInteger();
        // A failed query gives a 0 by 0 size, which capturePhoto treats as no picture.
        boolean pictureSize = player.getPictureSize(playerPortId, outWidth, outHeight);
        return new Size(pictureSize ? outWidth.value : 0, pictureSize ? outHeight.value : 0);
    }

    @Override
    public boolean capturePhoto(String savePath) {
        Size pictureSize = getPictureSize();
        if (pictureSize.getHeight() == 0 && pictureSize.getWidth() == 0) {
            return false;
        }
        boolean result;
        byte[] picByte;
        Player.MPInteger outLen = new Player.MPInteger();
        //硬解码采用 getHDJPEG 方法
        if (playOptions.isHardDecode()) {
            // Hardware decode buffer is width times 2 times height plus 1024, e.g. 1920x1080 gives
            // 4,148,224 bytes.
            int bufferSize = pictureSize.getWidth() * 2 * pictureSize.getHeight() + 1024;
            picByte = new byte[bufferSize];
            result = player.getHDJPEG(playerPortId, picByte, bufferSize,
                    10, pictureSize.getWidth(), pictureSize.getHeight(), outLen);
        } else {
            // Software decode buffer is width times height times 3/2, e.g. 1920x1080 gives
            // 3,110,400 bytes.
            int bufferSize = pictureSize.getWidth() * pictureSize.getHeight() * 3 / 2;
            picByte = new byte[bufferSize];
            result = player.getJPEG(playerPortId, picByte, bufferSize, outLen);
        }
        if (!result) {
            return false;
        }
        // Only the outLen bytes of the JPEG are written, not the rest of the buffer.
        HikPlayerUtil.bytesToFile(Arrays.copyOf(picByte, outLen.value), savePath);
        return true;
    }

    /**
     * A non-null path means a recording is in progress and blocks a second start.
     */
    private String recordSavePath;
    private FileOutputStream recordOutputStream;
    private boolean recordWriteFail;
    /**
     * Writes each pre-record chunk to the .tmp stream; after an IOException the fail flag stays
     * set and later chunks are still attempted.
     */
    private final PlayerCallBack.PlayerPreRecordCB playerPreRecordCB = new PlayerCallBack.PlayerPreRecordCB() {
        @Override
        public void onPreRecord(int frameType, byte[] buffer, int totalLen) {
            try {
                // Chunks that arrive when no stream is open are dropped.
                if (recordOutputStream != null) {
                    recordOutputStream.write(buffer, 0, totalLen);
                }
            } catch (IOException e) {
                e.printStackTrace();
                recordWriteFail = true;
            }
        }
    };

    @Override
    public boolean startRecordVideo(String recordSavePath) {
        PlayerLog.d(TAG, "startRecordVideo: " + recordSavePath);
        if (TextUtils.isEmpty(recordSavePath)) {
            return false;
        }
        if (this.recordSavePath != null) {
            PlayerLog.d(TAG, "recording... return ");
            return false;
        }
        // Pre-recording is switched on before the file is opened; a file or callback failure
        // clears the path through freeRecordRes.
        boolean preRecord = player.setPreRecordFlag(playerPortId, true);
        if (!preRecord) {
            PlayerLog.e(TAG, "start prerecord fail: " + getLastError());
            return false;
        }
        boolean result = false;
        this.recordSavePath = recordSavePath;
        recordWriteFail = false;
        try {
            // Data goes to a sibling .tmp file, and stopRecordVideo moves it to the real path.
            recordOutputStream = new FileOutputStream(recordSavePath + ".tmp");
            result = player.setPreRecordCallBack(playerPortId, playerPreRecordCB);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (!result) {
            freeRecordRes();
        }
        return result;
    }

    @Override
    public String stopRecordVideo() {
        PlayerLog.d(TAG, "stopRecordVideo, recordSavePath: " + recordSavePath);
        if (recordSavePath == null || recordSavePath.isEmpty()) {
            return null;
        }
        //先备份路径，freeRecordRes 会将其清空
        String tmp = recordSavePath;
        // Pre-recording is switched off before the stream is closed, so the callback stops writing
        // first.
        boolean preRecord = player.setPreRecordFlag(playerPortId, false);
        if (!preRecord) {
            PlayerLog.e(TAG, "stop prerecord fail: " + getLastError());
            freeRecordRes();
            return null;
        }
        freeRecordRes();
        // Runs after freeRecordRes has flushed and closed the .tmp stream. A failed write or
        // transfer keeps the .tmp file and gives null.
        return !recordWriteFail && TransferApi.transferFile(tmp + ".tmp", tmp, 4) ? tmp : null;
    }

    /**
     * Clearing recordSavePath is what allows the next startRecordVideo.
     */
    private void freeRecordRes() {
        if (recordOutputStream != null) {
            try {
                recordOutputStream.flush();
                recordOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            recordOutputStream = null;
        }
        recordSavePath = null;
    }

    @Override
    public boolean playSound(boolean isOpen) {
        boolean result = false;
        // The option changes only when the SDK call succeeds, so stopPlay decides on stopSound
        // from the real state.
        if (isOpen) {
            result = player.playSound(playerPortId);
        } else {
            result = player.stopSound();
        }
        if (result) {
            playOptions.setPlaySound(isOpen);
        }
        return result;
    }

    @Override
    public int getPlayedTime() {
        return player.getPlayedTime(playerPortId);
    }

    /**
     * 判断 NpcClientId 是否合法
     */
    private boolean npcValid() {
        // -1 is the only invalid value; any other id, negative or not, counts as valid.
        return npcClientId != -1;
    }

    protected String formatNpcId() {
        // The id is logged in hex, e.g. -1 prints as ffffffffffffffff.
        return Long.toHexString(npcClientId);
    }

}
