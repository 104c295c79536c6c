/*
 * Chooses an AudioPlayer from the default shared preference "audio-player-impl": "player-custom"
 * gives CustomPlayer, and any other value, including the default "player-simple", gives
 * SimplePlayer.
 */
package audio.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PlayerFactory {
    private Context context;

    public PlayerFactory(Context context) {
        this.context = context;
    }

    private String getImplName() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getString("audio-player-impl", "player-simple");
    }

    public AudioPlayer createPlayer() {
        String impl = getImplName();
        return createPlayerForImpl(impl);
    }

    /**
     * CustomPlayer needs API 16 for MediaCodec, so callers must check the version before asking
     * for it.
     */
    @TargetApi(16)
    public AudioPlayer createPlayerForImpl(String impl) {
        switch (impl) {
            case "player-custom":
                return new CustomPlayer();

            default:
                return new SimplePlayer();
        }
    }

}
