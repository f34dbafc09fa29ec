/*
 * Wraps an Alibaba Cloud OSS client bound to one bucket to upload, download and delete objects and
 * to make presigned GET and PUT URLs. One shared instance is built lazily by getInstance with
 * double-checked locking, so the first call's endpoint, bucket and credentials serve every later
 * caller. Uploads, downloads and deletes check their arguments, drop one leading slash from the
 * object key through checkObjectName, call the client, and log elapsed milliseconds. The two
 * static factories build separate clients for fixed public and internal endpoints and do not touch
 * the shared instance.
 */
package com.valratix.fsframework.extend.aliyun.oss;

import com.alibaba.fastjson.JSON;
import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.ClientException;
import com.aliyun.oss.HttpMethod;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.comm.Protocol;
import com.aliyun.oss.model.GeneratePresignedUrlRequest;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectResult;
import com.valratix.fsframework.common.exception.CommonException;
import com.valratix.fsframework.core.utils.LogUtil;
import com.valratix.fsframework.core.utils.SystemClock;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AliyunOssUtil {

    private static final Logger log = LoggerFactory.getLogger(AliyunOssUtil.class);

    private static final String SLASH = "/";
    /**
     * Volatile is required by the double-checked locking in getInstance, so a thread that sees a
     * non-null reference also sees the fully built client and bucket name.
     */
    private static volatile AliyunOssUtil instance = null;

    /**
     * Created once in the configuring constructor and shared by every operation on the singleton.
     */
    private OSSClient ossClient;

    /**
     * Every upload, download, delete and presigned URL in this class targets this single bucket.
     */
    private String bucketName;

    private static final String OSS_ENDPOINT_OUT = "http://oss-cn-hangzhou.aliyuncs.com";

    private static final String OSS_ENDPOINT_INNER = "http://oss-cn-hangzhou-internal.aliyuncs.com";

    private AliyunOssUtil() {
    }

    /**
     * Client settings: at most 200 pooled connections, 10 s socket and connect timeouts, 1 s wait
     * for a pooled connection, idle connections dropped after 10 s, up to 3 retries, CNAME support
     * on, second-level-domain style off, plain HTTP.
     */
    private AliyunOssUtil(String endpoint, String bucketName, String accessKey, String secretKey) {
        this.bucketName = bucketName;
        ClientConfiguration conf = new ClientConfiguration();
        conf.setMaxConnections(200);
        conf.setSocketTimeout(10000);
        conf.setConnectionTimeout(10000);
        conf.setConnectionRequestTimeout(1000);
        conf.setIdleConnectionTime(10000L);
        conf.setMaxErrorRetry(3);
        conf.setSupportCname(true);
        conf.setSLDEnabled(false);
        conf.setProtocol(Protocol.HTTP);
        ossClient = new OSSClient(endpoint, accessKey, secretKey, conf);
    }

    /**
     * Once the instance exists, the arguments of later calls are ignored entirely, even if they
     * name a different bucket or different credentials.
     */
    public static AliyunOssUtil getInstance(String endpoint, String bucketName, String accessKey, String secretKey) {
        if (instance == null) {
            synchronized (AliyunOssUtil.class) {
                if (instance == null) {
                    instance = new AliyunOssUtil(endpoint, bucketName, accessKey, secretKey);
                }
            }
        }
        return instance;
    }

    /**
     * 上传文件
     *
     * @param folder
     * @param file
     * @return
     */
    public boolean uploadFile(String folder, File file) {
        // File is checked before folder because the folder warning below calls file.getName().
        if (file == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance("file must be not null");
        }
        if (StringUtils.isEmpty(folder)) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, file.getName());
            throw CommonException.INVALID_PARAM_ERROR.newInstance("folder param must be not null");
        }
        // 判断是否是文件夹
        if (file.isDirectory()) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, file.getName());
            throw CommonException.INVALID_PARAM_ERROR.newInstance("file must be one file");
        }
        // Start time for the elapsed-milliseconds value in the result log.
        long now = SystemClock.millisClock().now();
        // A slash is added unless the folder already ends with one. Example: "img" and "a/b"
        // become "img/" and "a/b/", then "img/a.png" and "a/b/a.png".
        String objectName = folder.endsWith(SLASH) ? folder : folder + SLASH;
        // 判断是否是以"/" 开头
        objectName = checkObjectName(objectName);
        // Only the bare file name is appended, so local files with the same name in different
        // directories map to the same key, and the later upload replaces the earlier one.
        objectName += file.getName();
        LogUtil.info(log, "oss上传的objectName:{},localFile：{}", objectName, file.getAbsolutePath());
        PutObjectResult result = ossClient.putObject(bucketName, objectName, file);
        LogUtil.info(log, "upload objectName:{},oss返回结果:{},耗时:{}ms", objectName, JSON.toJSONString(result),
                SystemClock.millisClock().now() - now);
        // A failed upload from the SDK surfaces as an exception, so false is returned only for a
        // null result.
        if (result != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds the key exactly like the File overload; a path that does not exist is not a
     * directory, so it passes the check and reaches putObject.
     */
    public boolean uploadFile(String folder, String localFile) {
        if (StringUtils.isEmpty(folder)) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, localFile);
            throw CommonException.INVALID_PARAM_ERROR.newInstance("folder param must be not null");
        }
        if (StringUtils.isEmpty(localFile)) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, localFile);
            throw CommonException.INVALID_PARAM_ERROR.newInstance("localFile param must be not null");
        }
        File file = new File(localFile);
        // 判断是否是文件夹
        if (file.isDirectory()) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, localFile);
            throw CommonException.INVALID_PARAM_ERROR.newInstance("localFile must be one file");
        }
        long now = SystemClock.millisClock().now();
        // Example: folder "/img" with local file "x/a.png" gives "/img/", then "img/", then the
        // key "img/a.png".
        String objectName = folder.endsWith(SLASH) ? folder : folder + SLASH;
        // 判断是否是以"/" 开头
        objectName = checkObjectName(objectName);
        objectName += file.getName();
        LogUtil.info(log, "oss上传的objectName:{},localFile：{}", objectName, localFile);
        PutObjectResult result = ossClient.putObject(bucketName, objectName, file);
        LogUtil.info(log, "upload objectName:{},oss返回结果:{},耗时:{}ms", objectName, JSON.toJSONString(result),
                SystemClock.millisClock().now() - now);
        if (result != null) {
            return true;
        }
        return false;
    }

    /**
     * 下载文件
     *
     * @param objectName
     * @param localFile
     * @return
     */
    public boolean downloadFile(String objectName, String localFile) {
        if (StringUtils.isEmpty(objectName)) {
            LogUtil.warn(log, "oss下载的objectName:{},localFile：{}", objectName, localFile);
            throw CommonException.INVALID_PARAM_ERROR.newInstance("objectName param must be not null");
        }
        if (StringUtils.isEmpty(localFile)) {
            LogUtil.warn(log, "oss下载的objectName:{},localFile：{}", objectName, localFile);
            throw CommonException.INVALID_PARAM_ERROR.newInstance("localFile param must be not null");
        }
        // Strips the leading slash before the request, so "/img/a.png" and "img/a.png" fetch the
        // same object.
        objectName = checkObjectName(objectName);
        long now = SystemClock.millisClock().now();
        // The SDK writes the object body straight into the local file and returns only its
        // metadata.
        ObjectMetadata metadata = ossClient.getObject(new GetObjectRequest(bucketName, objectName), new File(localFile));
        LogUtil.info(log, "download objectName:{},Request-ID:{},耗时:{}ms", objectName, metadata.getRequestId(), SystemClock.millisClock().now() - now);
        if (metadata != null) {
            return true;
        }
        return false;
    }

    /**
     * File is checked first because the objectName warning below calls file.getName().
     */
    public boolean downloadFile(String objectName, File file) {
        if (file == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance("file must be not null");
        }
        if (StringUtils.isEmpty(objectName)) {
            LogUtil.warn(log, "oss下载的objectName:{},localFile：{}", objectName, file.getName());
            throw CommonException.INVALID_PARAM_ERROR.newInstance("objectName param must be not null");
        }
        objectName = checkObjectName(objectName);
        long now = SystemClock.millisClock().now();
        ObjectMetadata metadata = ossClient.getObject(new GetObjectRequest(bucketName, objectName), file);
        LogUtil.info(log, "download objectName:{},Request-ID:{},耗时:{}ms", objectName, metadata.getRequestId(), SystemClock.millisClock().now() - now);
        if (metadata != null) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否是以"/" 开头
     *
     * @param objectName
     * @return
     */
    private String checkObjectName(String objectName) {
        // Only one slash is removed, so "//a" becomes "/a"; an empty string is returned unchanged.
        if (objectName.startsWith(SLASH)) {
            objectName = objectName.substring(1, objectName.length());
        }
        return objectName;
    }

    /**
     * 删除文件
     *
     * @param objectName
     */
    public void deleteFile(String objectName) {
        // Returns nothing; a failed delete shows up only as an exception from the client.
        if (StringUtils.isEmpty(objectName)) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance("objectName param must be not null");
        }
        objectName = checkObjectName(objectName);
        long now = SystemClock.millisClock().now();
        ossClient.deleteObject(bucketName, objectName);
        LogUtil.info(log, "delete objectName:{},耗时:{}ms", objectName, SystemClock.millisClock().now() - now);
    }

    /**
     *
     * @Title getExpireUrl
     * @Description 获取预览url
     *
     * @param key aliyun path
     * @param expireSeconds 过期时间 单位：秒
     * @return
     */
    public String getExpireUrl(String key, Integer expireSeconds) {
        if (StringUtils.isEmpty(key) || expireSeconds == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance(" key or expireSeconds  must be not null");
        }
        // Multiplying by 1000L makes the arithmetic long, so large second counts do not overflow
        // int; for example, 3600 gives 3,600,000 ms added to the current time.
        Long expireMills = expireSeconds * 1000L;
        Long expireTime = System.currentTimeMillis() + expireMills;
        Date time = new Date(expireTime);
        // Delegates to the Date overload, which does the signing and error handling.
        return getExpireUrl(key, time);
    }

    /**
     *
     * @Title getExpireUrl
     * @Description 获取预览url
     *
     * @param key aliyun path
     * @param time url 过期时间
     * @return String
     */
    public String getExpireUrl(String key, Date time) {
        if (StringUtils.isEmpty(key) || time == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance(" key or time  must be not null");
        }
        String downloadUrl = "";
        try {
            // Unlike upload, download and delete, the key is signed exactly as given, with no
            // leading slash stripped.
            URL url = ossClient.generatePresignedUrl(bucketName, key, time);
            downloadUrl = url.toString();
        } catch (ClientException e) {
            LogUtil.error(log, "AliyunOssUtil >> fileUrl 下载地址异常", e);
            return downloadUrl;
        }

        return downloadUrl;
    }

    /**
     *
     * @Title getExpirePutUrl
     * @Description 获取上传url
     *
     * @param key         aliyun key 必填
     * @param expireSeconds url 过期时间 单位：秒 必填
     * @return String
     */
    public String getExpirePutUrl(String key, Integer expireSeconds) {
        // isBlank also rejects keys of only whitespace, which getExpireUrl's isEmpty check lets
        // through.
        if (StringUtils.isBlank(key) || expireSeconds == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance(" key or time  must not be null");
        }
        String uploadUrl = "";
        try {
            // The URL is signed for HTTP PUT, so it cannot be used to download the object.
            GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucketName, key, HttpMethod.PUT);
            Long expireMills = expireSeconds * 1000L;
            Long expireTime = System.currentTimeMillis() + expireMills;
            Date time = new Date(expireTime);
            // 设置过期时间
            request.setExpiration(time);
            // 设置内容类型
            request.setContentType("application/octet-stream");

            URL signedUrl = ossClient.generatePresignedUrl(request);
            uploadUrl = signedUrl.toString();

        } catch (ClientException e) {
            // As in getExpireUrl, a client error yields an empty string rather than an exception.
            LogUtil.error(log, "AliyunOssUtil >> getExpirePutUrl 生成上传url异常 >> Ex={}", ExceptionUtils.getStackTrace(e));
            return uploadUrl;
        }
        return uploadUrl;
    }

    /**
     * 获取Ali云配置(外网用)
     *
     * @return
     */
    public static OSSClient getAliOssConfigOut(String ossAk,String ossSk) {
        // Each call builds a new client with default settings for the public endpoint; the caller
        // owns it, and nothing here shuts it down.
        return new OSSClient(OSS_ENDPOINT_OUT, ossAk,ossSk);
    }

    /**
     * 获取Ali云配置(内网用)
     *
     * @return
     */
    public static OSSClient getAliOssConfigInner(String ossAk,String ossSk) {
        // Same as the public factory but for the internal endpoint; each call returns a new client
        // owned by the caller.
        return new OSSClient(OSS_ENDPOINT_INNER, ossAk,ossSk);
    }
}
