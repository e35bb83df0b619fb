/*
 * Tests DwarfMusicDevice on Robolectric's media player shadows. Every player that gets created is
 * recorded, so the newest one stands for the track now playing, and idling the main looper ends a
 * track. The tests cover user playlists and looping, a failed load, asset tracks, shuffle, volume
 * scaling, and playlists read from a fake media store.
 */
package com.syvolor.dwarf.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.syvolor.dwarf.DwarfActivity;
import com.syvolor.dwarf.DwarfHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DwarfMusicDeviceTest
{
	private final List<ShadowMediaPlayer> m_Players = new ArrayList<ShadowMediaPlayer>();
	private DwarfActivity m_Activity;
	private DwarfMusicDevice m_Device;

	@Before
	public void setUp() throws Exception
	{
		// Every track lasts one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The listener is registered before launch, so any players created while the activity
		// starts are recorded too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> m_Players.add(shadow));
		m_Activity = DwarfHost.launch().get();
		m_Device = m_Activity.getMusicDevice();
	}

	private ShadowMediaPlayer current()
	{
		// This throws when no player has been created yet.
		return m_Players.get(m_Players.size() - 1);
	}

	@Test
	public void aUserPlaylistPlaysItsTracksInOrderAndLoops()
	{
		m_Device.createPlaylist("user", "Mine");
		m_Device.addTrackToPlaylist("user", "/music/a.ogg");
		m_Device.addTrackToPlaylist("user", "/music/b.ogg");
		// Adding to an unknown id is ignored and does not create that playlist.
		m_Device.addTrackToPlaylist("nope", "/music/c.ogg");
		assertFalse(m_Device.hasPlaylist("nope"));
		assertEquals("Mine", m_Device.getPlaylistName("user"));

		m_Device.play("user");
		List<DataSource> played = new ArrayList<DataSource>();
		for (int i = 0; i < 3; i++) {
			assertEquals(ShadowMediaPlayer.State.STARTED, current().getState());
			played.add(current().getDataSource());
			// Each second of idling completes the track, and the device then starts the next one.
			// The third pass shows the wrap from b back to a.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		assertEquals(List.of(DataSource.toDataSource("/music/a.ogg"), DataSource.toDataSource("/music/b.ogg"),
			DataSource.toDataSource("/music/a.ogg")), played);

		m_Device.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, current().getState());
		m_Device.resume();
		assertEquals(ShadowMediaPlayer.State.STARTED, current().getState());
		m_Device.stop();
		// Stopping releases the player, which leaves it in END rather than STOPPED.
		assertEquals(ShadowMediaPlayer.State.END, current().getState());
		m_Device.clearPlaylist();
		assertNull(m_Device.getActivePlaylist());
	}

	@Test
	public void aTrackThatFailsToLoadLeavesNoPlayerToResume()
	{
		// setDataSource on this path throws the IOException, and the device then releases that
		// player.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/music/missing.ogg"), new IOException("missing"));
		m_Device.createPlaylist("user", "Mine");
		m_Device.addTrackToPlaylist("user", "/music/missing.ogg");
		m_Device.play("user");
		assertEquals(ShadowMediaPlayer.State.END, current().getState());
	}

	@Test
	public void anAssetTrackPlaysFromThePackage()
	{
		m_Device.createPlaylist("assets", "Assets");
		// The track is a path inside the package's assets, not on the file system.
		m_Device.addResourceTrackToPlaylist("assets", "music/theme.ogg");
		m_Device.play("assets");
		assertEquals(ShadowMediaPlayer.State.STARTED, current().getState());
	}

	@Test
	public void shuffleReordersAndReordersAgainAtEachWrap()
	{
		m_Device.createPlaylist("many", "Many");
		List<String> added = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			added.add("/music/" + i + ".ogg");
			m_Device.addTrackToPlaylist("many", added.get(i));
		}
		m_Device.enablePlaylistShuffle("many", true);
		DwarfMusicPlaylist playlist = m_Device.findPlaylistByID("many");
		List<String> first = new ArrayList<String>();
		List<String> second = new ArrayList<String>();
		// Forty calls walk the twenty tracks twice, so the two halves are the order before and
		// after one wrap. Each check could fail by chance, with odds of 1 in 20!, about 1 in 2.4 ×
		// 10^18.
		for (int i = 0; i < 40; i++) {
			(i < 20 ? first : second).add(playlist.getNextTrack().getFileName());
		}
		assertNotEquals(added, first);
		assertNotEquals(first, second);
	}

	@Test
	public void volumeIsScaledByTheMusicStreamLevel()
	{
		AudioManager audio = (AudioManager)m_Activity.getSystemService(Context.AUDIO_SERVICE);
		shadowOf(audio).setStreamMaxVolume(15);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		m_Device.createPlaylist("user", "Mine");
		m_Device.addTrackToPlaylist("user", "/music/a.ogg");
		m_Device.play("user");
		m_Device.setVolume(0.9f);
		assertEquals(0.9f, m_Device.getVolume(), 0.0001f);
		// The player gets 0.9 × 5 / 15 = 0.3, while getVolume returns the unscaled 0.9.
		assertEquals(0.3f, current().getLeftVolume(), 0.0001f);
	}

	/** The media store's playlists: "Road" with one track and "Empty" with none. */
	public static class MediaStoreProvider extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order)
		{
			// There are two kinds of query. A path ending in playlists lists the playlists. Any
			// other path is a member list, whose second-to-last segment is the playlist id.
			List<String> path = uri.getPathSegments();
			if (path.get(path.size() - 1).equals("playlists")) {
				MatrixCursor playlists = new MatrixCursor(new String[] {"_id", "name"});
				playlists.addRow(new Object[] {1, "Road"});
				playlists.addRow(new Object[] {2, "Empty"});
				return playlists;
			}
			MatrixCursor members = new MatrixCursor(new String[] {"_data"});
			if (path.get(path.size() - 2).equals("1")) {
				members.addRow(new Object[] {"/music/road.ogg"});
			}
			return members;
		}

		@Override
		public boolean onCreate() { return true; }

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void systemPlaylistsAreReadFromTheMediaStoreLeavingOutEmptyOnes()
	{
		// The provider is registered under the media authority, so the device's MediaStore queries
		// land in it.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Playlist 2 has no members, so only 1 is returned.
		assertArrayEquals(new String[] {"1"}, m_Device.getPlaylists(true));
		assertEquals("Road", m_Device.getPlaylistName("1"));
	}
}
