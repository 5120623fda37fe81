package com.lannoren.appmakerstorenative;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.data.realm.RealmGadget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import io.realm.Realm;

/**
 * Starts the app as a launcher would, against the stub server with stubs/server/app.json, and
 * writes the home screen to target/home.png and its visible texts to target/home.txt.
 * Run: mvn -B -ntp test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws IOException {
        AppHost.start();
        // The first start syncs; the home screen takes the synced theme when the app is opened again.
        ActivityController<MainActivity> first = launch();
        first.pause().stop().destroy();
        MainActivity home = launch().get();

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        Files.createDirectories(Paths.get("target"));
        try (FileOutputStream png = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        Files.write(Paths.get("target/home.txt"), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print("Home screen (target/home.png):\n" + texts);
    }

    /** Opens the app from the launcher and waits until its sync has stored every gadget. */
    static ActivityController<MainActivity> launch() {
        int gadgets = AppHost.server().store().gadgets().size();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Realm realm = Realm.getDefaultInstance();
        AppHost.waitFor(() -> realm.where(RealmGadget.class).count() >= gadgets);
        realm.close();
        AppHost.waitFor(() -> false, 500);
        return controller;
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collectTexts(group.getChildAt(i), out);
        }
    }
}
