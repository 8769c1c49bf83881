package com.calvanex.display;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (see README): MainActivity hosted by Robolectric, driven by typed lines.
 * tap TEXT | type TEXT | back | scan [CODE|remote] | relay stop|start | wait SECONDS | texts | shot FILE.png | quit, and on the
 * screen (X, Y fractions of it): touch X Y | drag X1 Y1 X2 Y2 [HOLD] | scroll X1 Y1 X2 Y2 | pinch X Y FACTOR;
 * display add|remove plugs an external display in or out; notifications prints the notification
 * shade, notification ACTION taps an action there, swipe swipes the app away from the recent apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        if (System.getProperty("app.log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        StandIns.start();
        StandIns.startLan();
        AppDriver app = new AppDriver().start();
        StandIns.lan.joinPhone();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.println("ready: tap TEXT | type TEXT | back | scan [CODE|remote] | relay stop|start | wait SECONDS | texts | shot FILE | quit"
                + " | touch X Y | drag X1 Y1 X2 Y2 [HOLD] | scroll X1 Y1 X2 Y2 | pinch X Y FACTOR | display add|remove"
                + " | notifications | notification ACTION | swipe");
        while (true) {
            while (!in.ready()) app.waitSeconds(0.05);
            String line = in.readLine();
            if (line == null || line.trim().equals("quit")) return;
            String[] parts = line.trim().split(" ", 2);
            String arg = parts.length > 1 ? parts[1] : "";
            try {
                switch (parts[0]) {
                    case "tap" -> app.tap(arg);
                    case "slide" -> app.slide(arg.substring(0, arg.lastIndexOf(' ')),
                            Integer.parseInt(arg.substring(arg.lastIndexOf(' ') + 1)));
                    case "type" -> app.type(arg);
                    case "back" -> app.back();
                    case "scan" -> app.scan(arg.isEmpty() ? StandIns.pairingCode()
                            : arg.equals("remote") ? StandIns.computer.remoteCode() : arg);
                    case "relay" -> StandIns.relay(arg.equals("start"));
                    case "wait" -> app.waitSeconds(Double.parseDouble(arg));
                    case "texts" -> System.out.println(String.join("\n", app.texts()));
                    case "shot" -> app.screenshot(arg);
                    case "touch" -> app.touch(number(arg, 0), number(arg, 1));
                    case "drag" -> app.drag(number(arg, 0), number(arg, 1), number(arg, 2), number(arg, 3),
                            arg.split(" ").length > 4 ? number(arg, 4) : 0);
                    case "scroll" -> app.scroll(number(arg, 0), number(arg, 1), number(arg, 2), number(arg, 3));
                    case "pinch" -> app.pinch(number(arg, 0), number(arg, 1), number(arg, 2));
                    case "display" -> app.display(arg.equals("add"));
                    case "notifications" -> System.out.println(String.join("\n", app.notifications()));
                    case "notification" -> app.tapNotification(arg);
                    case "swipe" -> app.removeTask();
                    case "" -> { }
                    default -> System.out.println("unknown command: " + parts[0]);
                }
                System.out.println("ok " + line.trim());
            } catch (Exception error) {
                System.out.println("failed " + line.trim() + ": " + error);
            }
        }
    }

    private static float number(String arg, int index) {
        return Float.parseFloat(arg.split(" ")[index]);
    }
}
