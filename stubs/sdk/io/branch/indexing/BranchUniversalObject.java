// Stand-in for the Branch deep-link SDK's content object (io.branch.indexing.BranchUniversalObject),
// which no registry here serves. A short link is made locally: a link.example URL whose query holds
// the link's control parameters.
package io.branch.indexing;

import android.content.Context;
import android.net.Uri;

import java.util.Map;

import io.branch.referral.Branch;
import io.branch.referral.util.LinkProperties;

public class BranchUniversalObject {

    public void generateShortUrl(Context context, LinkProperties linkProperties, Branch.BranchLinkCreateListener callback) {
        Uri.Builder builder = new Uri.Builder().scheme("https").authority("link.example");
        for (Map.Entry<String, String> entry : linkProperties.getControlParams().entrySet()) {
            if (entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        callback.onLinkCreate(builder.build().toString(), null);
    }
}
