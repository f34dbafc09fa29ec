/*
 * Wraps one OSS client bound to a single bucket, so that callers can upload, download and delete
 * objects and create time-limited signed URLs. The constructor builds the client with fixed pool,
 * timeout, retry and HTTPS settings. Each later request goes through that same client and bucket
 * until shutdown releases the connection pool. Uploads, downloads and deletes reject bad arguments
 * by throwing CommonException, pass object names through checkObjectName to drop a leading slash,
 * and log elapsed milliseconds measured with SystemClock. The URL methods instead catch
 * ClientException and return an empty string.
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

/**
 * 阿里云oss - 非单例模式
 *
 */
public class AliyunOssNonsingletonUtil {

    private static final Logger log = LoggerFactory.getLogger(AliyunOssNonsingletonUtil.class);


    private static final String SLASH = "/";

    /**
     * Created once in the public constructor and shared by every operation of this instance.
     * Separate instances each hold their own client and pool.
     */
    private OSSClient ossClient;

    /**
     * The bucket for each upload, download, delete and signed URL made through this instance.
     */
    private String bucketName;

    /**
     * Being private, it stops outside code from creating an instance that has no client.
     */
    private AliyunOssNonsingletonUtil() {
    }

    /**
     * 构造方法，创建非单例的OSSClient客户端
     * 
     * @param endpoint
     *            Endpoint（地域节点）
     * @param bucketName
     *            空间名称
     * @param accessKey
     *            accessKeyId
     * @param secretKey
     *            accessKeySecret
     */
    public AliyunOssNonsingletonUtil(String endpoint, String bucketName, String accessKey, String secretKey) {
        this.bucketName = bucketName;
        // Pool of up to 200 connections, with socket and connect timeouts of 10000 ms. A request
        // waits at most 1000 ms for a pooled connection, idle connections are reclaimed after
        // 10000 ms, and errors are retried up to 3 times. CNAME endpoints are accepted,
        // second-level-domain style is off, and every request uses HTTPS.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setMaxConnections(200);
        conf.setSocketTimeout(10000);
        conf.setConnectionTimeout(10000);
        conf.setConnectionRequestTimeout(1000);
        conf.setIdleConnectionTime(10000L);
        conf.setMaxErrorRetry(3);
        conf.setSupportCname(true);
        conf.setSLDEnabled(false);
        conf.setProtocol(Protocol.HTTPS);
        ossClient = new OSSClient(endpoint, accessKey, secretKey, conf);
    }

    /**
     * 关闭OSSClient，释放本实例的连接池；用完实例后调用
     */
    public void shutdown() {
        // Releases only this instance's client. Call it once the instance is no longer needed.
        ossClient.shutdown();
    }

