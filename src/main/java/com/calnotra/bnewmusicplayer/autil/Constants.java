/*
 * Gathers static helpers that share app-wide state. init stores the main activity, which showAd
 * uses as the host for Unity ads. initFacebookad creates the Facebook interstitial and must run
 * before showAd reaches its fallback branch. Also provided are a shared OkHttpClient, an MD5 hex
 * key builder, blocklist checks on song titles and singers, a check for a China or India SIM or
 * locale, and a check for ADB being on.
 */
package com.calnotra.bnewmusicplayer.autil;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.calnotra.bnewmusicplayer.G_MainActivity;
import com.calnotra.bnewmusicplayer.G_MyApplication;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.unity3d.ads.UnityAds;

import java.net.Proxy;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class Constants {
    /**
     * Stays null until initFacebookad runs, and is replaced on each call. The reload in its
     * listener reads whatever instance is current.
     */
    private static volatile InterstitialAd interstitialAd;
    public static boolean isStartShow;
    public static boolean isLightMode = true;
    public static G_MainActivity activity;
    /**
     * Built once when the class loads; getOkhttp itself returns a new client on every call.
     */
    public static final OkHttpClient okhttp = getOkhttp();

    public static void init(G_MainActivity activity){
        Constants.activity = activity;
    }
    public static OkHttpClient getOkhttp(){
        // Uses 60-second connect, read and write timeouts and NO_PROXY, so any system proxy is
        // ignored.
        return new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS).proxy(Proxy.NO_PROXY)
                .build();
    }

    public static void showAd(){
        int popupProbability = G_MyApplication.Companion.getMFreeMusic().getPopupProbability();
        // An ad is shown only when this random draw succeeds and the remote config also allows
        // ads.
        boolean isShow = G_ProbabilityGenerateUtil.INSTANCE.generateProbability(popupProbability);
        if(isShow  && G_MyApplication.Companion.getMFreeMusic().getShowAD()){
            // An ad selector of "2" uses only Unity and "1" only the application's interstitial.
            // Any other value tries the Facebook ad, then the application's interstitial, then
            // Unity, showing the first one that is ready.
            if(G_MyApplication.Companion.getMFreeMusic().getAdSelect().equals("2")) {
                if (UnityAds.isReady("rewardedVideo")) UnityAds.show(activity, "rewardedVideo");
            } else if(G_MyApplication.Companion.getMFreeMusic().getAdSelect().equals("1")) {
                if (G_MyApplication.Companion.getInterstitialAd().isLoaded())
                    G_MyApplication.Companion.getInterstitialAd().show();
            }else {
                if (interstitialAd.isAdLoaded()) interstitialAd.show();
                else if (G_MyApplication.Companion.getInterstitialAd().isLoaded())
                    G_MyApplication.Companion.getInterstitialAd().show();
                else if (UnityAds.isReady("rewardedVideo"))
                    UnityAds.show(activity, "rewardedVideo");
            }
        }
    }

    public static void initFacebookad(Activity activity){
        // Loading starts before the listener is attached, so callbacks from this first load depend
        // on when the load finishes.
        interstitialAd = new InterstitialAd(activity,"YOUR_PLACEMENT_ID");
        interstitialAd.loadAd();
        setFacebookAdListener();
    }

    static void setFacebookAdListener(){
        // Each dismissal starts a new load, so the next showAd can find a loaded ad. Load errors
        // are only logged and are not retried.
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // Interstitial dismissed callback
                interstitialAd.loadAd();
            }
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("广告显示", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }
            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
            }
            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }
            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
                Log.d("广告显示", "Interstitial ad impression logged!");
            }
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
            }
        });
    }

    /**
     * Appends a fixed suffix to the input, takes its MD5 and turns each byte into two lowercase
     * hex digits, giving 32 characters. A byte of 0x0a becomes "0a" through the zero padding
     * below. If MD5 is unavailable, the result is the empty string.
     */
    public static String getKey(String hash){
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes with no argument uses the platform's default charset, so non-ASCII input
            // hashes according to that charset.
            byte[] digest = md.digest((hash+"kgcloudv2").getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                String tempStr = Integer.toHexString(b & 0xff);
                if (tempStr.length() == 1) {
                    tempStr = "0" + tempStr;
                }
                sb.append(tempStr);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns false when the lowercased title contains any blocked word or word pair, and true
     * otherwise. Matching is by substring, so "Move Your Body" and any title containing "ai"
     * together with "papi" are both rejected.
     */
    public static boolean isMatch(String text){
        String temp = text.toLowerCase();
        if(temp.contains("paapi")) return false;
        if(temp.contains("pappi")) return false;
        if(temp.contains("kismat")) return false;
        if(temp.contains("ai") && temp.contains("papi")) return false;
        if(temp.contains("move") && temp.contains("your") && temp.contains("body")) return false;
        if(temp.contains("ek") && temp.contains("din") && temp.contains("teri")) return false;
        return true;
    }

    public static boolean isMatchSinger(String singerName){
        // Rejects a singer name only when it contains both words, in either order and in any case.
        String temp = singerName.toLowerCase();
        if(temp.contains("kismat") && temp.contains("konnection")) return false;
        return true;
    }

    /**
     * Returns true if either the SIM country or the default locale's country is China or India.
     * The SIM check accepts two- and three-letter codes, while the locale check accepts only
     * two-letter ones. For example, a SIM of "us" with locale "IN" gives true.
     */
    public static boolean isCNorIN(Context context){
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        //获得sim卡国家代码
        String countryCodeStr = telephonyManager.getSimCountryIso();
        //获得系统地域
        String countryStr = Locale.getDefault().getCountry();
        //如果sim卡国家或区域是中国
        boolean condition1 = countryCodeStr.equalsIgnoreCase("cn") || countryCodeStr.equalsIgnoreCase("chn");
        //如果手机系统地域是中国
        boolean condition2 = countryStr.equalsIgnoreCase("CN");
        //如果sim卡国家或区域是印度
        boolean condition3 = countryCodeStr.equalsIgnoreCase("in") || countryCodeStr.equalsIgnoreCase("ind");
        //如果手机系统地域是印度
        boolean condition4 = countryStr.equalsIgnoreCase("IN");
        return condition1 || condition2 || condition3 || condition4;
    }

    public static boolean isDebug(Context context){
        // Reads the ADB_ENABLED setting with a default of 0, so it reports whether USB debugging
        // is switched on for the device, whatever build the app is.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
    }


}
