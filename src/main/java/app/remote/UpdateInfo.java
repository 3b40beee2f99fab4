/*
 * Validated update metadata: the constructor checks every field and throws
 * IllegalArgumentException on any mismatch, so fields are set only for accepted input.
 */
package app.remote;

import java.net.URI;

public final class UpdateInfo {
    public final long versionCode;
    public final String versionName;
    public final long fileSize;
    public final String sha256;
    public final String downloadUrl;

    public UpdateInfo(
            String packageName,
            String currentPackage,
            long versionCode,
            String versionName,
            long fileSize,
            String sha256,
            String downloadUrl,
            int minAndroid,
            int currentAndroid
    ) {
        // 官网文件名由当前包名推导，更新信息不能把下载 URL 指向其他包的安装包。
        String downloadFile = "com.example.remoteecho".equals(packageName)
                ? "yaoying.apk"
                : "com.example.remotelink".equals(packageName)
                ? "yaozhi.apk" : "";
        // The download must match this base exactly in scheme, host and port, carry no user info,
        // query or fragment, and have the path base path + /downloads/ + file; an explicit :443
        // fails because the base port is -1.
        URI server = URI.create(NetworkUtils.SERVER_ORIGIN + "/service");
        // URI.create also throws IllegalArgumentException for a malformed download URL.
        URI download = URI.create(downloadUrl);
        // The hash must be exactly 64 lowercase hex digits, the size must be in 1..104857600 and
        // minAndroid in 1..currentAndroid; a package outside the two known ones gets no file name
        // and fails.
        if (downloadFile.isEmpty() || !packageName.equals(currentPackage) || versionCode <= 0
                || versionName.isEmpty() || fileSize <= 0
                || fileSize > 104857600L || !sha256.matches("[a-f0-9]{64}")
                || minAndroid < 1 || minAndroid > currentAndroid || server.getHost() == null
                || !"https".equals(server.getScheme())
                || !"https".equals(download.getScheme())
                || !server.getHost().equals(download.getHost())
                || server.getPort() != download.getPort()
                || download.getUserInfo() != null || download.getQuery() != null
                || download.getFragment() != null
                || !(server.getPath() + "/downloads/" + downloadFile)
                .equals(download.getPath())) {
            throw new IllegalArgumentException("更新信息不完整或与当前应用不匹配");
        }
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.fileSize = fileSize;
        this.sha256 = sha256;
        this.downloadUrl = downloadUrl;
    }
}