    /**
     * 上传文件至oss
     * 
     * @param folder
     *            上传到oss的路径
     * @param file
     *            本地文件
     */
    public boolean uploadFile(String folder, File file) {
        // The null check comes first because the warnings below call file.getName().
        if (file == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance("file must be not null");
        }
        if (StringUtils.isEmpty(folder)) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, file.getName());
            throw CommonException.INVALID_PARAM_ERROR.newInstance("folder param must be not null");
        }
        if (file.isDirectory()) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, file.getName());
            throw CommonException.INVALID_PARAM_ERROR.newInstance("file must be one file");
        }
        long now = SystemClock.millisClock().now();
        // The trailing slash is added before the leading one is stripped. So folder /img becomes
        // img/, and file a.png is stored as img/a.png. Folder / reduces to an empty prefix and
        // stores plain a.png.
        String objectName = folder.endsWith(SLASH) ? folder : folder + SLASH;
        objectName = checkObjectName(objectName);
        objectName += file.getName();
        LogUtil.info(log, "oss上传的objectName:{},localFile：{}", objectName, file.getAbsolutePath());
        // Client exceptions are not caught here and reach the caller. A non-null result is
        // reported as success.
        PutObjectResult result = ossClient.putObject(bucketName, objectName, file);
        LogUtil.info(log, "upload objectName:{},oss返回结果:{},耗时:{}ms", objectName, JSON.toJSONString(result),
                (SystemClock.millisClock().now() - now));
        if (result != null) {
            return true;
        }
        return false;
    }

    /**
     * 上传文件至oss
     * 
     * @param folder
     *            上传到oss的路径
     * @param localFile
     *            本地的绝对路径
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
        // The path is only checked for not being a directory. Whether it exists or can be read is
        // left to the upload call.
        File file = new File(localFile);
        if (file.isDirectory()) {
            LogUtil.warn(log, "oss上传的objectName:{},localFile：{}", folder, localFile);
            throw CommonException.INVALID_PARAM_ERROR.newInstance("localFile must be one file");
        }
        long now = SystemClock.millisClock().now();
        String objectName = folder.endsWith(SLASH) ? folder : folder + SLASH;
        objectName = checkObjectName(objectName);
        objectName += file.getName();
        LogUtil.info(log, "oss上传的objectName:{},localFile：{}", objectName, localFile);
        PutObjectResult result = ossClient.putObject(bucketName, objectName, file);
        LogUtil.info(log, "upload objectName:{},oss返回结果:{},耗时:{}ms", objectName, JSON.toJSONString(result),
                (SystemClock.millisClock().now() - now));
        if (result != null) {
            return true;
        }
        return false;
    }

    /**
     * oss中的文件下载到指定目录，指定目录文件需要单独创建
     * 
     * @param objectName
     *            oss中的文件路径
     * @param localFile
     *            本地的绝对路径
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
        // Same normalization as the uploads, so /docs/a.txt and docs/a.txt fetch the same object.
        // The client writes the object to the local path.
        objectName = checkObjectName(objectName);
        long now = SystemClock.millisClock().now();
        ObjectMetadata metadata = ossClient.getObject(new GetObjectRequest(bucketName, objectName), new File(localFile));
        LogUtil.info(log, "download objectName:{},Request-ID:{},耗时:{}ms", objectName, metadata.getRequestId(),
                (SystemClock.millisClock().now() - now));
        if (metadata != null) {
            return true;
        }
        return false;
    }

    /**
     * oss下载
     *
     * @param objectName oss文件名
     * @param file 本地文件
     * @return 是否成功
     */
    public boolean downloadFile(String objectName, File file) {
        // Checked before objectName because the warning below reads file.getName().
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
        LogUtil.info(log, "download objectName:{},Request-ID:{},耗时:{}ms", objectName, metadata.getRequestId(),
                (SystemClock.millisClock().now() - now));
        if (metadata != null) {
            return true;
        }
        return false;
    }

    /**
     * oss的objectName不允许"/"开头，如果oss的objectName以"/"开头，需要过滤
     * 
     * @param objectName oss文件名
     * @return 去掉开头"/"后的objectName
     */
    private String checkObjectName(String objectName) {
        // Removes only one leading slash: /a/b gives a/b, but //a/b gives /a/b.
        if (objectName.startsWith(SLASH)) {
            objectName = objectName.substring(1, objectName.length());
        }
        return objectName;
    }

    /**
     * 删除oss文件
     * 
     * @param objectName
     *            oss文件名
     */
    public void deleteFile(String objectName) {
        if (StringUtils.isEmpty(objectName)) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance("objectName param must be not null");
        }
        objectName = checkObjectName(objectName);
        long now = SystemClock.millisClock().now();
        // Client exceptions propagate, so reaching the log line means the delete call returned.
        ossClient.deleteObject(this.bucketName, objectName);
        LogUtil.info(log, "delete objectName:{},耗时:{}ms", objectName, (SystemClock.millisClock().now() - now));
    }

    /**
     * Turns a lifetime in seconds into an absolute Date, so 600 seconds becomes 600000 ms added to
     * the current time. The cast to long before multiplying stops large second counts from
     * overflowing int arithmetic.
     */
    public String getExpireUrl(String key, Integer expireSeconds) {
        if (StringUtils.isEmpty(key) || expireSeconds == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance(" key or expireSeconds  must be not null");
        }
        // 设置URL过期时间为expireSeconds秒后
        Long expireMills = ((long) expireSeconds) * 1000;
        Long expireTime = System.currentTimeMillis() + expireMills;
        Date time = new Date(expireTime);
        return getExpireUrl(key, time);
    }

    public String getExpireUrl(String key, Date time) {
        if (StringUtils.isEmpty(key) || time == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance(" key or time  must be not null");
        }

        // Starts empty so that a ClientException yields an empty string instead of an exception;
        // other runtime exceptions still propagate. Here the key is used as given, with no
        // leading-slash stripping.
        String downloadUrl = "";
        try {
            URL url = ossClient.generatePresignedUrl(bucketName, key, time);
            downloadUrl = url.toString();
        } catch (ClientException e) {
            LogUtil.error(log, "AliyunOssUtil >> fileUrl 下载地址异常", e);
        }
        return downloadUrl;
    }


    /**
     * 生成上传的url
     * @param key oss文件名
     * @param expireSeconds 过期秒数
     * @return String
     **/
    public String getExpirePutUrl(String key, Integer expireSeconds) {
        // isBlank also rejects a whitespace-only key, which the isEmpty check in getExpireUrl
        // would let through.
        if (StringUtils.isBlank(key) || expireSeconds == null) {
            throw CommonException.INVALID_PARAM_ERROR.newInstance(" key or time  must not be null");
        }

        String uploadUrl = "";
        try {
            // The URL is signed for PUT with content type application/octet-stream. Whoever
            // uploads with it must send that same Content-Type header, or the signature will not
            // match.
            GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(bucketName, key, HttpMethod.PUT);
            // 设置URL过期时间为  ...s
            Long expireMills = ((long) expireSeconds) * 1000;
            Long expireTime = System.currentTimeMillis() + expireMills;
            Date time = new Date(expireTime);
            request.setExpiration(time);
            // 设置ContentType
            request.setContentType("application/octet-stream");
            URL signedUrl = ossClient.generatePresignedUrl(request);
            uploadUrl = signedUrl.toString();
        } catch (ClientException e) {
            // On failure, the full stack trace is logged as text and the empty string is returned.
            LogUtil.error(log, "AliyunOssUtil >> getExpirePutUrl 生成上传url异常 >> Ex={}", ExceptionUtils.getStackTrace(e));
        }
        return uploadUrl;
    }
}
