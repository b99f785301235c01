/*
 * Wraps an S3Client so that an object's content can be fetched by bucket and key.
 */
package com.renvalor.util;

import java.io.InputStream;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;

/**
 * Reads objects from the remote storage.
 */
public class StorageReader {

    private final S3Client s3Client;

    public StorageReader(S3Client s3Client) {
        this.s3Client = s3Client;
    }

    /**
     * The content of the object; the caller closes the stream.
     */
    public InputStream getStorageInputStream(String bucketName, String name) {
        // Failures of the client, such as a missing key, reach the caller as the SDK's exceptions.
        return s3Client.getObject(GetObjectRequest.builder().bucket(bucketName).key(name).build());
    }
}
