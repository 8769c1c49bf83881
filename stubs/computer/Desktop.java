/*
 * Stand-in part: the desktop of the computer program that this app is the display of (see
 * ComputerStandIn): its windows on the main screen and on the phone (its side display), which the
 * phone may list and move; its mouse cursor image; and the Windows login screen, sealed for the
 * phone with the secure-login key of the XHPAIR1 code. Own code, written from the app's
 * ReceiverServer, WindowTransferPolicy, CursorOverlayView and README.md, "The computer side".
 */
package computer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

final class Desktop {
    /** The cursor image's size in pixels of the 320x240 screen; its hot spot is the arrow's tip. */
    static final int CURSOR_WIDTH = 16;
    static final int CURSOR_HEIGHT = 24;

    // Each window: id (UUID), title, app. Windows on the main screen can move in (to the phone),
    // those on the phone can move out.
    private final List<String[]> mainScreen = new ArrayList<>();
    private final List<String[]> sideScreen = new ArrayList<>();
    private String listId;
    private String listDirection;

    Desktop() {
        mainScreen.add(window("收件箱", "邮件"));
        mainScreen.add(window("季度报告.docx", "Word"));
        mainScreen.add(window("终端", "终端"));
        sideScreen.add(window("备忘录", "备忘录"));
    }

    private static String[] window(String title, String app) {
        return new String[] { UUID.randomUUID().toString(), title, app };
    }

    /** The windows that can move the given way, under a new list id: the answer's fields. */
    synchronized Map<String, Object> list(String direction) {
        listId = UUID.randomUUID().toString();
        listDirection = direction;
        List<Object> items = new ArrayList<>();
        for (String[] window : direction.equals("in") ? mainScreen : sideScreen) {
            items.add(Json.of("id", window[0], "title", window[1], "app", window[2]));
        }
        return Json.of("direction", direction, "listID", listId, "items", items);
    }

    /** Moves a window of the last list; one move per list. Returns the message the phone shows. */
    synchronized String move(Object list, Object direction, Object windowId) {
        if (listId == null || !listId.equals(list) || !listDirection.equals(direction)) return "窗口列表已失效，请重新获取";
        listId = null;
        List<String[]> from = direction.equals("in") ? mainScreen : sideScreen;
        for (String[] window : from) {
            if (!window[0].equals(windowId)) continue;
            from.remove(window);
            (from == mainScreen ? sideScreen : mainScreen).add(window);
            return "已将「" + window[1] + "」" + (direction.equals("in") ? "移入副屏" : "移出到电脑主屏");
        }
        return "窗口已关闭";
    }

    /** The arrow cursor as a base64 PNG: black with a white edge, the tip at the top left. */
    static String cursorPng() throws IOException {
        BufferedImage image = new BufferedImage(CURSOR_WIDTH, CURSOR_HEIGHT, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int[] xs = { 1, 1, 5, 9, 12, 8, 14 }, ys = { 1, 20, 15, 23, 22, 13, 13 };
        g.setColor(Color.BLACK);
        g.fillPolygon(xs, ys, xs.length);
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(1.2f));
        g.drawPolygon(xs, ys, xs.length);
        g.dispose();
        return Base64.getEncoder().encodeToString(png(image));
    }

    /** The Windows login screen: a blue screen with the user's picture and the password box. */
    static byte[] loginScreenPng(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(0x0b3d91));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(0xd0dcef));
        g.fillOval(width / 2 - 30, height / 4, 60, 60);
        g.setColor(Color.WHITE);
        g.fillRect(width / 2 - 70, height / 4 + 80, 140, 20);
        g.setColor(new Color(0x2b7de9));
        g.fillRect(width / 2 + 50, height / 4 + 80, 20, 20);
        g.dispose();
        return png(image);
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An image for the phone's secure-login screen: base64 of a random 12-byte IV and the AES-256-GCM
     * ciphertext under the SL1 key, the lowercase login host id as additional data.
     */
    static String seal(byte[] key, String loginHost, byte[] image) throws IOException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        byte[] sealed;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(loginHost.toLowerCase().getBytes(StandardCharsets.UTF_8));
            sealed = cipher.doFinal(image);
        } catch (GeneralSecurityException error) {
            throw new IOException(error);
        }
        byte[] framed = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, framed, 0, 12);
        System.arraycopy(sealed, 0, framed, 12, sealed.length);
        return Base64.getEncoder().encodeToString(framed);
    }
}
