package com.syvolor.dwarf.audio;

import java.util.Random;
import java.util.Vector;

/**
 * Encapsulation of a playlist
 *
 */
public class DwarfMusicPlaylist
{
    
    //-----------------------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------------------

    static final int PLAYLIST_SHUFFLE_PASSES = 4;
    
    
    //-----------------------------------------------------------------------------------------------
    // Vars
    //-----------------------------------------------------------------------------------------------

    private String m_ID;
    
    private String m_Name;
    
    private Vector<DwarfMusicTrack> m_AudioTracks;
    
    private Random m_Rand;
    
    /**
     * Index of the track getNextTrack returns next. Any value outside 0..size-1 means restart at
     * 0.
     */
    private int m_NextTrack;
    
    private boolean m_bShuffle;
    
    
    //-----------------------------------------------------------------------------------------------
    // Constructors & Destructors
    //-----------------------------------------------------------------------------------------------

    /**
     * Construct
     * @param ID
     * @param name
     */
    public DwarfMusicPlaylist(String ID, String name)
    {
        this.m_ID = ID;
        this.m_Name = name;
        this.m_AudioTracks = new Vector();
        m_Rand = new Random();
        m_NextTrack = 0;
    } // end DwarfMusicPlaylist()
    
    
    //-----------------------------------------------------------------------------------------------
    // Private Methods
    //-----------------------------------------------------------------------------------------------

    /**
     * Shuffle the playlist
     */
    private void shuffle()
    {
        // Lists of zero or one track are left as they are.
        int NUM_TRACKS = m_AudioTracks.size();
        
        if (NUM_TRACKS > 1)
        {
            // In each pass every position is swapped with a random position, which may be itself.
            // The pass runs PLAYLIST_SHUFFLE_PASSES times.
            for (int j = 0; j < PLAYLIST_SHUFFLE_PASSES; ++j)
            {
                for (int i = 0; i < NUM_TRACKS; ++i)
                {
                    int r = m_Rand.nextInt(NUM_TRACKS);
                    DwarfMusicTrack sc = m_AudioTracks.elementAt(i);
                    m_AudioTracks.setElementAt(m_AudioTracks.elementAt(r), i);
                    m_AudioTracks.setElementAt(sc, r);
                }   
            }   
        }
    } // end shuffle()

    
    //-----------------------------------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------------------------------

    /**
     * Add a resource track to the playlist
     * @param filename of the track
     */
    public void addResourceTrack(String filename)
    {
        DwarfMusicTrack track = new DwarfMusicTrack(filename, true);
        m_AudioTracks.addElement(track);        
        // Pointing past the end makes the next getNextTrack restart at the first track,
        // reshuffling if enabled.
        m_NextTrack = m_AudioTracks.size(); 
    } // end addResourceTrack()
    
    
    /**
     * Add a track to the playlist
     * @param filename of the track
     */
    public void addTrack(String filename)
    {
        DwarfMusicTrack track = new DwarfMusicTrack(filename, false);
        m_AudioTracks.addElement(track);        
        // Same rule as addResourceTrack: adding a track restarts the order on the next call.
        m_NextTrack = m_AudioTracks.size(); 
    } // end addTrack()
    
    
    /**
     * Enable shuffling 
     * @param shuffle
     */
    public void enableShuffle(boolean shuffle)
    {
        // Enabling shuffle reorders the list at once. Disabling keeps the current order and only
        // stops reshuffles at wrap.
        m_bShuffle = shuffle;
        if (m_bShuffle == true)
        {
            shuffle();
        }            
    } // end enableShuffle() 
    
    
    /**
     * Get the id of the playlist
     * @return the ID of the playlist
     */
    public String getID()
    {
        return m_ID;
    } // end getID()
    

    /**
     * Get the name of the playlist
     * @return the name of the playlist
     */
    public String getName()
    {
        return m_Name;
    } // end getName()    
    
    
    /**
     * Get the next track in the playlist
     * @return
     */
    public DwarfMusicTrack getNextTrack()
    {
        DwarfMusicTrack track = null;
        
        int NUM_TRACKS = m_AudioTracks.size();
        // An empty playlist returns null, and the device then stops playing.
        if (NUM_TRACKS > 0)
        {
            // See if we need to loop around
            if (m_NextTrack < 0 || m_NextTrack >= NUM_TRACKS)
            {
                m_NextTrack = 0;
                
                if (m_bShuffle == true)
                {
                    shuffle();
                }            
            }
            
            track = m_AudioTracks.elementAt(m_NextTrack); 
            
            m_NextTrack++;
        }
        
        return track;
    } // end getNextTrack()
    
    
    /**
     * Get number of tracks in playlist
     * @return
     */
    public int getNumTracks()
    {
    	return m_AudioTracks.size();
    } // end getNumTracks()
    
}
