/*
 * Builds the S3 client that storage.xml describes a single time, and hands out a StorageReader on
 * it.
 */
package com.renvalor.util;

import java.net.URI;
import java.util.Properties;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;

public class StorageUtil {

    /**
     * Shared by all callers: it is set on the first successful getReader call and never cleared,
     * so later edits to storage.xml are not picked up.
     */
    private static StorageReader s_reader;

    /**
     * A reader on the S3 client that storage.xml configures, built on the first call and kept.
     */
    public static synchronized StorageReader getReader() {
        if (s_reader != null) {
            return s_reader;
        }
        Properties properties = StorageConfigurations.properties();
        S3ClientBuilder builder = S3Client.builder()
                .region(Region.of(properties.getProperty(StorageConfigurations.REGION)))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                        properties.getProperty(StorageConfigurations.ACCESS_KEY),
                        properties.getProperty(StorageConfigurations.SECRET_KEY))));
        String endpoint = properties.getProperty(StorageConfigurations.ENDPOINT);
        // A blank ENDPOINT is ignored, so only a real address replaces the AWS endpoint.
        if (StringUtil.isValid(endpoint)) {
            // Path-style places the bucket in the URL path rather than in the host name.
            builder.endpointOverride(URI.create(endpoint)).forcePathStyle(true);
        }
        s_reader = new StorageReader(builder.build());
        return s_reader;
    }
}
