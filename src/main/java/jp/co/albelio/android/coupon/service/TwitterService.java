/*
 * Builds one cached twitter4j Twitter client from a user's OAuth access token and secret, and
 * stores that token pair in SharedPreferences. Both getTwitterInstance overloads check the token
 * only when no client is cached yet. They build the client through createInstance when the token
 * and the secret are both non-empty, and otherwise return null. saveToken writes the pair under
 * the keys that the SharedPreferences overload reads. resetInstance blanks those keys and drops
 * the cached client, so the next lookup either builds a new client or returns null.
 * getOAuthAuthorization returns an OAuth object that carries only the consumer credentials.
 */
package jp.co.albelio.android.coupon.service;

import android.content.SharedPreferences;

import jp.co.albelio.android.coupon.util.StringUtils;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Twitterサービスクラス
 *
 */
public class TwitterService {

    /** OAuth VERIFIER */
    public static final String OAUTH_VERIFIER = "oauth_verifier";

    /**
     * HTTP 401 Unauthorized. TweetTask compares a TwitterException's status code with this value
     * to decide whether to delete the stored token.
     */
    public static final int SC_UNAUTHORIZED = 401;

    /**
     * Client shared by the whole process and returned by both getTwitterInstance overloads. It is
     * null until createInstance runs, and again after resetInstance.
     */
    private static Twitter twitter = null;

    /**
     * インスタンス生成（Twiterへアクセスする）
     */
    public static Twitter getTwitterInstance(AccessToken token) {
    	// The token argument is used only while nothing is cached. Once a client exists, a
    	// different token has no effect until resetInstance clears it.
    	if(twitter == null){
    		String accessToken = token.getToken();
    		String accessTokenSecret = token.getTokenSecret();
    		if (!StringUtils.isEmpty(accessToken) && !StringUtils.isEmpty(accessTokenSecret)) {
    		    createInstance(accessToken, accessTokenSecret);
    		}else{
                // If either value is empty, no client is built and the cache stays null, so
                // callers must handle a null return.
                return null;
            }
    	}
        return twitter;
    }

    /**
     * インスタンス生成（Twiterへアクセスする）
     */
    public static Twitter getTwitterInstance(SharedPreferences userPrefs) {
    	if(twitter == null){
    		// The "" defaults mean a token that was never saved fails the emptiness check, and
    		// this overload returns null.
    		String accessToken = userPrefs.getString("twitter_token", "");
    		String accessTokenSecret = userPrefs.getString("twitter_token_secret", "");
    		if (!StringUtils.isEmpty(accessToken) && !StringUtils.isEmpty(accessTokenSecret)) {
    		    createInstance(accessToken, accessTokenSecret);
    		}else{
                return null;
            }
    	}
        return twitter;
    }

    /**
     * Twitterトークン登録
     */
    public static void saveToken(SharedPreferences userPrefs, AccessToken token) {
        saveToken(userPrefs, token.getToken(), token.getTokenSecret());
    }

    /**
     * Twitterトークン登録
     */
    public static void saveToken(SharedPreferences userPrefs, String token, String tokenSecret) {
        // Twitterアクセストークン保存
        SharedPreferences.Editor editor = userPrefs.edit();
        editor.putString("twitter_token", token);
        editor.putString("twitter_token_secret", tokenSecret);
        // commit writes synchronously, so the pair is persisted by the time saveToken returns.
        editor.commit();
    }

    /**
     * OAuth認証の設定値取得
     */
    public static OAuthAuthorization getOAuthAuthorization() {
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
        confbuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
        Configuration conf = confbuilder.build();
        return new OAuthAuthorization(conf);
    }

    /**
     * Bakes the access token into the configuration and overwrites the shared static field with
     * the new client.
     */
    private static void createInstance(String accessToken, String accessTokenSecret){
        ConfigurationBuilder confbuilder = new ConfigurationBuilder();
        confbuilder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
        confbuilder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");
        confbuilder.setOAuthAccessToken(accessToken);
        confbuilder.setOAuthAccessTokenSecret(accessTokenSecret);
        Configuration conf = confbuilder.build();

        TwitterFactory twitterFactory = new TwitterFactory(conf);
        twitter = twitterFactory.getInstance();
    }

    /**
     * インスタンス再生成（Twiterへアクセスする）
     */
    public static void resetInstance(SharedPreferences userPrefs){
        // Writes blank strings instead of removing the keys. Reading them back gives "", so the
        // SharedPreferences overload then returns null.
        saveToken(userPrefs, "", "");
        twitter = null;
    }
}
