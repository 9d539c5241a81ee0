// Stand-in for the myTarget ads SDK (com.my.target): a rewarded fullscreen ad that reports onLoad on load(), and
// on show() onReward then onDismiss right away (onNoAd when nothing is loaded), all on the main looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.models.IAdLoadingError;

/**
 * load() here always ends in onLoad, unlike the myTarget SDK, which requests an ad for the slot
 * over the network and can answer with onNoAd instead.
 */
public final class RewardedAd {
    public interface RewardedAdListener {
        void onLoad(RewardedAd ad);

        void onNoAd(IAdLoadingError error, RewardedAd ad);

        void onReward(Reward reward, RewardedAd ad);

        void onDismiss(RewardedAd ad);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedAdListener listener;
    private boolean loaded;

    public RewardedAd(int slotId, Context context) {
    }

    public void setListener(RewardedAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            loaded = true;
            if (listener != null) listener.onLoad(this);
        });
    }

    public void show() {
        handler.post(() -> {
            if (listener == null) return;
            if (!loaded) {
                listener.onNoAd(new IAdLoadingError() {
                    public int getCode() {
                        return 0;
                    }

                    public String getMessage() {
                        return "not loaded";
                    }
                }, this);
                return;
            }
            loaded = false;
            listener.onReward(new Reward(), this);
            handler.post(() -> {
                if (listener != null) listener.onDismiss(this);
            });
        });
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
