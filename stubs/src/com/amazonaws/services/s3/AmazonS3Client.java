// Stand-in for the AWS SDK's S3 client (com.amazonaws.services.s3): it names the S3 URL of a bucket
// and key in the credentials' region, https://s3-<region>.amazonaws.com/<bucket>/<key>, the form the
// app's own picture URLs use.
package com.amazonaws.services.s3;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;

public class AmazonS3Client {
    private final CognitoCachingCredentialsProvider credentials;

    public AmazonS3Client(CognitoCachingCredentialsProvider credentials) {
        this.credentials = credentials;
    }

    /**
     * Returns a String, whereas the SDK's getUrl returns a java.net.URL.
     */
    public String getUrl(String bucket, String key) {
        return "https://s3-" + credentials.getRegion().getName() + ".amazonaws.com/" + bucket + "/" + key;
    }
}
