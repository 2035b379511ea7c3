package com.ElteVia;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.net.ServerSocket;

/**
 * Starts the app under Robolectric as Android would (README): the launcher activity from the
 * manifest, the service it starts and binds, a few seconds of ticks, then prints the screen. The
 * calendar and image server stand-in (stubs/server) is served by python3 on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "-m", "http.server", String.valueOf(port), "--bind", "127.0.0.1",
                "--directory", "stubs/server").redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        Thread.sleep(1000);
        System.setProperty("eltevia.server", "http://127.0.0.1:" + port);
        try {
            Intent launch = Host.launcher();
            MainActivity main = Host.main(launch).get();
            for (int i = 0; i < 12; i++) {
                Thread.sleep(500);
                Host.tick(1);
            }
            System.out.println("Started " + launch.getComponent().getClassName());
            System.out.println("Title:     " + text(main, R.id.title));
            System.out.println("Subtitle:  " + text(main, R.id.subtitle));
            System.out.println("Countdown: " + text(main, R.id.textView_d) + " " + text(main, R.id.textView_h) + " "
                    + text(main, R.id.textView_m) + " " + text(main, R.id.textView_s));
            System.out.println("Race image shown: " + (((android.widget.ImageView) main.findViewById(R.id.imageView1)).getDrawable() != null));
        } finally {
            server.destroy();
        }
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
