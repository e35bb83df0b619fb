package com.syvolor.dwarf.audio;

/**
 * One playlist entry. If m_bResource is true, m_FileName is an APK asset path; otherwise it is a
 * path passed directly to MediaPlayer.
 */
public class DwarfMusicTrack
{

    //-----------------------------------------------------------------------------------------------
    // Vars
    //-----------------------------------------------------------------------------------------------

    private String m_FileName;
    
    /**
     * Selects openFd on the assets versus setDataSource(String) when the track is played.
     */
    private boolean m_bResource;
    
    
    //-----------------------------------------------------------------------------------------------
    // Constructors & Destructors
    //-----------------------------------------------------------------------------------------------

    /**
     * Construct
     */
    public DwarfMusicTrack(String filename, boolean resource)
    {
        this.m_FileName = filename;
        this.m_bResource = resource;
        
    } // end DwarfMusicTrack()

    
    //-----------------------------------------------------------------------------------------------
    // Public Methods
    //-----------------------------------------------------------------------------------------------

    /**
     * Get the file name of the track
     * @return
     */
    public String getFileName()
    {
        return m_FileName;
    } // end getFileName()
    
    
    /**
     * Is the track contained in the APK
     * @return
     */
    public boolean isResource()
    {
        return m_bResource;
    } // end isResource()
    
    
}
