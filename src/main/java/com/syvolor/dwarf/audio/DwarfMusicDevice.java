package com.syvolor.dwarf.audio;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.syvolor.dwarf.DwarfActivity;

import java.io.IOException;
import java.util.Vector;

/**
 * Plays music playlists through one MediaPlayer at a time, building a fresh player for every
 * track. It holds user playlists created by the game and system playlists read from the media
 * store.
 */
public class DwarfMusicDevice
{

	//-----------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------

    /** Query string for retrieving all columns of data **/
    static final String [] QUERY_STAR = new String [] { "*" };

    
	//-----------------------------------------------------------------------------------------------
	// Vars
	//-----------------------------------------------------------------------------------------------

	private DwarfActivity m_Activity;
	
    /**
     * Null whenever nothing is loaded. stop() releases it, so pause, resume and setVolume do
     * nothing until the next track starts.
     */
    private MediaPlayer m_MusicPlayer;
    
    /**
     * System playlists from the media store. They are rebuilt only by refreshPlaylists, and only
     * playlists with at least one track are kept.
     */
    private Vector<DwarfMusicPlaylist> m_Playlists;
    
    /**
     * Playlists from createPlaylist. findPlaylistByID searches these first, so a user playlist
     * hides a system playlist with the same ID.
     */
    private Vector<DwarfMusicPlaylist> m_UserPlaylists;
    
    private DwarfMusicPlaylist m_ActivePlaylist;
    
    /**
     * Volume handed to the player: m_fVolume scaled by the music stream level read at setVolume
     * time. For example, stream 5 of 15 with a request of 0.9 gives 0.3.
     */
    private float m_fActualVolume;
    /**
     * Unscaled volume as the game requested it; this is what getVolume returns.
     */
    private float m_fVolume;

    
	//-----------------------------------------------------------------------------------------------
	// Constructors & Destructors
	//-----------------------------------------------------------------------------------------------

    /**
     * Construct
     * @param activity
     */
	public DwarfMusicDevice(DwarfActivity activity)
	{
		this.m_Activity = activity;
        this.m_Playlists = new Vector();
        m_UserPlaylists = new Vector();
        // Must come after m_Activity is set, because setVolume reads the audio service through it.
        // It seeds m_fActualVolume before any player exists.
        setVolume(1.0f);
	} // end DwarfMusicDevice() 
	
	
	//-----------------------------------------------------------------------------------------------
	// Private Methods
	//-----------------------------------------------------------------------------------------------

