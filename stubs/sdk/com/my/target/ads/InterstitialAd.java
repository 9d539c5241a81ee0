// Stand-in for the myTarget ads SDK (com.my.target): a fullscreen ad that reports onLoad on load(), and on
// show() onDisplay then onDismiss right away (onFailedToShow when nothing is loaded), all on the main looper.
package com.my.target.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.my.target.common.models.IAdLoadingError;

public final class InterstitialAd {
    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(IAdLoadingError error, InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onFailedToShow(InterstitialAd ad);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private InterstitialAdListener listener;
    private boolean loaded;

    public InterstitialAd(int slotId, Context context) {
    }

    public InterstitialAdListener getListener() {
        return listener;
    }

    public void setListener(InterstitialAdListener listener) {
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
                listener.onFailedToShow(this);
                return;
            }
            loaded = false;
            listener.onDisplay(this);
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
