package com.drarivio.briefcase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.drarivio.android.ui.DrarivioApplication;
import com.drarivio.android.ui.R;
import com.drarivio.sdk.services.Drarivio;
import com.drarivio.sdk.services.UsersService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.journeyapps.barcodescanner.SourceData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Plays the camera, the user and the servers for the scanner and scan-to-list tests. */
class ScanDevice {
    static final int W = 40, H = 30;

    /** Beeps played since speaker() was set up. */
    static int beeps;

    /** The scanner beeps through MediaPlayer: each sound played is counted. */
    static void speaker() {
        beeps = 0;
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            beeps++;
            return new ShadowMediaPlayer.MediaInfo();
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (HTTP runs on other threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A camera preview frame. */
    static SourceData frame() {
        return new SourceData(new byte[W * H * 3 / 2], W, H, ImageFormat.NV21, 0);
    }

    /** Hands the scanner a decoded code the way its decoder thread does. */
    static void decode(Activity scanner, String text, ResultPoint... points) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        Handler.Callback results = (Handler.Callback) get(view, BarcodeView.class, "resultCallback");
        BarcodeResult result = new BarcodeResult(new Result(text, text.getBytes(), points, BarcodeFormat.QR_CODE), frame());
        results.handleMessage(Message.obtain(null, com.google.zxing.client.android.R.id.zxing_decode_succeeded, result));
        idle();
    }

    /** The result IntentIntegrator hands the screen that asked for a scan. */
    static Intent scanned(String text) {
        return new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, text).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
    }

    static Object get(Object target, Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /** Signs alice in, as the app's login does. */
    static void signIn() {
        Drarivio.setUser("alice", "briefcase1", Drarivio.SocialType.NONE, false);
        UsersService.getUser("alice", null);
        idle();
        assertTrue(Drarivio.getUser() != null);
    }

    /** Serves each path's text; POST bodies are added to posts. */
    static HttpServer server(Map<String, String> pages, List<String> posts) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages.get(exchange.getRequestURI().getPath());
            if (exchange.getRequestMethod().equals("POST")) {
                posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                page = "ok";
            }
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(page == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Reloads the server side with one setting changed. */
    static void backend(String setting, String value) throws Exception {
        JsonObject backend = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), StandardCharsets.UTF_8)).getAsJsonObject();
        backend.getAsJsonObject("settings").addProperty(setting, value);
        File file = File.createTempFile("backend", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), backend.toString().getBytes(StandardCharsets.UTF_8));
        reload(file.getPath());
    }

    /** Restarts the server side from the given backend file (a missing one: the server can't be reached). */
    static void reload(String backend) {
        System.setProperty("drarivio.backend", backend);
        DrarivioApplication app = (DrarivioApplication) RuntimeEnvironment.getApplication();
        Drarivio.setApiKey(app.getString(R.string.drarivio_api_key), app);
        app.loadSettings();
        idle();
        System.clearProperty("drarivio.backend");
    }
}
