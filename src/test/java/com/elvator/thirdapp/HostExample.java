/*
 * Runs one plug-in session by hand and prints instead of asserting: it starts the host service
 * under Robolectric, loads a screen file, prints the menu and whether -Dmenu was selected,
 * optionally sends a key, and lets the main looper run ten seconds so that posted steps and their
 * logging finish.
 */
package com.elvator.thirdapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.elvator.thirdapp.standin.HostService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

/**
 * Plays the host's part on a stand-in WeChat screen. -Dscreen names the screen file,
 * -Dmenu the menu item to select, -Dkey (e.g. BACK) a key pressed 150 ms later.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	@Test
	public void run() {
		HostService host = Robolectric.setupService(HostService.class);
		host.wechat.open(new File(System.getProperty("screen", "stubs/screens/main.json")));
		// Runs what opening the screen posted to the main looper before the menu is built.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("menu: " + host.openMenu());
		// With no -Dmenu the empty name matches no item, so select prints false.
		String menu = System.getProperty("menu", "");
		System.out.println("selected " + menu + ": " + host.select(menu));
		String key = System.getProperty("key");
		if (key != null) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
			// keyCodeFromString takes the full constant name, so BACK becomes KEYCODE_BACK; an
			// unknown name gives KEYCODE_UNKNOWN.
			int keyCode = KeyEvent.keyCodeFromString("KEYCODE_" + key);
			System.out.println("key: " + key);
			// A press is sent as both its down and up events.
			host.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			host.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
	}
}
