/*
 * Shows a full-screen WebView that opens a remote compiler service for the project of the file
 * passed in the launching intent. onCreate first sets up the view, then calls handleIntent to
 * derive projectPath from the file path, then startCompile to build the service URL from it. That
 * order matters: startCompile reads projectPath, so calling it earlier would send an empty
 * project. A local placeholder page is loaded before navigating to the service.
 */
package com.galnoria.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.webkit.WebView;

public class CompilerActivity extends Activity
{
    /**
     * Key under which the launching intent supplies the edited file's absolute path.
     */
    public static String FILE_PATH_EXTRA = "com.galnoria.editor.CompilerActivity.filePathExtra";

    /**
     * Stays empty when the intent lacks the extra, so the URL then carries an empty project value.
     */
    private String projectPath = "";
    private String compilerServiceUrl = "";
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        webview = new WebView(this);
        setContentView(webview);
        handleIntent();
        startCompile();
    }

    private void startCompile()
    {
        // TODO read user name
        String userName = "compilerusr";
        // Passing "/" as allowed keeps slashes unescaped, so "/My App" becomes "/My%20App".
        compilerServiceUrl = "http://203.0.113.10:9201/xp.php?user=" + userName + "&project=" + Uri.encode(projectPath, "/");

        // HTML-encoding turns the query's "&" into "&amp;" so the placeholder markup stays valid.
        String escapedUrl = TextUtils.htmlEncode(compilerServiceUrl);
        String data = "<html><body>Loading: <a href=\"" + escapedUrl + "\">" + escapedUrl  + "</a></body></html>";
        webview.loadData(data, "text/html", "utf-8");

        webview.loadUrl(compilerServiceUrl);
    }

    private void reload()
    {
    }

    /**
     * Returns the part of the path between the Dropbox projects folder and the
     * "/src" folder, for example "/<projectName>".
     *
     * @param filePath is the path of the current edited file for example:
     *        /mnt/sdcard/Dropbox/projects/<projectName>/src/index.html
     */
    private String getProjectPath(String filePath)
    {
        String dropboxFolder = "Dropbox/projects";
        // Example: "/mnt/sdcard/Dropbox/projects/demo/src/index.html" gives index 12, start
        // 12+16=28, and "/src" at 33, returning "/demo".
        int dropboxIndex = filePath.indexOf(dropboxFolder);
        if (dropboxIndex == -1)
        {
            // Falls back to the all-lowercase "dropbox/projects" folder name.
            dropboxIndex = filePath.indexOf(dropboxFolder.toLowerCase());
        }
        int srcIndex = filePath.indexOf("/src");
        return filePath.substring(dropboxFolder.length() + dropboxIndex, srcIndex);
    }


    private void handleIntent()
    {
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra(FILE_PATH_EXTRA) != null)
        {
            String filePath = intent.getStringExtra(FILE_PATH_EXTRA);
            projectPath = getProjectPath(filePath);
        }
    }
}
