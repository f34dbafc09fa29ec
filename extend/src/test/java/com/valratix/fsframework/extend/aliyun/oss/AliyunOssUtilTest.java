/*
 * Runs both OSS wrappers against a local OSS stub server: the shared AliyunOssUtil from
 * getInstance and the per-instance AliyunOssNonsingletonUtil. Files are uploaded into a folder and
 * read back as folder/filename. Presigned PUT and GET URLs are checked, and a delete is confirmed
 * by a failing download. Bad arguments must throw the shared invalid-parameter exception with a
 * specific message. One stub server serves the whole class, and each test writes its files into a
 * JUnit temp directory.
 */
package com.valratix.fsframework.extend.aliyun.oss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.OSSException;
import com.aliyun.oss.common.comm.IdleConnectionReaper;
import com.valratix.fsframework.common.exception.CommonException;
import com.valratix.fsframework.common.exception.FsBaseException;
import com.valratix.fsframework.stubs.OssStubServer;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class AliyunOssUtilTest {

    /**
     * Static so one server serves the class, started before all tests and stopped after them.
     */
    private static OssStubServer oss;

    @TempDir
    Path dir;

    @BeforeAll
    static void startStub() throws Exception {
        oss = OssStubServer.start(0);
    }

    @AfterAll
    static void stopStub() {
        oss.stop();
    }

    private Path file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text);
    }

    /**
     * Both identity and message text are checked, because each case throws the same
     * CommonException constant and only getMsg tells the cases apart.
     */
    private static void assertInvalidParam(String message, Executable call) {
        FsBaseException e = assertThrows(FsBaseException.class, call);
        assertSame(CommonException.INVALID_PARAM_ERROR, e);
        assertEquals(message, e.getMsg());
    }

    @Test
    void singletonUploadsDownloadsDeletesAndSigns() throws Exception {
        // getInstance is called again with the same arguments in badInputIsInvalidParam.
        AliyunOssUtil util = AliyunOssUtil.getInstance(oss.getEndpoint(), "bucket", "ak", "sk");
        Path source = file("report.txt", "hello oss");
        // The file is stored under the folder with its own name, report.txt.
        assertTrue(util.uploadFile("docs/2024", source.toFile()));
        File copy = dir.resolve("copy.txt").toFile();
        // A leading slash on the object name still reaches the same object.
        assertTrue(util.downloadFile("/docs/2024/report.txt", copy));
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(copy.toPath()));
        // The String-path overload uploads the same file to a second folder.
        assertTrue(util.uploadFile("docs/2025", source.toString()));
        assertTrue(util.downloadFile("docs/2025/report.txt", copy));

        util.deleteFile("docs/2024/report.txt");
        // After the delete, downloading the object throws OSSException from the client rather than
        // returning false.
        assertThrows(OSSException.class, () -> util.downloadFile("docs/2024/report.txt", copy.getPath()));

        // The presigned PUT URL is valid for 60 seconds, and a plain HTTP client uploads through
        // it with an explicit octet-stream Content-Type.
        String putUrl = util.getExpirePutUrl("up/put.bin", 60);
        HttpResponse<String> put = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(putUrl))
                .header("Content-Type", "application/octet-stream")
                .PUT(HttpRequest.BodyPublishers.ofString("put body")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, put.statusCode());
        // The body sent by the plain HTTP PUT must be readable through the wrapper.
        assertTrue(util.downloadFile("up/put.bin", copy.getPath()));
        assertEquals("put body", Files.readString(copy.toPath()));

        String getUrl = util.getExpireUrl("up/put.bin", 60);
        // The GET URL uses path-style addressing, with the bucket as the first path segment, and
        // carries an Expires parameter.
        assertTrue(getUrl.contains("/bucket/up/put.bin?") && getUrl.contains("Expires="), getUrl);
    }

    @Test
    void perInstanceUploadsByPathAndDownloadsToFile() throws Exception {
        AliyunOssNonsingletonUtil util = new AliyunOssNonsingletonUtil(oss.getEndpoint(), "img-bucket", "ak", "sk");
        Path source = file("a.png", "png bytes");
        // Slashes around the folder are tolerated, so /img/ plus a.png is stored as img/a.png.
        assertTrue(util.uploadFile("/img/", source.toString()));
        File copy = dir.resolve("b.png").toFile();
        assertTrue(util.downloadFile("img/a.png", copy));
        assertEquals("png bytes", Files.readString(copy.toPath(), StandardCharsets.UTF_8));
        // shutdown must remove this client's connection manager from the SDK's
        // IdleConnectionReaper, so its size drops by exactly one.
        int pools = IdleConnectionReaper.size();
        util.shutdown();
        assertEquals(pools - 1, IdleConnectionReaper.size());
    }

    @Test
    void badInputIsInvalidParam() throws Exception {
        AliyunOssNonsingletonUtil util = new AliyunOssNonsingletonUtil(oss.getEndpoint(), "b", "ak", "sk");
        File source = file("x.txt", "x").toFile();
        // An empty folder is rejected before any request is made.
        assertInvalidParam("folder param must be not null", () -> util.uploadFile("", source));
        // A directory is rejected as the file to upload.
        assertInvalidParam("file must be one file", () -> util.uploadFile("f", dir.toFile()));
        // An empty object name is rejected for download.
        assertInvalidParam("objectName param must be not null", () -> util.downloadFile("", source));
        // The cast selects the Integer overload, so null reaches the expiry check.
        assertInvalidParam(" key or expireSeconds  must be not null", () -> util.getExpireUrl("k", (Integer) null));
        AliyunOssUtil single = AliyunOssUtil.getInstance(oss.getEndpoint(), "bucket", "ak", "sk");
        // The singleton's String-path upload rejects a directory with its own wording.
        assertInvalidParam("localFile must be one file", () -> single.uploadFile("f", dir.toString()));
        // A blank key counts as missing for a presigned PUT.
        assertInvalidParam(" key or time  must not be null", () -> single.getExpirePutUrl(" ", 10));
    }
}
