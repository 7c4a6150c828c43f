/*
 * Static helpers shared by the balance and changelog code: network state, the stored phone number,
 * the update-mode setting, rebuilding a BalanceCheckedEvent from the saved balance, and an HTTP
 * client for the app's server. setMsisdn stores a number unchecked, but getMsisdn and isMsisdnSet
 * only report it when it passes the pattern check, so a bad entry reads as absent.
 * createHttpClient pairs plain HTTP on port 80 with HTTPS on port 10000. The HTTPS trust comes
 * from a keystore in the raw resources, built by newSslSocketFactory.
 */
package bf.airtel.airbalance.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import bf.airtel.airbalance.R;
import bf.airtel.airbalance.events.BalanceCheckedEvent;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Utils {

	/**
	 * True only when the active network is up or connecting and is a mobile network; Wi-Fi, or no
	 * active network, gives false.
	 */
	public static boolean isMobileDataActivated(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null
				&& activeNetwork.isConnectedOrConnecting();
		return isConnected
				&& activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
	}

	public static BalanceCheckedEvent buildBalanceEventFromPreferences(
			Context context) {
		BalanceCheckedEvent mBalanceCheckedEvent;
		// A null context yields the no-argument event rather than failing.
		if (context == null) {
			mBalanceCheckedEvent = new BalanceCheckedEvent();
		}else{
			// Reads the keys that RemoteBalanceChecker writes after a successful check. Before any
			// check, the numbers default to 0 and the name and phone number to null.
			SharedPreferences mBalancePrefs = context.getSharedPreferences("__Balance", Context.MODE_PRIVATE);
			
			long solde = mBalancePrefs.getLong("__balance_remaining_credit", 0);
			long data = mBalancePrefs.getLong("__bundle_data_remaining", 0);
			long bundleValidity = mBalancePrefs.getLong("__bundle_validity", 0);
			long lastUpdate = mBalancePrefs.getLong("__last_update", 0);
			long otherBundleValidity = mBalancePrefs.getLong("__other_bundle_validity", 0);
			long otherBundleRemainingData = mBalancePrefs.getLong("__other_bundle_remaining_data", 0);
			String otherBundleName = mBalancePrefs.getString("__other_bundle_name", null);
			String phoneNumber = mBalancePrefs.getString("__phone_number",null);
	    	mBalanceCheckedEvent = new BalanceCheckedEvent(data,
					bundleValidity, lastUpdate, solde, otherBundleRemainingData, otherBundleValidity,
					otherBundleName, phoneNumber);
		}
		return mBalanceCheckedEvent;
	}

	
	/**
	 * Accepts an optional 226 country prefix (with 00 or +) followed by an
	 * eight-digit number starting with 64-67, 74-77 or 55.
	 */
	public static boolean isValidAirtelNumber(String phone){
		Pattern pattern;
		Matcher matcher;
		
		// The country prefix group is optional, followed by two digits from 74-77, 64-67 or 55,
		// then exactly six more. matches() needs the whole string, so +226 then 75 then six digits
		// passes, while a number starting with 70 or carrying a seventh trailing digit fails.
		// Callers test for empty first, since a null phone makes matcher throw.
		pattern = Pattern.compile("((00|\\+)?226)?(([67][4-7])|55)(\\d{6})");
		matcher = pattern.matcher(phone);
		
		return matcher.matches();
	}

	public static boolean isUpdateWebMode(Context context) {
		 return isUpdateXMode(context, "web");
	}
	
	public static boolean isUpdateUssdMode(Context context) {
		 return isUpdateXMode(context, "ussd");
	}
	
	public static boolean isUpdateAutoMode(Context context) {
		 return isUpdateXMode(context, "auto");
	}

	/**
	 * Compares case-insensitively with __update_mode in "__Settings". An unset value counts as
	 * web, so isUpdateWebMode is true by default and the other two are false.
	 */
	protected static boolean isUpdateXMode(Context context, String mode) {
		return mode.equalsIgnoreCase(
		context.getSharedPreferences("__Settings", Context.MODE_PRIVATE).getString("__update_mode", "web")
				);
	}
	
	public static boolean isMsisdnSet(Context context) {
    	boolean valid = false;
    	if (context != null) {
    		SharedPreferences appPrefs = context.getSharedPreferences("__App", Context.MODE_PRIVATE);
    		String msisdn = appPrefs.getString("__msisdn", "");
    		// These are the same three conditions getMsisdn applies, so this is true exactly when
    		// getMsisdn returns a non-null value.
    		if (appPrefs.contains("__msisdn") && !TextUtils.isEmpty(msisdn) && isValidAirtelNumber(msisdn)) {
    			valid = true;
			}
		}
    	return valid;
		
	}
	
    public static void setMsisdn(Context context, String msisdn) {
    	if (context != null) {
    		SharedPreferences appPrefs = context.getSharedPreferences("__App", Context.MODE_PRIVATE);
    		// There is no validation here; a number that fails the pattern is stored but reads
    		// back as null.
    		appPrefs.edit().putString("__msisdn", msisdn).apply();
		}
	}
    
    public static String getMsisdn(Context context) {
    	String msisdn = null;
    	if (context != null) {
    		SharedPreferences appPrefs = context.getSharedPreferences("__App", Context.MODE_PRIVATE);
    		msisdn = appPrefs.getString("__msisdn", "");
    		// Empty, absent and pattern-failing values all become null, so callers only need a
    		// null or isEmpty test.
    		if (!appPrefs.contains("__msisdn") || TextUtils.isEmpty(msisdn) || !Utils.isValidAirtelNumber(msisdn)) {
    			msisdn = null;
			}
		}
		return msisdn;
	}
    
    public static DefaultHttpClient createHttpClient(Context context){
    	  DefaultHttpClient client;
    	  try
          {
    		  HttpParams params = new BasicHttpParams();
              HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
              HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
              HttpProtocolParams.setUseExpectContinue(params, true);

              SchemeRegistry schReg = new SchemeRegistry();
              schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
              // 10000 is the port used for https URLs that give none; the checkers' server URLs
              // also name it explicitly.
              schReg.register(new Scheme("https", Utils.newSslSocketFactory(context), 10000));
              // The manager is thread-safe, though each checker task builds and shuts down its own
              // client.
              ClientConnectionManager conMgr = new ThreadSafeClientConnManager(params, schReg);

              client = new DefaultHttpClient(conMgr, params);
          }
           catch (Exception e)
           {
    		   // Any Exception while building the custom setup yields a default client, which uses
    		   // the platform trust store rather than the bundled keystore.
    		   client = new DefaultHttpClient();
           }
    	return client;
    }
    

    /**
     * Builds an SSL socket factory that trusts only the certificates in the raw keystore resource.
     */
    private static SSLSocketFactory newSslSocketFactory(Context context) {
        try {
            // Get an instance of the default KeyStore format
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            // Get the raw resource, which contains the keystore with
            // your trusted certificates (root and any intermediate certs)
            InputStream in = context.getResources().openRawResource(R.raw.airtel);
            // Load failures are printed and the method carries on; the stream is closed either
            // way.
            try {
                // Initialize the keystore with the provided trusted certificates
                // Also provide the password of the keystore
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } catch (IOException e) {
            	System.out.println(e != null ? e.toString() : "Unknown error occurred!");
            }catch (NoSuchAlgorithmException e) {
            	System.out.println(e != null ? e.toString() : "Unknown error occurred!");
            }catch (CertificateException e) {
            	System.out.println(e != null ? e.toString() : "Unknown error occurred!");
            }catch (Exception e) {
            	System.out.println(e != null ? e.toString() : "Unknown error occurred!");
            } finally {
                in.close();
            }
    
        SSLSocketFactory sf = new SSLSocketFactory(trusted);
        // Browser-compatible verification lets a wildcard certificate name match a host at any
        // depth of subdomain.
        sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        
        return sf;
        
        } catch (Exception e) {
            // Any exception from opening the resource or building the factory is rethrown here as
            // an AssertionError.
            throw new AssertionError(e);
        }
    }
    
}
