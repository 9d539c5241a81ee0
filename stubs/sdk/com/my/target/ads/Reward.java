// Stand-in for the myTarget ads SDK (com.my.target): the reward handed to RewardedAd's onReward.
package com.my.target.ads;

public final class Reward {
}
