/*
 * Hands a video URL to an installed app able to view video.
 */
package com.melvovio.contentapp.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

public class VideoPlayer {

    public static void playVideo(Context context, String url) throws IOException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        // Without a matching app, Android throws ActivityNotFoundException here.
        context.startActivity(intent);
    }
}
