/*
 * Object storage settings: WishVerifyActivity passes the endpoint, key pair and token to
 * OssUploader; a bucket name and file name prefix ride along.
 */
package com.alipay.face.config;

public class OSSConfig {
    public String OssEndPoint;
    public String AccessKeyId;
    public String AccessKeySecret;
    public String SecurityToken;
    public String BucketName;
    public String FileNamePrefix;
}
