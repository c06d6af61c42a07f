/*
 * A single shared instance owns at most one MediaPlayer plus the view marked as playing. stop
 * releases both and restores the view's opacity.
 */
package chat.icloudsoft.userwebchatlib.widget.component.record;

import android.media.MediaPlayer;
import android.view.View;

import chat.icloudsoft.userwebchatlib.data.bean.MessBean;

import java.io.IOException;

/**
 * 播放语音消息，同一时间只播放一条；播放中的语音条半透明显示
 */
public class MediaManager {
    private static final MediaManager instance = new MediaManager();

    private MediaPlayer player;
    private View playingView;

    public static MediaManager getInstant() {
        return instance;
    }

    /**
     * 播放 bean 的语音文件；再次点击正在播放的语音则停止
     */
    public void playSound(View animView, MessBean bean) {
        // This is captured before stop clears playingView, so a second tap on the same view only
        // stops playback.
        boolean sameView = animView == playingView;
        stop();
        if (sameView) return;
        player = new MediaPlayer();
        try {
            player.setDataSource(bean.getImcc().getRequest().getimgPath());
            player.setOnCompletionListener(mp -> stop());
            // prepare loads synchronously. The view is marked only after start succeeds, and an
            // IOException releases the half-built player.
            player.prepare();
            player.start();
            playingView = animView;
            animView.setAlpha(0.5f);
        } catch (IOException e) {
            stop();
        }
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
        }
        if (playingView != null) {
            playingView.setAlpha(1f);
            playingView = null;
        }
    }
}
