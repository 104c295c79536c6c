package app.calls.support;

import alerts.CallerInfo;

/**
 * The three state queries are separate booleans, so the interface itself does not keep them
 * exclusive.
 */
public interface RecordingManager {
  public void reset();
  
  
  public boolean isRecording();

  public boolean isPaused();

  public boolean isPlaying();

  public boolean handleCommand( int command, String info );

  public boolean applyFlags( boolean releasedFromForcedSave,
                      boolean stopWhileSaving );

  /***
   * Finds the recording info that matches the specified file name.
   * 
   * @param fileName The file name of the recording to find
   * @return the matching recording info
   */
  public CallerInfo findRecording( String fileName );
  
  public boolean hasStorage();


  public void release();
  
  public int indexOfItem(String item);

  /**
   * @param muted If true the recorder is muted, if false then the recorder is un-muted
   */
  public void setMuted(boolean muted);
}
