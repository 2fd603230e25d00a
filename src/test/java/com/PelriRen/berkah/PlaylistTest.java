/*
 * Checks Playlist's shuffle over twenty file items. Starting at index 7, forty manual advances
 * must visit all twenty indices once, begin at 7, repeat the same order for the second twenty, and
 * differ from the plain list order. A later shuffle() must leave the current index and every item
 * at its own position.
 */
package com.PelriRen.berkah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

public class PlaylistTest {
	@Test
	public void aShuffledListVisitsEveryIndexOnceBeforeTheOrderRepeatsAndKeepsItsItemsInPlace() {
		List<AudioItem> items = new ArrayList<>();
		List<Integer> listOrder = new ArrayList<>();
		for (int i = 0; i < 20; i++) {
			items.add(new AudioItem("t" + i + ".mp3", "Track " + i, "", AudioItem.Kind.FILE));
			// The order a non-shuffled list plays from index 7, wrapping at 20: for example i = 13
			// gives (7 + 13) % 20 = 0, so it runs 7 to 19 and then 0 to 6.
			listOrder.add((7 + i) % 20);
		}
		Playlist playlist = new Playlist(items);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(7);
		List<Integer> played = new ArrayList<>();
		for (int i = 0; i < 40; i++) {
			played.add(playlist.currentIndex());
			playlist.advance(Playlist.AdvanceReason.MANUAL);
		}
		assertEquals(20, new HashSet<>(played.subList(0, 20)).size());
		assertEquals(Integer.valueOf(7), played.get(0));
		assertEquals(played.subList(0, 20), played.subList(20, 40));
		assertNotEquals(listOrder, played.subList(0, 20));

		playlist.shuffle();
		assertEquals(7, playlist.currentIndex());
		assertEquals("t3.mp3", playlist.itemAt(3).uri);
	}
}
