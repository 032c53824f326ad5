// Stand-in for the AWS SDK's Cognito credentials (com.amazonaws.auth): no identity is fetched; it
// only carries the region on to the stand-in S3 client.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.region = region;
    }

    public Regions getRegion() {
        return region;
    }
}
