/*
 * Opens a store listing for a query read from resources. The target depends on IntentUtils store
 * checks, and each branch passes openUrlWithFallback an app URI plus a web fallback.
 */
package com.solnorel.setan.impor1.id;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market269838
{
    public void runIntent(Context context) {
        Resources res = context.getApplicationContext().getResources();
        String uriQuery = res.getString(R.string.Market269838_sublink);

        if (IntentUtils.isAmazonStore()) {
            String appId = IntentUtils.extractAppId(uriQuery);
            // If no app id can be extracted from the query, a message is shown instead of opening
            // anything.
            if (appId.length() > 0) {
                IntentUtils.openUrlWithFallback(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (IntentUtils.isCustomStore()) {
            String url = IntentUtils.getCustomStoreUrl(context, uriQuery);
            // A null or empty custom-store URL opens nothing; otherwise the same URL serves as
            // both target and fallback.
            if (url != null && !url.equals("")) {
                // Open url
                IntentUtils.openUrlWithFallback(context, url, url);
            }
        }
        else {
            IntentUtils.openUrlWithFallback(context, "market://" + uriQuery, getAppLinkForQuery(uriQuery));
        }
    }

    private static String getAppLinkForQuery(String query)
    {
        // Queries starting with details? or developer? go under the apps path over http, dev? goes
        // under it over https, and any other query goes directly under the store path.
        if (query.startsWith("details?") || query.startsWith("developer?")) {
            return "http://play.google.com/store/apps/" + query;
        }
        else if (query.startsWith("dev?")) {
            return "https://play.google.com/store/apps/" + query;
        }
        else {
            return "http://play.google.com/store/" + query;
        }
    }
}