	   /**
     * Start playing the next track of the active playlist
     */
    private synchronized void playNextPlaylistTrack()
    {
        // The previous player is released before a new one is made. With no active playlist or no
        // track, this call acts as a plain stop.
        stop();
        if (m_ActivePlaylist != null)
        {
            DwarfMusicTrack track = m_ActivePlaylist.getNextTrack();
            if (track != null)
            {
                String filename = track.getFileName();
                if (filename != null)
                {
                    try
                    {
                        // Create the player
                        m_MusicPlayer = new MediaPlayer();
                        // setVolume only touches an existing player, so a new player has to be
                        // given the current volume here.
                        m_MusicPlayer.setVolume(m_fActualVolume, m_fActualVolume);
                        
                        // Start and hook up the completion listener
                        if (track.isResource() == true)
                        {
                            // Resource tracks are paths inside the APK assets. The descriptor's
                            // offset and length pick out the track within the package file.
                            AssetFileDescriptor afd = m_Activity.getAssets().openFd(filename);
                            m_MusicPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            afd.close();
                        }
                        else
                        {
                            // Other tracks are file paths, such as the media store DATA paths,
                            // handed straight to the player.
                            m_MusicPlayer.setDataSource(filename);
                        }
                        
                        // On completion the next track is chained. Because getNextTrack wraps
                        // around, an active playlist loops until stop or clearPlaylist.
                        m_MusicPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                        {
                            public void onCompletion(MediaPlayer player)
                            {
                                playNextPlaylistTrack();
                            }                   
                        });                                      
                        // Prepares synchronously, blocking the calling thread until the source is
                        // ready. It must finish before start().
                        m_MusicPlayer.prepare();                                                 
                        m_MusicPlayer.start();
                    }
                    catch (IllegalArgumentException e)
                    {
                        // A failure prints the trace and releases the player, so no track plays
                        // and resume has nothing to start. The next track is not attempted
                        // automatically.
                        e.printStackTrace();
                        stop();
                    }
                    catch (IllegalStateException e)
                    {
                        e.printStackTrace();
                        stop();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        stop();
                    }
                }
            }            
        }
    } // end playNextPlaylistTrack()

    
	//-----------------------------------------------------------------------------------------------
	// Public Methods
	//-----------------------------------------------------------------------------------------------
   
    public void addResourceTrackToPlaylist(String playlistID, String filename)
    {
        // An unknown ID is ignored silently. The lookup may query the media store if no system
        // playlists are loaded.
        DwarfMusicPlaylist list = findPlaylistByID(playlistID);
        if (list != null)
        {
            list.addResourceTrack(filename);
        }
    } // end addResourceTrackToPlaylist()
    
    
    /**
     * Add a track to the playlist
     * @param playlistID
     * @param filename 
     */
    public void addTrackToPlaylist(String playlistID, String filename)
    {
        DwarfMusicPlaylist list = findPlaylistByID(playlistID);
        if (list != null)
        {
            list.addTrack(filename);
        }
    } // end addTrackToPlaylist()   
    
    
    /**
     * Stop playback and clear the active playlist
     */
    public void clearPlaylist()
    {
        stop();
        m_ActivePlaylist = null;
    } // end clearPlaylist()
    
    
    /**
     * Create a new play list
     * @param playlistID
     * @param name
     */
    public DwarfMusicPlaylist createPlaylist(String playlistID, String name) 
    {
        // No duplicate check is made. If two playlists share an ID, findPlaylistByID returns the
        // one added first.
        DwarfMusicPlaylist list = new DwarfMusicPlaylist(playlistID, name);
        m_UserPlaylists.add(list);
        return list;
    } // end createPlaylist()
    
    
    /**
     * Enable or disable shuffling of the given playlist
     * @param playlistID
     * @param shuffle
     */
    public void enablePlaylistShuffle(String playlistID, boolean shuffle)
    {
        DwarfMusicPlaylist list = findPlaylistByID(playlistID);
        if (list != null)
        {
            list.enableShuffle(shuffle);
        }
    } // end enablePlaylistShuffle() 
    
    
    /**
     * Search for the playlist witht he given ID
     * @param playlistID
     * @return
     */
    public DwarfMusicPlaylist findPlaylistByID(String playlistID)
    {
        DwarfMusicPlaylist list = null;
        
        // A null ID returns null without touching the media store.
        if (playlistID != null)
        { 
            // Check the user playlists first
            for (int i = 0; i < m_UserPlaylists.size(); ++i)
            {
                DwarfMusicPlaylist l = m_UserPlaylists.elementAt(i);
                if (playlistID.equals(l.getID()) == true)
                {
                    list = l;
                    break;
                }        
            }
            
            // If it wasn't found in the user playlists check the system playlists
            if (list == null)
            {
                // System playlists load lazily. If the device has none, every lookup that misses
                // the user playlists queries the media store again.
                if (m_Playlists.isEmpty() == true)
                {
                    refreshPlaylists();
                }    
                
                for (int i = 0; i < m_Playlists.size(); ++i)
                {
                    DwarfMusicPlaylist l = m_Playlists.elementAt(i);
                    
                    if (playlistID.equals(l.getID()) == true)
                    {
                        list = l;
                        break;
                    }        
                }                    
            }       
        }
        
        return list;
    } // end findPlaylistByID() 
    
    
    /**
     * Get the active playlist
     * @return
     */
    public DwarfMusicPlaylist getActivePlaylist()
    {
        return m_ActivePlaylist;
    } // end getActivePlaylist()
    
    
    /**
     * Get the name of the given playlist
     * @param playlistID
     * @return
     */
    public String getPlaylistName(String playlistID)
    {
        String name = null;
        
        DwarfMusicPlaylist list = findPlaylistByID(playlistID);
        if (list != null)
        {
            name = list.getName();
        }
        
        return name;
    } // end getPlaylistName()
    
    
    /**
     * Get the IDs of the system playlists
     * @param update
     * @return
     */
    public String [] getPlaylists(boolean update)
    { 
        // Passing true forces a fresh query; otherwise the media store is read only when nothing
        // is loaded. The array holds IDs, not display names.
        if (update == true)
        {
            refreshPlaylists();
        }
        else if (m_Playlists.isEmpty() == true)
        {
            refreshPlaylists();
        }
        
        int NUM_PLAYLISTS = m_Playlists.size();
        
        String [] names = new String[NUM_PLAYLISTS];
        
        for (int i = 0; i < NUM_PLAYLISTS; ++i)
        {
            names[i] = m_Playlists.elementAt(i).getID();
        }
        
        return names;
    } // end getPlaylists()
    
    public float getVolume()
    {
        return m_fVolume;
    } // end getVolume
    
    
    /**
     * Does the playlist exist
     * @param playlistID
     * @return
     */
    public boolean hasPlaylist(String playlistID) 
    {
        DwarfMusicPlaylist list = findPlaylistByID(playlistID);
        
        return list != null;
    } // end hasPlaylist()
    
    
    /**
     * Pause the active playlist
     */
    public synchronized void pause()
    {
        if (m_MusicPlayer != null)
        {   
            m_MusicPlayer.pause();        
        }
    } // end pause()    
    
    
    /**
     * Play the given playlist
     * @param playlistID
     */
    public void play(String playlistID)
    {
        DwarfMusicPlaylist list = findPlaylistByID(playlistID);
        
        // Only switch if the playlist has changed
        if (m_ActivePlaylist == null || m_ActivePlaylist.getID().equals(playlistID) == false)
        {
            m_ActivePlaylist = list;   
            playNextPlaylistTrack();            
        }
    } // end play()    
    
    
    /**
     * Refresh the list of playlists
     */
    public void refreshPlaylists() 
    {
        // Cleared first, so a failed query leaves no playlists, or only those read before the
        // failure.
        m_Playlists.clear();
        Cursor currentCursor = null;
        Cursor audioCursor = null;
        
        try
        { 
            // Make a query to the media store and retrieve all playlists on the system
            ContentResolver cr = m_Activity.getContentResolver();                     
            // Only playlists on external storage are read. A null cursor leaves the list empty.
            currentCursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, QUERY_STAR, null, null, null);
                    
            if (currentCursor != null)
            {                      
                // Iterate the cursor and build the songs and playlists structures
                currentCursor.moveToFirst();
                while (currentCursor.isAfterLast() == false)
                {                                                     
                    // Get the playlist information
                    int id = currentCursor.getInt(currentCursor.getColumnIndex(BaseColumns._ID)); 
                    String name = currentCursor.getString(currentCursor.getColumnIndex(MediaStore.Audio.PlaylistsColumns.NAME));                                        
                    // The playlist ID is the media store row ID written as a decimal string, e.g.
                    // "42".
                    DwarfMusicPlaylist playlist = new DwarfMusicPlaylist(Integer.toString(id), name);
    
                    // Query the playlist for all the audio tracks
                    Uri audioURI = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
                    // Each playlist's members take a separate query by playlist row ID.
                    audioCursor = m_Activity.getContentResolver().query(audioURI, QUERY_STAR, null, null, null);
                    
                    audioCursor.moveToFirst();
                    while (audioCursor.isAfterLast() == false)
                    {
                        // The DATA column is the file path that setDataSource(String) later plays.
                        String path = audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA));  
                        playlist.addTrack(path);
                        
                        audioCursor.moveToNext();
                    }
                    audioCursor.close();
                                        
                    // Add this to the playlist if it has tracks
                    if (playlist.getNumTracks() > 0)
                    {
                        // Playlists with no tracks are left out, so getPlaylists never lists an
                        // empty one.
                        m_Playlists.add(playlist);
                    }
    
                    currentCursor.moveToNext();
                }  
                currentCursor.close();
            }
        }
        catch(Exception e) 
        {
            // Any exception, including missing storage permission, is printed and the open cursors
            // are closed; the list keeps whatever was added before the exception.
            e.printStackTrace();
            if (currentCursor != null)
            {
                currentCursor.close();
            }
            if (audioCursor != null)
            {
                audioCursor.close();
            }
        }

    } // end refreshPlaylists()
    
    
    /**
     * Resume the playlist
     */
    public synchronized void resume()
    {
        if (m_MusicPlayer != null)
        {   
            // Calling start on a paused player continues the same track. The playlist position
            // does not change.
            m_MusicPlayer.start();        
        }
    } // end resume()
    
    /**
     * The stream level is read only here, so later changes to the device music volume are not
     * reflected until setVolume is called again.
     */
    public void setVolume(float volume)
    {
        // Scale the requested volume by the current music stream volume
        AudioManager audioManager = (AudioManager)m_Activity.getSystemService(Context.AUDIO_SERVICE);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        m_fVolume = volume;
        m_fActualVolume = ((float)current/max)*m_fVolume;
        
        if (m_MusicPlayer != null)
        {
            m_MusicPlayer.setVolume(m_fActualVolume, m_fActualVolume); 
        }    
    } // end setVolume()
    
    
    /**
     * Stop the player and release the resources
     */
    public synchronized void stop()
    {
        if (m_MusicPlayer != null)
        {         
            // Setting the field to null afterwards marks that no player exists, which the other
            // methods check.
            m_MusicPlayer.reset();
            m_MusicPlayer.release();
            m_MusicPlayer = null;
        }        
    } // end stop()    
    
    
} // end DwarfMusicDevice
