// Stand-in for the myTarget ads SDK (com.my.target): a banner view that, on load(), fills with a plain
// "Реклама" placeholder of the requested size and reports onLoad on the main looper (onNoAd without a slot).
package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.my.target.common.models.IAdLoadingError;

public class MyTargetView extends FrameLayout {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(IAdLoadingError error, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    public static final class AdSize {
        public static final AdSize ADSIZE_320x50 = new AdSize(320, 50);
        public static final AdSize ADSIZE_300x250 = new AdSize(300, 250);

        final int widthDp;
        final int heightDp;

        private AdSize(int widthDp, int heightDp) {
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize = AdSize.ADSIZE_320x50;
    private int slotId;
    private boolean refreshAd;
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }

    public void setRefreshAd(boolean refreshAd) {
        this.refreshAd = refreshAd;
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    public void load() {
        handler.post(() -> {
            MyTargetViewListener l = listener;
            if (l == null) return;
            if (slotId <= 0) {
                l.onNoAd(new IAdLoadingError() {
                    public int getCode() {
                        return 1;
                    }

                    public String getMessage() {
                        return "no slot id";
                    }
                }, this);
                return;
            }
            removeAllViews();
            float density = getResources().getDisplayMetrics().density;
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Реклама");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.DKGRAY);
            placeholder.setBackgroundColor(Color.LTGRAY);
            placeholder.setOnClickListener(v -> {
                if (listener != null) listener.onClick(this);
            });
            addView(placeholder, new LayoutParams(Math.round(adSize.widthDp * density),
                    Math.round(adSize.heightDp * density), Gravity.CENTER));
            l.onLoad(this);
        });
    }

    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
