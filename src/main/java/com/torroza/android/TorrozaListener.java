package com.torroza.android;

/**
 * The {@code TorrozaListener} interface should be implemented and assigned when using a {@code TorrozaAdView}
 *  to receive callbacks about the result of an ad request.
 */
public interface TorrozaListener
{
  /**
   * Event triggered when Torroza AdManger was unable to receive an ad.
   * @param adView
   *            - The adView that ad is attached to.
   *
   **/
  public void onFailedToReceiveAd(TorrozaAdView adView);

  /**
   * Event triggered when Torroza AdManger receives an ad.
   * @param adView
   *            - The adView that ad is attached to.
   */
  public void onReceiveAd(TorrozaAdView adView);
}
